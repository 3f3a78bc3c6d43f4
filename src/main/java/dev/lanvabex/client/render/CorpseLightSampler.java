/*
 * Gives packed block-and-sky light for corpse render positions and reuses results within one
 * client level and game tick. body and head map a physics position through the corpse's body or
 * head render mapping, and sample then chooses one of three results. A buried corpse gets the
 * brightest light around the block above its burial block. A position without directSun gets the
 * raw light of its own block. A position with directSun gets the brightest light over a small
 * neighborhood. Three static caches keyed by packed block position hold these results, and
 * prepareCache empties all of them whenever the level or the tick differs from the stored pair.
 */
package dev.lanvabex.client.render;

import dev.lanvabex.client.physics.SimulatedCorpse;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Samples packed light for corpse render positions. Samples are cached until
 * the client level or game tick changes.
 */
final class CorpseLightSampler {
    /**
     * Sentinel for an absent cache entry; packed light values are never negative, so
     * Integer.MIN_VALUE cannot collide with a real result.
     */
    private static final int MISSING_LIGHT = Integer.MIN_VALUE;
    /**
     * Offsets as x,y,z triples: the center block, one and two blocks above, and the four
     * horizontal neighbours, for seven samples in total.
     */
    private static final int[] AMBIENT_OFFSETS = {
            0, 0, 0,
            0, 1, 0,
            0, 2, 0,
            0, 0, -1,
            0, 0, 1,
            1, 0, 0,
            -1, 0, 0
    };
    // Same neighborhood as the ambient one, without the sample two blocks up.
    private static final int[] BURIAL_OFFSETS = {
            0, 0, 0,
            0, 1, 0,
            0, 0, -1,
            0, 0, 1,
            1, 0, 0,
            -1, 0, 0
    };

    /**
     * Each map returns MISSING_LIGHT for absent keys, set in the static block, so a single get
     * both tests the cache and reads it.
     */
    private static final Long2IntOpenHashMap RAW_LIGHT = new Long2IntOpenHashMap();
    private static final Long2IntOpenHashMap AMBIENT_LIGHT = new Long2IntOpenHashMap();
    private static final Long2IntOpenHashMap BURIAL_LIGHT = new Long2IntOpenHashMap();
    /**
     * One mutable position is reused for every uncached lookup to avoid allocating per sample.
     */
    private static final BlockPos.MutableBlockPos LIGHT_CURSOR = new BlockPos.MutableBlockPos();

    /**
     * Held weakly so the cache never keeps an unloaded level alive; levels are compared by
     * identity.
     */
    private static WeakReference<ClientLevel> cachedLevel = new WeakReference<>(null);
    /**
     * Together with the empty reference, this makes the first prepareCache call always reset the
     * caches.
     */
    private static long cachedGameTick = Long.MIN_VALUE;

    static {
        RAW_LIGHT.defaultReturnValue(MISSING_LIGHT);
        AMBIENT_LIGHT.defaultReturnValue(MISSING_LIGHT);
        BURIAL_LIGHT.defaultReturnValue(MISSING_LIGHT);
    }

    private CorpseLightSampler() {}

    /**
     * sample also calls prepareCache, so this only moves the reset to the start of the frame.
     */
    static void beginFrame(ClientLevel level) {
        prepareCache(level);
    }

    static void clear() {
        cachedLevel = new WeakReference<>(null);
        cachedGameTick = Long.MIN_VALUE;
        RAW_LIGHT.clear();
        AMBIENT_LIGHT.clear();
        BURIAL_LIGHT.clear();
    }

    static int body(Minecraft minecraft, SimulatedCorpse corpse, double x, double y, double z, boolean directSun) {
        return sample(minecraft, corpse,
                corpse.bodyRenderX(x), corpse.bodyRenderY(y), corpse.bodyRenderZ(z), false, directSun);
    }

    static int head(Minecraft minecraft, SimulatedCorpse corpse, double x, double y, double z, boolean directSun) {
        return sample(minecraft, corpse,
                corpse.headRenderX(x), corpse.headRenderY(y), corpse.headRenderZ(z), true, directSun);
    }

    private static int sample(Minecraft minecraft, SimulatedCorpse corpse, double visualX, double visualY, double visualZ, boolean isHead, boolean directSun) {
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return 0;

        prepareCache(level);
        boolean burialLighting = corpse.burialLightingActive()
                && !(isHead && corpse.headDetached());
        int centerX;
        int centerY;
        int centerZ;
        if (burialLighting) {
            BlockPos buriedAt = corpse.burialBlock();
            centerX = buriedAt.m_123341_();
            // The sample centers on the block above the burial block, not on the corpse's own
            // position.
            centerY = buriedAt.m_123342_() + 1;
            centerZ = buriedAt.m_123343_();
        } else {
            // Flooring maps negative coordinates to the right block, e.g. −0.3 gives block −1
            // where a cast would give 0.
            centerX = Mth.m_14107_(visualX);
            centerY = Mth.m_14107_(visualY);
            centerZ = Mth.m_14107_(visualZ);
        }
        if (burialLighting) return ambientAt(level, centerX, centerY, centerZ, true);
        if (!directSun) return rawLightAt(level, centerX, centerY, centerZ);

        return ambientAt(level, centerX, centerY, centerZ, false);
    }

    private static int ambientAt(ClientLevel level, int centerX, int centerY, int centerZ, boolean buried) {
        long centerKey = BlockPos.m_121882_(centerX, centerY, centerZ);
        Long2IntOpenHashMap cache = buried ? BURIAL_LIGHT : AMBIENT_LIGHT;
        int cached = cache.get(centerKey);
        // A cached value skips all seven (or six) raw lookups.
        if (cached != MISSING_LIGHT) return cached;

        int block = 0;
        int sky = 0;
        int[] sampledAir = buried ? BURIAL_OFFSETS : AMBIENT_OFFSETS;
        // Steps one triple at a time, so the offset arrays must keep a length that is a multiple
        // of three.
        for (int sample = 0; sample < sampledAir.length; sample += 3) {
            int packed = rawLightAt(level,
                    centerX + sampledAir[sample], centerY + sampledAir[sample + 1], centerZ + sampledAir[sample + 2]);
            block = Math.max(block, LightTexture.m_109883_(packed));
            // Block and sky maxima are taken separately. Example: one sample with block 12 and sky
            // 0 and another with block 0 and sky 15 give block 12 and sky 15, which no single
            // sample had.
            sky = Math.max(sky, LightTexture.m_109894_(packed));
        }
        int packed = LightTexture.m_109885_(block, sky);
        cache.put(centerKey, packed);
        return packed;
    }

    private static int rawLightAt(ClientLevel level, int x, int y, int z) {
        long key = BlockPos.m_121882_(x, y, z);
        int cached = RAW_LIGHT.get(key);
        if (cached != MISSING_LIGHT) return cached;

        // Stays cached until the client level or game tick changes.
        LIGHT_CURSOR.m_122178_(x, y, z);
        int packed = LevelRenderer.m_109541_(level, LIGHT_CURSOR);
        RAW_LIGHT.put(key, packed);
        return packed;
    }

    private static void prepareCache(ClientLevel level) {
        long gameTick = level.m_46467_();
        // Both the same level object and the same game tick are needed to keep the cached values;
        // any change empties all three maps.
        if (cachedLevel.get() == level && cachedGameTick == gameTick) return;

        cachedLevel = new WeakReference<>(level);
        cachedGameTick = gameTick;
        RAW_LIGHT.clear();
        AMBIENT_LIGHT.clear();
        BURIAL_LIGHT.clear();
    }
}
