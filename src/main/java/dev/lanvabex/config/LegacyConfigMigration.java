/*
 * Carries settings from lanvabex-*.toml files over to corpsebound-*.toml in two passes. prepare
 * works in both the config directory and the default-config directory: where the new file is
 * missing, it copies the legacy file to the new name and writes a marker beside it. loading then
 * runs for each corpsebound config as it loads. If no marker exists and the file was written
 * during this run, it replaces the data with the legacy values, corrects them against the spec and
 * saves. After that the marker is written, and later loads skip the file.
 */
package dev.lanvabex.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.lanvabex.LanvaBex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Imports the legacy lanvabex configuration files once, after which the
 * Corpsebound file becomes the sole source of truth.  Every imported value is
 * still corrected by the current specifications before use.
 */
public final class LegacyConfigMigration {
    /**
     * Captured when the class initializes. A canonical file modified at or after this instant
     * counts as created during this run.
     */
    private static final long STARTED = System.currentTimeMillis();

    private LegacyConfigMigration() {
    }

    /**
     * For example, corpsebound-client.toml gets corpsebound-client.toml.namespace-imported in the
     * same directory.
     */
    public static Path marker(Path canonical) {
        return canonical.resolveSibling(canonical.getFileName() + ".namespace-imported");
    }

    public static void prepare() {
        for (Path directory : List.of(FMLPaths.CONFIGDIR.get(), FMLPaths.GAMEDIR.get().resolve(FMLConfig.defaultConfigPath()))) {
            for (String flavor : List.of("client", "server")) {
                Path target = directory.resolve("corpsebound-" + flavor + ".toml");
                Path source = directory.resolve("lanvabex-" + flavor + ".toml");
                try {
                    // An existing target is never overwritten, and a missing or non-regular legacy
                    // file is skipped.
                    if (!Files.exists(target) && Files.isRegularFile(source)) {
                        Files.createDirectories(directory);
                        Files.copy(source, target);
                        // The marker makes loading skip this file later, because the copy already
                        // holds the legacy values.
                        Files.writeString(marker(target), "Imported legacy namespace configuration.\n");
                    }
                } catch (IOException error) {
                    // Failures are logged per file, so the remaining directories and flavors are
                    // still tried.
                    LanvaBex.LOGGER.warn("Could not import {}", source, error);
                }
            }
        }
    }

    /**
     * Synchronized so two load events cannot migrate and write marker files at the same time.
     * Configs of other mods are ignored.
     */
    public static synchronized void loading(ModConfigEvent.Loading event) {
        ModConfig config = event.getConfig();
        if (!config.getModId().equals("corpsebound")) {
            return;
        }
        Path target = config.getFullPath();
        // A missing path or an existing marker means this file needs no migration.
        if (target == null || Files.exists(marker(target))) {
            return;
        }
        // For example, corpsebound-server.toml maps to lanvabex-server.toml.
        Path source = target.resolveSibling(target.getFileName().toString().replace("corpsebound-", "lanvabex-"));
        try {
            // Only a canonical file created during this run is replaced by the legacy values.
            if (Files.isRegularFile(source) && Files.getLastModifiedTime(target).toMillis() >= STARTED) {
                // The order matters. The legacy values replace the data, correct brings them
                // within the current spec's rules, save writes the result, and afterReload
                // refreshes the value handles from the new data.
                try (CommentedFileConfig legacy = CommentedFileConfig.builder(source).sync().build()) {
                    legacy.load();
                    CommentedConfig data = config.getConfigData();
                    data.clear();
                    data.putAll(legacy);
                    ((ForgeConfigSpec) config.getSpec()).correct(data);
                    config.save();
                    ((ForgeConfigSpec) config.getSpec()).afterReload();
                }
            }
            // Written even when nothing was imported, so an older canonical file is kept and the
            // legacy file is not consulted again.
            Files.writeString(marker(target), "Canonical configuration selected; do not import again.\n");
        } catch (IOException | RuntimeException error) {
            // On failure no marker is written, so the next load tries again.
            LanvaBex.LOGGER.warn("Could not migrate legacy configuration {}", source, error);
        }
    }
}
