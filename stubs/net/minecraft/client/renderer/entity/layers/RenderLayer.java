// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.entity.layers.RenderLayer, for corpsebound's build and runs.
package net.minecraft.client.renderer.entity.layers;

public abstract class RenderLayer<T extends net.minecraft.world.entity.Entity, M extends net.minecraft.client.model.EntityModel<T>> {
}
