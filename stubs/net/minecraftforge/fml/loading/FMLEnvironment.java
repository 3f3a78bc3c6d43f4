// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment, for corpsebound's build and runs.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The host may set this; CLIENT lets an integrated client and server share this JVM. */
    public static Dist dist = Dist.CLIENT;
}
