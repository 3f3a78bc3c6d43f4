/*
 * Chooses, for each texture, six small UV rectangles that sample opaque regions close to the
 * texture's most common color, and caches the result per texture location. scan loads the texture
 * into a NativeImage. bestOpaqueLayout then finds a representative color with a coarse histogram,
 * scores a grid of fully opaque square swatches, and keeps the best ones that do not overlap. It
 * tries the largest swatch size first and shrinks until some swatch qualifies. Any missing
 * resource, exception or empty result yields a fixed layout of tiny rectangles near the texture
 * center. The static map keeps each result until clear is called.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

final class TextureUvCache {
    private static final int FACE_COUNT = 6;
    /**
     * Caps the candidate grid at 96 positions per axis, so at most 9216 swatches are inspected for
     * each swatch size tried.
     */
    private static final int MAX_CANDIDATE_STEPS = 96;
    private static final int HISTOGRAM_BITS = 4;
    /**
     * Four bits per channel give 16 levels each, so there are 16 * 16 * 16 = 4096 buckets.
     */
    private static final int HISTOGRAM_SIZE = 1 << (3 * HISTOGRAM_BITS);
    /**
     * Fallback rectangles are each 1/128 of the texture wide and tall, placed around the center.
     */
    private static final UvLayout CENTER_LAYOUT = new UvLayout(new UvRect[] {
            tinyRect(0.375F, 0.375F),
            tinyRect(0.625F, 0.375F),
            tinyRect(0.375F, 0.625F),
            tinyRect(0.625F, 0.625F),
            tinyRect(0.5F, 0.375F),
            tinyRect(0.5F, 0.625F)
    });

    /**
     * Fallback layouts are cached as well, so a texture that fails is not rescanned until clear
     * runs.
     */
    private static final Map<ResourceLocation, UvLayout> CACHE = new HashMap<>();

    private TextureUvCache() {}

    static UvLayout forTexture(ResourceLocation texture) {
        return CACHE.computeIfAbsent(texture, TextureUvCache::scan);
    }

    static void clear() {
        CACHE.clear();
    }

    private static UvLayout scan(ResourceLocation texture) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            Optional<Resource> resource = minecraft.m_91098_().m_213713_(texture);
            if (resource.isEmpty()) return CENTER_LAYOUT;
            // Try-with-resources closes both the stream and the image, including when
            // bestOpaqueLayout throws.
            try (InputStream stream = resource.get().m_215507_(); NativeImage image = NativeImage.m_85058_(stream)) {
                return bestOpaqueLayout(image);
            }
        } catch (IOException | RuntimeException ignored) {
            // A failed texture scan falls back to the default layout instead of disabling the corpse.
            return CENTER_LAYOUT;
        }
    }

    private static UvLayout bestOpaqueLayout(NativeImage image) {
        int width = image.m_84982_();
        int height = image.m_85084_();
        if (width <= 0 || height <= 0) return CENTER_LAYOUT;
        Rgb representative = representativeColor(image);
        // A null result means no sampled pixel had alpha 255.
        if (representative == null) return CENTER_LAYOUT;

        List<Candidate> candidates = List.of();
        // If no swatch of this size is fully opaque, the size is shrunk by one. For a 64x64
        // texture this tries 3, then 2, then 1. After the loop, swatchSize is the size that
        // produced candidates, and both selectDistinct and pixelRect depend on it.
        int swatchSize = preferredSwatchExtent(width, height);
        while (swatchSize >= 1 && candidates.isEmpty()) {
            candidates = opaqueCandidates(image, representative, swatchSize);
            if (candidates.isEmpty()) swatchSize--;
        }
        if (candidates.isEmpty()) return CENTER_LAYOUT;
        // Lower scores come first; ties go to swatches nearer the texture center.
        candidates.sort(Comparator.comparingDouble(Candidate::score)
                .thenComparingDouble(Candidate::centerDistance));

        List<Candidate> selected = selectDistinct(candidates, swatchSize);
        if (selected.isEmpty()) return CENTER_LAYOUT;
        UvRect[] faces = new UvRect[FACE_COUNT];
        for (int i = 0; i < faces.length; i++) {
            // With fewer than six picks the list cycles: with four picks, faces 4 and 5 reuse
            // picks 0 and 1.
            Candidate candidate = selected.get(i % selected.size());
            faces[i] = pixelRect(candidate.x, candidate.y, swatchSize, width, height);
        }
        return new UvLayout(faces);
    }

    static int preferredSwatchExtent(int width, int height) {
        // Larger textures use wider swatches so a few noisy pixels never define a whole face.
        int shortestDimension = Math.max(1, Math.min(width, height));
        if (shortestDimension >= 128) return 4;
        if (shortestDimension >= 48) return 3;
        return shortestDimension >= 16 ? 2 : 1;
    }

    private static Rgb representativeColor(NativeImage image) {
        int[] counts = new int[HISTOGRAM_SIZE];
        long[] red = new long[HISTOGRAM_SIZE];
        long[] green = new long[HISTOGRAM_SIZE];
        long[] blue = new long[HISTOGRAM_SIZE];
        // Large images are subsampled to roughly 512 samples per axis; a width of 2048 gives a
        // step of 4.
        int xStep = Math.max(1, image.m_84982_() / 512);
        int yStep = Math.max(1, image.m_85084_() / 512);
        for (int y = 0; y < image.m_85084_(); y += yStep) {
            for (int x = 0; x < image.m_84982_(); x += xStep) {
                int color = image.m_84985_(x, y);
                if (alpha(color) != 255) continue;
                int r = red(color);
                int g = green(color);
                int b = blue(color);
                int bucket = histogramBucket(r, g, b);
                counts[bucket]++;
                red[bucket] += r;
                green[bucket] += g;
                blue[bucket] += b;
            }
        }

        int best = -1;
        for (int i = 0; i < counts.length; i++) {
            // The strict comparison keeps the lowest bucket index when counts tie.
            if (counts[i] > 0 && (best < 0 || counts[i] > counts[best])) best = i;
        }
        if (best < 0) return null;
        // Returns the mean of the pixels that fell in the winning bucket rather than the bucket's
        // corner color.
        float count = counts[best];
        return new Rgb(red[best] / count, green[best] / count, blue[best] / count);
    }

    private static List<Candidate> opaqueCandidates(NativeImage image, Rgb representative, int swatchSize) {
        // maxX is the last start column where a whole swatch still fits.
        int maxX = image.m_84982_() - swatchSize;
        int maxY = image.m_85084_() - swatchSize;
        if (maxX < 0 || maxY < 0) return List.of();
        // Positions are spread evenly from 0 to maxX. With width 300 and size 4, maxX is 296,
        // xSteps is 96, and index 95 maps to 296.
        int xSteps = Math.min(MAX_CANDIDATE_STEPS, maxX + 1);
        int ySteps = Math.min(MAX_CANDIDATE_STEPS, maxY + 1);
        List<Candidate> candidates = new ArrayList<>(xSteps * ySteps);
        for (int yIndex = 0; yIndex < ySteps; yIndex++) {
            int y = gridCoordinate(yIndex, ySteps, maxY);
            for (int xIndex = 0; xIndex < xSteps; xIndex++) {
                int x = gridCoordinate(xIndex, xSteps, maxX);
                Candidate candidate = inspectSwatch(image, representative, x, y, swatchSize);
                if (candidate != null) candidates.add(candidate);
            }
        }
        return candidates;
    }

    private static Candidate inspectSwatch(
            NativeImage image,
            Rgb representative,
            int startX,
            int startY,
            int swatchSize) {
        int pixels = swatchSize * swatchSize;
        long sumRed = 0;
        long sumGreen = 0;
        long sumBlue = 0;
        long sumSquaredRed = 0;
        long sumSquaredGreen = 0;
        long sumSquaredBlue = 0;
        for (int y = startY; y < startY + swatchSize; y++) {
            for (int x = startX; x < startX + swatchSize; x++) {
                int color = image.m_84985_(x, y);
                // A single pixel without full alpha rejects the whole swatch.
                if (alpha(color) != 255) return null;
                int red = red(color);
                int green = green(color);
                int blue = blue(color);
                sumRed += red;
                sumGreen += green;
                sumBlue += blue;
                sumSquaredRed += (long) red * red;
                sumSquaredGreen += (long) green * green;
                sumSquaredBlue += (long) blue * blue;
            }
        }

        float redMean = (float) sumRed / pixels;
        float greenMean = (float) sumGreen / pixels;
        float blueMean = (float) sumBlue / pixels;
        // Each channel's variance is the mean of squares minus the square of the mean.
        float variance = channelVariance(sumSquaredRed, redMean, pixels)
                + channelVariance(sumSquaredGreen, greenMean, pixels)
                + channelVariance(sumSquaredBlue, blueMean, pixels);
        float representativeDistance = normalizedColorDistance(
                redMean, greenMean, blueMean,
                representative.red, representative.green, representative.blue);
        float normalizedVariance = variance / (255F * 255F * 3F);
        // Both terms lie in 0..1, and color closeness outweighs flatness. A swatch matching the
        // representative color exactly, with no variation, scores 0.
        float score = representativeDistance * 0.82F + normalizedVariance * 0.18F;
        // The centre in UV space is used only to break score ties.
        float centerU = (startX + swatchSize * 0.5F) / image.m_84982_();
        float centerV = (startY + swatchSize * 0.5F) / image.m_85084_();
        return new Candidate(startX, startY, centerU, centerV, score);
    }

    static float normalizedColorDistance(
            float redA, float greenA, float blueA,
            float redB, float greenB, float blueB) {
        float red = redA - redB;
        float green = greenA - greenB;
        float blue = blueA - blueB;
        // Dividing by 3 * 255² maps the squared distance to 0..1, where 1 means every channel
        // differs by 255.
        return (red * red + green * green + blue * blue) / (255F * 255F * 3F);
    }

    private static float channelVariance(long squaredSum, float mean, int pixels) {
        // Clamped at zero because float rounding can make the difference slightly negative for
        // flat swatches.
        return Math.max(0F, squaredSum / (float) pixels - mean * mean);
    }

    /**
     * The first pass takes non-overlapping candidates in score order. The second pass fills any
     * remaining slots with overlapping candidates, so the result has at most six entries and is
     * empty only if the input is.
     */
    private static List<Candidate> selectDistinct(List<Candidate> sortedCandidates, int swatchSize) {
        List<Candidate> selected = new ArrayList<>(FACE_COUNT);
        for (Candidate candidate : sortedCandidates) {
            if (doesNotOverlap(candidate, selected, swatchSize)) {
                selected.add(candidate);
                if (selected.size() == FACE_COUNT) return selected;
            }
        }
        // Small textures may not offer enough non-overlapping swatches for every side,
        // so overlapping candidates fill the remaining faces in score order.
        for (Candidate candidate : sortedCandidates) {
            if (!selected.contains(candidate)) {
                selected.add(candidate);
                if (selected.size() == FACE_COUNT) break;
            }
        }
        return selected;
    }

    private static boolean doesNotOverlap(Candidate candidate, List<Candidate> selected, int swatchSize) {
        for (Candidate other : selected) {
            // Two equal squares overlap when both offsets are smaller than the size. With size 3,
            // (0,0) and (2,2) overlap, but (3,0) does not.
            if (Math.abs(candidate.x - other.x) < swatchSize && Math.abs(candidate.y - other.y) < swatchSize)
                return false;
        }
        return true;
    }

    /**
     * UVs are inset half a pixel so sampling stays inside the swatch. With x=10, size 3 and width
     * 64, u runs from 10.5/64 to 12.5/64. Size 1 collapses to the pixel's center.
     */
    private static UvRect pixelRect(int x, int y, int size, int width, int height) {
        if (size == 1) {
            float u = (x + 0.5F) / width;
            float v = (y + 0.5F) / height;
            return new UvRect(u, v, u, v);
        }
        return new UvRect(
                (x + 0.5F) / width,
                (y + 0.5F) / height,
                (x + size - 0.5F) / width,
                (y + size - 0.5F) / height);
    }

    private static UvRect tinyRect(float centerU, float centerV) {
        float halfPixelU = 0.5F / 128F;
        float halfPixelV = 0.5F / 128F;
        return new UvRect(centerU - halfPixelU, centerV - halfPixelV, centerU + halfPixelU, centerV + halfPixelV);
    }

    private static int gridCoordinate(int index, int steps, int maxCoordinate) {
        // A single step maps to 0. Otherwise the first index maps to 0 and the last to
        // maxCoordinate.
        return steps <= 1 ? 0 : Math.round((float) (maxCoordinate * index) / (steps - 1));
    }

    private static int histogramBucket(int red, int green, int blue) {
        // Takes the high nibble of each channel. For r=200, g=100, b=30 this gives 12*256 + 6*16 +
        // 1 = 3169.
        return (red >>> HISTOGRAM_BITS << (2 * HISTOGRAM_BITS))
                | (green >>> HISTOGRAM_BITS << HISTOGRAM_BITS)
                | (blue >>> HISTOGRAM_BITS);
    }

    /**
     * Unpacks alpha from the top byte, red from the low byte and blue from bits 16 to 23.
     */
    private static int alpha(int color) { return (color >>> 24) & 0xFF; }
    private static int red(int color) { return color & 0xFF; }
    private static int green(int color) { return (color >>> 8) & 0xFF; }
    private static int blue(int color) { return (color >>> 16) & 0xFF; }

    private record Rgb(float red, float green, float blue) {}
    private record Candidate(int x, int y, float centerU, float centerV, float score) {
        /**
         * Squared distance from (0.5, 0.5), so it can be compared without a square root.
         */
        private float centerDistance() {
            float du = centerU - 0.5F;
            float dv = centerV - 0.5F;
            return du * du + dv * dv;
        }
    }

    record UvRect(float minU, float minV, float maxU, float maxV) {}

    static final class UvLayout {
        private final UvRect[] faces;

        private UvLayout(UvRect[] faces) {
            // The clone keeps later writes to the caller's array out of the layout.
            this.faces = faces.clone();
        }

        UvRect face(int index) {
            // floorMod wraps any index, including negatives: -1 maps to the last face.
            return faces[Math.floorMod(index, faces.length)];
        }
    }
}
