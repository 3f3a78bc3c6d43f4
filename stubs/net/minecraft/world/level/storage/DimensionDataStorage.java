// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage, for corpsebound's build and runs.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

// Saved data of one dimension, each kept in <data dir>/<name>.dat as {"data": ...}.
public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        @SuppressWarnings("unchecked") T data = (T) cache.get(name);
        if (data != null) return data;
        Path file = dataDir.resolve(name + ".dat");
        if (Files.exists(file)) {
            try {
                data = load.apply(NbtIo.readCompressed(file.toFile()).m_128469_("data"));
            } catch (IOException e) {
                // Minecraft logs a failed read and creates fresh data instead, where this stub
                // throws.
                throw new UncheckedIOException("Could not read saved data " + file, e);
            }
        } else {
            data = create.get();
        }
        cache.put(name, data);
        return data;
    }

    // Writes every data marked dirty.
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(dataDir);
                NbtIo.writeCompressed(root, dataDir.resolve(name + ".dat").toFile());
            } catch (IOException e) {
                // Minecraft logs a failed write, where this stub throws, so entries later in the
                // cache are not written.
                throw new UncheckedIOException("Could not save data " + name, e);
            }
            data.setDirty(false);
        });
    }
}
