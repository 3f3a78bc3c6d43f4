/*
 * Builds and caches recoloured copies of corpse skins that carry decay tints, death-cause marks
 * and an ash overlay, and hands back a render type for them. A state signature decides whether a
 * texture is needed at all and whether a cached one still matches. Textures are cached per corpse,
 * source skin and head flag, in least-recently-used order within a count limit and a total pixel
 * limit. beginFrame must run once per frame. It releases textures retired since the last frame,
 * advances the frame counter used to delay retries, and resets the budget that limits generation
 * work. Failed sources wait 120 frames before another try.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.lanvabex.CorpseDeathCause;
import dev.lanvabex.CorpseVisualState;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.config.ClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.GL11;

public final class CorpseAshTextures {

    /**
     * The head flag keeps a detached head's texture apart from the body texture made from the same
     * skin.
     */
    private record Key(UUID corpse, ResourceLocation source, boolean head) {
    }

    /**
     * stage holds the packed signature that was written, not the raw ash stage, so it can be
     * compared directly with a new signature.
     */
    private static final class Generated {
        final ResourceLocation texture;
        final DynamicTexture dynamic;
        final int pixels;
        int stage;

        Generated(ResourceLocation texture, DynamicTexture dynamic, int pixels, int stage) {
            this.texture = texture;
            this.dynamic = dynamic;
            this.pixels = pixels;
            this.stage = stage;
        }
    }

    private static final ResourceLocation ASH = ResourceLocation.fromNamespaceAndPath("corpsebound", "textures/entity/ash.png");
    private static final int MAX_TEXTURES = 256;
    private static final int MAX_CACHED_PIXELS = 16_777_216;
    /**
     * Access order means iteration starts at the least recently used entry, which is what eviction
     * removes first.
     */
    private static final Map<Key, Generated> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    private static int[] ashPixels;
    private static int cachedPixels;
    private static final AshSourceCache<ResourceLocation> SOURCES = new AshSourceCache<>(64, 4_194_304);
    private static final AshTextureBudget BUDGET = new AshTextureBudget();
    /**
     * Textures evicted or discarded are released only at the next beginFrame, so one handed out
     * earlier in the frame stays registered until then.
     */
    private static final List<ResourceLocation> RETIRED = new ArrayList<>();
    private static final Map<ResourceLocation, Long> RETRY_AFTER = new LinkedHashMap<>();
    private static long frame;

    private CorpseAshTextures() {
    }

    static RenderType material(SimulatedCorpse corpse, ResourceLocation source, RenderType original) {
        // A zero signature means nothing differs from the normal skin, so the given render type is
        // used without any cache work.
        if (signature(corpse.corpseId(), corpse.ashStage()) == 0) {
            return original;
        }
        ResourceLocation texture = resolve(corpse, source, corpse.ashStage(), false);
        return texture == null ? original : RenderType.m_110458_(texture);
    }

    static RenderType headMaterial(SimulatedCorpse corpse, ResourceLocation source, RenderType original) {
        if (!corpse.headDetached()) {
            return material(corpse, source, original);
        }
        // A detached head uses its own ash stage and the head key, so it can burn at a different
        // pace from the body.
        return headMaterial(corpse.corpseId(), source, original, corpse.detachedHeadAshStage());
    }

    static RenderType headMaterial(UUID id, ResourceLocation source, RenderType original, int stage) {
        return headMaterial(id, source, original, stage, CorpseVisualEffects.state(id));
    }

    static RenderType headMaterial(UUID id, ResourceLocation source, RenderType original, int stage, CorpseVisualState state) {
        int signature = signature(state, stage);
        if (signature == 0) {
            return original;
        }
        ResourceLocation texture = resolve(id, source, stage, true, signature);
        return texture == null ? original : RenderType.m_110458_(texture);
    }

    public static void beginFrame() {
        RETIRED.forEach(texture -> Minecraft.m_91087_().m_91097_().m_118513_(texture));
        RETIRED.clear();
        frame++;
        BUDGET.reset();
    }

    private static ResourceLocation resolve(SimulatedCorpse corpse, ResourceLocation source, int stage, boolean head) {
        return resolve(corpse.corpseId(), source, stage, head);
    }

    private static ResourceLocation resolve(UUID corpseId, ResourceLocation source, int stage, boolean head) {
        return resolve(corpseId, source, stage, head, signature(corpseId, stage));
    }

    private static ResourceLocation resolve(UUID corpseId, ResourceLocation source, int stage, boolean head, int signature) {
        Key key = new Key(corpseId, source, head);
        Generated existing = CACHE.get(key);
        // A hit counts only when the signature matches; a changed state falls through and rewrites
        // the same texture in place.
        if (existing != null && existing.stage == signature) {
            return existing.texture;
        }
        // With the budget spent or the source waiting out a retry delay, the older texture is
        // returned, or null so the caller keeps the original.
        if (!BUDGET.canStart() || frame < RETRY_AFTER.getOrDefault(source, 0L)) {
            return existing == null ? null : existing.texture;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        boolean acquired = false;
        try {
            // The ash pattern is read once and kept until clear.
            if (ashPixels == null) {
                try (InputStream input = minecraft.m_91098_().m_215595_(ASH);
                     NativeImage ash = NativeImage.m_85058_(input)) {
                    ashPixels = pixels(ash);
                }
            }

            AshSourceCache.Pixels original = SOURCES.get(source, () -> {
                try (NativeImage image = sourceImage(minecraft, source)) {
                    // Sources with more than 2048 by 2048 pixels are rejected, which sends them to
                    // the retry delay below.
                    if ((long) image.m_84982_() * image.m_85084_() > 4_194_304L) {
                        throw new IOException("Oversized ash source");
                    }
                    return new AshSourceCache.Pixels(image.m_84982_(), image.m_85084_(), pixels(image));
                }
            });

            if (!BUDGET.acquire(original.colors().length)) {
                return existing == null ? null : existing.texture;
            }
            // Marks that the real pixel count was charged, so the failure path below does not
            // charge again.
            acquired = true;

            // The seed depends only on corpse id and source, so regenerating after a state change
            // keeps the same grain pattern.
            long seed = corpseId.getMostSignificantBits()
                    ^ corpseId.getLeastSignificantBits()
                    ^ source.toString().hashCode();
            // An existing entry is rewritten and uploaded again rather than registered anew, so
            // its location and size stay the same.
            if (existing != null) {
                write(original, existing.dynamic.m_117991_(), seed, stage, signature);
                existing.dynamic.m_117985_();
                existing.stage = signature;
                return existing.texture;
            }

            NativeImage output = new NativeImage(original.width(), original.height(), false);
            DynamicTexture dynamic = null;
            ResourceLocation texture = null;
            try {
                write(original, output, seed, stage, signature);
                dynamic = new DynamicTexture(output);
                texture = minecraft.m_91097_().m_118490_("corpsebound_ash", dynamic);
                CACHE.put(key, new Generated(texture, dynamic, original.colors().length, signature));
            } catch (RuntimeException exception) {
                // Frees whichever object owns the image by now: the registered texture, else the
                // dynamic texture, else the bare image.
                if (texture != null) {
                    minecraft.m_91097_().m_118513_(texture);
                } else if (dynamic != null) {
                    dynamic.close();
                } else {
                    output.close();
                }
                throw exception;
            }
            cachedPixels += original.colors().length;
            // Evicts from the least recently used end until both the pixel total and the entry
            // count are within limits; the entry just added sits at the newest end.
            while (cachedPixels > MAX_CACHED_PIXELS || CACHE.size() > MAX_TEXTURES) {
                var iterator = CACHE.entrySet().iterator();
                Generated oldest = iterator.next().getValue();
                iterator.remove();
                cachedPixels -= oldest.pixels;
                RETIRED.add(oldest.texture);
            }
            return texture;
        } catch (IOException | RuntimeException exception) {
            if (!acquired) {
                // A failure before the budget was charged still costs one unit, so repeated
                // failures also use up the frame's budget.
                BUDGET.acquire(1);
            }
            // For example, a failure at frame 500 blocks this source until frame 620.
            RETRY_AFTER.put(source, frame + 120L);
            // Insertion order is kept here, so the oldest retry entries are dropped first once
            // more than 64 sources wait.
            while (RETRY_AFTER.size() > 64) {
                var iterator = RETRY_AFTER.entrySet().iterator();
                iterator.next();
                iterator.remove();
            }
            return existing == null ? null : existing.texture;
        }
    }

    private static int signature(UUID id, int ash) {
        return signature(CorpseVisualEffects.state(id), ash);
    }

    /**
     * Packs ash into the low five bits, decay from bit 5, cause from bit 8 and flags from bit 13;
     * ash 2, decay 3, cause 1 and flags 0 give 2 + 96 + 256 = 354.
     */
    private static int signature(CorpseVisualState state, int ash) {
        int decay = state.decayStage();
        int cause = state.cause().ordinal();
        // Turned-off config options zero their part, so toggling them changes the signature and
        // forces regeneration.
        if (decay > 0 && !ClientConfig.DECAY_VISUALS.get()) {
            decay = 0;
        }
        if (cause > 0 && !ClientConfig.DEATH_VISUALS.get()) {
            cause = 0;
        }
        // Without ash, a tinting decay stage or a death cause the ordinary skin is used.
        if (ash == 0 && (decay == 0 || decay == 4) && cause == 0) {
            return 0;
        }
        return ash | decay << 5 | cause << 8 | state.flags() << 13;
    }

    /**
     * The visual state is rebuilt from the signature, so the pixels always match the signature
     * stored with the texture.
     */
    private static void write(AshSourceCache.Pixels original, NativeImage output, long seed, int stage, int signature) {
        if (output == null || output.m_84982_() != original.width() || output.m_85084_() != original.height()) {
            throw new IllegalStateException("Invalid dynamic ash texture");
        }
        int width = original.width();
        CorpseVisualState state = new CorpseVisualState(
                signature >>> 5 & 7,
                CorpseDeathCause.fromId(signature >>> 8 & 31),
                signature >>> 13 & 7);
        int[] styled = original.colors();
        // The cached source array is shared, so it is cloned before styling and left untouched
        // when there is nothing to style.
        if (state.decayStage() > 0 || state.cause() != CorpseDeathCause.UNKNOWN) {
            styled = styled.clone();
            for (int i = 0; i < styled.length; i++) {
                styled[i] = CorpseAppearancePixels.pixel(styled[i], i % width, i / width,
                        width, original.height(), seed, state);
            }
        }
        // The writer ignores the index and moves x and y itself, so it relies on pixels arriving
        // one at a time in row-major order.
        AshPixelSampler.sampleTo(styled, ashPixels, seed, stage, new AshPixelSampler.PixelWriter() {
            private int x;
            private int y;

            @Override
            public void write(int index, int pixel) {
                output.m_84988_(x, y, pixel);
                if (++x == width) {
                    x = 0;
                    y++;
                }
            }
        });
    }

    /**
     * Images from a resource pack are decoded directly; otherwise the texture already registered
     * under that name is read back from the GPU.
     */
    private static NativeImage sourceImage(Minecraft minecraft, ResourceLocation source) throws IOException {
        Optional<Resource> resource = minecraft.m_91098_().m_213713_(source);
        if (resource.isPresent()) {
            try (InputStream stream = resource.get().m_215507_()) {
                return NativeImage.m_85058_(stream);
            }
        }

        RenderSystem.assertOnRenderThread();
        // The current binding is saved and put back in finally, so the readback leaves the
        // caller's bound texture unchanged.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            AbstractTexture texture = minecraft.m_91097_().m_118506_(source);
            // The missing-texture placeholder means the skin is not available yet; the exception
            // sends the source to the retry delay.
            if (texture == MissingTextureAtlasSprite.m_118080_()) {
                throw new IOException("Source skin not downloaded yet");
            }
            RenderSystem.bindTexture(texture.m_117963_());
            int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
            int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
            if (width < 1 || height < 1 || width > 2048 || height > 2048) {
                throw new IOException("Invalid source texture size");
            }
            // Level 0 is read into a fresh image, which is closed here if the read fails and
            // otherwise returned to the caller to close.
            NativeImage image = new NativeImage(width, height, false);
            try {
                image.m_85045_(0, false);
                return image;
            } catch (RuntimeException exception) {
                image.close();
                throw exception;
            }
        } finally {
            RenderSystem.bindTexture(previous);
        }
    }

    /**
     * Copies pixels in row-major order at index y * width + x, which is the order write and the
     * sampler rely on.
     */
    private static int[] pixels(NativeImage image) {
        int[] result = new int[image.m_84982_() * image.m_85084_()];
        for (int y = 0; y < image.m_85084_(); y++) {
            for (int x = 0; x < image.m_84982_(); x++) {
                result[y * image.m_84982_() + x] = image.m_84985_(x, y);
            }
        }
        return result;
    }

    /**
     * Removes every entry of the corpse and adjusts the pixel total; the textures are released at
     * the next beginFrame.
     */
    public static void discard(UUID corpseId) {
        var iterator = CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getKey().corpse().equals(corpseId)) {
                cachedPixels -= entry.getValue().pixels;
                RETIRED.add(entry.getValue().texture);
                iterator.remove();
            }
        }
    }

    /**
     * Releases cached and retired textures at once and resets all state; the ash pattern is loaded
     * again on next use.
     */
    public static void clear() {
        CACHE.values().forEach(value -> Minecraft.m_91087_().m_91097_().m_118513_(value.texture));
        RETIRED.forEach(texture -> Minecraft.m_91087_().m_91097_().m_118513_(texture));
        RETIRED.clear();
        SOURCES.clear();
        RETRY_AFTER.clear();
        BUDGET.reset();
        CACHE.clear();
        cachedPixels = 0;
        ashPixels = null;
    }
}
