// Stand-in for the game's (or its loader's) net.minecraftforge.client.extensions.common.IClientItemExtensions, for corpsebound's build and runs.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

/** What an item supplies for its client rendering; null means the game's default. */
public interface IClientItemExtensions {
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
