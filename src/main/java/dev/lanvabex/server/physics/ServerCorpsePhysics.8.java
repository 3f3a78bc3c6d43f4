package dev.lanvabex.server.physics;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public final class ServerCorpsePhysics {
    private final Particle[] points;

    /**
     * Probe point on the segment between chain[first] and chain[second]: fraction 0 is first and 1
     * is second, with its own sphere radius.
     */
    private record Probe(int first, int second, double fraction, double radius) {
    }

    /** Sphere collision of corpse particles and probes against cached block boxes. */
    private static final class CollisionWorld {
        private Long2ObjectMap<List<AABB>> activeCache = privateCache;
        private final BlockPos.MutableBlockPos queryPosition = new BlockPos.MutableBlockPos();
        private final Correction correction = new Correction();
        private final double[] sweepTimes = new double[8];
        private final BoxRange[] queryRanges = new BoxRange[64];
        private final BoxRange singleCellRange = new BoxRange();
        private final BoxRange oversizedRange = new BoxRange();
        private static final BoxRange EMPTY_RANGE = new BoxRange();
        private long queryEpoch;
        private Long2ObjectMap<List<AABB>> auditCapture;
        private boolean capturingSleep;
        private ServerLevel level;

        boolean resolvePenetration(Particle particle) {
            boolean changed = false;
            // The value of level.m_141937_() acts as a floor. A particle below floor + radius is
            // lifted to it and counts as grounded.
            double minimumY = level.m_141937_() + particle.radius;
            if (particle.y < minimumY) {
                particle.y = minimumY;
                particle.grounded = true;
                changed = true;
            }
            int minX = Mth.m_14107_(particle.x - particle.radius);
            int minY = Mth.m_14107_(particle.y - particle.radius);
            int minZ = Mth.m_14107_(particle.z - particle.radius);
            int maxX = Mth.m_14107_(particle.x + particle.radius);
            int maxY = Mth.m_14107_(particle.y + particle.radius);
            int maxZ = Mth.m_14107_(particle.z + particle.radius);
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                changed |= correct(particle, candidates.boxes[index]);
            }
            return changed;
        }

        /**
         * Pushes the probe sphere between two particles out of nearby boxes, sharing each move between
         * the two endpoints by inverse mass.
         */
        boolean resolveProbePenetration(Particle[] chain, Probe probe) {
            Particle first = chain[probe.first];
            Particle second = chain[probe.second];
            double fraction = probe.fraction;
            double inverse = 1.0 - fraction;
            double denominator = probeDenominator(first, second, fraction);
            if (denominator <= 1e-10) return false;
            double x = first.x * inverse + second.x * fraction;
            double y = first.y * inverse + second.y * fraction;
            double z = first.z * inverse + second.z * fraction;
            double radius = probe.radius;
            int minX = Mth.m_14107_(x - radius);
            int minY = Mth.m_14107_(y - radius);
            int minZ = Mth.m_14107_(z - radius);
            int maxX = Mth.m_14107_(x + radius);
            int maxY = Mth.m_14107_(y + radius);
            int maxZ = Mth.m_14107_(z + radius);
            boolean changed = false;
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                // Recomputed for every box, because a previous correction may already have moved
                // the endpoints.
                x = first.x * inverse + second.x * fraction;
                y = first.y * inverse + second.y * fraction;
                z = first.z * inverse + second.z * fraction;
                if (terrainCorrection(x, y, z, radius, box, correction)) {
                    moveProbe(first, second, fraction, denominator, correction.nx * correction.depth,
                            correction.ny * correction.depth, correction.nz * correction.depth);
                    changed = true;
                    // A correction whose normal points mostly upward (y above 0.55) counts as
                    // ground for both endpoints.
                    if (correction.ny > 0.55) {
                        first.grounded = true;
                        second.grounded = true;
                    }
                }
            }
            return changed;
        }

        boolean hasSupport(Particle particle, double footprintExtent) {
            return hasSupport(particle.x, particle.y, particle.z, particle.radius, footprintExtent);
        }

        boolean hasSupport(Particle[] chain, Probe probe, double footprintExtent) {
            Particle first = chain[probe.first];
            Particle second = chain[probe.second];
            double fraction = probe.fraction;
            double inverse = 1.0 - fraction;
            return hasSupport(first.x * inverse + second.x * fraction, first.y * inverse + second.y * fraction,
                    first.z * inverse + second.z * fraction, probe.radius, footprintExtent);
        }

        private boolean hasSupport(double probeX, double probeY, double probeZ, double radius, double footprintExtent) {
            // A negative footprint is treated as 0. The probe is lowered by the footprint before
            // testing.
            double footprint = Math.max(0.0, footprintExtent);
            probeY -= footprint;
            double minimumY = level.m_141937_();
            // Resting at or within 0.0001 of the level.m_141937_() floor always counts as support.
            if (probeY - radius <= minimumY + 0.0001) return true;

            int minX = Mth.m_14107_(probeX - radius);
            int minY = Mth.m_14107_(probeY - radius);
            int minZ = Mth.m_14107_(probeZ - radius);
            int maxX = Mth.m_14107_(probeX + radius);
            int maxY = Mth.m_14107_(probeY + radius);
            int maxZ = Mth.m_14107_(probeZ + radius);
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                double closestX = clamp(probeX, box.f_82288_, box.f_82291_);
                double closestY = clamp(probeY, box.f_82289_, box.f_82292_);
                double closestZ = clamp(probeZ, box.f_82290_, box.f_82293_);
                double dx = probeX - closestX;
                double dy = probeY - closestY;
                double dz = probeZ - closestZ;
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                // Skips boxes the sphere does not reach, and boxes containing the centre, where no
                // direction can be derived. Support needs a contact whose direction from the box
                // is mostly upward.
                if (distanceSquared <= 1e-10 || distanceSquared >= radius * radius) continue;
                double distance = Math.sqrt(distanceSquared);
                if (dy / distance > 0.55) return true;
            }
            return false;
        }

        /**
         * Sum of each endpoint's inverse mass times the square of its weight at the probe point.
         * When it is at most 1e-10, neither endpoint can move, and resolveProbePenetration does
         * nothing.
         */
        private static double probeDenominator(Particle first, Particle second, double fraction) {
            double inverse = 1.0 - fraction;
            return first.inverseMass * inverse * inverse + second.inverseMass * fraction * fraction;
        }

        private BoxRange queryBoxes(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            // A one-cell query bypasses the hashed table and copies into the single shared
            // singleCellRange. An empty cell returns EMPTY_RANGE, whose count is always 0.
            if (minX == maxX && minY == maxY && minZ == maxZ) {
                List<AABB> cachedCell = boxes(minX, minY, minZ);
                return cachedCell.isEmpty() ? EMPTY_RANGE : singleCell(cachedCell);
            }
            long key = BlockPos.m_121882_(minX, minY, minZ)
                ^ Long.rotateLeft(BlockPos.m_121882_(maxX, maxY, maxZ), 31);
            int slot = (int) HashCommon.mix(key) & (queryRanges.length - 1);
            // Computed in long so that huge coordinate spans cannot overflow the cell count.
            long volume = ((long) maxX - minX + 1L)
                * ((long) maxY - minY + 1L) * ((long) maxZ - minZ + 1L);
            // Queries spanning more than 64 cells all share oversizedRange. Smaller ones hash into
            // the 64-slot table; the mask works only because the length is a power of two. A slot
            // is reused only when its epoch and all six bounds match, so a hash collision just
            // refills the slot. The returned range is shared, and the next query with the same
            // slot overwrites it, so callers must finish iterating before querying again.
            BoxRange range = volume > 64L ? oversizedRange : queryRanges[slot];
            if (range == null) queryRanges[slot] = range = new BoxRange();
            if (range.epoch == queryEpoch && range.minX == minX && range.minY == minY && range.minZ == minZ
                && range.maxX == maxX && range.maxY == maxY && range.maxZ == maxZ) return range;
            return fillRange(range, minX, minY, minZ, maxX, maxY, maxZ);
        }

        private BoxRange singleCell(List<AABB> cell) {
            BoxRange range = singleCellRange;
            int oldCount = range.count;
            range.count = cell.size();
            if (range.count > range.boxes.length) range.boxes = new AABB[Math.max(4, range.count)];
            for (int index = 0; index < range.count; index++) range.boxes[index] = cell.get(index);
            // Nulls the slots left from a longer previous result. For example, old count 5 and new
            // count 2 clear indices 2 through 4.
            Arrays.fill(range.boxes, range.count, Math.max(oldCount, range.count), null);
            return range;
        }

        private BoxRange fillRange(BoxRange range, int minX, int minY, int minZ,
                                   int maxX, int maxY, int maxZ) {
            // The epoch and bounds are stored first, so queryBoxes can recognise this range on the
            // next identical query.
            range.epoch = queryEpoch;
            range.minX = minX;
            range.minY = minY;
            range.minZ = minZ;
            range.maxX = maxX;
            range.maxY = maxY;
            range.maxZ = maxZ;
            int oldCount = range.count;
            range.count = 0;
            for (int x = minX; x <= maxX; x++)
                for (int y = minY; y <= maxY; y++)
                    for (int z = minZ; z <= maxZ; z++) {
                        List<AABB> cell = boxes(x, y, z);
                        int needed = range.count + cell.size();
                        if (needed > range.boxes.length)
                            range.boxes = Arrays.copyOf(range.boxes, Math.max(needed, range.boxes.length * 2 + 4));
                        for (int index = 0; index < cell.size(); index++) range.boxes[range.count++] = cell.get(index);
                    }
            Arrays.fill(range.boxes, range.count, Math.max(oldCount, range.count), null);
            return range;
        }

        private static final class BoxRange {
            long epoch;
            int minX;
            int minY;
            int minZ;
            int maxX;
            int maxY;
            int maxZ;
            int count;
            AABB[] boxes = new AABB[0];
        }

        /**
         * Moves each endpoint by the correction scaled by its share of the probe weight. The probe
         * point then moves by exactly the correction: (1-f)*first move + f*second move = d *
         * ((1-f)^2*w1 + f^2*w2) / denominator = d. For example, with f = 0.5 and both inverse
         * masses 1, the denominator is 0.5 and each endpoint moves the full d.
         */
        private static void moveProbe(Particle first, Particle second, double fraction, double denominator,
                                      double dx, double dy, double dz) {
            double inverse = 1.0 - fraction;
            double firstDenominator = inverse * first.inverseMass / denominator;
            double secondDenominator = fraction * second.inverseMass / denominator;
            first.x += dx * firstDenominator;
            first.y += dy * firstDenominator;
            first.z += dz * firstDenominator;
            second.x += dx * secondDenominator;
            second.y += dy * secondDenominator;
            second.z += dz * secondDenominator;
        }

        /** Collision boxes of one block cell, cached; while capturing sleep they are also recorded. */
        private List<AABB> boxes(int x, int y, int z) {
            long key = BlockPos.m_121882_(x, y, z);
            List<AABB> found = activeCache.get(key);
            // Empty lists are cached too, so a cell is fetched from the level at most once per
            // cache.
            if (found == null) {
                queryPosition.m_122178_(x, y, z);
                found = CorpseCollisionGeometry.boxes(level, queryPosition);
                activeCache.put(key, found);
            }
            // The capture keeps adding only while it holds at most 128 cells, so it can end with
            // up to 129 entries. Repeated cells do not grow it.
            if (capturingSleep && auditCapture.size() <= 128) {
                auditCapture.put(key, found);
            }
            return found;
        }

        private boolean correct(Particle particle, AABB aabb) {
            if (!terrainCorrection(particle.x, particle.y, particle.z, particle.radius, aabb, correction)) return false;
            particle.x += correction.nx * correction.depth;
            particle.y += correction.ny * correction.depth;
            particle.z += correction.nz * correction.depth;
            particle.grounded |= correction.ny > 0.55;
            return true;
        }

        private boolean terrainCorrection(double x, double y, double z, double radius, AABB aabb, Correction result) {
            if (!sphereCorrection(x, y, z, radius, aabb, result)) return false;
            if (distanceSquaredToBox(x, y, z, aabb) > 1e-10) return true;

            // Centre inside the box: escape along the axis direction that clears all nearby boxes soonest.
            double bestDepth = Double.POSITIVE_INFINITY;
            int bestAxis = -1;
            for (int axis = 0; axis < 6; axis++) {
                double depth = clearAxisEscape(x, y, z, radius, axis);
                if (depth < bestDepth) {
                    bestDepth = depth;
                    bestAxis = axis;
                }
            }
            if (bestAxis >= 0) {
                result.nx = 0.0;
                result.ny = 0.0;
                result.nz = 0.0;
                switch (bestAxis) {
                    case 0 -> result.nx = -1.0;
                    case 1 -> result.nx = 1.0;
                    case 2 -> result.ny = -1.0;
                    case 3 -> result.ny = 1.0;
                    case 4 -> result.nz = -1.0;
                    default -> result.nz = 1.0;
                }
                result.depth = bestDepth;
            }
            return true;
        }

        /**
         * The axis is 0/1 for -x/+x, 2/3 for -y/+y and 4/5 for -z/+z. Each pass pushes the
         * coordinate past the far face of every box the sphere still overlaps, plus radius and a
         * 0.0001 margin, and repeats until nothing overlaps. The result is the distance moved, or
         * infinity after 32 passes, beyond 4 blocks, or when a pass makes no progress. This calls
         * boxes directly, so no range returned by queryBoxes is overwritten while a caller
         * iterates it.
         */
        private double clearAxisEscape(double probeX, double probeY, double probeZ, double radius, int axis) {
            int coordinate = axis / 2;
            boolean positive = (axis & 1) != 0;
            double original = coordinate == 0 ? probeX : coordinate == 1 ? probeY : probeZ;
            double current = original;
            for (int pass = 0; pass < 32; pass++) {
                double probeCurrentX = coordinate == 0 ? current : probeX;
                double probeCurrentY = coordinate == 1 ? current : probeY;
                double probeCurrentZ = coordinate == 2 ? current : probeZ;
                double next = current;
                boolean overlapping = false;

                double minimumY = level.m_141937_();
                // Below the floor only the upward escape (axis 3) can succeed; it lifts the sphere
                // to 0.0001 above the floor.
                if (probeCurrentY - radius < minimumY) {
                    if (axis != 3) return Double.POSITIVE_INFINITY;
                    next = minimumY + radius + 0.0001;
                    overlapping = true;
                }

                int minX = Mth.m_14107_(probeCurrentX - radius);
                int maxX = Mth.m_14107_(probeCurrentX + radius);
                int minY = Mth.m_14107_(probeCurrentY - radius);
                int maxY = Mth.m_14107_(probeCurrentY + radius);
                int minZ = Mth.m_14107_(probeCurrentZ - radius);
                int maxZ = Mth.m_14107_(probeCurrentZ + radius);
                for (int x = minX; x <= maxX; x++)
                    for (int y = minY; y <= maxY; y++)
                        for (int z = minZ; z <= maxZ; z++)
                            for (AABB box : boxes(x, y, z)) {
                                if (distanceSquaredToBox(probeCurrentX, probeCurrentY, probeCurrentZ, box)
                                    >= radius * radius) continue;
                                overlapping = true;
                                double bounds = coordinate == 0
                                    ? positive ? box.f_82291_ : box.f_82288_
                                    : coordinate == 1 ? positive ? box.f_82292_ : box.f_82289_
                                    : positive ? box.f_82293_ : box.f_82290_;
                                double escape = bounds + (positive ? 1.0 : -1.0) * (radius + 0.0001);
                                next = positive ? Math.max(next, escape) : Math.min(next, escape);
                            }
                if (!overlapping) return Math.abs(current - original);
                double totalEscape = Math.abs(next - original);
                if (totalEscape > 4.0 || next == current) break;
                current = next;
            }
            return Double.POSITIVE_INFINITY;
        }

        private static boolean sphereCorrection(double cx, double cy, double cz, double radius,
                                                AABB aabb, Correction result) {
            double closestX = clamp(cx, aabb.f_82288_, aabb.f_82291_);
            double closestY = clamp(cy, aabb.f_82289_, aabb.f_82292_);
            double closestZ = clamp(cz, aabb.f_82290_, aabb.f_82293_);
            double dx = cx - closestX;
            double dy = cy - closestY;
            double dz = cz - closestZ;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared >= radius * radius) return false;

            if (distanceSquared > 1.0e-12) {
                double distance = Math.sqrt(distanceSquared);
                result.nx = dx / distance;
                result.ny = dy / distance;
                result.nz = dz / distance;
                // The 0.0001 margin leaves the sphere just clear of the surface rather than
                // exactly touching it.
                result.depth = radius - distance + 0.0001;
                return true;
            }
            // Centre inside the box: push out through the nearest face. For example, a centre 0.1
            // below the top face with radius 0.3 gives depth 0.1 + 0.3 + 0.0001 = 0.4001, upward.
            double[] penetration = {
                cx - aabb.f_82288_, aabb.f_82291_ - cx,
                cy - aabb.f_82289_, aabb.f_82292_ - cy,
                cz - aabb.f_82290_, aabb.f_82293_ - cz
            };
            int axis = 0;
            for (int i = 1; i < penetration.length; i++) if (penetration[i] < penetration[axis]) axis = i;
            result.nx = 0.0;
            result.ny = 0.0;
            result.nz = 0.0;
            switch (axis) {
                case 0 -> result.nx = -1.0;
                case 1 -> result.nx = 1.0;
                case 2 -> result.ny = -1.0;
                case 3 -> result.ny = 1.0;
                case 4 -> result.nz = -1.0;
                default -> result.nz = 1.0;
            }
            result.depth = penetration[axis] + radius + 0.0001;
            return true;
        }

        private boolean sweepSphere(double startX, double startY, double startZ, double endX, double endY, double endZ,
                                    double radius, AABB aabb, SweepHit result) {
            double deltaX = endX - startX;
            double deltaY = endY - startY;
            double deltaZ = endZ - startZ;
            double radiusSquared = radius * radius;

            // A sphere already touching the box hits at time zero when it moves toward the surface;
            // one that overlaps it counts only while approaching and not centred inside the box.
            double startDistance = distanceSquaredToBox(startX, startY, startZ, aabb);
            if (startDistance <= radiusSquared + 1e-10) {
                setContactNormal(startX, startY, startZ, aabb, result);
                boolean penetrating = startDistance < radiusSquared - 1e-10;
                boolean closingContact = deltaX * result.nx + deltaY * result.ny + deltaZ * result.nz < -1e-10;
                if (penetrating && (startDistance <= 1e-10 || !closingContact)) {
                    return false;
                }
                if (closingContact) {
                    result.time = 0.0;
                    return true;
                }
            }

            double deltaSquared = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            if (deltaSquared < 1e-10) return false;

            // Candidate times are 0, 1 and every time inside (0,1) where a coordinate crosses a
            // box face plane. That is at most 2 + 6 = 8, which is the size of sweepTimes.
            double[] knots = sweepTimes;
            int count = 0;
            knots[count++] = 0.0;
            knots[count++] = 1.0;
            count = addCrossings(knots, count, startX, deltaX, aabb.f_82288_, aabb.f_82291_);
            count = addCrossings(knots, count, startY, deltaY, aabb.f_82289_, aabb.f_82292_);
            count = addCrossings(knots, count, startZ, deltaZ, aabb.f_82290_, aabb.f_82293_);
            Arrays.sort(knots, 0, count);

            double lastAccepted = Double.NaN;
            for (int index = 0; index < count - 1; index++) {
                double intervalStart = knots[index];
                double intervalEnd = knots[index + 1];
                if (intervalEnd - intervalStart < 1e-10 || intervalStart == lastAccepted) continue;
                lastAccepted = intervalStart;

                // Between consecutive knots, each coordinate stays on one side of its slab or
                // inside it. The squared distance to the box is therefore a quadratic in time, and
                // the midpoint decides which face, if any, each axis measures from.
                double middle = (intervalStart + intervalEnd) * 0.5;
                double middleX = startX + deltaX * middle;
                double middleY = startY + deltaY * middle;
                double middleZ = startZ + deltaZ * middle;

                double constantX = 0.0;
                double slopeX = 0.0;
                if (middleX < aabb.f_82288_) {
                    constantX = startX - aabb.f_82288_;
                    slopeX = deltaX;
                } else if (middleX > aabb.f_82291_) {
                    constantX = startX - aabb.f_82291_;
                    slopeX = deltaX;
                }

                double constantY = 0.0;
                double slopeY = 0.0;
                if (middleY < aabb.f_82289_) {
                    constantY = startY - aabb.f_82289_;
                    slopeY = deltaY;
                } else if (middleY > aabb.f_82292_) {
                    constantY = startY - aabb.f_82292_;
                    slopeY = deltaY;
                }

                double constantZ = 0.0;
                double slopeZ = 0.0;
                if (middleZ < aabb.f_82290_) {
                    constantZ = startZ - aabb.f_82290_;
                    slopeZ = deltaZ;
                } else if (middleZ > aabb.f_82293_) {
                    constantZ = startZ - aabb.f_82293_;
                    slopeZ = deltaZ;
                }

                double quadraticA = slopeX * slopeX + slopeY * slopeY + slopeZ * slopeZ;
                double quadraticB = 2.0 * (constantX * slopeX + constantY * slopeY + constantZ * slopeZ);
                double quadraticC = constantX * constantX + constantY * constantY
                    + constantZ * constantZ - radiusSquared;
                double root = firstEnteringRoot(quadraticA, quadraticB, quadraticC, intervalStart, intervalEnd);
                if (!Double.isFinite(root)) continue;
                // A touch at time zero from outside was already decided by the contact check
                // above, so it is not reported again here.
                if (root <= 1.0e-8 && startDistance >= radiusSquared - 1e-10) continue;

                double contactX = startX + deltaX * root;
                double contactY = startY + deltaY * root;
                double contactZ = startZ + deltaZ * root;
                // Guards against rounding in the root: the contact point must actually lie within
                // the radius, with a 1e-7 tolerance.
                if (distanceSquaredToBox(contactX, contactY, contactZ, aabb) > radiusSquared + 1.0e-7) continue;
                result.time = Mth.m_14008_(root, 0.0, 1.0);
                setContactNormal(contactX, contactY, contactZ, aabb, result);
                return true;
            }
            return false;
        }

        /**
         * Adds the fractions of the move at which the coordinate reaches min and max. Values at or
         * near 0 and 1 are skipped because those knots are already present. An axis that barely
         * moves adds none.
         */
        private static int addCrossings(double[] knots, int count, double start, double delta, double min, double max) {
            if (Math.abs(delta) < 1e-10) return count;
            double first = (min - start) / delta;
            double second = (max - start) / delta;
            if (first > 1e-10 && first < 0.9999999999) knots[count++] = first;
            if (second > 1e-10 && second < 0.9999999999) knots[count++] = second;
            return count;
        }

        private static double firstEnteringRoot(double a, double b, double c, double min, double max) {
            double value = (a * min + b) * min + c;
            // Already within the radius at a later interval start: the contact begins there.
            if (value <= 1.0e-9 && min > 1.0e-8) return min;
            // With no quadratic term, the distance only shrinks into the radius when b is
            // negative. The single root must fall within the interval, allowing a 1e-9 tolerance.
            if (a < 1e-10) {
                if (Math.abs(b) < 1e-10 || b >= 0.0) return Double.NaN;
                double only = -c / b;
                return only >= min - 1.0e-9 && only <= max + 1.0e-9 ? only : Double.NaN;
            }
            double discriminant = b * b - 4.0 * a * c;
            if (discriminant < -1.0e-9) return Double.NaN;
            // The lower root is the time the distance first falls to the radius. It counts only
            // when it lies within this interval.
            double low = (-b - Math.sqrt(Math.max(0.0, discriminant))) / (2.0 * a);
            if (low < min - 1.0e-9 || low > max + 1.0e-9) return Double.NaN;
            return low;
        }

        private static double distanceSquaredToBox(double cx, double cy, double cz, AABB aabb) {
            double closestX = clamp(cx, aabb.f_82288_, aabb.f_82291_);
            double closestY = clamp(cy, aabb.f_82289_, aabb.f_82292_);
            double closestZ = clamp(cz, aabb.f_82290_, aabb.f_82293_);
            double dx = cx - closestX;
            double dy = cy - closestY;
            double dz = cz - closestZ;
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Same normal rule as sphereCorrection: the direction from the closest box point, or the
         * nearest face when the centre lies inside the box.
         */
        private static void setContactNormal(double cx, double cy, double cz, AABB aabb, SweepHit result) {
            double closestX = clamp(cx, aabb.f_82288_, aabb.f_82291_);
            double closestY = clamp(cy, aabb.f_82289_, aabb.f_82292_);
            double closestZ = clamp(cz, aabb.f_82290_, aabb.f_82293_);
            double dx = cx - closestX;
            double dy = cy - closestY;
            double dz = cz - closestZ;
            double distanceSquared = dx * dx + dy * dy + dz * dz;
            if (distanceSquared > 1.0e-10) {
                double inverse = 1.0 / Math.sqrt(distanceSquared);
                result.nx = dx * inverse;
                result.ny = dy * inverse;
                result.nz = dz * inverse;
                return;
            }
            double[] penetration = {
                cx - aabb.f_82288_, aabb.f_82291_ - cx,
                cy - aabb.f_82289_, aabb.f_82292_ - cy,
                cz - aabb.f_82290_, aabb.f_82293_ - cz
            };
            int axis = 0;
            for (int i = 1; i < penetration.length; i++) if (penetration[i] < penetration[axis]) axis = i;
            result.nx = 0.0;
            result.ny = 0.0;
            result.nz = 0.0;
            switch (axis) {
                case 0 -> result.nx = -1.0;
                case 1 -> result.nx = 1.0;
                case 2 -> result.ny = -1.0;
                case 3 -> result.ny = 1.0;
                case 4 -> result.nz = -1.0;
                default -> result.nz = 1.0;
            }
        }
    }

    /**
     * Scratch result shared by every correction in CollisionWorld. Each call overwrites it, so
     * read it before the next call.
     */
    private static final class Correction {
        double nx;
        double ny;
        double nz;
        double depth;
    }

    /**
     * Scratch sweep result: the time as a fraction of the move, from 0 to 1, and the contact
     * normal.
     */
    private static final class SweepHit {
        double time;
        double nx;
        double ny;
        double nz;

        void copy(SweepHit other) {
            this.time = other.time;
            this.nx = other.nx;
            this.ny = other.ny;
            this.nz = other.nz;
        }
    }

    private static double lerp(double start, double end, double fraction) {
        return start + (end - start) * fraction;
    }
}
