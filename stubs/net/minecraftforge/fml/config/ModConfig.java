// Stand-in for Forge's net.minecraftforge.fml.config.ModConfig, for corpsebound's build and runs.
package net.minecraftforge.fml.config;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.Locale;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private CommentedConfig configData;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return modId + "-" + type.extension() + ".toml";
    }

    public CommentedConfig getConfigData() {
        return configData;
    }

    /** Binds (or with null unbinds) the data to the spec, correcting it when it does not match. */
    void setConfigData(CommentedConfig data) {
        configData = data;
        spec.setConfig(data);
    }

    /** The file this config was loaded from, or null when it holds no file (e.g. synced from a server). */
    public Path getFullPath() {
        return configData instanceof FileConfig file ? file.getNioPath() : null;
    }

    public void save() {
        if (configData instanceof FileConfig file) file.save();
    }

    /** Replaces the values with a server's TOML bytes (in memory only) and posts Reloading. */
    public void acceptSyncedConfig(byte[] bytes) {
        setConfigData(TomlFormat.instance().createParser().parse(new ByteArrayInputStream(bytes)));
        ConfigTracker.post(this, new ModConfigEvent.Reloading(this));
    }
}
