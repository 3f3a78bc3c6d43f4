// Stand-in for Forge's net.minecraftforge.fml.loading.FMLConfig, for corpsebound's build and runs.
package net.minecraftforge.fml.loading;

public class FMLConfig {
    public static String defaultConfigPath() {
        return "defaultconfigs";
    }
}
