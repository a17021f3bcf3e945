// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item.attachment;

public class AttachmentType {
}
