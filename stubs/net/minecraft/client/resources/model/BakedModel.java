// Stand-in for the game's (or its loader's) net.minecraft.client.resources.model.BakedModel, for corpsebound's build and runs.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

public interface BakedModel {
    ItemTransforms m_7442_();
}
