// Stand-in for the game's (or its loader's) com.mojang.blaze3d.vertex.DefaultVertexFormat, for corpsebound's build and runs.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85816_ = new VertexFormat("position_color_lightmap");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
}
