// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.entity.vehicle.damage;

public class DamageModifier {
}
