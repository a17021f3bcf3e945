// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.entity;

public class ShootResult {
}
