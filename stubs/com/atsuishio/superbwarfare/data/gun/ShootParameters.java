// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.data.gun;

public class ShootParameters {
}
