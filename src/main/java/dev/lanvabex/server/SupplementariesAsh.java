/*
 * Places or drops Supplementaries ash where a corpse lies, but only when this mod's config and
 * Supplementaries' own two ash settings all allow it. deposit() checks the server config, then
 * enabled(), which reads the two Supplementaries settings by reflection once and keeps them in
 * static fields. It then rejects unknown or blacklisted entity types and looks up the ash block
 * and item. It walks down from the corpse centre and asks layer() for the next layered state at
 * each spot. If no spot accepts a layer, one ash item is dropped at the centre instead.
 */
package dev.lanvabex.server;

import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ServerConfig;

import java.util.Collections;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

final class SupplementariesAsh {
  private static final ResourceLocation ASH = new ResourceLocation("supplementaries", "ash");
  /**
   * Set on the first enabled() call; if reflection fails they stay null, which keeps ash off for
   * the rest of the run.
   */
  private static Supplier<?> ashEnabled, ashFromMobs;
  /**
   * Set before the lookup, so a failed lookup is never retried and the warning is logged once.
   */
  private static boolean resolved;

  private SupplementariesAsh() {}

  static void deposit(ServerLevel level, ServerCorpseRecord corpse, Vec3 center) {
    if (!ServerConfig.SUPPLEMENTARIES_ASH.get()
        || !enabled()) return;
    EntityType<?> type =
        ForgeRegistries.ENTITY_TYPES.getValue(corpse.spawnPacket().entityType());
    // An entity id with no registered type, or a type in the ash_blacklist tag, ends the deposit
    // without placing or dropping anything.
    if (type == null || type.m_204039_(TagKey.m_203882_(Registries.f_256939_,
        new ResourceLocation("supplementaries", "ash_blacklist")))) return;
    Block ash = ForgeRegistries.BLOCKS.getValue(ASH);
    Item ashItem = ForgeRegistries.ITEMS.getValue(ASH);
    // If the block or item cannot be resolved in usable form, nothing is placed or dropped.
    if (ash == null || ash == Blocks.f_50016_ || ashItem == null)
      return;
    BlockPos start = BlockPos.m_274446_(center);
    // Try to place a layer on the first free spot a few blocks down; otherwise drop the item.
    for (int reach = 0; reach <= 3; reach++) {
      // reach runs from 0 to 3, so the candidates are the start position and up to three positions
      // below it.
      BlockPos pos = start.m_6625_(reach);
      // Stops, and falls through to the item drop, when the candidate or the position under it is
      // not loaded, so the search never touches unloaded chunks.
      if (!level.m_46805_(pos) || !level.m_46805_(pos.m_7495_())) break;
      BlockState state = level.m_8055_(pos);
      // Only empty space or existing ash can take a layer; any other block ends the search, so ash
      // is never placed beneath it.
      if (!state.m_60795_() && !state.m_60713_(ash)) break;
      BlockState layered = layer(state, ash);
      // A layer is kept only with no fluid at pos, a sturdy top face below, a state that survives
      // at pos, and a successful set; otherwise the next lower spot is tried.
      if (layered != null && level.m_6425_(pos).m_76178_()
          && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
          && layered.m_60710_(level, pos) && level.m_46597_(pos, layered)) return;
    }
    // Reached after a break or after all four candidates fail.
    Containers.m_18992_(level, center.f_82479_, center.f_82480_, center.f_82481_,
        new ItemStack(ashItem));
  }

  /**
   * Needs an integer property named "layers" on the ash block. Empty input gives the default ash
   * state with layers 1; ash below its highest allowed value goes up by one, e.g. 3 becomes 4 when
   * the maximum is 8. A full stack, any other block, or a missing property gives null.
   */
  static BlockState layer(
      BlockState existing, Block ash) {
    var state = ash.m_49966_();
    for (var property : state.m_61147_()) {
      if (!(property instanceof IntegerProperty layers)
          || !property.m_61708_().equals("layers")) continue;
      if (existing.m_60795_()) return state.m_61124_(layers, 1);
      if (existing.m_60713_(ash)
          && existing.m_61143_(layers) < Collections.max(layers.m_6908_()))
        return existing.m_61124_(layers, existing.m_61143_(layers) + 1);
    }
    return null;
  }

  private static boolean enabled() {
    if (ModList.get() == null || !ModList.get().isLoaded("supplementaries")) return false;
    if (!resolved) {
      resolved = true;
      try {
        Class<?> building = Class.forName(
            "net.mehvahdjukaar.supplementaries.configs.CommonConfigs$Building");
        ashEnabled = (Supplier<?>) building.getField("ASH_ENABLED").get(null);
        ashFromMobs = (Supplier<?>) building.getField("ASH_FROM_MOBS").get(null);
      } catch (ReflectiveOperationException | LinkageError | ClassCastException incompatible) {
        LanvaBex.LOGGER.warn("Supplementaries ash configuration unavailable; skipping optional ash deposits", incompatible);
      }
    }
    // Each supplier must return exactly Boolean.TRUE; any other value or type counts as off.
    return ashEnabled != null && ashFromMobs != null && Boolean.TRUE.equals(ashEnabled.get())
        && Boolean.TRUE.equals(ashFromMobs.get());
  }
}
