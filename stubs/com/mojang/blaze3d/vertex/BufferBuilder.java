// Stand-in for the game's (or its loader's) com.mojang.blaze3d.vertex.BufferBuilder, for corpsebound's build and runs.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Records every finished vertex, so what was drawn can be read back. */
public class BufferBuilder implements VertexConsumer {
    public record Vertex(float x, float y, float z, int red, int green, int blue, int alpha, float u, float v,
            int overlay, int light, float normalX, float normalY, float normalZ) {
    }

    private final List<Vertex> vertices = new ArrayList<>();
    private float x, y, z, u, v, normalX, normalY, normalZ;
    private int red = 255, green = 255, blue = 255, alpha = 255, overlay, light;
    private int[] defaultColor;

    public List<Vertex> vertices() {
        return vertices;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        this.u = u;
        this.v = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        overlay = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        light = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        normalX = x;
        normalY = y;
        normalZ = z;
        return this;
    }

    /**
     * Fields not set since the previous vertex keep that vertex's values, and no vertex format
     * applies here; the real BufferBuilder throws unless every element of its format was filled.
     */
    @Override
    public void m_5752_() {
        int[] c = defaultColor != null ? defaultColor : new int[] {red, green, blue, alpha};
        vertices.add(new Vertex(x, y, z, c[0], c[1], c[2], c[3], u, v, overlay, light, normalX, normalY, normalZ));
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        defaultColor = new int[] {red, green, blue, alpha};
    }

    @Override
    public void m_141991_() {
        defaultColor = null;
    }
}
