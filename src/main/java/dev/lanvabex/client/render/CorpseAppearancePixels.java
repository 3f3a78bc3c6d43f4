/*
 * Recolours one skin pixel for a corpse from its decay stage and death cause, returning it
 * unchanged when fully transparent. The pixel is first mapped into a 64 by 64 skin grid and hashed
 * with the seed into a grain value that stays the same across each 3 by 3 cell. Decay tints the
 * pixel first, and the death cause then adds its patch, stripe or dot marks. Blending works per
 * channel and keeps alpha.
 */
package dev.lanvabex.client.render;

import dev.lanvabex.CorpseVisualState;

final class CorpseAppearancePixels {

    static int pixel(int original, int x, int y, int width, int height, long seed, CorpseVisualState state) {
        // Alpha zero pixels are returned as they are, so tints never colour the empty areas of a
        // skin.
        if (original >>> 24 == 0) {
            return original;
        }

        // Scales coordinates to a 64-unit grid so any skin size gets the same pattern; for example
        // x 100 on a 128 wide image becomes 50.
        int skinX = x * 64 / width;
        int skinY = y * 64 / height;
        // Multiplication binds tighter than xor, so each divided cell index is multiplied before
        // being folded into the seed.
        long grain = mix(seed ^ (skinX / 3) * 0x9E3779B97F4A7C15L ^ (skinY / 3) * 0xC2B2AE3D27D4EB4FL);
        int changed = original;
        int decay = state.decayStage();

        // Only stages 1 to 3 tint here; stage 4 changes only the colour of wounds.
        if (state.flesh() && decay > 0 && decay < 4) {
            // Weighted gray from the low, middle and high bytes with weights 3, 6 and 1 out of 10.
            int gray = ((original & 0xFF) * 3 + ((original >>> 8) & 0xFF) * 6 + (original >>> 16 & 0xFF)) / 10;
            // Four grain bits give a mottle factor from 0.85 up to 0.85 + 15/75 = 1.05.
            float mottle = 0.85F + (grain & 0xFL) / 75.0F;
            if (decay == 1) {
                changed = blend(changed, (int)(gray * 0.91 * mottle), (int)(gray * 0.99 * mottle), (int)(gray * 0.76 * mottle), 0.25F);
            }
            if (decay == 2) {
                changed = blend(changed, (int)(gray * 0.67 * mottle), (int)(gray * 0.78 * mottle), (int)(gray * 0.52 * mottle), 0.52F);
            }
            if (decay == 3) {
                changed = blend(changed, (int)(gray * 0.78 * mottle), (int)(gray * 0.70 * mottle), (int)(gray * 0.54 * mottle), 0.68F);
                // Five of the 32 possible values, so about one cell in six or seven gets the pale
                // spot.
                if ((grain >>> 12 & 31L) < 5L) {
                    changed = blend(changed, 166, 157, 125, 0.55F);
                }
            }
        }

        // Two of eight values, so about a quarter of cells count as a patch.
        boolean patch = (grain >>> 20 & 7L) < 2L;
        // A diagonal band three rows tall in each 16 by 16 block; with skinX&15 = 8 and seed&3 = 1
        // the centre row is 4 + 1 + 2 = 7, so rows 6 to 8 match.
        boolean line = Math.abs((skinY & 15) - ((skinX & 15) / 2 + (int)(seed & 3L) + 2)) <= 1;
        // A set bit of value 4 in the flags turns off every wound mark.
        boolean wounded = state.blood() && (state.flags() & 4) == 0;

        switch (state.cause()) {
            case FIRE, LIGHTNING -> {
                changed = blend(changed, 39, 33, 29, patch ? 0.42F : 0.15F);
                if ((grain & 63L) == 0L) {
                    changed = blend(changed, 110, 64, 38, 0.38F);
                }
            }
            case FREEZE -> {
                changed = blend(changed, 139, 185, 204, 0.25F);
                if (patch && line) {
                    changed = blend(changed, 211, 229, 231, 0.65F);
                }
            }
            case DROWN -> changed = blend(changed, 67, 102, 116, patch ? 0.33F : 0.15F);
            case POISON -> changed = blend(changed, patch ? 89 : 110, patch ? 105 : 123, 85, patch ? 0.35F : 0.12F);
            case STARVATION -> changed = blend(changed, 146, 136, 108, 0.18F);
            case MAGIC -> {
                if (patch && line) {
                    changed = blend(changed, 91, 65, 116, 0.38F);
                }
            }
            case FALL, CRUSH -> {
                if (patch) {
                    changed = state.flesh() ? blend(changed, 65, 46, 66, 0.45F) : blend(changed, 47, 46, 43, 0.45F);
                }
                if (wounded && line && patch) {
                    changed = wound(changed, decay);
                }
            }
            case EXPLOSION -> {
                if (patch) {
                    changed = blend(changed, 42, 36, 30, 0.38F);
                }
                if (wounded && line) {
                    changed = wound(changed, decay);
                }
            }
            case PROJECTILE -> {
                // Offsets centre each 16 by 16 block at (7, 8); the radius check below keeps the
                // 21 pixels with a squared distance of at most 5.
                int localX = (skinX & 15) - 7;
                int localY = (skinY & 15) - 8;
                if (wounded && patch && localX * localX + localY * localY <= 5) {
                    changed = wound(changed, decay);
                }
            }
            case MELEE, DECAPITATED -> {
                if (wounded && patch && line) {
                    changed = wound(changed, decay);
                }
            }
            default -> {
            }
        }

        return changed;
    }

    /**
     * Stage 4 gives a dark brown mark; other stages mix strongly toward red, and from stage 2 the
     * red is darker.
     */
    private static int wound(int original, int decay) {
        return decay == 4 ? blend(original, 51, 45, 39, 0.65F) : blend(original, decay >= 2 ? 66 : 104, 16, 13, 0.78F);
    }

    private static int blend(int original, int red, int green, int blue, float amount) {
        int r = channel(original & 0xFF, red, amount);
        int g = channel(original >>> 8 & 0xFF, green, amount);
        int b = channel(original >>> 16 & 0xFF, blue, amount);
        return (original & 0xFF000000) | r | g << 8 | b << 16;
    }

    private static int channel(int original, int value, float amount) {
        // Rounds, then clamps to 0..255; for example 200 mixed toward 100 at 0.25 gives 175.
        return Math.max(0, Math.min(255, Math.round(original * (1.0F - amount) + value * amount)));
    }

    /**
     * Xor-shift and multiply rounds spread the bits, so neighbouring cell indices give unrelated
     * grain.
     */
    private static long mix(long value) {
        value = (value ^ value >>> 30) * 0xBF58476D1CE4E5B9L;
        value = (value ^ value >>> 27) * 0x94D049BB133111EBL;
        return value ^ value >>> 31;
    }
}
