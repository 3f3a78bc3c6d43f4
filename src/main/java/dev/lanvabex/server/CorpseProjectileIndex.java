/*
 * Uniform grid of 8-block cells mapping corpse ids to the cells their padded projectile bounds
 * cover, so a segment only tests corpses in the cells it crosses. update rebuilds an id's cells
 * only when its cell range changes, remove undoes that, and query walks a segment cell by cell.
 * Ids whose box spans more than 256 cells, or whose count is not positive, go into a large set
 * that every query returns.
 */
package dev.lanvabex.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class CorpseProjectileIndex {
	private static final int CELL = 8;
	/**
	 * Inclusive cell range for one id; large marks ids kept out of the grid.
	 */
	private record Entry(int x0, int y0, int z0, int x1, int y1, int z1, boolean large) {
	}

	/**
	 * Keys are cell coordinates packed by BlockPos.m_121882_, not block coordinates.
	 */
	private final Map<Long, Set<UUID>> cells = new HashMap<>();
	private final Map<UUID, Entry> entries = new HashMap<>();
	private final Set<UUID> large = new HashSet<>();

	private static int cell(double value) {
		return (int) Math.floor(value / CELL);
	}

	void update(UUID id, AABB box) {
		// Grows the box by 0.6 on each side first; for example, x from 3 to 5 becomes 2.4..5.6,
		// which is cell 0 only.
		box = box.m_82400_(0.6);
		int x0 = cell(box.f_82288_);
		int y0 = cell(box.f_82289_);
		int z0 = cell(box.f_82290_);
		int x1 = cell(box.f_82291_);
		int y1 = cell(box.f_82292_);
		int z1 = cell(box.f_82293_);
		// Counted in long so wide boxes cannot overflow. Cells 0..1 on each axis give 8, while 7
		// cells per axis give 343, which is stored as large.
		long size = ((long) x1 - x0 + 1L) * ((long) y1 - y0 + 1L) * ((long) z1 - z0 + 1L);
		Entry next = new Entry(x0, y0, z0, x1, y1, z1, size <= 0 || size > 256);
		// An unchanged range skips the rebuild, so repeated updates of a resting corpse cost
		// little.
		if (next.equals(entries.get(id))) {
			return;
		}

		remove(id);
		entries.put(id, next);
		if (next.large) {
			large.add(id);
			return;
		}
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					cells.computeIfAbsent(BlockPos.m_121882_(x, y, z), ignored -> new HashSet<>()).add(id);
				}
			}
		}
	}

	void remove(UUID id) {
		Entry old = entries.remove(id);
		if (old == null) {
			return;
		}
		if (old.large) {
			large.remove(id);
			return;
		}
		for (int x = old.x0; x <= old.x1; x++) {
			for (int y = old.y0; y <= old.y1; y++) {
				for (int z = old.z0; z <= old.z1; z++) {
					long key = BlockPos.m_121882_(x, y, z);
					Set<UUID> bucket = cells.get(key);
					if (bucket != null) {
						bucket.remove(id);
						// Empty buckets are deleted so cells does not keep entries for cells no
						// corpse covers.
						if (bucket.isEmpty()) {
							cells.remove(key);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns all large ids plus ids in each cell the segment crosses. nx, ny and nz are the
	 * fraction along the segment where the next boundary on each axis lies, and dx, dy and dz are
	 * how much that fraction grows per cell.
	 */
	Set<UUID> query(Vec3 from, Vec3 to) {
		Set<UUID> found = new HashSet<>(large);
		int x = cell(from.f_82479_);
		int y = cell(from.f_82480_);
		int z = cell(from.f_82481_);
		int tx = cell(to.f_82479_);
		int ty = cell(to.f_82480_);
		int tz = cell(to.f_82481_);
		Vec3 d = to.m_82546_(from);
		int sx = Double.compare(d.f_82479_, 0.0);
		int sy = Double.compare(d.f_82480_, 0.0);
		int sz = Double.compare(d.f_82481_, 0.0);
		double dx = d.f_82479_ == 0 ? Double.POSITIVE_INFINITY : CELL / Math.abs(d.f_82479_);
		double dy = d.f_82480_ == 0 ? Double.POSITIVE_INFINITY : CELL / Math.abs(d.f_82480_);
		double dz = d.f_82481_ == 0 ? Double.POSITIVE_INFINITY : CELL / Math.abs(d.f_82481_);
		// For example, going from x 3 to x 19 (d = 16), the first boundary at x 8 lies at fraction
		// 5/16, and each later one is 8/16 further.
		double nx = d.f_82479_ == 0 ? Double.POSITIVE_INFINITY : ((x + (sx > 0 ? 1 : 0)) * CELL - from.f_82479_) / d.f_82479_;
		double ny = d.f_82480_ == 0 ? Double.POSITIVE_INFINITY : ((y + (sy > 0 ? 1 : 0)) * CELL - from.f_82480_) / d.f_82480_;
		double nz = d.f_82481_ == 0 ? Double.POSITIVE_INFINITY : ((z + (sz > 0 ? 1 : 0)) * CELL - from.f_82481_) / d.f_82481_;
		// Visits at most 256 cells, and also stops at the end cell or when the next boundary lies
		// beyond fraction 1.
		for (int steps = 0; steps < 256; steps++) {
			Set<UUID> bucket = cells.get(BlockPos.m_121882_(x, y, z));
			if (bucket != null) {
				found.addAll(bucket);
			}
			if (x == tx && y == ty && z == tz) {
				break;
			}
			double next = Math.min(nx, Math.min(ny, nz));
			if (next > 1.0 || !Double.isFinite(next)) {
				break;
			}
			// The 1e-12 slack steps several axes at once when their boundaries coincide, as when
			// crossing a cell corner diagonally.
			if (nx <= next + 1.0E-12) {
				x += sx;
				nx += dx;
			}
			if (ny <= next + 1.0E-12) {
				y += sy;
				ny += dy;
			}
			if (nz <= next + 1.0E-12) {
				z += sz;
				nz += dz;
			}
		}
		return found;
	}
}
