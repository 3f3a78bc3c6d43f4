// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientReloadListenersEvent, for corpsebound's build and runs.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Posted on the mod bus at client start; the listeners run on every resource reload (Minecraft.reloadResources). */
public class RegisterClientReloadListenersEvent extends net.minecraftforge.eventbus.api.Event {
    private final List<ResourceManagerReloadListener> listeners;

    public RegisterClientReloadListenersEvent(List<ResourceManagerReloadListener> listeners) {
        this.listeners = listeners;
    }

    public void registerReloadListener(ResourceManagerReloadListener listener) {
        listeners.add(listener);
    }
}
