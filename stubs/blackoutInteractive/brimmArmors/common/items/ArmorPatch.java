// Stand-in for Brimm armors: only the members this mod calls.
package blackoutInteractive.brimmArmors.common.items;

import net.minecraft.world.item.Item;

/** A patch item worn on a BrimmArmor piece. */
public class ArmorPatch extends Item {
    private final String textureName;

    public ArmorPatch(Item.Properties properties, String textureName) {
        super(properties);
        this.textureName = textureName;
    }

    public String getTextureName() {
        return textureName;
    }
}
