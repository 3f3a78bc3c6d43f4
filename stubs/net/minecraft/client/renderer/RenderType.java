// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.RenderType, for corpsebound's build and runs.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/** Named after its factory and texture; equal arguments give the same cached instance. */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new HashMap<>();
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.mode = mode;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // The composite state is dropped: unlike the game's render types, the one built here
        // carries no shader, texture or other shards, and its setup and clear do nothing.
        return new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {}) {
        };
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return cached("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return cached("entity_translucent", texture);
    }

    public static RenderType m_110431_(ResourceLocation texture) {
        return cached("armor_cutout_no_cull", texture);
    }

    public static RenderType m_110484_() {
        return cached("armor_entity_glint", null);
    }

    static RenderType cached(String factory, ResourceLocation texture) {
        String name = texture == null ? factory : factory + "[" + texture + "]";
        // The texture goes only into the name; every type here gets the entity vertex format, quad
        // mode and an empty default state, whatever the factory.
        return CACHE.computeIfAbsent(name, key -> m_173215_(key, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 256, true, false, CompositeState.m_110628_().m_110691_(false)));
    }

    public static final class CompositeState {
        private final RenderStateShard shader, cull, lightmap;
        private final boolean outline;

        private CompositeState(RenderStateShard shader, RenderStateShard cull, RenderStateShard lightmap,
                boolean outline) {
            this.shader = shader;
            this.cull = cull;
            this.lightmap = lightmap;
            this.outline = outline;
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static class CompositeStateBuilder {
            private RenderStateShard shader, cull, lightmap;

            public CompositeStateBuilder m_173292_(ShaderStateShard shader) {
                this.shader = shader;
                return this;
            }

            public CompositeStateBuilder m_110661_(CullStateShard cull) {
                this.cull = cull;
                return this;
            }

            public CompositeStateBuilder m_110671_(LightmapStateShard lightmap) {
                this.lightmap = lightmap;
                return this;
            }

            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(shader, cull, lightmap, outline);
            }
        }
    }
}
