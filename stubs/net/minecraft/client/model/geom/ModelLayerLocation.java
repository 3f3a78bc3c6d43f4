// Stand-in for the game's (or its loader's) net.minecraft.client.model.geom.ModelLayerLocation, for corpsebound's build and runs.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
