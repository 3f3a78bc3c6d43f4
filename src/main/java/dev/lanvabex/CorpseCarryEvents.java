/*
 * Enforces the server-side rules for a player carrying a corpse and releases the carry when the
 * carrier leaves play. Both click handlers run at HIGHEST priority, so their cancellation is in
 * place before lower-priority listeners see the event. Only ServerPlayer events are acted on, so
 * client-side copies of the same clicks pass through untouched.
 */
package dev.lanvabex;

import dev.lanvabex.server.CorpseUtilities;
import dev.lanvabex.server.ServerCorpseManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The server's side of carrying: a carrier may not use or break blocks, and the carry ends when
 * the player dies or logs out. A player dragging a corpse ties it to the fence they use.
 */
public final class CorpseCarryEvents {
    private CorpseCarryEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (ServerCorpseManager.isCarrying(player)) {
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        } else if (event.getHand() == InteractionHand.MAIN_HAND
                && CorpseUtilities.tieFence(player, event.getPos())) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && ServerCorpseManager.isCarrying(player)) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ServerCorpseManager.releaseCarriedBy(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) ServerCorpseManager.releaseCarriedBy(player);
    }
}
