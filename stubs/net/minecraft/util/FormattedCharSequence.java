// Stand-in for the game's (or its loader's) net.minecraft.util.FormattedCharSequence, for corpsebound's build and runs.
package net.minecraft.util;

public interface FormattedCharSequence {
}
