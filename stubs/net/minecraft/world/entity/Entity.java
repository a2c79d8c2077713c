// Plain stand-in for the host's (Minecraft's) Entity: a thing in a level with a position, UUID and tags.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private final RandomSource random = RandomSource.m_216327_();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = new Vec3(0.0D, 0.0D, 0.0D);
    private float fallDistance;
    private int remainingFireTicks;
    private int ticksFrozen;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean glowingTag;
    private boolean customNameVisible;
    private Component customName;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    /** tickCount: ticks this entity has existed. */
    public int f_19797_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** getType. */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** level. */
    public Level m_9236_() {
        return level;
    }

    /** setLevel: the level this entity is now in. */
    public void m_284535_(Level level) {
        this.level = level;
    }

    /** getServer. */
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    /** getId: the numeric id, unique while the game runs. */
    public int m_19879_() {
        return id;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID. */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** getRandom. */
    public RandomSource m_217043_() {
        return random;
    }

    /** position. */
    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    /** getX. */
    public double m_20185_() {
        return x;
    }

    /** getY. */
    public double m_20186_() {
        return y;
    }

    /** getZ. */
    public double m_20189_() {
        return z;
    }

    /** blockPosition: the block the entity stands in. */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** setPos. */
    public void m_6034_(double x, double y, double z) {
        // Unlike Minecraft, only the coordinates change; no bounding box or chunk section is
        // updated.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** teleportTo: moves within the current level. */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** moveTo: sets position and rotation. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** getYRot. */
    public float m_146908_() {
        return yRot;
    }

    /** getXRot. */
    public float m_146909_() {
        return xRot;
    }

    /** distanceToSqr to a point. */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr to a vector. */
    public double m_20238_(Vec3 point) {
        return m_20275_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    /** setDeltaMovement. */
    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    /** getRootVehicle: entities ride nothing here, so the entity itself. */
    public Entity m_20201_() {
        return this;
    }

    /** resetFallDistance. */
    public void m_183634_() {
        this.fallDistance = 0.0F;
    }

    /** clearFire. */
    public void m_20095_() {
        this.remainingFireTicks = 0;
    }

    /** setTicksFrozen. */
    public void m_146917_(int ticks) {
        this.ticksFrozen = ticks;
    }

    /** setSprinting. */
    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** isShiftKeyDown. */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown. */
    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** refreshDimensions: sizes are not modelled, nothing to recompute. */
    public void m_6210_() {
    }

    /** setGlowingTag. */
    public void m_146915_(boolean glowing) {
        this.glowingTag = glowing;
    }

    /** setCustomName. */
    public void m_6593_(Component name) {
        this.customName = name;
    }

    /** setCustomNameVisible. */
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    /** getPersistentData (Forge): the entity's own saved data. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** sendSystemMessage: a plain entity has nobody to tell. */
    public void m_213846_(Component message) {
    }

    /** getPermissionLevel: 0 for non-players. */
    public int m_8088_() {
        return 0;
    }

    /** hasPermissions. */
    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    /** isAlive. */
    public boolean m_6084_() {
        return !m_213877_();
    }

    /** isRemoved. */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** remove: marks the entity removed and takes it out of its level. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            if (level != null) {
                level.removeEntity(this);
            }
        }
    }

    /** discard. */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** host: advances the entity by one tick. */
    public void m_8119_() {
        // Unlike Minecraft, a tick only counts up; no movement, fire or other updates run.
        f_19797_++;
    }

    @Override
    public String toString() {
        return type + "[" + uuid + " at " + x + ", " + y + ", " + z + "]";
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED
    }
}
