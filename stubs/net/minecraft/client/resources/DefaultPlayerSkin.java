// Stand-in for the game's (or its loader's) net.minecraft.client.resources.DefaultPlayerSkin, for corpsebound's build and runs.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** The skin of a player whose own skin is unknown: slim or wide, picked from the UUID. */
public class DefaultPlayerSkin {
    public static ResourceLocation m_118627_(UUID id) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", slim(id) ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }

    public static String m_118629_(UUID id) {
        return slim(id) ? "slim" : "default";
    }

    private static boolean slim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }
}
