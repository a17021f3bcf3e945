// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }

    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    /** getEntity: the entity that caused the damage. */
    public Entity m_7639_() { return causingEntity; }
    /** getDirectEntity: the entity that dealt it (projectile, explosion source...). */
    public Entity m_7640_() { return directEntity; }
    public Holder<DamageType> m_269150_() { return type; }
    public DamageType m_269415_() { return type.m_203334_(); }
    public String m_19385_() { return m_269415_().f_268677_(); }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203543_().map(key::equals).orElse(false);
    }

    /** is(TagKey): the explosion tag holds the explosion types; other tags hold nothing here. */
    public boolean m_269533_(TagKey<DamageType> tag) {
        if (tag.equals(DamageTypeTags.f_268415_)) return m_276093_(DamageTypes.EXPLOSION) || m_276093_(DamageTypes.PLAYER_EXPLOSION);
        return false;
    }

    /** Damage that even invulnerable entities take (/kill, falling out of the world). */
    public boolean bypassesInvulnerability() {
        return m_276093_(DamageTypes.f_286979_) || m_276093_(DamageTypes.FELL_OUT_OF_WORLD);
    }

    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
