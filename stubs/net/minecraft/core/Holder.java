// Stand-in for the game's (or its loader's) net.minecraft.core.Holder, for corpsebound's build and runs.
package net.minecraft.core;

public interface Holder<T> {
}
