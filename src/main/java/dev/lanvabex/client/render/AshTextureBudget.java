package dev.lanvabex.client.render;

/**
 * Limits the number of ash texture updates and the pixels they cover until
 * the next reset.
 */
public final class AshTextureBudget {
    public static final int MAX_UPDATES = 4;
    public static final int MAX_PIXELS = 512 * 512;

    private int updates;
    private long pixels;

    public void reset() {
        updates = 0;
        pixels = 0L;
    }

    public boolean canStart() {
        return updates < MAX_UPDATES && pixels < MAX_PIXELS;
    }

    /**
     * After a reset, the first update is admitted whatever its cost. Later ones are admitted only
     * if the total stays within MAX_PIXELS.
     */
    public boolean acquire(int textureCost) {
        if (textureCost <= 0 || !canStart()
                || (updates > 0 && pixels + textureCost > MAX_PIXELS)) {
            return false;
        }
        updates++;
        pixels += textureCost;
        return true;
    }
}
