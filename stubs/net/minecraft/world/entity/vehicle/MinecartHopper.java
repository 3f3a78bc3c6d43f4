// Stand-in for the game's (or its loader's) net.minecraft.world.entity.vehicle.MinecartHopper, for corpsebound's build and runs.
package net.minecraft.world.entity.vehicle;

import java.util.Arrays;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.Hopper;

/**
 * Extends Entity directly, not the game's minecart container base, and enabled stays true with no
 * setter, while the game's hopper minecart turns off over a powered activator rail.
 */
public class MinecartHopper extends Entity implements Hopper {
    private final ItemStack[] items = new ItemStack[5];
    private boolean enabled = true;

    public MinecartHopper(EntityType<? extends MinecartHopper> type, Level level) {
        super(type, level);
        m_6211_();
    }

    @Override public boolean m_6087_() { return !m_213877_(); }
    public boolean m_38617_() { return enabled; }

    public double m_6343_() { return m_20185_(); }
    public double m_6358_() { return m_20186_(); }
    public double m_6446_() { return m_20189_(); }

    @Override public int m_6643_() { return items.length; }
    @Override public boolean m_7983_() { return Arrays.stream(items).allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { return items[slot]; }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return items[slot].m_41619_() || amount <= 0 ? ItemStack.f_41583_ : items[slot].m_41620_(amount);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = items[slot];
        items[slot] = ItemStack.f_41583_;
        return stack;
    }

    @Override public void m_6836_(int slot, ItemStack stack) { items[slot] = stack; }
    @Override public void m_6596_() {}
    @Override public boolean m_6542_(Player player) { return m_6084_() && player.m_20238_(m_20182_()) <= 64.0; }
    @Override public void m_6211_() { Arrays.fill(items, ItemStack.f_41583_); }
}
