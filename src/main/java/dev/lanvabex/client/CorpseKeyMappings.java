/*
 * Declares one in-game key binding, key.corpsebound.open_loot, which defaults to G and sits in the
 * corpsebound key category.
 */
package dev.lanvabex.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class CorpseKeyMappings {
    public static final KeyMapping OPEN_LOOT = new KeyMapping("key.corpsebound.open_loot",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.corpsebound");

    private CorpseKeyMappings() {
    }
}
