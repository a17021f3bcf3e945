// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound's id, source, volume, pitch, position and play flags. */
public abstract class AbstractSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    protected final SoundSource f_119571_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.location(), source, random);
    }

    /**
     * The random source is ignored here; Minecraft keeps it for picking among the sound's
     * variants.
     */
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.location = location;
        this.f_119571_ = source;
    }

    @Override public SoundSource m_8070_() { return f_119571_; }
    @Override public boolean m_7775_() { return f_119578_; }
    @Override public boolean m_7767_() { return false; }
    @Override public boolean m_7784_() { return true; }
    @Override public String toString() { return String.valueOf(location); }
}
