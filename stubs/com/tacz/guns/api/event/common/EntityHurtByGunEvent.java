// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.api.event.common;

public class EntityHurtByGunEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
