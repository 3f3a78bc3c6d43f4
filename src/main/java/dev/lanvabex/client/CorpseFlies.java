/*
 * Keeps a client-side set of corpse ids flagged as active and, on each tick, gives the nearest
 * visible ones a fly swarm within a global particle budget. setActive and discard edit that set
 * and mark the selection dirty. tick reselects when dirty or every tenth tick, then re-centres
 * each swarm's shared Target on its corpse's body bounds and lets CorpseFlyParticles keep the
 * wanted number of particles alive. All state is static and is wiped whenever the client level
 * object changes, so ids never carry from one level into the next.
 */
package dev.lanvabex.client;

import dev.lanvabex.ModParticles;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.config.ClientConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/**
 * Client-only fly visualization driver; picks the nearest active corpses within the fly budget.
 */
final class CorpseFlies {
    /**
     * Every key of SWARMS comes from this set, because select only builds swarms for ids found
     * here, and discard and clear remove from both.
     */
    private static final Set<UUID> ACTIVE = new HashSet<>();
    private static final Map<UUID, Swarm> SWARMS = new HashMap<>();
    /**
     * Compared by identity, so any switch of level, including to or from null, triggers clear().
     */
    private static ClientLevel level;
    /**
     * Advances only on unpaused, enabled ticks; it drives the 10-tick reselection and is the
     * flight clock handed to the particles.
     */
    private static long ticks;
    /**
     * Set on any change to the active ids, the swarms or the config; it forces select on the next
     * tick.
     */
    private static boolean dirty;
    /**
     * These start at -1, which desiredCount never returns, so the first enabled tick after a reset
     * counts as a config change.
     */
    private static int previousCount = -1;
    private static int previousBudget = -1;
    private static int previousDistance = -1;

    private CorpseFlies() {
    }

    /**
     * The level check runs first, so an id flagged right after a world switch lands in a fresh,
     * cleared state. Re-adding an id that is already present leaves dirty untouched.
     */
    static void setActive(UUID id, boolean active) {
        ClientLevel currentLevel = Minecraft.m_91087_().f_91073_;
        if (level != currentLevel) {
            clear();
            level = currentLevel;
        }
        if (active) {
            if (ACTIVE.add(id)) {
                dirty = true;
            }
        } else {
            discard(id);
        }
    }

    /**
     * Per-tick driver. It resyncs the level, bails out early on missing world, player, pause or
     * disabled config, reselects swarms when needed, then updates every remaining swarm's target
     * and particles.
     */
    static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (level != minecraft.f_91073_) {
            clear();
            level = minecraft.f_91073_;
        }
        // Only the swarms are dropped here; ACTIVE survives, so flies return once a player exists
        // again.
        if (level == null || minecraft.f_91074_ == null || ACTIVE.isEmpty()) {
            resetParticles();
            return;
        }
        // While paused, nothing moves and ticks stays put, so flight phases resume where they
        // stopped.
        if (minecraft.m_91104_()) {
            return;
        }

        // Example: with the DECREASED particle setting and FLY_COUNT 5, each corpse gets 3 flies.
        int count = desiredCount(minecraft.f_91066_.m_231929_().m_231551_(), ClientConfig.FLY_COUNT.get());
        int budget = ClientConfig.FLY_BUDGET.get();
        int distance = ClientConfig.FLY_DISTANCE.get();
        // Disabled or zero settings remove the particles but keep the active ids and the previous
        // values.
        if (!ClientConfig.ENABLED.get() || count == 0 || budget == 0) {
            resetParticles();
            return;
        }
        ticks++;
        // A change to any setting marks the selection dirty, so the new split of the budget
        // applies on this same tick.
        if (count != previousCount || budget != previousBudget || distance != previousDistance) {
            dirty = true;
        }
        previousCount = count;
        previousBudget = budget;
        previousDistance = distance;

        // No event reports the player walking toward or away from corpses, so a reselection every
        // 10 ticks catches that.
        if (dirty || ticks % 10L == 0L) {
            select(minecraft, count, budget, distance);
        }
        Iterator<Map.Entry<UUID, Swarm>> iterator = SWARMS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Swarm> entry = iterator.next();
            SimulatedCorpse corpse = ClientCorpseManager.corpse(entry.getKey());
            // The null check inside visible runs before corpse.center() is read. A swarm that
            // disappears here sets dirty, so the next tick can pick another corpse in its place.
            if (!visible(corpse) || minecraft.f_91074_.m_20275_(corpse.center().x, corpse.center().y,
                    corpse.center().z) > distance * distance) {
                entry.getValue().flies.clear();
                iterator.remove();
                dirty = true;
                continue;
            }
            Swarm swarm = entry.getValue();
            CorpseFlyMotion.Target target = swarm.flies.target;
            double minXBody = Double.POSITIVE_INFINITY;
            double minYBody = Double.POSITIVE_INFINITY;
            double minZBody = Double.POSITIVE_INFINITY;
            double maxXBody = -Double.POSITIVE_INFINITY;
            double maxYBody = -Double.POSITIVE_INFINITY;
            double maxZBody = -Double.POSITIVE_INFINITY;
            // Bounding box over body points 0..16, leaving out point 3
            for (int i = 0; i <= 16; i++) {
                if (i == 3) {
                    continue;
                }
                PointMass point = corpse.point(i);
                double x = corpse.bodyRenderX(point.x);
                double y = corpse.bodyRenderY(point.y);
                double z = corpse.bodyRenderZ(point.z);
                minXBody = Math.min(minXBody, x);
                maxXBody = Math.max(maxXBody, x);
                minYBody = Math.min(minYBody, y);
                maxYBody = Math.max(maxYBody, y);
                minZBody = Math.min(minZBody, z);
                maxZBody = Math.max(maxZBody, z);
            }
            // The target is the centre of the box, not the corpse's centre point.
            double targetX = (minXBody + maxXBody) * 0.5;
            double targetY = (minYBody + maxYBody) * 0.5;
            double targetZ = (minZBody + maxZBody) * 0.5;
            double dx = targetX - target.x;
            double dy = targetY - target.y;
            double dz = targetZ - target.z;
            // A jump of more than 4 blocks (squared length over 16) respawns the swarm at the new
            // spot instead of letting flies drift across the gap. For example, a move of (3, 3, 0)
            // gives 18 and clears it; maintain then spawns fresh flies.
            if (dx * dx + dy * dy + dz * dz > 16) {
                swarm.flies.clear();
            }
            target.x = targetX;
            target.y = targetY;
            target.z = targetZ;
            // This is the floor CorpseFlyParticle clamps fly heights to, set just above the lowest
            // body point.
            target.minY = minYBody + 0.08;
            // Each half extent is clamped, so a body 0.2 wide still gets 0.35 and one 20 wide gets
            // 8 rather than 10.
            target.halfX = (float) Math.max(0.35, Math.min(8.0, (maxXBody - minXBody) * 0.5));
            target.halfY = (float) Math.max(0.30, Math.min(8.0, (maxYBody - minYBody) * 0.5));
            target.halfZ = (float) Math.max(0.35, Math.min(8.0, (maxZBody - minZBody) * 0.5));
            // New particles spawn at the box centre; bind then moves them onto their orbit.
            swarm.flies.maintain(minecraft.f_91061_, (ParticleOptions) ModParticles.CORPSE_FLY.get(), target.x,
                    target.y, target.z, swarm.desired, ticks);
        }
    }

    /**
     * MINIMAL gives no flies. Otherwise the configured count is clamped to 0..8, the same as
     * MAX_FLIES, and DECREASED halves it rounding up: 5 gives 3, 1 gives 1.
     */
    static int desiredCount(ParticleStatus status, int configured) {
        if (status == ParticleStatus.MINIMAL) {
            return 0;
        }
        int bounded = Math.max(0, Math.min(8, configured));
        return status == ParticleStatus.DECREASED ? (bounded + 1) / 2 : bounded;
    }

    /**
     * perBody is never 0 here, because tick returns when count is 0. groups is budget divided by
     * perBody, rounded up: a budget of 10 with 4 per body gives 3 groups, which later receive 4, 4
     * and 2 flies.
     */
    private static void select(Minecraft minecraft, int perBody, int budget, int distance) {
        dirty = false;
        int groups = (budget + perBody - 1) / perBody;
        // Ties in distance are broken by id, so equally distant corpses are chosen the same way on
        // every pass.
        Comparator<Candidate> order = Comparator.comparingDouble(Candidate::distance)
                .thenComparing(Candidate::id);
        // The comparator is reversed, so the head of the heap is the farthest of the corpses kept
        // so far.
        PriorityQueue<Candidate> nearest = new PriorityQueue<>(groups + 1, order.reversed());
        for (UUID id : ACTIVE) {
            SimulatedCorpse corpse = ClientCorpseManager.corpse(id);
            if (!visible(corpse)) {
                continue;
            }
            PointMass center = corpse.center();
            double distanceSq = minecraft.f_91074_.m_20275_(center.x, center.y, center.z);
            if (distanceSq > distance * distance) {
                continue;
            }
            Candidate candidate = new Candidate(id, distanceSq);
            if (nearest.size() < groups) {
                nearest.add(candidate);
            } else if (order.compare(candidate, nearest.peek()) < 0) {
                nearest.remove();
                nearest.add(candidate);
            }
        }

        // Sorting nearest-first makes the remaining budget go to the closest corpses, and the
        // farthest one takes any shortfall.
        List<Candidate> chosen = new ArrayList<>(nearest);
        chosen.sort(order);
        Set<UUID> keep = new HashSet<>();
        for (Candidate candidate : chosen) {
            keep.add(candidate.id);
        }
        // Swarms that are kept keep their live particles; only those not chosen are cleared.
        Iterator<Map.Entry<UUID, Swarm>> swarms = SWARMS.entrySet().iterator();
        while (swarms.hasNext()) {
            Map.Entry<UUID, Swarm> entry = swarms.next();
            if (!keep.contains(entry.getKey())) {
                entry.getValue().flies.clear();
                swarms.remove();
            }
        }
        int remaining = budget;
        for (Candidate candidate : chosen) {
            Swarm swarm = SWARMS.computeIfAbsent(candidate.id, Swarm::new);
            int desired = Math.min(perBody, remaining);
            remaining -= desired;
            swarm.desired = desired;
            // trim removes any slots above a lowered quota at once, instead of waiting for
            // maintain.
            swarm.flies.trim(desired);
        }
    }

    /**
     * A null corpse, such as an id the manager no longer knows, counts as not visible.
     */
    private static boolean visible(SimulatedCorpse corpse) {
        return corpse != null && !corpse.skeletonized() && !corpse.burialActive() && !corpse.ashed()
                && !corpse.burning();
    }

    /**
     * This also works for ids never added: both removes do nothing, but dirty is still set.
     */
    static void discard(UUID id) {
        ACTIVE.remove(id);
        Swarm removed = SWARMS.remove(id);
        if (removed != null) {
            removed.flies.clear();
        }
        dirty = true;
    }

    /**
     * Removes particles and swarms but keeps ACTIVE, so the next select can rebuild them.
     */
    static void resetParticles() {
        for (Swarm swarm : SWARMS.values()) {
            swarm.flies.clear();
        }
        SWARMS.clear();
        dirty = true;
    }

    /**
     * Full reset. It also nulls level, so the next tick or setActive adopts the current level
     * again.
     */
    static void clear() {
        resetParticles();
        ACTIVE.clear();
        level = null;
        ticks = 0;
        previousDistance = -1;
        previousBudget = -1;
        previousCount = -1;
    }

    /**
     * distance holds the squared distance to the player, which is all the ordering needs.
     */
    private record Candidate(UUID id, double distance) {
    }

    private static final class Swarm {
        final CorpseFlyParticles flies = new CorpseFlyParticles();
        /**
         * This is the per-corpse quota set by select, at most perBody.
         */
        int desired;

        /**
         * The seed comes from the corpse id, so a rebuilt swarm for the same corpse gets the same
         * flight paths.
         */
        Swarm(UUID id) {
            flies.target.seed = id.getMostSignificantBits()
                    ^ id.getLeastSignificantBits();
        }
    }
}
