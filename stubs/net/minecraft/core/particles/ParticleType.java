// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType, for corpsebound's build and runs.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    // overrideLimiter only matters to the game's particle engine.
    protected ParticleType(boolean overrideLimiter) {
    }
}
