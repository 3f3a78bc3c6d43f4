// Stand-in for the game's (or its loader's) net.minecraft.world.entity.Mob, for corpsebound's build and runs.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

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

    /**
     * When the level allows mob loot: what this mob's loot table rolls (babies roll none), then every non-empty
     * equipment stack without the curse of vanishing.
     */
    @Override
    protected void dropEquipment(List<ItemEntity> drops) {
        if (!m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) return;
        if (!baby) for (ItemStack stack : LootTable.roll(m_5743_(), this, m_9236_().m_213780_())) drops.add(dropItem(stack));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (stack.m_41619_() || EnchantmentHelper.m_44924_(stack)) continue;
            drops.add(dropItem(stack.m_41777_()));
            m_8061_(slot, ItemStack.f_41583_);
        }
    }
}
