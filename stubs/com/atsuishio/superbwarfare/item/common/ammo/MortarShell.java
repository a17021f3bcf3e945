// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.item.common.ammo;

public class MortarShell {
}
