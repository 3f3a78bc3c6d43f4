/*
 * Keeps parsed images by key, evicting the least recently used while the image-count cap or the
 * total-pixel cap would be exceeded. A miss calls the loader, rejects any single image larger than
 * the pixel cap, then evicts and inserts, keeping pixelCount equal to the summed colour array
 * lengths.
 */
package dev.lanvabex.client.render;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pixel-budgeted least-recently-used cache of parsed ash source images.
 */
public final class AshSourceCache<K> {
    public record Pixels(int width, int height, int[] colors) {
        public Pixels {
            // The long product avoids int overflow for large dimensions.
            if (width < 1 || height < 1
                    || (long) width * height != colors.length) {
                throw new IllegalArgumentException(
                        "Invalid source image dimensions");
            }
        }
    }

    @FunctionalInterface
    public interface Loader {
        Pixels load() throws IOException;
    }

    /**
     * Access order makes get move an entry to the end, so the iterator's first entry is the least
     * recently used.
     */
    private final LinkedHashMap<K, Pixels> images =
            new LinkedHashMap<>(16, 0.75F, true);
    private final int maxImages;
    private final int maxPixels;
    private long pixelCount;

    public AshSourceCache(int maxImages, int maxPixels) {
        if (maxImages < 1 || maxPixels < 1) {
            throw new IllegalArgumentException("Invalid source cache budget");
        }
        this.maxImages = maxImages;
        this.maxPixels = maxPixels;
    }

    public Pixels get(K key, Loader loader) throws IOException {
        Pixels existing = images.get(key);
        if (existing != null) return existing;
        // A loader failure propagates and nothing is cached or evicted.
        Pixels loaded = loader.load();
        if (loaded.colors().length > maxPixels) {
            throw new IOException("Source exceeds ash pixel budget");
        }
        // E.g. pixel cap 100 holding 60 (eldest) and 30, loading 50: 140 exceeds the cap, the 60
        // is evicted, and 80 fits.
        while (!images.isEmpty() && (images.size() >= maxImages
                || pixelCount + loaded.colors().length > maxPixels)) {
            Iterator<Map.Entry<K, Pixels>> eldest = images.entrySet().iterator();
            pixelCount -= eldest.next().getValue().colors().length;
            eldest.remove();
        }
        images.put(key, loaded);
        pixelCount += loaded.colors().length;
        return loaded;
    }

    public void clear() {
        images.clear();
        pixelCount = 0L;
    }

    public long pixelCount() { return pixelCount; }
    public int size() { return images.size(); }
}
