// Stand-in for the game's (or its loader's) net.minecraft.client.multiplayer.ClientLevel, for corpsebound's build and runs.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of a level: its entities (the players among them) tick with Minecraft's tick. */
public class ClientLevel extends net.minecraft.world.level.Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
