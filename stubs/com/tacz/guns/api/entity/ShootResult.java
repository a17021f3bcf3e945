// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.entity;

/**
 * TacZ's ShootResult has more failure values than these four.
 */
public enum ShootResult {
    SUCCESS, NOT_DRAW, NO_AMMO, NEED_BOLT
}
