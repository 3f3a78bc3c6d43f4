// Stand-in for the game's (or its loader's) net.minecraft.world.entity.Entity, for corpsebound's build and runs.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private Level level;
    private int id = ++nextId;
    private UUID uuid = UUID.randomUUID();
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private AABB bb;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    protected boolean onGround;
    public int tickCount;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean invisible, shiftKeyDown, sprinting;
    private final SynchedEntityData entityData = new SynchedEntityData(this);
    protected final RandomSource random = RandomSource.m_216335_(id * 341873128712L + System.nanoTime());

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = m_6972_(pose);
        this.eyeHeight = standingEyeHeight(pose, dimensions);
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
    }

    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public RandomSource m_217043_() { return random; }
    public SynchedEntityData m_20088_() { return entityData; }

    // Position, movement and rotation.
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
    public void m_6034_(double x, double y, double z) { m_146884_(new Vec3(x, y, z)); }

    public void m_146884_(Vec3 pos) {
        position = pos;
        bb = dimensions.makeBoundingBox(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** Moves the entity to a position and makes it its previous position too. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = x; f_19855_ = y; f_19856_ = z;
        m_146922_(yRot); m_146926_(xRot);
        f_19859_ = yRot; f_19860_ = xRot;
    }

    public Vec3 m_20184_() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public float m_146908_() { return yRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public float getXRot() { return xRot; }
    public void m_5616_(float yHeadRot) {}
    public boolean onGround() { return onGround; }

    public double m_20275_(double x, double y, double z) {
        double dx = position.f_82479_ - x, dy = position.f_82480_ - y, dz = position.f_82481_ - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    /**
     * Ignores partialTick and uses the current rotation, whereas the game blends the previous and
     * current rotation by it.
     */
    public Vec3 m_20252_(float partialTick) {
        float pitch = (float) Math.toRadians(xRot), yaw = (float) Math.toRadians(-yRot);
        float cosPitch = Mth.m_14089_(pitch);
        return new Vec3(Mth.m_14031_(yaw) * cosPitch, -Mth.m_14031_(pitch), Mth.m_14089_(yaw) * cosPitch);
    }

    public Vec3 m_146892_() { return position.m_82520_(0, eyeHeight, 0); }

    public Vec3 m_20299_(float partialTick) {
        return new Vec3(Mth.m_14139_(partialTick, f_19854_, position.f_82479_),
                Mth.m_14139_(partialTick, f_19855_, position.f_82480_) + eyeHeight,
                Mth.m_14139_(partialTick, f_19856_, position.f_82481_));
    }
    public Vec3 m_7398_(float partialTick) { return position.m_82520_(0, eyeHeight * 0.7, 0); }

    // Size.
    public AABB m_20191_() { return bb; }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public float getEyeHeight() { return eyeHeight; }
    public float m_6143_() { return 0.0F; }
    public boolean m_6087_() { return false; }
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }
    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        this.pose = pose;
        dimensions = m_6972_(pose);
        eyeHeight = standingEyeHeight(pose, dimensions);
        m_146884_(position);
    }

    protected float standingEyeHeight(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }

    // Fluids and fire.
    public boolean isInFluid(TagKey<Fluid> fluid) {
        if (level == null) return false;
        AABB box = bb;
        // Any block the box reaches that holds the fluid counts, at any fill level, whereas the
        // game compares the fluid's surface height with a slightly shrunk box.
        for (int x = Mth.m_14107_(box.f_82288_); x <= Mth.m_14107_(box.f_82291_); x++)
            for (int y = Mth.m_14107_(box.f_82289_); y <= Mth.m_14107_(box.f_82292_); y++)
                for (int z = Mth.m_14107_(box.f_82290_); z <= Mth.m_14107_(box.f_82293_); z++)
                    if (level.m_6425_(new BlockPos(x, y, z)).m_205070_(fluid)) return true;
        return false;
    }

    public boolean isInWater() { return isInFluid(FluidTags.f_13131_); }
    public boolean m_20071_() { return isInWater(); }
    public boolean m_5825_() { return type.m_20672_(); }
    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }
    /**
     * Fire protection is not applied, whereas the game shortens a living entity's burn time by its
     * armour's enchantment.
     */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    // Flags.
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_5833_() { return false; }

    // Removal.
    public boolean m_213877_() { return removalReason != null; }
    public boolean m_6084_() { return !m_213877_(); }
    public void m_146870_() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        stopRiding();
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    // Riding.
    public boolean m_20159_() { return vehicle != null; }

    public boolean startRiding(Entity mount) {
        // Skips the game's checks, such as whether the mount takes another passenger, and Forge's
        // mount event.
        if (mount == this || mount == null || m_213877_() || mount.m_213877_()) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    // Data and names.
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public Component m_5446_() { return customName != null ? customName : Component.m_237115_(type.getDescriptionId()); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }

    /**
     * Always empty here, whereas in Forge an entity answers with the capabilities attached to it.
     */
    public <T> LazyOptional<T> getCapability(Capability<T> capability) { return LazyOptional.empty(); }

    // Ticking: previous position, plain motion, fire.
    public void m_8119_() {
        tickCount++;
        f_19854_ = position.f_82479_; f_19855_ = position.f_82480_; f_19856_ = position.f_82481_;
        f_19859_ = yRot; f_19860_ = xRot;
        // Seats the rider at the vehicle's full height, whereas the game's default seat is at
        // three quarters of it, plus the rider's own offset.
        if (vehicle != null) {
            if (vehicle.m_213877_()) stopRiding();
            else m_146884_(vehicle.m_20182_().m_82520_(0, vehicle.m_20206_(), 0));
        }
        // Only counts fire down, whereas the game also hurts a burning entity once a second and
        // burns fire-immune ones out four ticks at a time.
        if (remainingFireTicks > 0) remainingFireTicks = isInWater() ? 0 : remainingFireTicks - 1;
    }

    /** Moves by the velocity, lands on the top of a solid block below; gone once far below the world. */
    protected void moveByVelocity() {
        Vec3 next = position.m_82549_(deltaMovement);
        onGround = false;
        if (deltaMovement.f_82480_ < 0 && level != null) {
            BlockPos below = BlockPos.m_274561_(next.f_82479_, next.f_82480_, next.f_82481_);
            if (!level.m_8055_(below).m_60795_() && level.m_6425_(below).m_76178_()) {
                next = new Vec3(next.f_82479_, below.m_123342_() + 1.0, next.f_82481_);
                deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
                onGround = true;
            }
        }
        m_146884_(next);
        if (level != null && next.f_82480_ < level.m_141937_() - 64) m_146870_();
    }

    // Saving.
    public CompoundTag m_20240_(CompoundTag tag) {
        // Stores PosX, PosY, PosZ, Yaw and Pitch as separate values and Fire as an int, whereas
        // the game writes Pos and Rotation lists and Fire as a short.
        tag.m_128362_("UUID", uuid);
        tag.m_128347_("PosX", position.f_82479_);
        tag.m_128347_("PosY", position.f_82480_);
        tag.m_128347_("PosZ", position.f_82481_);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128379_("Invisible", invisible);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        m_6034_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
        yRot = tag.m_128457_("Yaw");
        xRot = tag.m_128457_("Pitch");
        remainingFireTicks = tag.m_128451_("Fire");
        invisible = tag.m_128471_("Invisible");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}
