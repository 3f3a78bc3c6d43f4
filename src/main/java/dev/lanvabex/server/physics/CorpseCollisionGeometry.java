/*
 * Supplies a block position's collision boxes in world coordinates for corpse physics, backed by a
 * per-thread, per-level least-recently-used cache. boxes() treats unloaded positions as a full
 * cube and skips the cache for blocks with dynamic shapes. Otherwise it reuses a cached list while
 * the block state at that position is the same instance, and calls capture() to rebuild and store
 * one when it is not. The list returned on a cache hit is the stored one, so changing it would
 * change later results. clear() empties every level's cache for the calling thread only.
 */
package dev.lanvabex.server.physics;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

final class CorpseCollisionGeometry {
  /**
   * Limit per level per thread; the least recently touched entry is removed beyond it.
   */
  private static final int MAX_CELLS = 8192;

  /**
   * The state is stored so a hit can be checked against the current state at the position.
   */
  private record Cell(BlockState state, List<AABB> boxes) {}

  /**
   * Each thread gets its own maps, so no locking is needed; the weak keys do not keep a level
   * reachable by themselves.
   */
  private static final ThreadLocal<Map<ServerLevel, Long2ObjectLinkedOpenHashMap<Cell>>> WORLDS =
      ThreadLocal.withInitial(WeakHashMap::new);

  private CorpseCollisionGeometry() {}

  static void clear() {
    WORLDS.get().clear();
  }

  static List<AABB> boxes(ServerLevel level, BlockPos position) {
    int x = position.m_123341_(), y = position.m_123342_(), z = position.m_123343_();
    // Unloaded positions are treated as solid full blocks.
    if (!level.m_46805_(position))
      return List.of(new AABB(x, y, z, x + 1, y + 1, z + 1));
    var state = level.m_8055_(position);
    // Dynamic shapes can change without a state change, so they are never cached.
    if (state.m_60734_().m_49967_()) return capture(level, position, state);
    Long2ObjectLinkedOpenHashMap<Cell> cache = WORLDS.get().computeIfAbsent(
        level, ignored -> new Long2ObjectLinkedOpenHashMap<>());
    // The coordinates are packed into one long that serves as the map key.
    long key = position.m_121878_();
    Cell old = cache.getAndMoveToFirst(key);
    // Compared by identity, so any state change at the position forces a recapture.
    if (old != null && old.state == state) return old.boxes;
    List<AABB> boxes = capture(level, position, state);
    cache.putAndMoveToFirst(key, new Cell(state, boxes));
    // Holds the size at MAX_CELLS: storing an 8193rd distinct position evicts the one touched
    // longest ago.
    if (cache.size() > MAX_CELLS) cache.removeLast();
    return boxes;
  }

  private static List<AABB> capture(ServerLevel level, BlockPos position, BlockState state) {
    VoxelShape shape = state.m_60812_(level, position);
    // An empty shape yields an immutable empty list, so no allocation is made for it.
    if (shape.m_83281_()) return List.of();
    var boxes = new ArrayList<AABB>();
    for (var box : shape.m_83299_())
      boxes.add(box.m_82386_(position.m_123341_(), position.m_123342_(), position.m_123343_()));
    return boxes;
  }
}
