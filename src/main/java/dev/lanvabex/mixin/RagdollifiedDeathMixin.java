package dev.lanvabex.mixin;

import dev.lanvabex.compat.RagdollifiedDeathBridge;

import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Ragdollified's death handler for a death Corpsebound holds back; the bridge replays the
 * deaths no corpse claimed through the same handler once the tick ends.
 */
@Pseudo
@Mixin(targets = "com.raiiiden.ragdollified.PhysicsHooks", remap = false)
public abstract class RagdollifiedDeathMixin {
    /**
     * require = 1 makes a missing death handler an error when the target class is present.
     */
    @Inject(
            method = "onLivingDeath",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void corpsebound$deferDeath(LivingDeathEvent event, CallbackInfo ci) {
        if (RagdollifiedDeathBridge.defer(event)) {
            ci.cancel();
        }
    }
}
