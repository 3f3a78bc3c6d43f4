/*
 * Mixes each skin pixel with an ash pixel picked at random from the ash texture, weighted by a
 * stage from 0 to 18 out of 20. Results go to a writer or into a new array, and the same seed,
 * inputs and stage give the same output.
 */
package dev.lanvabex.client.render;

import java.util.SplittableRandom;

/**
 * Blends skin pixels toward randomly sampled ash pixels by stage, keeping
 * the skin's alpha.
 */
public final class AshPixelSampler {
    private AshPixelSampler() {
    }

    @FunctionalInterface
    public interface PixelWriter {
        void write(int index, int argb);
    }

    public static int[] sample(int[] skin, int[] ash, long seed) {
        // Stage 18 keeps two twentieths of the skin colour.
        return sample(skin, ash, seed, 18);
    }

    public static int[] sample(int[] skin, int[] ash, long seed, int stage) {
        int[] sampled = new int[skin.length];
        sampleTo(skin, ash, seed, stage, (index, pixel) -> sampled[index] = pixel);
        return sampled;
    }

    public static void sampleTo(int[] skin, int[] ash, long seed, int stage,
            PixelWriter writer) {
        if (ash.length == 0) throw new IllegalArgumentException("Empty ash texture");
        if (stage < 0 || stage > 18) {
            throw new IllegalArgumentException("Ash stage must be 0 to 18");
        }
        SplittableRandom random = new SplittableRandom(seed);
        for (int index = 0; index < skin.length; index++) {
            int base = skin[index];
            // One random draw per pixel in index order, so the picks depend on the seed and the
            // skin length.
            int candidate = ash[random.nextInt(ash.length)];
            // Alpha comes from the skin; the ash pixel's alpha is ignored.
            int pixel = base & 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                // Adding 10 before dividing by 20 rounds to nearest, e.g. skin 200, ash 100, stage
                // 18: (400 + 1800 + 10) / 20 = 110.
                int blended = ((base >>> shift & 0xFF) * (20 - stage)
                        + (candidate >>> shift & 0xFF) * stage + 10) / 20;
                pixel |= blended << shift;
            }
            writer.write(index, pixel);
        }
    }
}
