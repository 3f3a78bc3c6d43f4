// Stand-in for the game's (or its loader's) com.mojang.blaze3d.vertex.VertexFormat, for corpsebound's build and runs.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        TRIANGLES, TRIANGLE_STRIP, QUADS
    }
}
