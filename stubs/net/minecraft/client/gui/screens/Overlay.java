// Stand-in for Minecraft's net.minecraft.client.gui.screens.Overlay, for corpsebound's build and runs.
package net.minecraft.client.gui.screens;

/** Drawn over everything while resources load. */
public abstract class Overlay {
}
