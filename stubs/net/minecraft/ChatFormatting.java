// Stand-in for Minecraft's net.minecraft.ChatFormatting, for corpsebound's build and runs.
package net.minecraft;

public enum ChatFormatting {
    RED
}
