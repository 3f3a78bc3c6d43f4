// Stand-in for Minecraft's net.minecraft.sounds.SoundSource, for corpsebound's build and runs.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, NEUTRAL, PLAYERS
}
