/*
 * Reports a hopper as ready when its cooldown is zero or less. The cooldown is read from a field
 * located once at class load, first by its plain name and otherwise by a second name through
 * Forge's reflection helper.
 */
package dev.lanvabex.server;

import java.lang.reflect.Field;

import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Reads a hopper's transfer cooldown, through a reflected field handle when one is available. */
final class CorpseHopperCooldown {
    private static final Field COOLDOWN = resolve();

    private static Field resolve() {
        try {
            Field field;
            try {
                field = HopperBlockEntity.class.getDeclaredField("cooldownTime");
            } catch (NoSuchFieldException ignored) {
                field = ObfuscationReflectionHelper.findField(
                        HopperBlockEntity.class, "f_59302_");
            }
            field.setAccessible(true);
            return field;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    static boolean ready(HopperBlockEntity hopper) {
        // Subclasses and a failed lookup skip the field and read the TransferCooldown value from
        // the NBT that m_187482_ returns.
        if (COOLDOWN != null && hopper.getClass() == HopperBlockEntity.class) {
            try {
                return COOLDOWN.getInt(hopper) <= 0;
            } catch (IllegalAccessException ignored) {
                // Fall back to the saved NBT cooldown.
            }
        }
        return hopper.m_187482_().m_128451_("TransferCooldown") <= 0;
    }
}
