// Stand-in for the game's (or its loader's) net.minecraft.world.item.DyeableLeatherItem, for corpsebound's build and runs.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public interface DyeableLeatherItem {
    // The dye colour kept in the stack's display tag, else the plain leather colour.
    default int m_41121_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        CompoundTag display = tag == null ? null : tag.m_128469_("display");
        return display != null && display.m_128425_("color", 99) ? display.m_128451_("color") : 0xA06540;
    }
}
