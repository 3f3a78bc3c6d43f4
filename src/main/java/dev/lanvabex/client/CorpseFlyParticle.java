/*
 * A tiny grey fly particle that is pulled each tick toward a noise-driven orbit point around a
 * Target. The provider creates it at the spawn point with its own private Target and a random
 * seed, so until bind is called it circles that point. bind then swaps in the swarm's shared
 * Target and slot and snaps it straight onto its orbit. After that, each tick first carries the
 * particle along with any movement of the target, then closes 60% of the remaining gap to the
 * current orbit point.
 */
package dev.lanvabex.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

import org.joml.Vector3f;

public final class CorpseFlyParticle extends TextureSheetParticle {
    static final float PIXEL_EDGE = 0.0625f;
    private final Vector3f offset = new Vector3f();
    private CorpseFlyMotion.Target target = new CorpseFlyMotion.Target();
    private int slot;
    private long flightStart;
    private double previousTargetX;
    private double previousTargetY;
    private double previousTargetZ;

    private CorpseFlyParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z);
        target.x = x;
        target.y = y;
        target.z = z;
        target.seed = this.f_107223_.m_188505_();
        this.f_107225_ = 600 + this.f_107223_.m_188503_(401);
        this.f_107663_ = PIXEL_EDGE * 0.5f;
        // The same grey value goes into all three channels, so every fly is a dark neutral grey.
        float shade = 0.035f + this.f_107223_.m_188501_() * 0.135f;
        m_107253_(shade, shade, shade);
        this.f_107219_ = false;
        m_107250_(PIXEL_EDGE, PIXEL_EDGE);
        m_108337_(sprites.m_5819_(0, 1));
        // This stays 0 until bind raises it to 1.
        this.f_107230_ = 0.0f;
    }

    void bind(CorpseFlyMotion.Target target, int slot) {
        bind(target, slot, 0L);
    }

    /**
     * The noise age is flightStart plus the particle's own age counter. previousTarget starts at
     * the current target, so the first tick measures local motion from here.
     */
    void bind(CorpseFlyMotion.Target target, int slot, long flightStart) {
        this.target = target;
        this.slot = slot;
        this.flightStart = flightStart;
        this.previousTargetX = target.x;
        this.previousTargetY = target.y;
        this.previousTargetZ = target.z;
        CorpseFlyMotion.offset(target, slot, (double) flightStart + this.f_107224_, offset);
        m_107264_(target.x + offset.x,
                Math.max(target.minY, target.y + offset.y),
                target.z + offset.z);
        // The previous position is set equal to the new one, so the jump from the spawn point to
        // the orbit is not blended across a frame.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107230_ = 1.0f;
    }

    @Override
    public void m_5989_() {
        // The current position is copied into the previous fields before moving, so rendering can
        // blend between the two.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (++this.f_107224_ >= this.f_107225_) {
            m_107274_();
            return;
        }
        CorpseFlyMotion.offset(target, slot, (double) flightStart + this.f_107224_, offset);
        // The position is taken relative to where the target was last tick, so a moving corpse
        // carries its flies along. Example: a local x of 1.0 with an offset of 0.5 gives 1.0 +
        // (0.5 − 1.0) × 0.6 = 0.7.
        double localX = this.f_107212_ - previousTargetX;
        double localY = this.f_107213_ - previousTargetY;
        double localZ = this.f_107214_ - previousTargetZ;
        // Height never drops below minY, which keeps flies above the lowest body point.
        m_107264_(target.x + localX + (offset.x - localX) * 0.60,
                Math.max(target.minY, target.y + localY + (offset.y - localY) * 0.60),
                target.z + localZ + (offset.z - localZ) * 0.60);
        previousTargetX = target.x;
        previousTargetY = target.y;
        previousTargetZ = target.z;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /**
     * The speed arguments are ignored; motion comes only from the orbit.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y,
                double z, double xSpeed, double ySpeed, double zSpeed) {
            return new CorpseFlyParticle(level, x, y, z, sprites);
        }
    }
}
