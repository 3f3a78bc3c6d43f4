// Stand-in for the game's (or its loader's) net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher, for corpsebound's build and runs.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
