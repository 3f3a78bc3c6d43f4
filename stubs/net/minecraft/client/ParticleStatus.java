// Stand-in for the game's (or its loader's) net.minecraft.client.ParticleStatus, for corpsebound's build and runs.
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
