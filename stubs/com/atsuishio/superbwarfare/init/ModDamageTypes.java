// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.init;

public class ModDamageTypes {
}
