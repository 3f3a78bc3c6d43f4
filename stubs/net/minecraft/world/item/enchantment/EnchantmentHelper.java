// Stand-in for the game's (or its loader's) net.minecraft.world.item.enchantment.EnchantmentHelper, for corpsebound's build and runs.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    // Reads the stack's "Enchantments" list for the curse of vanishing.
    public static boolean m_44924_(ItemStack stack) {
        CompoundTag tag = stack.m_41619_() ? null : stack.m_41783_();
        if (tag == null) {
            return false;
        }
        ListTag enchantments = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < enchantments.size(); i++) {
            CompoundTag entry = enchantments.m_128728_(i);
            String id = entry.m_128461_("id");
            if ((id.equals("minecraft:vanishing_curse") || id.equals("vanishing_curse")) && entry.m_128451_("lvl") > 0) {
                return true;
            }
        }
        return false;
    }
}
