/*
 * Samples water around a set of tracked spheres to get each one's submerged fraction and a current
 * vector scaled by the configured strength. Callers record spheres with track(), call sample(),
 * and then read fraction() and flow(); sample() reports whether any value moved past small
 * thresholds. Fluid lookups are cached per block, either for a single call or across many
 * instances inside a thread-local Frame. begin() opens a Frame and end() closes it; the two must
 * be paired on the same thread and may nest. After an all-dry sample with rememberDry,
 * drySampleUnchanged() can confirm that the remembered cells are still dry without recomputing.
 */
package dev.lanvabex.server.physics;

import dev.lanvabex.CorpseWaterDynamics;
import dev.lanvabex.config.ServerConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

final class CorpseWaterWorld {
  // Block view that reports unloaded positions as empty instead of loading chunks.
  private static final class LoadedFluidView implements BlockGetter {
    /**
     * Set only for the length of a sampling pass and reset in finally blocks, so no level stays
     * referenced between calls.
     */
    ServerLevel level;

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
      return level.m_46805_(pos) ? level.m_7702_(pos) : null;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
      return level.m_46805_(pos) ? level.m_8055_(pos)
          : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
      return level.m_46805_(pos) ? level.m_6425_(pos)
          : Fluids.f_76191_.m_76145_();
    }

    @Override
    public int m_141928_() {
      return level.m_141928_();
    }

    @Override
    public int m_141937_() {
      return level.m_141937_();
    }
  }

  /**
   * surface is the absolute water height of the cell; flow is the fluid's flow vector at that
   * cell.
   */
  private record Cell(double surface, Vec3 flow) {}

  /**
   * Shared marker for cells that are not water or not loaded; code tests for it by identity.
   */
  private static final Cell DRY = new Cell(Double.NEGATIVE_INFINITY, Vec3.f_82478_);

  // Per-thread, nestable scope sharing fluid lookups between corpses; maps are pooled for reuse.
  private static final class Frame {
    /**
     * The frame that was current when this one began; end() makes it current again.
     */
    Frame parent;
    final Map<ServerLevel, Long2ObjectMap<Cell>> levels = new IdentityHashMap<>();
    /**
     * Emptied maps kept from earlier uses of this frame, which cache() reuses before allocating.
     */
    final ArrayDeque<Long2ObjectMap<Cell>> spare = new ArrayDeque<>();

    Long2ObjectMap<Cell> cache(ServerLevel level) {
      Long2ObjectMap<Cell> found = levels.get(level);
      if (found != null) return found;
      found = spare.pollFirst();
      if (found == null) found = new Long2ObjectOpenHashMap<>();
      levels.put(level, found);
      return found;
    }
  }

  private static final ThreadLocal<Frame> FRAME = new ThreadLocal<>();
  private static final ThreadLocal<ArrayDeque<Frame>> POOL =
      ThreadLocal.withInitial(ArrayDeque::new);

  /**
   * The new frame becomes current and remembers the previous one. Without a matching end() it
   * stays current and its caches keep growing.
   */
  static void begin() {
    Frame frame = POOL.get().pollFirst();
    if (frame == null) frame = new Frame();
    frame.parent = FRAME.get();
    FRAME.set(frame);
  }

  static void end() {
    Frame frame = FRAME.get();
    // Calling end() with no open frame does nothing.
    if (frame == null) return;
    FRAME.set(frame.parent);
    frame.parent = null;
    for (var map : frame.levels.values()) {
      int size = map.size();
      map.clear();
      // The size is read before clearing. Maps that held more than 4096 entries are discarded, and
      // at most four are kept, which bounds the memory retained.
      if (size <= 4096 && frame.spare.size() < 4) frame.spare.addFirst(map);
    }
    frame.levels.clear();
    // At most four idle frames are pooled per thread.
    if (POOL.get().size() < 4) POOL.get().addFirst(frame);
  }

  /**
   * Four doubles per index: x, y, z and radius, written by track().
   */
  private final double[] positions;
  /**
   * Four doubles per index: submerged fraction, then current x, y and z.
   */
  private final double[] samples;
  private final boolean[] tracked;
  private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
  private final Long2ObjectMap<Cell> local = new Long2ObjectOpenHashMap<>();
  private final LoadedFluidView loadedView = new LoadedFluidView();
  /**
   * Packed positions of every cell seen by the last remembered all-dry sample.
   */
  private long[] dryCells;
  private boolean dryValid, dryEnabled;
  /**
   * Config values at capture time; any later change makes the dry memory invalid.
   */
  private double dryStrength;
  private LongOpenHashSet dryCapture;
  /**
   * wet means some sphere had a fraction above 1e-8; calm means no current's squared length
   * exceeded 0.0004, a length of 0.02.
   */
  boolean wet, calm;
  double strength;

  // Cheap check that the cells remembered by the last dry sample are still dry.
  boolean drySampleUnchanged(ServerLevel level) {
    boolean enabled = ServerConfig.WATER_PHYSICS.get();
    double nextStrength = enabled ? ServerConfig.WATER_CURRENT_STRENGTH.get() : 0.0;
    // Also false when the last sample found water or the config differs from its values at
    // capture.
    if (!dryValid || wet || enabled != dryEnabled || nextStrength != dryStrength) return false;
    // With water physics off, sample() would produce zeros anyway, so no lookups are needed.
    if (!enabled) return true;
    Frame frame = FRAME.get();
    Long2ObjectMap<Cell> cache;
    // Without an open frame the local map is cleared, so lookups are cached only within this call.
    if (frame == null) {
      local.clear();
      cache = local;
    } else cache = frame.cache(level);
    loadedView.level = level;
    try {
      for (long key : dryCells)
        if (cell(level, cache, key, BlockPos.m_121983_(key),
            BlockPos.m_122008_(key), BlockPos.m_122015_(key)) != DRY) return false;
      return true;
    } finally {
      loadedView.level = null;
    }
  }

  private Cell cell(ServerLevel level, Long2ObjectMap<Cell> cache,
      long key, int x, int y, int z) {
    Cell value = cache.get(key);
    if (value != null) return value;
    cursor.m_122178_(x, y, z);
    // Unloaded cells are cached as DRY, so they are not looked up again for the rest of the
    // cache's life.
    if (!level.m_46805_(cursor)) value = DRY;
    else {
      FluidState state = level.m_6425_(cursor);
      // Only water-tagged fluids count. The surface is y plus m_76155_, e.g. y 63 with a value of
      // 0.875 gives 63.875.
      value = state.m_205070_(FluidTags.f_13131_)
          ? new Cell(y + state.m_76155_(loadedView, cursor), state.m_76179_(loadedView, cursor))
          : DRY;
    }
    cache.put(key, value);
    return value;
  }

  /**
   * count is the number of sphere slots; indices passed to track() must lie below it.
   */
  CorpseWaterWorld(int count) {
    positions = new double[count * 4];
    samples = new double[count * 4];
    tracked = new boolean[count];
  }

  /**
   * Untracked indices are skipped by sample() and keep their previous values.
   */
  void clearTracked() {
    Arrays.fill(tracked, false);
  }

  void track(int i, double x, double y, double z, double radius) {
    int offset = i * 4;
    positions[offset] = x;
    positions[offset + 1] = y;
    positions[offset + 2] = z;
    positions[offset + 3] = radius;
    tracked[i] = true;
  }

  boolean sample(ServerLevel level) {
    return sample(level, false);
  }

  boolean sample(ServerLevel level, boolean rememberDry) {
    // Cleared first, so a pass that is not remembered leaves no stale dry memory behind.
    dryValid = false;
    boolean allDry = true;
    if (rememberDry) {
      if (dryCapture == null) dryCapture = new LongOpenHashSet();
      else dryCapture.clear();
    }
    boolean enabled = ServerConfig.WATER_PHYSICS.get();
    strength = enabled ? ServerConfig.WATER_CURRENT_STRENGTH.get() : 0.0;
    Frame frame = FRAME.get();
    Long2ObjectMap<Cell> cache;
    if (frame == null) {
      local.clear();
      cache = local;
    } else cache = frame.cache(level);
    wet = false;
    calm = true;
    boolean changed = false;
    loadedView.level = level;
    try {
      for (int i = 0; i < tracked.length; i++) {
        if (!tracked[i]) continue;
        int offset = i * 4;
        double fraction = 0, fx = 0, fy = 0, fz = 0;
        if (enabled) {
          double x = positions[offset], y = positions[offset + 1], z = positions[offset + 2],
              r = positions[offset + 3];
          // Only the block column under the sphere centre is sampled; the sphere's horizontal
          // extent is not looked at.
          int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
          // Sum the submerged share of the sphere over each water cell in its vertical column.
          for (int by = (int) Math.floor(y - r);
              by <= Math.floor(y + r); by++) {
            long key = BlockPos.m_121882_(bx, by, bz);
            Cell cell = cell(level, cache, key, bx, by, bz);
            if (rememberDry) {
              allDry &= cell == DRY;
              // The set can grow to 129 keys; that size then fails the check at the end, so large
              // areas are never remembered.
              if (dryCapture.size() <= 128) dryCapture.add(key);
            }
            if (cell == DRY) continue;
            // The share inside this cell is the submerged value at the water surface minus the
            // value at the cell floor, never below zero.
            double top = CorpseWaterDynamics.submerged(y, r, cell.surface),
                bottom = CorpseWaterDynamics.submerged(y, r, by),
                amount = Math.max(0, top - bottom);
            fraction += amount;
            fx += cell.flow.f_82479_ * amount;
            fy += cell.flow.f_82480_ * amount;
            fz += cell.flow.f_82481_ * amount;
          }
        }
        // Capped at 1 because shares are summed over several cells.
        fraction = Math.min(1, fraction);
        if (fraction > 1e-8) {
          // The current is the share-weighted average flow times strength, e.g. shares 0.3 and 0.2
          // with x flows 1 and 0 give fx = 0.6 × strength.
          fx = fx / fraction * strength;
          fy = fy / fraction * strength;
          fz = fz / fraction * strength;
          wet = true;
        }
        // Compared with the previous stored values before they are overwritten, so small jitter is
        // not reported as a change.
        changed |= Math.abs(samples[offset] - fraction) > 0.015
            || Math.abs(samples[offset + 1] - fx) > 0.02
            || Math.abs(samples[offset + 2] - fy) > 0.02
            || Math.abs(samples[offset + 3] - fz) > 0.02;
        samples[offset] = fraction;
        samples[offset + 1] = fx;
        samples[offset + 2] = fy;
        samples[offset + 3] = fz;
        if (fx * fx + fy * fy + fz * fz > 0.0004) calm = false;
      }
      // The result is kept only when every visited cell was dry, no sphere was wet, and the set
      // stayed within the cap.
      if (rememberDry && allDry && !wet && dryCapture.size() <= 128) {
        dryCells = dryCapture.toLongArray();
        dryValid = true;
        dryEnabled = enabled;
        dryStrength = strength;
      }
      return changed;
    } finally {
      loadedView.level = null;
    }
  }

  /**
   * Valid after sample(); the value lies from 0 to 1.
   */
  double fraction(int i) {
    return samples[i * 4];
  }

  /**
   * axis 0, 1 and 2 are x, y and z; the value is already scaled by strength and is zero when dry
   * or when water physics is off.
   */
  double flow(int i, int axis) {
    return samples[i * 4 + 1 + axis];
  }

}
