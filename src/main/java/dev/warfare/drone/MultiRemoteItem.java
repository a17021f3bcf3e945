/*
 * Runs a squad of drones from one item. The stack's NBT keeps the linked drone ids, the current
 * primary and a bomber-first flag. Pairing links a drone, makes it primary or unlinks it. Using
 * the item while sneaking cycles the primary; using it otherwise starts a drone session with the
 * primary if that drone can be found. Each read and write first checks that the stack is this
 * remote.
 */
package dev.warfare.drone;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class MultiRemoteItem extends Item {

    public MultiRemoteItem(Properties properties) {
        super(properties);
    }

    /**
     * Other items read as SquadLinks.EMPTY. Missing tags read as empty strings, which go to
     * SquadLinks.parse unchanged.
     */
    public static SquadLinks links(ItemStack stack) {
        if (!stack.m_150930_(DroneCraft.MULTI_REMOTE)) {
            return SquadLinks.EMPTY;
        }
        CompoundTag tag = stack.m_41784_();
        return SquadLinks.parse(tag.m_128461_("SwarmDrones"), tag.m_128461_("SwarmPrimary"));
    }

    public static void writeLinks(ItemStack stack, SquadLinks links) {
        if (!stack.m_150930_(DroneCraft.MULTI_REMOTE)) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_("SwarmDrones", links.packed());
        // A missing primary is saved as an empty string.
        tag.m_128359_("SwarmPrimary", links.primary() == null ? "" : links.primary().toString());
    }

    public static boolean bomberFirst(ItemStack stack) {
        return stack.m_150930_(DroneCraft.MULTI_REMOTE) && stack.m_41784_().m_128471_("BomberFirst");
    }

    public static void writePriority(ItemStack stack, boolean bomberFirst) {
        if (stack.m_150930_(DroneCraft.MULTI_REMOTE)) {
            stack.m_41784_().m_128379_("BomberFirst", bomberFirst);
        }
    }

    /**
     * Returns false and leaves the stack alone when the drone was not linked.
     */
    public static boolean forgetDrone(ItemStack stack, UUID drone) {
        SquadLinks before = links(stack);
        if (!before.drones().contains(drone)) {
            return false;
        }
        writeLinks(stack, before.remove(drone));
        return true;
    }

    /** Sneaking unlinks the drone; a linked drone becomes primary; otherwise the drone is linked. */
    public static void pair(Player player, ItemStack stack, DroneEntity drone) {
        SquadLinks before = links(stack);
        SquadLinks after;
        String message;
        // Sneaking always takes the unlink path, even for a drone that is not linked.
        if (player.m_6144_()) {
            after = before.remove(drone.m_20148_());
            message = "message.warfare.swarm_unlinked";
        } else if (before.drones().contains(drone.m_20148_())) {
            after = before.select(drone.m_20148_());
            message = "message.warfare.swarm_primary";
        } else if (before.drones().size() == SquadLinks.MAX_DRONES) {
            DroneCraft.message(player, "message.warfare.swarm_full");
            return;
        } else {
            after = before.add(drone.m_20148_());
            message = "message.warfare.swarm_linked";
        }

        writeLinks(stack, after);
        // Marks the inventory changed after the tag edit, then plays the pair sound and shows the
        // new primary number and squad size.
        player.m_150109_().m_6596_();
        DroneSounds.play(drone, DroneSounds.PAIR, 0.45f, 1.0f);
        DroneCraft.overlay(player, Component.m_237110_(message,
                after.primaryNumber(), after.drones().size()));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // All the work runs on the server; the client only gets the side-dependent result below.
        if (player instanceof ServerPlayer server) {
            ItemStack stack = player.m_21120_(hand);
            SquadLinks before = links(stack);
            if (before.primary() == null) {
                DroneCraft.message(player, "message.warfare.swarm_unpaired");
            } else if (player.m_6144_()) {
                SquadLinks after = before.cycle();
                writeLinks(stack, after);
                player.m_150109_().m_6596_();
                Component name = Component.m_237115_("entity.warfare.drone");
                // The new primary's own item name is shown only when that drone is in the player's
                // current level and belongs to the player; otherwise the generic drone name is
                // used.
                if (server.m_284548_().m_8791_(after.primary()) instanceof DroneEntity primary
                        && primary.isOwner(player)) {
                    name = new ItemStack(DroneCraft.droneItem(primary.variant())).m_41786_();
                }
                DroneCraft.overlay(player, Component.m_237110_("message.warfare.swarm_selected",
                        after.primaryNumber(), after.drones().size(), name));
            } else if (server.m_284548_().m_8791_(before.primary()) instanceof DroneEntity primary) {
                DroneSessions.start(server, primary, stack);
            } else {
                DroneCraft.message(player, "message.warfare.unavailable");
            }
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }

    /**
     * Lists the linked count against MAX_DRONES, the primary number when one is set, the dispatch
     * priority, and the pair and cycle hints.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        SquadLinks links = links(stack);
        tooltip.add(Component.m_237110_("tooltip.warfare.swarm_count", links.drones().size(), SquadLinks.MAX_DRONES));
        if (links.primary() != null) {
            tooltip.add(Component.m_237110_("tooltip.warfare.swarm_primary", links.primaryNumber()));
        }
        tooltip.add(Component.m_237110_("screen.warfare.priority",
                Component.m_237115_(bomberFirst(stack)
                        ? "screen.warfare.bomber_first" : "screen.warfare.attack_first")));
        tooltip.add(Component.m_237115_("tooltip.warfare.swarm_pair"));
        tooltip.add(Component.m_237115_("tooltip.warfare.swarm_cycle"));
    }
}
