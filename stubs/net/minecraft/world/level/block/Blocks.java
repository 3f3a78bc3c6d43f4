// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.Blocks, for corpsebound's build and runs.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block f_50016_ = register("air", new Block(0.0F, false, null));
    public static final Block STONE = register("stone", new Block(1.5F, true, null));
    public static final Block DIRT = register("dirt", new Block(0.5F, true, null));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(0.6F, true, null));
    public static final Block SAND = register("sand", new Block(0.5F, true, null));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(2.0F, true, null));
    /**
     * A full-cube collider here, unlike the game's fence with its taller post-shaped collision.
     */
    public static final Block OAK_FENCE = register("oak_fence", new Block(2.0F, true, null));
    public static final Block f_50375_ = register("barrier", new Block(-1.0F, true, null));
    public static final Block WATER = register("water", liquid(Fluids.WATER));
    public static final Block LAVA = register("lava", liquid(Fluids.LAVA));
    public static final Block FIRE = register("fire", new BaseFireBlock());
    public static final Block HOPPER = register("hopper", new HopperBlock());

    private static Block liquid(Fluid fluid) {
        return new Block(100.0F, false, fluid) {
            {
                // Levels 0 to 7 here, while the game's liquid blocks take 0 to 15, with 8 and up
                // falling.
                addProperty(IntegerProperty.create("level", 0, 7), 0);
            }
        };
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation("minecraft", id), block);
    }
}
