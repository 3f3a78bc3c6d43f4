// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent, for corpsebound's build and runs.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

/** Posted on the mod bus at client start; a registered mapping joins the options' key list. */
public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        options.keyMappings.add(key);
    }
}
