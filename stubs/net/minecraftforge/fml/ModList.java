// Stand-in for Forge's net.minecraftforge.fml.ModList, for corpsebound's build and runs.
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> extraMods = new HashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Stand-in for the loader: marks mod ids as present (the loader marks every mod it found; mods made active in ModLoadingContext already are). */
    public void setLoaded(String modId, boolean loaded) {
        if (loaded) extraMods.add(modId);
        else extraMods.remove(modId);
    }

    public boolean isLoaded(String modId) {
        return extraMods.contains(modId) || ModLoadingContext.hasMod(modId);
    }
}
