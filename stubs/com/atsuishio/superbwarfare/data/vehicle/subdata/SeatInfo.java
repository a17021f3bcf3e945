// Stand-in for SuperbWarfare: only the members this mod calls.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import java.util.List;

/** One seat of a vehicle: the gun ids it controls, and whether handheld guns are banned there. */
public class SeatInfo {
    public Boolean banHand;
    private final List<String> weapons;

    public SeatInfo(List<String> weapons, Boolean banHand) {
        this.weapons = List.copyOf(weapons);
        this.banHand = banHand;
    }

    public List<String> weapons() {
        return weapons;
    }
}
