// Stand-in for Forge's net.minecraftforge.fml.config.ConfigTracker, for corpsebound's build and runs.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final Map<ModConfig.Type, Set<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) configSets.put(type, new LinkedHashSet<>());
    }

    public void trackConfig(ModConfig config) {
        configSets.get(config.getType()).add(config);
    }

    public Map<ModConfig.Type, Set<ModConfig>> configSets() {
        return configSets;
    }

    /** Stand-in for the loader: loads client/common configs from FMLPaths.CONFIGDIR. */
    public void loadConfigs(ModConfig.Type type) {
        loadConfigs(type, FMLPaths.CONFIGDIR.get());
    }

    /** Stand-in for the server start: loads server configs from the world's serverconfig dir. */
    public void loadServerConfigs(Path worldDir) {
        loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
    }

    /**
     * Opens <modid>-<type>.toml in the directory for each config of the type (an absent server file is first
     * copied from the default-config dir, else written with defaults), corrects it and posts Loading on its mod's bus.
     */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configSets.get(type)) {
            Path file = dir.resolve(config.getFileName());
            try {
                Files.createDirectories(dir);
                Path defaults = FMLPaths.GAMEDIR.get().resolve(FMLConfig.defaultConfigPath()).resolve(config.getFileName());
                if (type == ModConfig.Type.SERVER && !Files.exists(file) && Files.isRegularFile(defaults)) {
                    Files.copy(defaults, file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder()
                    .writingMode(WritingMode.REPLACE).build();
            data.load();
            config.setConfigData(data);
            post(config, new ModConfigEvent.Loading(config));
        }
    }

    /** Stand-in for the server stop: unbinds the configs of the type (their values can no longer be read). */
    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configSets.get(type)) {
            if (config.getConfigData() instanceof FileConfig file) file.close();
            config.setConfigData(null);
        }
    }

    static void post(ModConfig config, Event event) {
        IEventBus bus = ModLoadingContext.modEventBus(config.getModId());
        if (bus != null) bus.post(event);
    }
}
