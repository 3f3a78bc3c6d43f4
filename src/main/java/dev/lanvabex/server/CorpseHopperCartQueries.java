/*
 * Answers which active hopper carts touch a corpse's box. Either it searches the level directly
 * or, when more than 8 corpses are queried, it uses per-level 16-block cells. Each cell's carts
 * are fetched once over a box grown 16 blocks each way and then filtered per query. If fewer than
 * half of the lookups have reused a cell after 32 lookups, sharing switches off for good on this
 * object and the cells are dropped.
 */
package dev.lanvabex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.phys.AABB;

/** Spatial cache for hopper-cart collision tests. */
final class CorpseHopperCartQueries {
    private record Cell(AABB bounds, List<MinecartHopper> carts) {}

    private final Map<ServerLevel, Map<Long, Cell>> worlds = new IdentityHashMap<>();
    private final ArrayList<MinecartHopper> selected = new ArrayList<>();
    private boolean shared;
    private int lookups;
    private int hits;

    CorpseHopperCartQueries(int corpseCount) {
        shared = corpseCount > 8;
    }

    List<MinecartHopper> query(ServerLevel level, AABB bounds) {
        if (!shared) return direct(level, bounds);
        // The cell comes from the box centre: an x centre of 37.5 floors to 37, and shifting by 4
        // gives cell 2, which spans 16 to 32 and is cached over 0 to 48.
        int cellX = (int) Math.floor((bounds.f_82288_ + bounds.f_82291_) * 0.5) >> 4;
        int cellY = (int) Math.floor((bounds.f_82289_ + bounds.f_82292_) * 0.5) >> 4;
        int cellZ = (int) Math.floor((bounds.f_82290_ + bounds.f_82293_) * 0.5) >> 4;
        Map<Long, Cell> cells = worlds.computeIfAbsent(level, ignored -> new HashMap<>());
        long key = BlockPos.m_121882_(cellX, cellY, cellZ);
        Cell cell = cells.get(key);
        ++lookups;
        if (cell == null) {
            AABB cellBounds = new AABB(cellX * 16.0 - 16.0, cellY * 16.0 - 16.0,
                    cellZ * 16.0 - 16.0, cellX * 16.0 + 32.0, cellY * 16.0 + 32.0,
                    cellZ * 16.0 + 32.0);
            // A box reaching past the grown cell is searched directly, and no cell is stored for
            // it.
            if (!contains(cellBounds, bounds)) return direct(level, bounds);
            cell = new Cell(cellBounds, direct(level, cellBounds));
            cells.put(key, cell);
        } else {
            ++hits;
        }
        if (lookups >= 32 && hits * 2 < lookups) {
            shared = false;
            worlds.clear();
        }
        if (!contains(cell.bounds, bounds)) return direct(level, bounds);

        // The returned list is this object's reused buffer, so the next query overwrites it and it
        // must be read before then.
        selected.clear();
        for (MinecartHopper cart : cell.carts) {
            if (cart.m_6084_() && cart.m_38617_() && cart.m_20191_().m_82381_(bounds)) {
                selected.add(cart);
            }
        }
        return selected;
    }

    private static List<MinecartHopper> direct(ServerLevel level, AABB bounds) {
        return level.m_6443_(MinecartHopper.class, bounds, cart ->
                cart.m_6084_() && cart.m_38617_());
    }

    private static boolean contains(AABB outer, AABB inner) {
        return outer.f_82288_ <= inner.f_82288_ && outer.f_82289_ <= inner.f_82289_
                && outer.f_82290_ <= inner.f_82290_ && outer.f_82291_ >= inner.f_82291_
                && outer.f_82292_ >= inner.f_82292_ && outer.f_82293_ >= inner.f_82293_;
    }
}
