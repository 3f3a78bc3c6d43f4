// Stand-in for the game's (or its loader's) net.minecraft.world.entity.item.ItemEntity, for corpsebound's build and runs.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        moveTo(x, y, z, 0.0F, 0.0F);
        item = stack;
    }

    public ItemEntity copy() {
        ItemEntity copy = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), item.m_41777_());
        copy.setDeltaMovement(m_20184_());
        copy.pickupDelay = pickupDelay;
        copy.age = age;
        return copy;
    }

    public ItemStack m_32055_() { return item; }
    public void m_32045_(ItemStack stack) { item = stack; }
    public void m_32060_() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    /** Falls with gravity and air drag; despawns after five minutes or when empty. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        Vec3 motion = m_20184_();
        setDeltaMovement(new Vec3(motion.f_82479_ * 0.98, (motion.f_82480_ - 0.04) * 0.98, motion.f_82481_ * 0.98));
        moveByVelocity();
        // On the ground this zeroes vertical speed and halves horizontal speed, while the game
        // scales horizontal speed by block friction times 0.98 and bounces vertical speed back at
        // half strength; nearby stacks never merge here.
        if (onGround) setDeltaMovement(new Vec3(m_20184_().f_82479_ * 0.5, 0, m_20184_().f_82481_ * 0.5));
        if (++age >= 6000) m_146870_();
    }
}
