// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item.builder;

public class AttachmentItemBuilder {
}
