// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions, for corpsebound's build and runs.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // The scale is kept as given; the game clamps it to between 0.01 and 4.
        this.scale = scale;
    }

    public Vector3f getColor() { return color; }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() { return ParticleTypes.DUST; }
}
