package dev.warfare;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Heavy class's hammer breaks blocks. Deployed players are in adventure mode and cannot mine,
 * so a full-strength hammer strike on the live battlefield breaks the block it hits, unless a
 * break listener (objective terrain, emplacements) refuses it. Nothing drops.
 */
final class HammerBreaking {
    static void hit(PlayerInteractEvent.LeftClickBlock event) {
        Warfare warfare = Warfare.INSTANCE;
        // Canceled clicks stay refused. Only START counts, so one click breaks at most one block.
        if (event.isCanceled() || warfare == null || !(event.getEntity() instanceof ServerPlayer player)
                || player.m_7500_() || !warfare.deployed(player) || warfare.paused() || !player.m_6084_() || player.m_5833_()
                || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || ClassEquipment.role(player) != ClassRules.HEAVY || !hammer(player)) return;
        Level level = player.m_9236_();
        BlockPos pos = event.getPos();
        if (!warfare.liveBattlefield(level) || player.m_146892_().m_82557_(Vec3.m_82512_(pos)) > 36
                || player.m_36403_(0.0F) < 0.9F) return;
        BlockState state = level.m_8055_(pos);
        // Air, blocks with a negative m_60800_ value and piles are never broken.
        if (state.m_60795_() || state.m_60800_(level, pos) < 0 || ClassEquipment.isPile(state)) return;
        // Runs before the break event, so it applies even when a listener refuses the break.
        player.m_36334_();
        // post returns true when a listener cancels, and then the block stays.
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return;
        // false: nothing drops.
        level.m_46953_(pos, false, player);
    }

    /** One of the catalog's hammers, all Superb Warfare items ("hammer", "steel_hammer", ...). */
    private static boolean hammer(ServerPlayer player) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
        // Both the superbwarfare namespace and a melee entry ending in "hammer" are required.
        if (id == null || !id.m_135827_().equals("superbwarfare")) return false;
        for (EquipmentCatalog.Entry entry : EquipmentCatalog.MELEE)
            if (entry.id().endsWith("hammer") && entry.id().equals(id.m_135815_())) return true;
        return false;
    }

    private HammerBreaking() {
    }
}
