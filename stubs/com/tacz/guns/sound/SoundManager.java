// Stand-in for TacZ: only the members this mod calls.
package com.tacz.guns.sound;

public class SoundManager {
    public static class SHOOT_3P_SOUND {
    }
    public static class SILENCE_3P_SOUND {
    }
}
