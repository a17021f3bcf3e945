// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.gun.FireMode;

import java.util.List;

public class GunData {
    /**
     * Fixed at 30 here; TacZ reads it from gun data.
     */
    private int ammoAmount = 30;
    private int[] extendedMagAmmoAmount;
    private List<FireMode> fireModeSet = List.of(FireMode.AUTO);

    public int getAmmoAmount() {
        return ammoAmount;
    }

    public int[] getExtendedMagAmmoAmount() {
        return extendedMagAmmoAmount;
    }

    public List<FireMode> getFireModeSet() {
        return fireModeSet;
    }
}
