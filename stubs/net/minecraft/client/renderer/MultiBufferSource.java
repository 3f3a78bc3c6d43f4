// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.MultiBufferSource, for corpsebound's build and runs.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /** One recording buffer per render type; ending a batch moves its vertices into {@link #drawn()}. */
    public static class BufferSource implements net.minecraft.client.renderer.MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();
        private final Map<RenderType, List<BufferBuilder.Vertex>> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return building.computeIfAbsent(type, key -> new BufferBuilder());
        }

        public void m_109911_() {
            new ArrayList<>(building.keySet()).forEach(this::m_109912_);
        }

        public void m_109912_(RenderType type) {
            BufferBuilder buffer = building.remove(type);
            if (buffer != null) {
                drawn.computeIfAbsent(type, key -> new ArrayList<>()).addAll(buffer.vertices());
            }
        }

        /** What the ended batches drew, per render type, until the host clears it. */
        public Map<RenderType, List<BufferBuilder.Vertex>> drawn() {
            return drawn;
        }
    }
}
