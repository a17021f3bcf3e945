/*
 * Defines the drone network messages as immutable records. Each one pairs a DroneNetwork.Type
 * identifier with a StreamCodec that writes the record to a FriendlyByteBuf and rebuilds it from
 * one. Encoding writes the fields in a fixed order, and decoding reads the same primitives in that
 * same order, so the two lambdas of a codec must always change together. Every record except
 * TargetCleared starts its payload with an int entityId.
 */
package dev.warfare.drone;

import net.minecraft.network.FriendlyByteBuf;

public final class DronePackets {
	/**
	 * The private constructor keeps the class from being created outside itself; it only groups
	 * the nested records.
	 */
	private DronePackets() {
	}

	/**
	 * Movement input for one entity: five float values and three flags. The encoded size is fixed
	 * at 4 + 5*4 + 3*1 = 27 bytes.
	 */
	public record Control(
		int entityId,
		float forward,
		float strafe,
		float lift,
		float yaw,
		float pitch,
		boolean boost,
		boolean brake,
		boolean stop
	) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<Control> TYPE = new DroneNetwork.Type<>(DroneCraft.id("control_v3"), Control.class);
		/**
		 * Encoding and decoding go by position. The decoder passes its reads to the constructor in
		 * the same order as the writes below, so swapping two floats on one side silently swaps
		 * those axes on the other.
		 */
		public static final StreamCodec<FriendlyByteBuf, Control> CODEC = StreamCodec.of(
			(buf, control) -> {
				buf.writeInt(control.entityId);
				buf.writeFloat(control.forward);
				buf.writeFloat(control.strafe);
				buf.writeFloat(control.lift);
				buf.writeFloat(control.yaw);
				buf.writeFloat(control.pitch);
				buf.writeBoolean(control.boost);
				buf.writeBoolean(control.brake);
				buf.writeBoolean(control.stop);
			},
			buf -> new Control(buf.readInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean())
		);

		@Override
		public DroneNetwork.Type<Control> type() {
			return TYPE;
		}
	}

	/**
	 * Carries an entity id and one flag, encoded as 4 + 1 = 5 bytes.
	 */
	public record StopView(int entityId, boolean automatic) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<StopView> TYPE = new DroneNetwork.Type<>(DroneCraft.id("stop_view_v1"), StopView.class);
		public static final StreamCodec<FriendlyByteBuf, StopView> CODEC = StreamCodec.of(
			(buf, view) -> {
				buf.writeInt(view.entityId);
				buf.writeBoolean(view.automatic);
			},
			buf -> new StopView(buf.readInt(), buf.readBoolean())
		);

		@Override
		public DroneNetwork.Type<StopView> type() {
			return TYPE;
		}
	}

	/**
	 * Only the entity id travels, as 4 bytes.
	 */
	public record DropBomb(int entityId) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<DropBomb> TYPE = new DroneNetwork.Type<>(DroneCraft.id("drop_bomb_v2"), DropBomb.class);
		public static final StreamCodec<FriendlyByteBuf, DropBomb> CODEC = StreamCodec.of(
			(buf, bomb) -> buf.writeInt(bomb.entityId),
			buf -> new DropBomb(buf.readInt())
		);

		@Override
		public DroneNetwork.Type<DropBomb> type() {
			return TYPE;
		}
	}

	/**
	 * Sends two groups of three doubles after the id, x,y,z first and then dx,dy,dz, for 4 + 6*8 =
	 * 52 bytes. The decoder must keep the two triples in this order.
	 */
	public record MarkTarget(int entityId, double x, double y, double z, double dx, double dy, double dz) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<MarkTarget> TYPE = new DroneNetwork.Type<>(DroneCraft.id("mark_target_v2"), MarkTarget.class);
		public static final StreamCodec<FriendlyByteBuf, MarkTarget> CODEC = StreamCodec.of(
			(buf, target) -> {
				buf.writeInt(target.entityId);
				buf.writeDouble(target.x);
				buf.writeDouble(target.y);
				buf.writeDouble(target.z);
				buf.writeDouble(target.dx);
				buf.writeDouble(target.dy);
				buf.writeDouble(target.dz);
			},
			buf -> new MarkTarget(buf.readInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble())
		);

		@Override
		public DroneNetwork.Type<MarkTarget> type() {
			return TYPE;
		}
	}

	/**
	 * The long missionId sits between the int id and the three doubles, giving 4 + 8 + 3*8 = 36
	 * bytes. Reading the doubles before the long would misalign every later field.
	 */
	public record TargetMarked(int entityId, long missionId, double x, double y, double z) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<TargetMarked> TYPE = new DroneNetwork.Type<>(DroneCraft.id("target_marked_v2"), TargetMarked.class);
		public static final StreamCodec<FriendlyByteBuf, TargetMarked> CODEC = StreamCodec.of(
			(buf, marked) -> {
				buf.writeInt(marked.entityId);
				buf.writeLong(marked.missionId);
				buf.writeDouble(marked.x);
				buf.writeDouble(marked.y);
				buf.writeDouble(marked.z);
			},
			buf -> new TargetMarked(buf.readInt(), buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readDouble())
		);

		@Override
		public DroneNetwork.Type<TargetMarked> type() {
			return TYPE;
		}
	}

	/**
	 * This is the only record here with no entity id; its whole payload is the 8-byte missionId.
	 */
	public record TargetCleared(long missionId) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<TargetCleared> TYPE = new DroneNetwork.Type<>(DroneCraft.id("target_cleared_v1"), TargetCleared.class);
		public static final StreamCodec<FriendlyByteBuf, TargetCleared> CODEC = StreamCodec.of(
			(buf, cleared) -> buf.writeLong(cleared.missionId),
			buf -> new TargetCleared(buf.readLong())
		);

		@Override
		public DroneNetwork.Type<TargetCleared> type() {
			return TYPE;
		}
	}

	/**
	 * direction is sent as a full int exactly as given. The codec enforces no range, so any sign
	 * or size the sender writes reaches the receiver unchanged.
	 */
	public record CycleDrone(int entityId, int direction) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<CycleDrone> TYPE = new DroneNetwork.Type<>(DroneCraft.id("cycle_drone_v1"), CycleDrone.class);
		public static final StreamCodec<FriendlyByteBuf, CycleDrone> CODEC = StreamCodec.of(
			(buf, drone) -> {
				buf.writeInt(drone.entityId);
				buf.writeInt(drone.direction);
			},
			buf -> new CycleDrone(buf.readInt(), buf.readInt())
		);

		@Override
		public DroneNetwork.Type<CycleDrone> type() {
			return TYPE;
		}
	}

	/**
	 * Only the entity id travels, as 4 bytes, with nothing else in the payload.
	 */
	public record TogglePriority(int entityId) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<TogglePriority> TYPE = new DroneNetwork.Type<>(DroneCraft.id("toggle_priority_v1"), TogglePriority.class);
		public static final StreamCodec<FriendlyByteBuf, TogglePriority> CODEC = StreamCodec.of(
			(buf, priority) -> buf.writeInt(priority.entityId),
			buf -> new TogglePriority(buf.readInt())
		);

		@Override
		public DroneNetwork.Type<TogglePriority> type() {
			return TYPE;
		}
	}

	/**
	 * Only the entity id travels, as 4 bytes, like DropBomb and TogglePriority, but under its own
	 * type id.
	 */
	public record View(int entityId) implements DroneNetwork.Packet {
		public static final DroneNetwork.Type<View> TYPE = new DroneNetwork.Type<>(DroneCraft.id("view_v2"), View.class);
		public static final StreamCodec<FriendlyByteBuf, View> CODEC = StreamCodec.of(
			(buf, view) -> buf.writeInt(view.entityId),
			buf -> new View(buf.readInt())
		);

		@Override
		public DroneNetwork.Type<View> type() {
			return TYPE;
		}
	}
}
