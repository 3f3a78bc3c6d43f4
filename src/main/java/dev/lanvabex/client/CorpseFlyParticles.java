/*
 * Holds up to MAX_FLIES particles for one swarm in fixed slots, each bound to the swarm's shared
 * Target with its slot index as the orbit id. maintain runs every tick and fills slots below the
 * desired count, replacing empty, ended or overdue ones, and ends anything above it. trim and
 * clear end particles in bulk.
 */
package dev.lanvabex.client;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

/** Owns one Minecraft particle object per desired fly. */
final class CorpseFlyParticles {
    static final int MAX_FLIES = 8;
    private final Particle[] flies = new Particle[MAX_FLIES];
    /**
     * This records the game tick at which each slot's particle was spawned.
     */
    private final long[] born = new long[MAX_FLIES];
    final CorpseFlyMotion.Target target = new CorpseFlyMotion.Target();

    void maintain(ParticleEngine engine, ParticleOptions options, double x, double y, double z,
            int desired, long gameTicks) {
        for (int i = 0; i < flies.length; i++) {
            Particle fly = flies[i];
            if (i >= desired) {
                if (fly != null) {
                    fly.m_107274_();
                }
                flies[i] = null;
                continue;
            }
            // Replaces a particle once more than 20 game ticks have passed beyond max(1,
            // m_107273_()) since it was spawned.
            if (fly != null && gameTicks - born[i] > Math.max(1, fly.m_107273_()) + 20L) {
                fly.m_107274_();
            }
            if (fly == null || !fly.m_107276_()) {
                // Only a CorpseFlyParticle gets bound, since the instanceof check fails on null or
                // any other type. born is recorded either way.
                flies[i] = engine.m_107370_(options, x, y, z, 0.0, 0.0, 0.0);
                if (flies[i] instanceof CorpseFlyParticle own) {
                    own.bind(target, i, gameTicks);
                }
                born[i] = gameTicks;
            }
        }
    }

    int aliveCount() {
        int alive = 0;
        for (Particle fly : flies) {
            if (fly != null && fly.m_107276_()) {
                alive++;
            }
        }
        return alive;
    }

    /**
     * A negative desired count is treated as 0, which ends every slot.
     */
    void trim(int desired) {
        for (int i = Math.max(0, desired); i < flies.length; i++) {
            if (flies[i] != null) {
                flies[i].m_107274_();
            }
            flies[i] = null;
        }
    }

    void clear() {
        for (int i = 0; i < flies.length; i++) {
            if (flies[i] != null) {
                flies[i].m_107274_();
            }
            flies[i] = null;
        }
    }
}
