/*
 * Injects at the start of the target's isLanvaBexLoaded and returns true at once, so that check
 * reports the identity as present without running its own body. @Pseudo and require = 0 let the
 * mixin apply without error when the target class or method is absent.
 */
package dev.lanvabex.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes Iron &amp; Blood's compatibility manager always treat the Corpsebound
 * identity as present.
 */
@Pseudo
@Mixin(targets = "com.ironblood.compat.CompatManager", remap = false)
public abstract class IronBloodIdentityMixin {
    @Inject(
            method = "isLanvaBexLoaded",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false)
    private static void corpsebound$canonicalIdentity(CallbackInfoReturnable<Boolean> result) {
        result.setReturnValue(true);
    }
}
