// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.item.gun;

/**
 * TacZ's FireMode also has SEMI, BURST and UNKNOWN.
 */
public enum FireMode {
    AUTO
}
