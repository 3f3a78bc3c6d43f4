/*
 * Guards the target's drops and experience handlers the same way. At the head of each, owned
 * checks for a corpse; when one exists, the player's key is removed from the shadowed DYING map
 * and the handler is cancelled. Because both hooks remove the key, the entry is gone whichever
 * handler runs first. A second removal of an absent key does nothing. require = 1 makes each
 * missing method an injection error.
 */
package dev.lanvabex.mixin;

import dev.lanvabex.server.ServerCorpseManager;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels Remains' player drop and experience handling when Corpsebound already owns the death.
 * Both entry points remove the key Remains inserted for that player.
 */
@Pseudo
@Mixin(targets = "dev.jonas.remains.PlayerCorpses", remap = false)
public abstract class RemainsPlayerMixin {
    /**
     * The values are never read, hence the wildcard type. Only removal by key is needed.
     */
    @Shadow @Final private static Map<UUID, ?> DYING;

    @Inject(
            method = "drops",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void corpsebound$ownDrops(LivingDropsEvent event, CallbackInfo ci) {
        if (owned(event.getEntity())) {
            DYING.remove(event.getEntity().m_20148_());
            ci.cancel();
        }
    }

    @Inject(
            method = "experience",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private static void corpsebound$keepExperience(LivingExperienceDropEvent event, CallbackInfo ci) {
        if (owned(event.getEntity())) {
            DYING.remove(event.getEntity().m_20148_());
            ci.cancel();
        }
    }

    /**
     * True when findNewCorpseId, given the entity's values and the argument 200, returns a
     * non-null id. This is the same test the mob mixin uses.
     */
    private static boolean owned(LivingEntity source) {
        return ServerCorpseManager.findNewCorpseId(
                source.m_20194_(), source.m_20148_(), 200) != null;
    }
}
