// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item.attachment;

/**
 * TacZ also has NONE and STOCK.
 */
public enum AttachmentType {
    SCOPE, MUZZLE, GRIP, LASER, EXTENDED_MAG
}
