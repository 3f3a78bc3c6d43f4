// Stand-in for the game's (or its loader's) net.minecraft.client.particle.ParticleRenderType, for corpsebound's build and runs.
package net.minecraft.client.particle;

public interface ParticleRenderType {
    ParticleRenderType f_107431_ = new ParticleRenderType() {
        @Override
        public String toString() {
            return "PARTICLE_SHEET_OPAQUE";
        }
    };
}
