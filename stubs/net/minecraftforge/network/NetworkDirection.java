// Stand-in for Forge's net.minecraftforge.network.NetworkDirection, for corpsebound's build and runs.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT
}
