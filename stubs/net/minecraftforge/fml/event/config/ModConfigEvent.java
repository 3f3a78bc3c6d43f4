// Stand-in for Forge's net.minecraftforge.fml.event.config.ModConfigEvent, for corpsebound's build and runs.
package net.minecraftforge.fml.event.config;

import net.minecraftforge.fml.config.ModConfig;

/**
 * Unlike Forge's event, this one does not implement IModBusEvent.
 */
public class ModConfigEvent extends net.minecraftforge.eventbus.api.Event {
    private final ModConfig config;

    ModConfigEvent(ModConfig config) {
        this.config = config;
    }

    public ModConfig getConfig() {
        return config;
    }

    public static class Loading extends net.minecraftforge.fml.event.config.ModConfigEvent {
        public Loading(ModConfig config) {
            super(config);
        }
    }

    public static class Reloading extends net.minecraftforge.fml.event.config.ModConfigEvent {
        public Reloading(ModConfig config) {
            super(config);
        }
    }
}
