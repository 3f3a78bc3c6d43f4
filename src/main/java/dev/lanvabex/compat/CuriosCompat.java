/*
 * Passes the drop list of each Curios drop event to ServerCorpseManager.markCurioDrops, but only
 * when the entity's m_9236_().f_46443_ flag is false; register must run first or no event arrives.
 */
package dev.lanvabex.compat;

import dev.lanvabex.server.ServerCorpseManager;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import top.theillusivec4.curios.api.event.CurioDropsEvent;

public final class CuriosCompat {
    private CuriosCompat() {}

    public static void register() {
        MinecraftForge.EVENT_BUS.register(CuriosCompat.class);
    }

    /**
     * LOWEST priority with receiveCanceled false means this runs after other listeners and skips
     * cancelled events, so the drops it sees include earlier listeners' changes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onCurioDrops(CurioDropsEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            ServerCorpseManager.markCurioDrops(event.getEntity(), event.getDrops());
        }
    }
}
