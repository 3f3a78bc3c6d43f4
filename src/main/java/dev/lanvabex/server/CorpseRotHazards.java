/*
 * Applies stench effects to eligible players near rotten corpses, either at once or after a
 * configured stretch of continuous exposure, and grants inventory flies when a rotten corpse is
 * opened or looted. nearby and opened start a per-player Exposure through watch, each holding up
 * to eight corpse Contacts. tick, run from the server tick, drops players or contacts that leave
 * range, change dimension or stop qualifying. It applies the stench effects once when an exposure
 * has lasted long enough. Exposure state lives in a static per-server map, emptied by forget,
 * clear, or tick once nothing remains.
 */
package dev.lanvabex.server;

import dev.lanvabex.config.ServerConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CorpseRotHazards {

    private CorpseRotHazards() {
    }

    /**
     * Per-server map from player UUID to that player's running exposure; weak keys let an
     * unreferenced server drop out, and tick deletes a server's inner map as soon as it empties.
     */
    private static final Map<MinecraftServer, Map<UUID, Exposure>> EXPOSURES = new WeakHashMap<>();

    /**
     * A tracked corpse with its last computed body bounds, reused while the corpse's physics
     * sleeps so tick need not recompute bounds every tick.
     */
    private static final class Contact {

        final ServerCorpseRecord corpse;
        AABB bounds;
        Vec3 anchor;

        Contact(ServerCorpseRecord corpse, AABB bounds) {
            this.corpse = corpse;
            this.bounds = bounds;
            this.anchor = corpse.anchor();
        }

        AABB bounds() {
            // The anchor is compared by reference, so a replaced anchor object forces fresh bounds
            // even while sleeping; awake corpses are recomputed on every call.
            if (!corpse.physics().sleeping() || this.anchor != corpse.anchor()) {
                this.bounds = corpse.physics().bodyBounds(0.0D);
                this.anchor = corpse.anchor();
            }
            return this.bounds;
        }
    }

    /**
     * One continuous exposure of a player; started is the clock value when it began, and triggered
     * marks that the stench effects already fired, so they fire at most once per Exposure.
     */
    private static final class Exposure {

        final ServerPlayer player;
        final ResourceKey<Level> dimension;
        final long started;
        boolean triggered;
        /**
         * Keyed by corpse id in insertion order, capped at eight entries by watch.
         */
        final Map<UUID, Contact> contacts = new LinkedHashMap<>();

        Exposure(ServerPlayer player, long now) {
            this.player = player;
            this.dimension = player.m_9236_().m_46472_();
            this.started = now;
        }
    }

    /**
     * Widens the server's m_129921_ counter to an unsigned 32-bit value, matching the mask tick
     * uses for elapsed time.
     */
    private static long clock(MinecraftServer server) {
        return Integer.toUnsignedLong(server.m_129921_());
    }

    static void forget(ServerPlayer player) {
        Map<UUID, Exposure> states = EXPOSURES.get(player.m_20194_());
        if (states != null) {
            states.remove(player.m_20148_());
        }
    }

    static void clear(MinecraftServer server) {
        EXPOSURES.remove(server);
    }

    /**
     * Advance accumulated exposure on the server tick.
     */
    static void tick(MinecraftServer server) {
        tick(server, clock(server));
    }

    static void tick(MinecraftServer server, long now) {
        Map<UUID, Exposure> states = EXPOSURES.get(server);
        if (states == null) {
            return;
        }
        // Turning hazards off or setting exposure to zero discards all pending exposures; with
        // zero seconds, nearby and opened apply the effects directly instead.
        if (!ServerConfig.ROT_HAZARDS.get() || ServerConfig.ROT_EXPOSURE_SECONDS.get() == 0) {
            states.clear();
            return;
        }
        double radius = ServerConfig.ROT_RADIUS.get();
        long worldTime = server.m_129783_().m_46467_();
        Iterator<Exposure> iterator = states.values().iterator();
        while (iterator.hasNext()) {
            Exposure e = iterator.next();
            ServerPlayer p = e.player;
            // A player who became ineligible or changed dimension loses the whole exposure, so the
            // timer restarts from zero later.
            if (!eligible(p) || !p.m_9236_().m_46472_().equals(e.dimension)) {
                iterator.remove();
                continue;
            }
            // Contacts are pruned every tick; once none remain, the Exposure is removed, so a new
            // one starts with a fresh started value.
            e.contacts.values().removeIf(c -> !c.corpse.dimension().equals(e.dimension)
                    || !effectsReady(c.corpse, worldTime)
                    || !within(c.bounds(), p.m_20182_(), radius));
            if (e.contacts.isEmpty()) {
                iterator.remove();
                continue;
            }
            // Masking to 32 bits keeps elapsed right across wraparound: started 0xFFFFFFF0 and now
            // 0x10 give 0x20, which is 32 ticks.
            long elapsed = (now - e.started) & 0xFFFFFFFFL;
            // Seconds become ticks at 20 per second; with 5 seconds, the effects fire once 100
            // ticks have passed.
            if (!e.triggered && elapsed >= ServerConfig.ROT_EXPOSURE_SECONDS.get() * 20L) {
                e.triggered = true;
                proximity(p);
            }
        }
        if (states.isEmpty()) {
            EXPOSURES.remove(server);
        }
    }

    private static void watch(ServerPlayer player, ServerCorpseRecord corpse, AABB bounds) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        Map<UUID, Exposure> states = EXPOSURES.computeIfAbsent(server, s -> new HashMap<>());
        Exposure exposure = states.get(player.m_20148_());
        // A new Exposure replaces the stored one when there is none, when it holds a different
        // ServerPlayer object for the same UUID, or when the dimension changed; otherwise the
        // running timer is kept.
        if (exposure == null || exposure.player != player || !exposure.dimension.equals(player.m_9236_().m_46472_())) {
            exposure = new Exposure(player, clock(server));
            states.put(player.m_20148_(), exposure);
        }
        // At most 8 corpses are tracked per player; already tracked ones are refreshed.
        if (exposure.contacts.containsKey(corpse.corpseId()) || exposure.contacts.size() < 8) {
            exposure.contacts.put(corpse.corpseId(), new Contact(corpse, bounds));
        }
    }

    /**
     * True only after tick has fired the timed effects for this player's current Exposure.
     */
    private static boolean exposed(ServerPlayer player) {
        Map<UUID, Exposure> states = EXPOSURES.get(player.m_20194_());
        Exposure e = states == null ? null : states.get(player.m_20148_());
        return e != null && e.triggered;
    }

    /**
     * An active, unpreserved, unburied corpse that is neither ashed nor skeletonized counts as
     * rotten once its biology is rotten, or a human or animal body has finished fresh decay.
     */
    static boolean rotten(ServerCorpseRecord corpse) {
        if (corpse == null || corpse.preserved() || !ServerConfig.BIOLOGY_ENABLED.get() || !corpse.isActive()
                || corpse.fullyBuried() || corpse.burialInProgress()
                || corpse.ashed() || corpse.skeletonized()) {
            return false;
        }
        CorpseBiologyState biology = corpse.biology();
        return biology.initialized && (biology.kind == CorpseBiologyState.Kind.ROTTEN
                || (biology.freshDecayDone && (biology.kind == CorpseBiologyState.Kind.HUMAN
                        || biology.kind == CorpseBiologyState.Kind.ANIMAL)));
    }

    /**
     * Kinds other than ROTTEN are ready as soon as rotten holds; ROTTEN corpses also wait for
     * flyDue, given the creation time and a delay converted from seconds to ticks.
     */
    static boolean effectsReady(ServerCorpseRecord corpse, long now) {
        if (!rotten(corpse)) {
            return false;
        }
        CorpseBiologyState biology = corpse.biology();
        return biology.kind != CorpseBiologyState.Kind.ROTTEN
                || biology.flyDue(corpse.creationGameTime(), now,
                        ServerConfig.ROTTEN_FLY_DELAY_SECONDS.get() * 20L, 0L);
    }

    /**
     * Applies or starts tracking stench exposure for every eligible player within range of the corpse.
     */
    static void nearby(ServerLevel level, ServerCorpseRecord corpse) {
        // Checked once per corpse before scanning players, since every branch below needs an
        // effects-ready corpse.
        if (!ServerConfig.ROT_HAZARDS.get() || !effectsReady(corpse, level.m_7654_().m_129783_().m_46467_())) {
            return;
        }
        List<ServerPlayer> players = level.m_6907_();
        if (players == null || players.isEmpty()) {
            return;
        }
        // Bounds are computed once here and handed to watch, which seeds the Contact cache with
        // them.
        AABB body = corpse.physics().bodyBounds(0.0D);
        double radius = ServerConfig.ROT_RADIUS.get();
        for (ServerPlayer player : players) {
            if (!eligible(player) || !within(body, player.m_20182_(), radius)) {
                continue;
            }
            // Zero exposure seconds applies the stench on every call that finds the player in
            // range; otherwise watch only starts or extends the timed exposure.
            if (ServerConfig.ROT_EXPOSURE_SECONDS.get() == 0) {
                proximity(player);
            } else {
                watch(player, corpse, body);
            }
        }
    }

    /**
     * Takes a per-axis difference between the position and m_14008_ of that coordinate with the
     * box's min and max, then compares squared sums, so no square root is taken and the radius
     * sign does not matter.
     */
    static boolean within(AABB body, Vec3 position, double radius) {
        double x = position.f_82479_ - Mth.m_14008_(position.f_82479_, body.f_82288_, body.f_82291_);
        double y = position.f_82480_ - Mth.m_14008_(position.f_82480_, body.f_82289_, body.f_82292_);
        double z = position.f_82481_ - Mth.m_14008_(position.f_82481_, body.f_82290_, body.f_82293_);
        return x * x + y * y + z * z <= radius * radius;
    }

    /**
     * infest runs even when the stench part is skipped, because fly tracking depends only on
     * tracksLoot, not on the hazard settings.
     */
    static void opened(ServerPlayer player, ServerCorpseRecord corpse) {
        if (!eligible(player) || !rotten(corpse)) {
            return;
        }
        if (ServerConfig.ROT_HAZARDS.get() && effectsReady(corpse, player.m_20194_().m_129783_().m_46467_())) {
            AABB body = corpse.physics().bodyBounds(0.0D);
            if (within(body, player.m_20182_(), ServerConfig.ROT_RADIUS.get())) {
                if (ServerConfig.ROT_EXPOSURE_SECONDS.get() == 0) {
                    proximity(player);
                } else {
                    watch(player, corpse, body);
                }
                // The extra loot nausea, from the LOOT settings, applies only when exposure is
                // immediate or this player's timed exposure has already triggered.
                if (ServerConfig.ROT_EXPOSURE_SECONDS.get() == 0 || exposed(player)) {
                    effect(player, MobEffects.f_19604_,
                            nauseaSeconds(ServerConfig.LOOT_NAUSEA_SECONDS.get(), ServerConfig.LOOT_NAUSEA_MAX_SECONDS.get(),
                                    player.m_217043_()), 0);
                }
            }
        }
        // A removal count of 0 records nothing taken but still lets the player receive any flies
        // already earned.
        infest(player, corpse, 0L);
    }

    static boolean tracksLoot(ServerPlayer player, ServerCorpseRecord corpse) {
        return eligible(player) && rotten(corpse)
                && ServerConfig.SPAWN_INVENTORY_FLIES.get()
                && SpawnInventoryFlyCompat.available();
    }

    /**
     * Records removed loot and grants the player any additional flies it earns, charging the
     * allowance only when the flies were actually added.
     */
    static void infest(ServerPlayer player, ServerCorpseRecord corpse, long removed) {
        if (!tracksLoot(player, corpse)) {
            return;
        }
        CorpseLootExposure exposure = corpse.lootExposure(player.m_20148_());
        exposure.removed(removed);
        int perFly = ServerConfig.SPAWN_ITEMS_PER_FLY.get();
        int limit = ServerConfig.SPAWN_INVENTORY_FLY_LIMIT.get();
        int additional = exposure.additional(perFly, limit);
        // The allowance is charged only when SpawnInventoryFlyCompat.add reports success, so a
        // failed add leaves it uncharged.
        if (additional > 0 && SpawnInventoryFlyCompat.add(player, additional, limit)) {
            exposure.account(perFly, limit);
        }
        // Marked dirty on every tracked call, since removed may have updated the loot exposure
        // even when no flies were granted.
        ServerCorpseManager.markPersistentDirty(player.m_20194_(), corpse.corpseId());
    }

    private static void proximity(ServerPlayer player) {
        effect(player, MobEffects.f_19604_,
                nauseaSeconds(ServerConfig.ROT_NAUSEA_SECONDS.get(), ServerConfig.ROT_NAUSEA_MAX_SECONDS.get(),
                        player.m_217043_()), 0);
        effect(player, MobEffects.f_19613_, ServerConfig.ROT_WEAKNESS_SECONDS.get(), 0);
    }

    /**
     * A random duration between the minimum and the larger of both bounds, inclusive.
     */
    static int nauseaSeconds(int minimum, int configuredMaximum, RandomSource random) {
        // A minimum of zero or less disables the effect, because effect ignores non-positive
        // durations.
        if (minimum <= 0) {
            return 0;
        }
        // A configured maximum below the minimum is raised to it: minimum 5 and maximum 3 always
        // give 5.
        int maximum = Math.max(minimum, configuredMaximum);
        return minimum == maximum ? minimum : minimum + random.m_188503_(maximum - minimum + 1);
    }

    /**
     * Seconds are converted to ticks at 20 per second, so 6 seconds gives a 120-tick effect.
     */
    private static void effect(ServerPlayer player, MobEffect effect, int seconds, int amplifier) {
        if (seconds > 0) {
            player.m_7292_(new MobEffectInstance(effect, seconds * 20, amplifier));
        }
    }

    private static boolean eligible(ServerPlayer player) {
        // Null players are rejected before the m_6084_ and m_5833_ checks run.
        return player != null && player.m_6084_() && !player.m_5833_();
    }
}
