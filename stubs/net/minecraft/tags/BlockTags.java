// Stand-in for Minecraft's net.minecraft.tags.BlockTags, for corpsebound's build and runs.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

// Vanilla block tags with their built-in entries (the game's own data pack is not here).
public class BlockTags {
    public static final TagKey<Block> f_13076_ = TagKey.builtIn(Registries.BLOCK, "fire", "minecraft:fire", "minecraft:soul_fire");
    public static final TagKey<Block> f_13039_ = TagKey.builtIn(Registries.BLOCK, "fences", "minecraft:oak_fence",
            "minecraft:spruce_fence", "minecraft:birch_fence", "minecraft:jungle_fence", "minecraft:acacia_fence",
            "minecraft:dark_oak_fence", "minecraft:mangrove_fence", "minecraft:cherry_fence", "minecraft:bamboo_fence",
            "minecraft:crimson_fence", "minecraft:warped_fence", "minecraft:nether_brick_fence");
    /**
     * The game's shovel tag holds more blocks than listed here, such as farmland, dirt paths and
     * concrete powder.
     */
    public static final TagKey<Block> f_144283_ = TagKey.builtIn(Registries.BLOCK, "mineable/shovel", "minecraft:dirt",
            "minecraft:grass_block", "minecraft:coarse_dirt", "minecraft:podzol", "minecraft:rooted_dirt",
            "minecraft:mud", "minecraft:sand", "minecraft:red_sand", "minecraft:gravel", "minecraft:clay",
            "minecraft:snow_block", "minecraft:soul_sand", "minecraft:soul_soil", "minecraft:mycelium");
}
