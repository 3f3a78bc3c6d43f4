/*
 * Rewrites the string argument of each ModList.isLoaded call inside the target's available method.
 * A "lanvabex" query becomes "corpsebound", and any other id passes through unchanged, so the
 * check looks for the current identity. require = 0 leaves the target untouched if no such call
 * matches.
 */
package dev.lanvabex.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Redirects a lookup of the old lanvabex identity to the canonical corpsebound one.
 */
@Pseudo
@Mixin(targets = "com.yourname.stealthanddetection.integration.CorpseboundCompat", remap = false)
public abstract class SadCorpseboundIdentityMixin {
    @ModifyArg(
            method = "available",
            at = @At(value = "INVOKE", target = "Lnet/minecraftforge/fml/ModList;isLoaded(Ljava/lang/String;)Z"),
            index = 0,
            require = 0,
            remap = false)
    private static String corpsebound$canonicalIdentity(String requested) {
        return "lanvabex".equals(requested) ? "corpsebound" : requested;
    }
}
