// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.item.gun;

public class GunItem {
}
