// Test-only view, from the game's particle package, of where a particle stands.
package net.minecraft.client.particle;

public final class ParticlePosition {
    private ParticlePosition() {
    }

    public static double x(Particle particle) {
        return particle.f_107212_;
    }
}
