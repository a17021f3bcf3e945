// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.api.event;

public class ProjectileHitEvent {
    public static class HitBlock {
    }
}
