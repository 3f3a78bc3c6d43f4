/*
 * Holds an unmodifiable set of blood layers for a humanoid, keyed by body region. Package code
 * builds it from a region-to-layer map and fetches a region's layer with layer, and isEmpty tells
 * callers when no region has blood. Each Layer rejects a missing texture or render type and forces
 * its colour into the 0 to 1 range.
 */
package dev.lanvabex.client.render;

import dev.lanvabex.CorpseBloodSnapshot;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Optional humanoid blood layers, one per body region, each with its own
 * texture, render type and clamped colour.
 */
public final class CapturedHumanoidBloodVisual {
    private final Map<CorpseBloodSnapshot.Region, Layer> layers;

    /**
     * A null map yields no layers because it goes through the EnumMap copy first; Map.copyOf then
     * makes the stored map unmodifiable and throws NullPointerException on any null layer value.
     */
    CapturedHumanoidBloodVisual(final Map<CorpseBloodSnapshot.Region, Layer> layers) {
        final EnumMap<CorpseBloodSnapshot.Region, Layer> copy =
                new EnumMap<>(CorpseBloodSnapshot.Region.class);
        if (layers != null) {
            copy.putAll(layers);
        }
        this.layers = Map.copyOf(copy);
    }

    public boolean isEmpty() {
        return layers.isEmpty();
    }

    /**
     * Returns null for a region that has no layer.
     */
    Layer layer(final CorpseBloodSnapshot.Region region) {
        return layers.get(region);
    }

    public record Layer(ResourceLocation texture,
                        RenderType renderType,
                        float red,
                        float green,
                        float blue,
                        float alpha) {
        public Layer {
            Objects.requireNonNull(texture, "texture");
            Objects.requireNonNull(renderType, "renderType");
            red = channel(red);
            green = channel(green);
            blue = channel(blue);
            if (!Float.isFinite(alpha)) {
                alpha = 0.0F;
            }
            alpha = Math.max(0.0F, Math.min(1.0F, alpha));
        }

        /**
         * Maps NaN and infinities to 0 and clamps the rest, so 1.5 becomes 1.0 and -0.2 becomes
         * 0.0.
         */
        private static float channel(final float value) {
            return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
        }
    }
}
