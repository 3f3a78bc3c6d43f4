// Stand-in for the game's (or its loader's) net.minecraft.world.entity.projectile.AbstractArrow, for corpsebound's build and runs.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/**
 * Stub arrow with simplified flight; pierceLevel has no setter here, so it stays 0 and every
 * entity hit removes the arrow.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private byte pierceLevel;
    private boolean inGround;
    private int inGroundTime;
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        moveTo(x, y, z, 0.0F, 0.0F);
    }

    protected abstract ItemStack m_7941_();

    public byte m_36796_() { return pierceLevel; }
    public boolean isInGround() { return inGround; }
    public void setBaseDamage(double damage) { baseDamage = damage; }

    /**
     * Flies one step: the nearest living entity or block on the way is hit (posting a
     * ProjectileImpactEvent first); an entity takes speed x base damage, a block stops the arrow,
     * which despawns after a minute in the ground.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (inGround && ++inGroundTime >= 1200) m_146870_();
        if (inGround || m_9236_() == null) return;
        Vec3 from = m_20182_(), motion = m_20184_(), to = from.m_82549_(motion);
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.m_6662_() != HitResult.Type.MISS) to = block.m_82450_();
        HitResult hit = block.m_6662_() == HitResult.Type.MISS ? null : block;
        AABB path = new AABB(from, to).m_82400_(1.0);
        double best = Double.MAX_VALUE;
        for (Entity entity : m_9236_().m_6249_(this, path, e -> e instanceof LivingEntity && e.m_6084_() && e != getOwner())) {
            Vec3 point = entity.m_20191_().m_82400_(0.3).m_82371_(from, to).orElse(null);
            if (point != null && from.m_82557_(point) < best) {
                best = from.m_82557_(point);
                hit = new EntityHitResult(entity, point);
            }
        }
        if (hit != null && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) {
            if (hit instanceof EntityHitResult entityHit) {
                // Damage here is just ceil(speed x base damage), for example speed 3 with 2.0
                // gives 6, without the game's random bonus for critical arrows.
                int damage = (int) Math.ceil(Math.max(motion.m_82553_() * baseDamage, 0.0));
                LivingEntity victim = (LivingEntity) entityHit.m_82443_();
                victim.m_6469_(new DamageSource(DamageTypes.ARROW, this, getOwner()), damage);
                if (pierceLevel == 0) m_146870_();
            } else {
                m_146884_(hit.m_82450_());
                setDeltaMovement(Vec3.f_82478_);
                inGround = true;
            }
            return;
        }
        m_146884_(to);
        // Drag is 0.99 even in water here, where the game's arrow slows by 0.6.
        setDeltaMovement(new Vec3(motion.f_82479_ * 0.99, motion.f_82480_ * 0.99 - 0.05, motion.f_82481_ * 0.99));
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
