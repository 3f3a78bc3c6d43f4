/*
 * Adds entries to another mod's per-player fly list through reflection, so this code runs whether
 * or not that mod is installed. resolve looks up the capability, getter, constructor and sync
 * method only once and caches the result, or null. add creates the new entries, appends them and
 * syncs them, and removes them again if the sync fails. Failures are logged once and reported as
 * false.
 */
package dev.lanvabex.server;

import dev.lanvabex.LanvaBex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;

/** Reflective access to the Spawn mod's inventory flies, so that mod stays optional. */
final class SpawnInventoryFlyCompat {
    /**
     * After the first resolve, attempted stays true even if the lookup failed, so a failed lookup
     * is never retried and access stays null.
     */
    private static Access access;
    private static boolean attempted;
    private static boolean warned;

    private SpawnInventoryFlyCompat() {
    }

    /**
     * Without a mod list, the check falls back to loading the provider class without initializing
     * it.
     */
    static boolean spawnPresent() {
        ModList mods = ModList.get();
        if (mods != null) {
            return mods.isLoaded("spawn");
        }
        try {
            Class.forName("com.ninni.spawn.server.gui.fly.FlyCapabilityProvider", false,
                SpawnInventoryFlyCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    static boolean available() {
        return resolve() != null;
    }

    /**
     * Adds up to value entries without going past maximum. It returns true even when the list is
     * already full and nothing is added.
     */
    static boolean add(ServerPlayer player, int value, int maximum) {
        Access api = resolve();
        if (api == null || value <= 0) {
            return false;
        }
        try {
            Object holder = player.getCapability((Capability<?>) api.capability).resolve().orElse(null);
            if (holder == null) {
                return false;
            }
            List<Object> flies = (List<Object>) api.getFlies.invoke(holder);
            int addable = Math.max(0, Math.min(value, maximum - flies.size()));
            ArrayList<Object> created = new ArrayList<>(addable);
            for (int i = 0; i < addable; i++) {
                created.add(api.fly.newInstance());
            }
            if (addable > 0) {
                flies.addAll(created);
                try {
                    // If the sync fails, the added entries are removed and the error is rethrown
                    // to the outer catch, which logs it and returns false.
                    api.sync.invoke(null, player, flies);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError syncFailure) {
                    flies.removeAll(created);
                    throw syncFailure;
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
            return false;
        }
    }

    private static Access resolve() {
        if (attempted) {
            return access;
        }
        attempted = true;
        if (!spawnPresent()) {
            return null;
        }
        try {
            Class<?> provider = Class.forName("com.ninni.spawn.server.gui.fly.FlyCapabilityProvider");
            Class<?> holder = Class.forName("com.ninni.spawn.server.gui.fly.IFlyHolder");
            Class<?> data = Class.forName("com.ninni.spawn.server.gui.fly.FlyData");
            Class<?> commands = Class.forName("com.ninni.spawn.server.gui.command.HandleFlyCommand");
            Method sync = commands.getDeclaredMethod("sync", ServerPlayer.class, List.class);
            sync.setAccessible(true);
            access = new Access(provider.getField("FLY_CAP").get(null), holder.getMethod("getFlies"),
                data.getConstructor(), sync);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warn(failure);
        }
        return access;
    }

    private static void warn(Throwable failure) {
        // Only the first failure is logged. Later failures are silent.
        if (!warned) {
            warned = true;
            LanvaBex.LOGGER.warn("Spawn inventory-fly compatibility is unavailable; corpse loot remains usable",
                failure);
        }
    }

    private record Access(Object capability, java.lang.reflect.Method getFlies, Constructor<?> fly,
                          java.lang.reflect.Method sync) {
    }
}
