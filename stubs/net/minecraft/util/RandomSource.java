// Stand-in for Minecraft's net.minecraft.util.RandomSource, for corpsebound's build and runs.
package net.minecraft.util;

import java.util.Random;

// A seeded java.util.Random behind the game's names.
public interface RandomSource {
    static RandomSource m_216335_(long seed) { return new JavaRandom(new Random(seed)); }

    static RandomSource create() { return new JavaRandom(new Random()); }

    double m_188500_();

    float m_188501_();

    int m_188503_(int bound);

    long m_188505_();

    record JavaRandom(Random random) implements RandomSource {
        public double m_188500_() { return random.nextDouble(); }
        public float m_188501_() { return random.nextFloat(); }
        public int m_188503_(int bound) { return random.nextInt(bound); }
        public long m_188505_() { return random.nextLong(); }
    }
}
