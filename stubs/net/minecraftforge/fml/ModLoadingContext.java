// Stand-in for Forge's net.minecraftforge.fml.ModLoadingContext, for corpsebound's build and runs.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private static final Map<String, IEventBus> MOD_BUSES = new LinkedHashMap<>();
    /**
     * One map serves all mods, so a later mod's extension for the same point replaces an earlier
     * one's; Forge keeps extension points per mod container.
     */
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();
    private String activeModId;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Stand-in for the loader: makes a mod (and its own event bus) the one being constructed; it counts as loaded. */
    public static IEventBus setActiveMod(String modId) {
        INSTANCE.activeModId = modId;
        return MOD_BUSES.computeIfAbsent(modId, id -> new EventBus());
    }

    public static IEventBus modEventBus(String modId) {
        return MOD_BUSES.get(modId);
    }

    static boolean hasMod(String modId) {
        return MOD_BUSES.containsKey(modId);
    }

    public String getActiveNamespace() {
        return activeModId == null ? "minecraft" : activeModId;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, getActiveNamespace()));
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> java.util.Optional<T> getExtensionPoint(Class<T> point) {
        return java.util.Optional.ofNullable((Supplier<T>) extensionPoints.get(point)).map(Supplier::get);
    }
}
