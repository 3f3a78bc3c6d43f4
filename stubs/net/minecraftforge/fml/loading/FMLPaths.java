// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths, for corpsebound's build and runs.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of("target", "run");

    /** Stand-in for the launcher: sets the game directory (the config dir is its "config"). */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
