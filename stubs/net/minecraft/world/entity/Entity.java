// Stand-in for Minecraft 1.20.1: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Holds position, motion, box, rotation, riding links, tags and removal in plain fields and
 * collides only with block shapes; the fluid, fire, portal and synched-flag logic of Minecraft's
 * entity is absent, so several setters do nothing.
 */
public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID();
    /** level */
    public Level f_19853_;
    /** tickCount */
    public int f_19797_;
    /** entityData */
    protected final SynchedEntityData f_19804_;
    /** xo, yo, zo: position at the start of the tick */
    public double f_19854_, f_19855_, f_19856_;
    /** xOld, yOld, zOld */
    public double f_19790_, f_19791_, f_19792_;
    /** yRotO, xRotO */
    public float f_19859_, f_19860_;
    /** horizontalCollision, verticalCollision, hasImpulse */
    public boolean f_19862_, f_19863_, f_19812_;
    /** fallDistance */
    public float f_19789_;

    private Vec3 position = new Vec3(0, 0, 0);
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private float yRot, xRot;
    private boolean onGround;
    private EntityDimensions dimensions;
    private AABB bb;
    private RemovalReason removalReason;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean invulnerable, invisible, shiftKeyDown;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int airSupply = 300;
    private final RandomSource random = RandomSource.m_216327_();
    private final Map<Capability<?>, Optional<?>> capabilities = new HashMap<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
        this.dimensions = type == null ? EntityDimensions.m_20398_(0.6F, 1.8F) : type.m_20680_();
        this.bb = this.dimensions.m_20393_(position);
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    // --- identity ---

    public int m_19879_() { return id; }
    /** The id and UUID the client's copy of an entity takes from the server's (the local player its login's). */
    public void setId(int id) { this.id = id; }
    public void setUUID(UUID uuid) { f_19820_ = uuid; }
    public UUID m_20148_() { return f_19820_; }
    public String m_20149_() { return f_19820_.toString(); }
    public String getStringUUID() { return m_20149_(); }
    public EntityType<?> m_6095_() { return type; }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public SynchedEntityData getEntityData() { return m_20088_(); }
    public RandomSource m_217043_() { return random; }
    public RandomSource getRandom() { return m_217043_(); }

    // --- level ---

    public Level m_9236_() { return f_19853_; }
    public Level level() { return m_9236_(); }
    public void m_284535_(Level level) { this.f_19853_ = level; }
    public DamageSources m_269291_() { return f_19853_ != null ? f_19853_.m_269111_() : new DamageSources(); }

    // --- position and movement ---

    public Vec3 m_20182_() { return position; }
    public Vec3 position() { return m_20182_(); }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public float m_20192_() { return m_6380_(Pose.STANDING, dimensions); }
    public double m_20188_() { return position.f_82480_ + m_20192_(); }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    public Vec3 getEyePosition() { return m_146892_(); }
    public Vec3 m_20318_(float partial) {
        return new Vec3(f_19790_ + (m_20185_() - f_19790_) * partial, f_19791_ + (m_20186_() - f_19791_) * partial,
                f_19792_ + (m_20189_() - f_19792_) * partial);
    }
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(m_20185_()), (int) Math.floor(m_20186_()), (int) Math.floor(m_20189_())); }
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = dimensions.m_20393_(position);
    }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot);
        f_19859_ = yRot; f_19860_ = xRot;
    }

    public Vec3 m_20184_() { return deltaMovement; }
    public Vec3 getDeltaMovement() { return m_20184_(); }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    /**
     * move: the box goes as far as set blocks with a collision shape let it; sets the horizontal and vertical
     * collision flags, on-ground (a blocked fall), and stops the motion along each blocked axis.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        // The MoverType is ignored and no entity shapes are passed; Minecraft's move also collides
        // with nearby entities, steps up ledges and applies fall damage and block effects.
        Vec3 allowed = m_198894_(this, movement, bb, f_19853_, List.of());
        m_6034_(m_20185_() + allowed.f_82479_, m_20186_() + allowed.f_82480_, m_20189_() + allowed.f_82481_);
        boolean x = Math.abs(allowed.f_82479_ - movement.f_82479_) > 1.0E-5, z = Math.abs(allowed.f_82481_ - movement.f_82481_) > 1.0E-5;
        f_19862_ = x || z;
        f_19863_ = Math.abs(allowed.f_82480_ - movement.f_82480_) > 1.0E-5;
        onGround = f_19863_ && movement.f_82480_ < 0.0;
        if (f_19862_ || f_19863_)
            deltaMovement = new Vec3(x ? 0.0 : deltaMovement.f_82479_, f_19863_ ? 0.0 : deltaMovement.f_82480_, z ? 0.0 : deltaMovement.f_82481_);
    }
    /**
     * collideBoundingBox: the movement the box can make against the level's block shapes and the given world
     * shapes, axis by axis: y first, then the larger of x and z.
     */
    public static Vec3 m_198894_(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<VoxelShape> all = new ArrayList<>(shapes);
        // Only the level's block shapes are added; Minecraft also adds the world border's shape
        // when the box nears it.
        if (level != null) level.m_186434_(entity, box.m_82369_(movement)).forEach(all::add);
        double[] move = {movement.f_82479_, movement.f_82480_, movement.f_82481_};
        Direction.Axis[] order = Math.abs(move[0]) < Math.abs(move[2])
                ? new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.Z, Direction.Axis.X}
                : new Direction.Axis[] {Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z};
        for (Direction.Axis axis : order) {
            int i = axis.ordinal();
            for (VoxelShape shape : all) move[i] = shape.collide(axis, box, move[i]);
            box = box.m_82386_(i == 0 ? move[0] : 0.0, i == 1 ? move[1] : 0.0, i == 2 ? move[2] : 0.0);
        }
        return new Vec3(move[0], move[1], move[2]);
    }

    public boolean m_20096_() { return onGround; }
    public boolean onGround() { return m_20096_(); }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    /**
     * Always false here; Minecraft reports whether the entity is in water.
     */
    public boolean m_20069_() { return false; }
    public boolean isInWater() { return m_20069_(); }
    /**
     * Always 300 here, as no setter exists; Minecraft reads it from synched data.
     */
    public int m_20146_() { return airSupply; }
    /**
     * Swimming, sprinting and step height are discarded here; Minecraft stores each of them.
     */
    public void m_20282_(boolean swimming) {}
    public void m_6858_(boolean sprinting) {}
    public void m_274367_(float step) {}
    public boolean m_6144_() { return shiftKeyDown; }
    /**
     * Follows the sneak key here; Minecraft's isCrouching checks the crouching pose instead.
     */
    public boolean m_6047_() { return shiftKeyDown; }
    /** setShiftKeyDown: the sneak key a client presses or releases. */
    public void m_20260_(boolean down) { shiftKeyDown = down; }

    // --- rotation ---

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    public float m_6080_() { return 0.0F; }
    public void m_5616_(float rot) { }
    public void m_5618_(float rot) { }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    /**
     * The partial tick is ignored and the current rotation used; Minecraft interpolates from the
     * previous rotation.
     */
    public Vec3 m_20252_(float partial) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    // --- size ---

    public EntityDimensions m_6972_(Pose pose) { return dimensions; }
    protected float m_6380_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }
    public float m_20206_() { return dimensions.f_20378_; }
    public float m_20205_() { return dimensions.f_20377_; }
    public AABB m_20191_() { return bb; }
    public AABB getBoundingBox() { return m_20191_(); }

    // --- distance ---

    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public double m_20280_(Entity other) { return m_20238_(other.m_20182_()); }
    public double distanceToSqr(Entity other) { return m_20280_(other); }
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    // --- life ---

    public void m_8119_() {
        // Only the previous position and rotation and the tick count update; Minecraft's tick also
        // runs the base tick for fire, fluids, portals and air.
        f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
    }
    public boolean m_6084_() { return !m_213877_(); }
    public boolean isAlive() { return m_6084_(); }
    public boolean m_213877_() { return removalReason != null; }
    public boolean isRemoved() { return m_213877_(); }
    public RemovalReason m_146911_() { return removalReason; }
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.m_146965_()) m_20153_();
        m_8127_();
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public boolean m_142389_() { return false; }
    /**
     * A fixed 64-block radius here; Minecraft scales the distance by the box size and the view
     * scale.
     */
    public boolean m_6783_(double distanceSqr) { return distanceSqr < 64.0 * 64.0; }

    public boolean m_6469_(DamageSource source, float amount) { return false; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Ignored here; Minecraft stores the no-gravity flag.
     */
    public void m_20242_(boolean noGravity) {}
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public boolean m_5833_() { return false; }
    public boolean m_20310_(int level) { return false; }

    // --- interaction ---

    protected void m_8097_() { }
    public boolean m_6087_() { return false; }
    public boolean m_5829_() { return false; }
    public ItemStack m_142340_() { return ItemStack.f_41583_; }
    public InteractionResult m_7111_(Player player, Vec3 hit, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean m_6094_() { return false; }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    // --- tags, persistent data, names ---

    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public Component m_7770_() { return customName; }
    public void m_6593_(Component name) { customName = name; }
    /**
     * Ignored here; Minecraft stores whether the name shows.
     */
    public void m_20340_(boolean visible) {}
    public Component m_7755_() {
        if (customName != null) return customName;
        return type == null ? Component.m_237113_("entity") : Component.m_237115_(type.m_20675_());
    }
    public String m_6302_() { return m_20149_(); }

    // --- passengers and vehicle ---

    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    public List<Entity> getPassengers() { return m_20197_(); }
    public Entity m_20202_() { return vehicle; }
    public Entity getVehicle() { return m_20202_(); }
    public boolean m_20159_() { return vehicle != null; }
    public boolean isPassenger() { return m_20159_(); }
    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }
    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }
    public boolean isPassengerOfSameVehicle(Entity other) { return m_20365_(other); }
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == null || this.vehicle == vehicle) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (m_20159_()) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); }
    public boolean startRiding(Entity vehicle) { return m_20329_(vehicle); }
    public void m_8127_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }
    public void stopRiding() { m_8127_(); }
    public void m_20153_() { for (Entity p : List.copyOf(passengers)) p.m_8127_(); }

    // --- saving ---

    protected void m_7380_(CompoundTag tag) { }
    protected void m_7378_(CompoundTag tag) { }

    // --- Forge entity extensions ---

    /** The value the capability attaches to this entity, made once and kept; empty when it gives none. */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        Optional<?> value = capabilities.computeIfAbsent(capability, c -> Optional.ofNullable(c.attach(this)));
        if (value.isEmpty()) return LazyOptional.empty();
        @SuppressWarnings("unchecked") T held = (T) value.get();
        return LazyOptional.of(() -> held);
    }
    /**
     * Clearing the map lets the next getCapability attach fresh values, whereas Forge gives empty
     * results until the capabilities are revived.
     */
    public void invalidateCaps() { capabilities.clear(); }
    /**
     * Derived from the level and removal here; Forge keeps a separate flag set when the entity
     * joins or leaves the world.
     */
    public boolean isAddedToWorld() { return f_19853_ != null && !m_213877_(); }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_7755_().getString() + ", id=" + id + ", " + m_20185_() + ", " + m_20186_() + ", " + m_20189_() + "]";
    }

    public enum RemovalReason {
        KILLED(true),
        DISCARDED(true),
        UNLOADED_TO_CHUNK(false),
        UNLOADED_WITH_PLAYER(false),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean m_146965_() { return destroy; }
    }
}
