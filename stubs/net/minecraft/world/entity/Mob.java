// Stand-in for the game's (or its loader's) net.minecraft.world.entity.Mob, for corpsebound's build and runs.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean baby;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override public boolean m_6162_() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; }

    public ResourceLocation m_5743_() {
        ResourceLocation id = EntityType.m_20613_(m_6095_());
        return ResourceLocation.fromNamespaceAndPath(id.m_135827_(), "entities/" + id.m_135815_());
    }

    /** Every non-empty equipment stack without the curse of vanishing drops, when the level allows mob loot. */
    @Override
    protected void dropEquipment(List<ItemEntity> drops) {
        if (!m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (stack.m_41619_() || EnchantmentHelper.m_44924_(stack)) continue;
            drops.add(dropItem(stack.m_41777_()));
            m_8061_(slot, ItemStack.f_41583_);
        }
    }
}
