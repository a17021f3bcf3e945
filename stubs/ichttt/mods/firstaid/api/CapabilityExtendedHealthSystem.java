// Stand-in for First Aid: only the members this mod calls.
package ichttt.mods.firstaid.api;

import ichttt.mods.firstaid.api.damagesystem.AbstractPlayerDamageModel;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

/** The damage model capability; every player carries one. */
public final class CapabilityExtendedHealthSystem {
    public static final Capability<AbstractPlayerDamageModel> INSTANCE =
        new Capability<>("firstaid:health", owner -> owner instanceof Player ? new AbstractPlayerDamageModel() : null);

    private CapabilityExtendedHealthSystem() {}
}
