// Test-only stand-in for Ragdollified's death handler: its start is the one corpsebound's RagdollifiedDeathMixin gives it.
package com.raiiiden.ragdollified;

import dev.lanvabex.compat.RagdollifiedDeathBridge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

public final class PhysicsHooks {
    /** The deaths this handler went on to ragdoll, in order. */
    public static final List<LivingEntity> HANDLED = new ArrayList<>();

    private PhysicsHooks() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Ragdollified is present only while a test says so.
        if (!ModList.get().isLoaded("ragdollified")) return;
        // The mixin's injection at the head.
        if (RagdollifiedDeathBridge.defer(event)) return;
        HANDLED.add(event.getEntity());
    }
}
