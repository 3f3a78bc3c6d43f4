/*
 * Keeps a per-target mark when an optional mod's damage event reports a HEAD hit, and later lets a
 * death check whether it matches that mark. register finds the event class and its three getters
 * by reflection, then adds onResolvedDamage as a listener. consume removes a mark and compares its
 * tick and entity ids with the death source, tick drops stale marks, and clear empties them. If
 * the mod is absent or lookup fails, no listener is added, MARKS stays empty and consume returns
 * false.
 */
package dev.lanvabex.compat;

import dev.lanvabex.LanvaBex;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

/**
 * Correlates Iron & Blood head hits with the vanilla death that follows within the same tick window.
 * Reflection keeps the dependency optional.
 */
public final class IronBloodHeadshotCompat {
    private static final String MOD_ID = "iron_and_blood";
    private static final String DAMAGE_EVENT = "com.ironblood.api.IronBloodDamageEvent";
    private static final String HEAD = "HEAD";
    /**
     * Keyed by target UUID, so a newer head hit on the same target replaces the older mark.
     */
    private static final Map<UUID, HeadshotMark> MARKS = new HashMap<>();
    private static Method getTarget;
    private static Method getDamageSource;
    private static Method getHitBodyPart;
    /**
     * Set only after the listener is added, so a failed lookup leaves it false and a later call
     * tries again.
     */
    private static boolean registered;

    private IronBloodHeadshotCompat() {
    }

    public static void register() {
        if (registered || !ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        try {
            // Passing false loads the class without running its static initializers; asSubclass
            // throws a RuntimeException, caught below, if it is not an Event.
            Class<?> rawType = Class.forName(DAMAGE_EVENT, false, IronBloodHeadshotCompat.class.getClassLoader());
            Class<? extends Event> eventType = rawType.asSubclass(Event.class);
            getTarget = rawType.getMethod("getTarget");
            getDamageSource = rawType.getMethod("getDamageSource");
            getHitBodyPart = rawType.getMethod("getHitBodyPart");
            registerTyped(eventType);
            registered = true;
            LanvaBex.LOGGER.info("Enabled Iron & Blood headshot corpse integration");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            LanvaBex.LOGGER.warn("Iron & Blood is present but its public headshot event could not be registered", exception);
        }
    }

    private static <T extends Event> void registerTyped(Class<T> eventType) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, eventType,
                IronBloodHeadshotCompat::onResolvedDamage);
    }

    private static void onResolvedDamage(Event event) {
        try {
            Object targetValue = getTarget.invoke(event);
            Object sourceValue = getDamageSource.invoke(event);
            Object bodyPartValue = getHitBodyPart.invoke(event);
            // A null or non-string body part simply fails the equals check against "HEAD".
            if (!(targetValue instanceof LivingEntity target) || target.m_9236_().f_46443_
                    || !(sourceValue instanceof DamageSource source) || !HEAD.equals(bodyPartValue)) {
                return;
            }
            MinecraftServer server = target.m_20194_();
            if (server == null) {
                return;
            }
            // Stores the current tick plus the ids of m_7639_ and m_7640_, using -1 when either is
            // null.
            MARKS.put(target.m_20148_(), new HeadshotMark(server.m_129921_(),
                    entityId(source.m_7639_()), entityId(source.m_7640_())));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LanvaBex.LOGGER.debug("Ignored an incompatible Iron & Blood damage event", exception);
        }
    }

    public static boolean consume(LivingEntity target, DamageSource deathSource) {
        // The mark is removed before any checks, so each mark answers at most one death, match or
        // not.
        HeadshotMark mark = MARKS.remove(target.m_20148_());
        MinecraftServer server = target.m_20194_();
        // Only a difference of 0 or 1 tick passes: a mark at tick 100 matches deaths at 100 or 101
        // but not 102, and a negative difference fails.
        if (mark == null || server == null || server.m_129921_() - mark.serverTick < 0
                || server.m_129921_() - mark.serverTick > 1) {
            return false;
        }
        int currentAttacker = entityId(deathSource.m_7639_());
        int currentDirect = entityId(deathSource.m_7640_());
        // When both direct ids are known they decide alone, even if attackers differ; otherwise
        // the attacker ids decide, and the >= 0 check stops two -1 values from matching.
        if (mark.directEntityId >= 0 && currentDirect >= 0) {
            return mark.directEntityId == currentDirect;
        }
        return mark.attackerEntityId >= 0 && mark.attackerEntityId == currentAttacker;
    }

    public static void tick(MinecraftServer server) {
        int now = server.m_129921_();
        // Keeps one tick more than consume accepts: a mark from tick 100 survives at 102 and is
        // removed at 103; marks ahead of now are removed too.
        MARKS.values().removeIf(mark -> now < mark.serverTick || now - mark.serverTick > 2);
    }

    public static void clear() {
        MARKS.clear();
    }

    private static int entityId(Entity entity) {
        return entity == null ? -1 : entity.m_19879_();
    }

    private record HeadshotMark(int serverTick, int attackerEntityId, int directEntityId) {
    }
}
