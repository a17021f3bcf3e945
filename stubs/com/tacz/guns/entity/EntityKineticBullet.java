// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.entity;

public class EntityKineticBullet {
    public static class EntityResult {
    }
}
