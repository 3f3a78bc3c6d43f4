/*
 * Works out the item an arrow would give back when picked up, to be stored with a corpse arrow
 * hit.
 */
package dev.lanvabex.server;

import java.lang.reflect.Method;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

final class CorpseArrowItems {
    private static Method pickup;

    private CorpseArrowItems() {
    }

    static ItemStack recovery(AbstractArrow arrow) {
        // An arrow with a positive m_36796_ value gives back nothing.
        if (arrow.m_36796_() > 0) return ItemStack.f_41583_;
        try {
            // The pickup method is looked up once and cached, first by its plain name and
            // otherwise through Forge's helper under m_7941_. Any failure to look it up or call it
            // returns an empty stack.
            if (pickup == null) {
                try {
                    pickup = AbstractArrow.class.getDeclaredMethod("getPickupItem");
                } catch (NoSuchMethodException unavailable) {
                    pickup = ObfuscationReflectionHelper.findMethod(
                            AbstractArrow.class, "m_7941_");
                }
                pickup.setAccessible(true);
            }
            ItemStack item = ((ItemStack) pickup.invoke(arrow)).m_41777_();
            // The copy is cut to one item, so each recorded arrow gives back a single item.
            if (!item.m_41619_()) item.m_41764_(1);
            return item;
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return ItemStack.f_41583_;
        }
    }
}
