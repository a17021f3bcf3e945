/*
 * When used on a block, creates a drone entity at a point derived from the clicked position and
 * face, raised 0.15, owned by the user and carrying this item's variant. Stacks with a class-drone
 * tag add role and battery checks before spawning. Only the server adds the entity, plays the
 * sound and consumes the item, while the client just answers SUCCESS.
 */
package dev.warfare.drone;

import dev.warfare.ClassEquipment;
import dev.warfare.ClassRules;
import dev.warfare.Gear;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Right-clicking a block spawns a camera drone. Outside creative mode one item of the stack is consumed.
 */
public final class DroneItem extends Item {
	private final DroneVariant variant;

	public DroneItem(Properties properties, DroneVariant variant) {
		super(properties);
		this.variant = variant;
	}

	public DroneVariant variant() {
		return variant;
	}

	@Override
	public ItemStack m_7968_() {
		return Gear.allowPlacement(super.m_7968_());
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context) {
		Player player = context.m_43723_();
		// Without a player there is no owner to set, so the use passes.
		if (player == null) return InteractionResult.PASS;
		Level level = context.m_43725_();
		var spawn = Vec3.m_82539_(context.m_8083_().m_121945_(context.m_43719_())).m_82520_(0, 0.15, 0);
		var drone = new DroneEntity(DroneCraft.DRONE, level);
		drone.m_146884_(spawn);
		drone.m_146922_(player.m_146908_());
		drone.setOwner(player.m_20148_());
		drone.setVariant(variant);
		var stack = context.m_43722_();
		if (stack.m_41782_() && stack.m_41783_().m_128441_("WarfareClassDrone")) {
			int role = stack.m_41783_().m_128451_("WarfareClassDrone");
			// Only the SCOUT or INFANTRY role is accepted. Because && binds tighter than ||, the
			// check that the tag matches the user's current role applies only to a ServerPlayer.
			if (!ClassRules.valid(role) || (role != ClassRules.SCOUT && role != ClassRules.INFANTRY)
					|| player instanceof ServerPlayer server
					&& ClassEquipment.role(server) != role) return InteractionResult.FAIL;
			// A battery value stored on the stack overrides the role default, and zero or less
			// refuses deployment.
			int battery = stack.m_41783_().m_128441_("WarfareBattery") ? stack.m_41783_().m_128451_("WarfareBattery") : ClassRules.battery(role);
			if (battery <= 0) return InteractionResult.FAIL;
			drone.configureClass(role, battery);
		}
		// Both sides run this check, so the client and server agree on FAIL before anything is
		// spawned.
		if (!level.m_45786_(drone) || !level.m_6857_().m_61937_(drone.m_20183_())) return InteractionResult.FAIL;
		if (!level.m_5776_()) {
			if (!level.m_7967_(drone)) return InteractionResult.FAIL;
			// Tracking uses the ServerPlayer and only happens once the drone has been added.
			// classRole is read here to decide whether to track it.
			if (drone.classRole() >= 0 && player instanceof ServerPlayer server) ClassEquipment.trackDrone(server, drone);
			if (!player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
			DroneSounds.play(drone, DroneSounds.DEPLOY, 0.5F, 1.0F);
			DroneCraft.message(player, "message.warfare.deployed");
		}
		return InteractionResult.SUCCESS;
	}

}
