// Stand-in for Forge's net.minecraftforge.common.capabilities.Capability, for corpsebound's build and runs.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
