// Stand-in for TacZ: the attachment item that AttachmentItemBuilder stacks carry.
package com.tacz.guns.item;

import net.minecraft.world.item.Item;

public class AttachmentItem extends Item {
    public static final AttachmentItem INSTANCE = new AttachmentItem();

    public AttachmentItem() {
        super(new Item.Properties());
    }
}
