/*
 * Resolves collisions between spherical point masses and the collision boxes of blocks in a client
 * level, storing each block's world-space boxes for the current tick. beginTick binds the level
 * and empties the store, so every query in that tick reuses the same boxes; clear unbinds the
 * level, and after that every query returns false. resolve first sweeps the sphere from its step
 * start to its current position and stops it before the earliest face hit, then pushes it out of
 * any boxes it still overlaps. resolveProbe pushes two masses along the normal at a point between
 * them, and hasSupport tests for a floor below without moving anything. Results reach the masses
 * through their position fields and addContact, and each boolean reports a contact whose normal Y
 * exceeds 0.55.
 */
package dev.lanvabex.client.physics;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockCollisionCache {
    /**
     * Small margin: the sweep stops this fraction of the step before the hit, and overlap
     * corrections push this much further, so the next test does not start exactly touching the
     * surface.
     */
    private static final float CONTACT_SLOP = 1e-4f;

    /**
     * Keyed by the long that BlockPos.m_121882_ returns for the block coordinates; an empty list
     * records a block with no boxes, so it is not looked up again in the same tick.
     */
    private final Long2ObjectOpenHashMap<List<AABB>> boxesByBlock = new Long2ObjectOpenHashMap<>();
    /**
     * Reused for every level lookup so that boxesFor does not allocate a position per block.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    /**
     * The scratch results below are shared by every call and overwritten in place, so calls on one
     * instance must not run concurrently.
     */
    private final SphereCorrection correction = new SphereCorrection();
    private final SweepHit sweepCandidate = new SweepHit();
    private final SweepHit sweepBest = new SweepHit();

    private ClientLevel level;

    /**
     * Call once per tick before any query; emptying the store drops boxes read in earlier ticks,
     * so block changes are seen.
     */
    public void beginTick(ClientLevel level) {
        this.level = level;
        this.boxesByBlock.clear();
    }

    public void clear() {
        this.level = null;
        this.boxesByBlock.clear();
    }

    /**
     * Expects integrate to have set the step start just before; the swept path runs from that
     * start to the current position.
     */
    public boolean resolve(PointMass point) {
        if (level == null) return false;

        float radius = point.radius;
        float startX = point.stepStartX();
        float startY = point.stepStartY();
        float startZ = point.stepStartZ();

        // The block range covers the whole path: the bounds of start and end, widened by the
        // radius and floored. With start x 0.2, end x 1.7 and radius 0.3 this gives blocks -1
        // through 2.
        int minBX = (int) Math.floor(Math.min(startX, point.x) - radius);
        int minBY = (int) Math.floor(Math.min(startY, point.y) - radius);
        int minBZ = (int) Math.floor(Math.min(startZ, point.z) - radius);
        int maxBX = (int) Math.floor(Math.max(startX, point.x) + radius);
        int maxBY = (int) Math.floor(Math.max(startY, point.y) + radius);
        int maxBZ = (int) Math.floor(Math.max(startZ, point.z) + radius);

        boolean grounded = false;
        // Starts at infinity so that any hit counts as earlier; with no hit it stays infinite and
        // the position is left unchanged.
        sweepBest.time = Float.POSITIVE_INFINITY;
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    for (AABB box : boxesFor(bx, by, bz)) {
                        // Only the earliest hit over all boxes is kept, since any later hit lies
                        // behind the first wall the sphere reaches.
                        if (sweepSphere(startX, startY, startZ, point.x, point.y, point.z, radius, box, sweepCandidate)
                                && sweepCandidate.time < sweepBest.time) {
                            sweepBest.copyFrom(sweepCandidate);
                        }
                    }
                }
            }
        }

        if (Float.isFinite(sweepBest.time)) {
            // Backs off in step time and not in distance, clamped at zero. A hit at 0.5 places the
            // point at 0.4999 of the way along its path, and the rest of the motion is dropped.
            float safeTime = Math.max(0f, sweepBest.time - CONTACT_SLOP);
            point.x = lerp(startX, point.x, safeTime);
            point.y = lerp(startY, point.y, safeTime);
            point.z = lerp(startZ, point.z, safeTime);
            point.addContact(sweepBest.normalX, sweepBest.normalY, sweepBest.normalZ);
            grounded |= sweepBest.normalY > 0.55f;
        }

        // The range is rebuilt around the new position only. The sweep skips boxes whose expanded
        // bounds already contain the start, so overlaps with those are pushed out here.
        minBX = (int) Math.floor(point.x - radius);
        minBY = (int) Math.floor(point.y - radius);
        minBZ = (int) Math.floor(point.z - radius);
        maxBX = (int) Math.floor(point.x + radius);
        maxBY = (int) Math.floor(point.y + radius);
        maxBZ = (int) Math.floor(point.z + radius);

        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    for (AABB box : boxesFor(bx, by, bz)) {
                        // Each push moves the point at once, so later boxes are tested against the
                        // corrected position, and the order of boxes can change the result.
                        if (!sphereCorrection(point.x, point.y, point.z, radius, box, correction)) continue;
                        point.x += correction.normalX * correction.depth;
                        point.y += correction.normalY * correction.depth;
                        point.z += correction.normalZ * correction.depth;
                        point.addContact(correction.normalX, correction.normalY, correction.normalZ);
                        grounded |= correction.normalY > 0.55f;
                    }
                }
            }
        }
        return grounded;
    }

    /**
     * Slab test against the box grown by the radius on every side, which treats its edges and
     * corners as square. It reports the entry time as a fraction of the segment and the normal of
     * the last slab entered. A start already inside returns false and leaves that overlap to
     * sphereCorrection.
     */
    private static boolean sweepSphere(float startX, float startY, float startZ,
                                       float endX, float endY, float endZ,
                                       float radius, AABB box, SweepHit result) {
        double minX = box.f_82288_ - radius;
        double minY = box.f_82289_ - radius;
        double minZ = box.f_82290_ - radius;
        double maxX = box.f_82291_ + radius;
        double maxY = box.f_82292_ + radius;
        double maxZ = box.f_82293_ + radius;
        if (startX >= minX && startX <= maxX
                && startY >= minY && startY <= maxY
                && startZ >= minZ && startZ <= maxZ) {
            return false;
        }

        float dx = endX - startX;
        float dy = endY - startY;
        float dz = endZ - startZ;
        float entry = 0f;
        float exit = 1f;
        float nx = 0f;
        float ny = 0f;
        float nz = 0f;

        // A near-zero component means the path runs parallel to this slab, so it can only hit if
        // the start already lies between its faces.
        if (Math.abs(dx) < 1e-8F) {
            if (startX < minX || startX > maxX) return false;
        } else {
            // Example: start x 0, dx 2, grown slab from 1 to 3 gives enter 0.5 and exit 1.5; exit
            // is then cut to 1, and the normal stays -1 because moving toward +x meets the lower
            // face.
            float enterTime = (float) ((minX - startX) / dx);
            float exitTime = (float) ((maxX - startX) / dx);
            float enterNormal = -1f;
            // Moving toward -x reaches the upper face first, so the times swap and the normal
            // becomes +1.
            if (enterTime > exitTime) {
                float temp = enterTime;
                enterTime = exitTime;
                exitTime = temp;
                enterNormal = 1f;
            }
            // Entry only grows; the axis entered last decides the normal, and an empty overlap of
            // slab intervals means a miss.
            if (enterTime > entry) {
                entry = enterTime;
                nx = enterNormal;
                ny = 0f;
                nz = 0f;
            }
            exit = Math.min(exit, exitTime);
            if (entry > exit) return false;
        }

        if (Math.abs(dy) < 1e-8F) {
            if (startY < minY || startY > maxY) return false;
        } else {
            float enterTime = (float) ((minY - startY) / dy);
            float exitTime = (float) ((maxY - startY) / dy);
            float enterNormal = -1f;
            if (enterTime > exitTime) {
                float temp = enterTime;
                enterTime = exitTime;
                exitTime = temp;
                enterNormal = 1f;
            }
            if (enterTime > entry) {
                entry = enterTime;
                nx = 0f;
                ny = enterNormal;
                nz = 0f;
            }
            exit = Math.min(exit, exitTime);
            if (entry > exit) return false;
        }

        if (Math.abs(dz) < 1e-8F) {
            if (startZ < minZ || startZ > maxZ) return false;
        } else {
            float enterTime = (float) ((minZ - startZ) / dz);
            float exitTime = (float) ((maxZ - startZ) / dz);
            float enterNormal = -1f;
            if (enterTime > exitTime) {
                float temp = enterTime;
                enterTime = exitTime;
                exitTime = temp;
                enterNormal = 1f;
            }
            if (enterTime > entry) {
                entry = enterTime;
                nx = 0f;
                ny = 0f;
                nz = enterNormal;
            }
            exit = Math.min(exit, exitTime);
            if (entry > exit) return false;
        }

        // Rejects hits that begin after the step ends or intervals that lie wholly before the
        // start.
        if (entry < 0f || entry > 1f || exit < 0f) return false;
        result.time = entry;
        result.normalX = nx;
        result.normalY = ny;
        result.normalZ = nz;
        // False when no slab raised entry above zero, because then no face normal was found.
        return nx != 0f || ny != 0f || nz != 0f;
    }

    /**
     * The probe is the point at fraction between first (0) and second (1), clamped to that range,
     * treated as a sphere of the given radius. The weighted inverse mass is w1² times the first
     * inverse mass plus w2² times the second, and when both masses are immovable it is zero and
     * nothing moves.
     */
    public boolean resolveProbe(PointMass first, PointMass second, float fraction, float radius) {
        if (level == null) return false;
        float w2 = Math.max(0f, Math.min(1f, fraction));
        float w1 = 1f - w2;
        float inverseMass = first.inverseMass * w1 * w1 + second.inverseMass * w2 * w2;
        if (inverseMass <= 1e-8F) return false;

        float px = first.x * w1 + second.x * w2;
        float py = first.y * w1 + second.y * w2;
        float pz = first.z * w1 + second.z * w2;
        int minBX = (int) Math.floor(px - radius);
        int minBY = (int) Math.floor(py - radius);
        int minBZ = (int) Math.floor(pz - radius);
        int maxBX = (int) Math.floor(px + radius);
        int maxBY = (int) Math.floor(py + radius);
        int maxBZ = (int) Math.floor(pz + radius);

        boolean grounded = false;
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    for (AABB box : boxesFor(bx, by, bz)) {
                        // Recomputed for every box because earlier corrections have moved both
                        // masses; the block range, though, is computed once from the starting
                        // probe.
                        px = first.x * w1 + second.x * w2;
                        py = first.y * w1 + second.y * w2;
                        pz = first.z * w1 + second.z * w2;
                        if (!sphereCorrection(px, py, pz, radius, box, correction)) continue;
                        // Each mass moves by depth times its inverse mass times its weight over
                        // the total, which moves the probe exactly depth. With fraction 0.5 and
                        // both inverse masses 1 the total is 0.5, so each mass moves depth and the
                        // probe moves 0.5·depth + 0.5·depth.
                        float firstCorrection = correction.depth * first.inverseMass * w1 / inverseMass;
                        float secondCorrection = correction.depth * second.inverseMass * w2 / inverseMass;
                        first.x += correction.normalX * firstCorrection;
                        first.y += correction.normalY * firstCorrection;
                        first.z += correction.normalZ * firstCorrection;
                        second.x += correction.normalX * secondCorrection;
                        second.y += correction.normalY * secondCorrection;
                        second.z += correction.normalZ * secondCorrection;
                        first.addContact(correction.normalX, correction.normalY, correction.normalZ);
                        second.addContact(correction.normalX, correction.normalY, correction.normalZ);
                        grounded |= correction.normalY > 0.55f;
                    }
                }
            }
        }
        return grounded;
    }

    /**
     * Lowers the sphere by distance, with a negative distance treated as zero, and reports whether
     * any box would push it mostly upward. No mass is moved, but the shared correction scratch is
     * overwritten.
     */
    public boolean hasSupport(PointMass point, float distance) {
        if (level == null) return false;
        float px = point.x;
        float py = point.y - Math.max(0f, distance);
        float pz = point.z;
        float radius = point.radius;
        int minBX = (int) Math.floor(px - radius);
        int minBY = (int) Math.floor(py - radius);
        int minBZ = (int) Math.floor(pz - radius);
        int maxBX = (int) Math.floor(px + radius);
        int maxBY = (int) Math.floor(py + radius);
        int maxBZ = (int) Math.floor(pz + radius);
        for (int bx = minBX; bx <= maxBX; bx++) {
            for (int by = minBY; by <= maxBY; by++) {
                for (int bz = minBZ; bz <= maxBZ; bz++) {
                    for (AABB box : boxesFor(bx, by, bz)) {
                        if (sphereCorrection(px, py, pz, radius, box, correction) && correction.normalY > 0.55f) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Needs a bound level; every public query checks this before calling. Boxes come from the
     * shape of the state at the cursor, and each local box is offset by the block coordinates
     * through m_82386_ into world space.
     */
    private List<AABB> boxesFor(int x, int y, int z) {
        long key = BlockPos.m_121882_(x, y, z);
        List<AABB> cached = boxesByBlock.get(key);
        if (cached != null) return cached;

        cursor.m_122178_(x, y, z);
        VoxelShape shape = level.m_8055_(cursor).m_60812_(level, cursor);
        if (shape.m_83281_()) {
            cached = Collections.emptyList();
        } else {
            List<AABB> localBoxes = shape.m_83299_();
            ArrayList<AABB> worldBoxes = new ArrayList<>(localBoxes.size());
            for (AABB box : localBoxes) worldBoxes.add(box.m_82386_(x, y, z));
            cached = worldBoxes;
        }
        boxesByBlock.put(key, cached);
        return cached;
    }

    /**
     * Clamps the center to the box for its closest point; a distance below the radius is a
     * contact, and a distance equal to the radius is not. The code uses f_82288_ to f_82290_ as
     * the lower bounds and f_82291_ to f_82293_ as the upper bounds.
     */
    private static boolean sphereCorrection(float x, float y, float z, float radius, AABB box, SphereCorrection result) {
        double clampedX = clamp(x, box.f_82288_, box.f_82291_);
        double clampedY = clamp(y, box.f_82289_, box.f_82292_);
        double clampedZ = clamp(z, box.f_82290_, box.f_82293_);
        double dx = x - clampedX;
        double dy = y - clampedY;
        double dz = z - clampedZ;
        double squared = dx * dx + dy * dy + dz * dz;
        double radiusSquared = radius * radius;
        if (squared >= radiusSquared) return false;

        if (squared > 1e-12D) {
            double distance = Math.sqrt(squared);
            float inverseDistance = (float) (1D / distance);
            result.normalX = (float) dx * inverseDistance;
            result.normalY = (float) dy * inverseDistance;
            result.normalZ = (float) dz * inverseDistance;
            // Example: a center 0.2 above the top face with radius 0.3 gives normal (0, 1, 0) and
            // depth 0.1001.
            result.depth = radius - (float) distance + CONTACT_SLOP;
            return true;
        }

        // Center lies inside the box: push out through the nearest face.
        double px = x - box.f_82288_;
        double nx = box.f_82291_ - x;
        double py = y - box.f_82289_;
        double ny = box.f_82292_ - y;
        double pz = z - box.f_82290_;
        double nz = box.f_82293_ - z;
        // With the center inside, the closest point is the center itself and gives no direction,
        // so the nearest of the six faces decides the normal. Strict comparisons settle ties in
        // the order -X, +X, -Y, +Y, -Z, +Z, and the depth adds the radius so that the whole sphere
        // ends up outside that face.
        double best = px;
        result.normalX = -1f;
        result.normalY = 0f;
        result.normalZ = 0f;
        if (nx < best) { best = nx; result.normalX = 1f; }
        if (py < best) { best = py; result.normalX = 0f; result.normalY = -1f; }
        if (ny < best) { best = ny; result.normalX = 0f; result.normalY = 1f; }
        if (pz < best) { best = pz; result.normalX = 0f; result.normalY = 0f; result.normalZ = -1f; }
        if (nz < best) { best = nz; result.normalX = 0f; result.normalY = 0f; result.normalZ = 1f; }
        result.depth = (float) best + radius + CONTACT_SLOP;
        return true;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Unit normal pointing from the box toward the sphere, and the distance to move along it.
     */
    private static final class SphereCorrection {
        private float normalX;
        private float normalY;
        private float normalZ;
        private float depth;
    }

    /**
     * Hit time as a fraction of the swept step, with the axis-aligned normal of the face that was
     * hit.
     */
    private static final class SweepHit {
        private float time;
        private float normalX;
        private float normalY;
        private float normalZ;

        private void copyFrom(SweepHit other) {
            this.time = other.time;
            this.normalX = other.normalX;
            this.normalY = other.normalY;
            this.normalZ = other.normalZ;
        }
    }
}
