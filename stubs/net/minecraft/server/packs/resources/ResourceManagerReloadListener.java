// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManagerReloadListener, for corpsebound's build and runs.
package net.minecraft.server.packs.resources;

/** Told when the client's resources are (re)loaded. */
public interface ResourceManagerReloadListener {
    void m_6213_(ResourceManager resourceManager);
}
