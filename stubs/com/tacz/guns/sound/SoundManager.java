// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.sound;

public final class SoundManager {
    public static final String SHOOT_3P_SOUND = "shoot_3p";
    public static final String SILENCE_3P_SOUND = "silence_3p";

    private SoundManager() {}
}
