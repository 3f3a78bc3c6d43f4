/*
 * Hooks the start of the target class's drops handler. When findNewCorpseId finds a corpse for the
 * dying entity, it removes that entity's entry from the shadowed WORN map and cancels the handler.
 * Drops from a source that already has a corpsebound corpse therefore skip the target's handling.
 * require = 1 makes a missing drops method an injection error.
 */
package dev.lanvabex.mixin;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Remains' mob drop handling when this source already has its own
 * Corpsebound corpse, removing the equipment entry Remains recorded.
 */
@Pseudo
@Mixin(targets = "dev.jonas.remains.MobCorpses", remap = false)
public abstract class RemainsMobMixin {
    /**
     * Shadow of the target's static map, keyed by entity. This mixin only removes entries from it.
     */
    @Shadow @Final private static Map<LivingEntity, ItemStack[]> WORN;

    @Inject(
            method = "drops",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void corpsebound$ownDrops(LivingDropsEvent event, CallbackInfo ci) {
        LivingEntity source = event.getEntity();
        // A null id means no matching corpse, so the original handler runs unchanged.
        if (ServerCorpseManager.findNewCorpseId(
                source.m_20194_(), source.m_20148_(), 200) != null) {
            WORN.remove(source);
            ci.cancel();
        }
    }
}
