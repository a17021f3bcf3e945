// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean f_92062_;
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92099_ = new KeyMapping("key.playerlist", 258, "key.categories.multiplayer");
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> invertYMouse = new OptionInstance<>(false);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> m_231984_() { return renderDistance; }
    public OptionInstance<Boolean> m_231820_() { return invertYMouse; }
    public OptionInstance<Integer> m_231837_() { return fov; }
    public OptionInstance<Double> m_231964_() { return sensitivity; }

    /**
     * Every sound source reports full volume here; the game reads it from the player's settings.
     */
    public float m_92147_(SoundSource source) { return 1.0F; }

    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { cameraType = type; }

    public void m_92169_() {}
}
