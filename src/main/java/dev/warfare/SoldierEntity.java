package dev.warfare;

import de.markusbordihn.easynpc.entity.easynpc.npc.standard.HumanoidNPC;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The AI soldier: an Easy NPC humanoid whose goals are installed by Bots and whose navigation is
 * always a VehicleAwareNavigation.
 */
public final class SoldierEntity extends HumanoidNPC {
    public static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "warfare");
    /** Player-sized, so it fits the two-block corridors SoldierClearanceDiagnostics checks. */
    public static final RegistryObject<EntityType<SoldierEntity>> TYPE = TYPES.register("soldier", () -> EntityType.Builder
            .<SoldierEntity>m_20704_(SoldierEntity::new, MobCategory.MISC)
            .m_20699_(0.6F, 1.8F)
            .m_20702_(16)
            .m_20712_("warfare:soldier"));

    private boolean matchFrozen;

    public SoldierEntity(EntityType<? extends SoldierEntity> type, Level level) {
        super(type, level);
    }

    /** Bots casts every soldier's navigation to VehicleAwareNavigation, so this is the only kind made. */
    @Override
    protected PathNavigation m_6037_(Level level) {
        return new VehicleAwareNavigation(this, level);
    }

    /** While the match is paused the soldier keeps still: no route, no motion. */
    public void setMatchFrozen(boolean frozen) {
        matchFrozen = frozen;
        // Unfreezing restores nothing; the soldier simply resumes from rest on later calls.
        if (frozen) hold();
    }

    @Override
    public void m_8119_() {
        // Held before and after the inherited m_8119_, so whatever that call sets up is undone
        // while frozen.
        if (matchFrozen) hold();
        super.m_8119_();
        if (matchFrozen) hold();
    }

    private void hold() {
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
    }
}
