package dev.lanvabex.server.physics;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class ServerCorpsePhysics {

    /**
     * When set on the current thread, begin() takes its cell cache from this frame per level
     * instead of clearing its private one, so bodies stepped together share looked-up shapes.
     */
    private static final ThreadLocal<SharedCollisionFrame> SHARED_COLLISION_FRAME = new ThreadLocal<>();

    private final Particle[] points;

    private static final class Constraint {
        private final Particle a;
        private final Particle b;
        private final double minimumLength;
        private final double maximumLength;
        private final double stiffness;

        Constraint(Particle a, Particle b, double stiffness) {
            // Both limits equal the distance at construction, so this link holds that length,
            // softened only by stiffness.
            this(a, b, ServerCorpsePhysics.distance(a, b), ServerCorpsePhysics.distance(a, b), stiffness);
        }

        Constraint(Particle a, Particle b, double minimumLength, double maximumLength, double stiffness) {
            this.a = a;
            this.b = b;
            // Limits are normalised so that 0 <= minimumLength <= maximumLength whatever the
            // argument order. (2, 1) gives 1..2, and negative limits collapse to 0.
            this.minimumLength = Math.max(0.0, Math.min(minimumLength, maximumLength));
            this.maximumLength = Math.max(this.minimumLength, Math.max(minimumLength, maximumLength));
            this.stiffness = ServerCorpsePhysics.clamp(stiffness, 0.0, 1.0);
        }

        // Only pulls the pair back when the distance leaves [minimumLength, maximumLength].
        void solve() {
            double x = this.b.x - this.a.x;
            double y = this.b.y - this.a.y;
            double z = this.b.z - this.a.z;
            double distanceSquared = x * x + y * y + z * z;
            // Coincident points give no direction to push along, and skipping them avoids dividing
            // by zero.
            if (distanceSquared < 1e-12) return;
            double current = Math.sqrt(distanceSquared);
            double target;
            if (current < this.minimumLength) {
                target = this.minimumLength;
            } else {
                // Written as a negation so that a NaN distance also returns without moving
                // anything.
                if (!(current > this.maximumLength)) return;
                target = this.maximumLength;
            }
            double sum = this.a.inverseMass + this.b.inverseMass;
            // A pair whose inverse masses sum to about zero is never corrected.
            if (sum <= 1e-09) return;
            // Fraction of the separation vector to remove. Example: current 1.2, target 1.0 and
            // stiffness 1 give 1/6. With equal inverse masses each end moves 0.1 toward the other,
            // so the gap closes by 0.2 in total.
            double correction = (current - target) / current * this.stiffness;
            this.a.x += x * correction * this.a.inverseMass / sum;
            this.a.y += y * correction * this.a.inverseMass / sum;
            this.a.z += z * correction * this.a.inverseMass / sum;
            this.b.x -= x * correction * this.b.inverseMass / sum;
            this.b.y -= y * correction * this.b.inverseMass / sum;
            this.b.z -= z * correction * this.b.inverseMass / sum;
        }

        boolean violated(double tolerance) {
            double current = ServerCorpsePhysics.distance(this.a, this.b);
            // A negative tolerance counts as zero.
            return current < this.minimumLength - Math.max(0.0, tolerance)
                    || current > this.maximumLength + Math.max(0.0, tolerance);
        }

        boolean touches(Particle point) {
            return this.a == point || this.b == point;
        }
    }

    private static final class Particle {
        double x;
        double y;
        double z;
        double vx;
        double vy;
        double vz;
        double startX;
        double startY;
        double startZ;
        final double radius;
        final double inverseMass;
        boolean grounded;
        double immersion;
        double fluidDensity = 1.0;
        double flowX;
        double flowY;
        double flowZ;

        Particle(double x, double y, double z, double radius, double inverseMass,
                 double vx, double vy, double vz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.inverseMass = inverseMass;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            // Initial velocities are capped and sanitised the same way as later ones.
            clampVelocity();
        }

        // Advances one 0.05 s step; in fluid the velocity is pulled toward the flow and buoyancy applies.
        void integrate() {
            // Start positions are saved before moving. Collision sweeps run from them and finish()
            // derives velocity from them, so integrate() must precede both in each step.
            this.startX = this.x;
            this.startY = this.y;
            this.startZ = this.z;
            // Cleared every step; only contact during this step sets it again.
            this.grounded = false;
            if (this.immersion <= 0.0) {
                double drag = Math.exp(-0.015);
                this.vx *= drag;
                // 0.9 per step is 18 per second squared at the 0.05 s step. Drag exp(-0.015) keeps
                // about 98.5% of the speed per step.
                this.vy = this.vy * drag - 0.9;
                this.vz *= drag;
            } else {
                double drag = Math.exp(-(0.3 + 7.0 * this.immersion) * 0.05);
                double coupling = 1.0 - drag;
                this.vx = this.vx * drag + this.flowX * coupling;
                this.vz = this.vz * drag + this.flowZ * coupling;
                // In fluid the fixed 0.9 gravity term is replaced by 18 * (immersion /
                // fluidDensity - 1) * 0.05. Immersion equal to fluidDensity floats neutrally,
                // while immersion 0.5 at density 1 still sinks by 0.45 per step. At immersion 1,
                // drag is about 0.694, so about 31% of the gap to the flow velocity closes each
                // step.
                this.vy = this.vy * drag + this.flowY * coupling
                        + 18.0 * (this.immersion / this.fluidDensity - 1.0) * 0.05;
            }
            clampVelocity();
            this.x += this.vx * 0.05;
            this.y += this.vy * 0.05;
            this.z += this.vz * 0.05;
        }

        // Derives the velocity from the corrected positions and applies ground friction.
        void finish() {
            // Velocity comes from the corrected displacement, so constraint and collision
            // corrections carry into the next step's motion.
            this.vx = (this.x - this.startX) / 0.05;
            this.vy = (this.y - this.startY) / 0.05;
            this.vz = (this.z - this.startZ) / 0.05;
            if (this.grounded) {
                // exp(-0.35) keeps about 70.5% of horizontal speed per grounded step. Downward
                // speed is dropped so it does not build up against the ground.
                double friction = Math.exp(-0.35000000000000003);
                this.vx *= friction;
                this.vz *= friction;
                if (this.vy < 0.0) this.vy = 0.0;
            }
            clampVelocity();
        }

        void stop() {
            vx = vy = vz = 0.0;
        }

        void retainVelocity(double factor) {
            vx *= factor;
            vy *= factor;
            vz *= factor;
            clampVelocity();
        }

        double speedSquared() {
            return vx * vx + vy * vy + vz * vz;
        }

        void clampVelocity() {
            // Any non-finite component resets the whole velocity to zero.
            if (!Double.isFinite(vx) || !Double.isFinite(vy) || !Double.isFinite(vz)) {
                vx = vy = vz = 0.0;
                return;
            }
            double velocitySquared = speedSquared();
            // 144 is 12 squared, so speed is capped at 12 with direction kept. For example, (16,
            // 0, 12) at speed 20 scales by 0.6 to (9.6, 0, 7.2).
            if (velocitySquared > 144.0) {
                double scale = 12.0 / Math.sqrt(velocitySquared);
                vx *= scale;
                vy *= scale;
                vz *= scale;
            }
        }
    }

    @FunctionalInterface
    private interface BodyImpactRecorder {
        void record(double x, double y, double z, double approachSpeed);
    }

    private static final class SharedCollisionFrame {
        /**
         * Keyed by level identity, one map per level object.
         */
        private final Map<ServerLevel, Long2ObjectMap<List<AABB>>> cacheByLevel =
                new IdentityHashMap<>();
        private SharedCollisionFrame parent;

        Long2ObjectMap<List<AABB>> cache(ServerLevel level) {
            Long2ObjectMap<List<AABB>> cache = this.cacheByLevel.get(level);
            if (cache != null) return cache;
            cache = emptyMaps.pollFirst();
            if (cache == null) cache = new Long2ObjectOpenHashMap<>();
            this.cacheByLevel.put(level, cache);
            return cache;
        }

        private final ArrayDeque<Long2ObjectMap<List<AABB>>> emptyMaps =
                new ArrayDeque<>();

        void recycle() {
            for (Long2ObjectMap<List<AABB>> cache : this.cacheByLevel.values()) {
                int entries = cache.size();
                cache.clear();
                // At most four cleared maps are pooled, and only ones that held 4096 entries or
                // fewer, so a map grown by a large query is dropped. Maps are pushed and polled at
                // the front, so the most recently cleared one is reused first.
                if (entries <= 4096 && this.emptyMaps.size() < 4) this.emptyMaps.addFirst(cache);
            }
            this.cacheByLevel.clear();
        }
    }

    /**
     * Scratch objects such as correction, sweepCandidate, sweepBest and the query ranges are
     * reused by every call. An instance must not run on two threads at once, and hit data must be
     * read before the next query.
     */
    private static final class CollisionWorld {
        private static final double EPSILON = 1e-10;
        private static final double GROUND_NORMAL_Y = 0.55;

        private final Long2ObjectMap<List<AABB>> privateCache = new Long2ObjectOpenHashMap<>();
        private Long2ObjectMap<List<AABB>> activeCache = this.privateCache;
        private final BlockPos.MutableBlockPos queryPosition = new BlockPos.MutableBlockPos();
        private final Correction correction = new Correction();
        private final SweepHit sweepCandidate = new SweepHit();
        private final SweepHit sweepBest = new SweepHit();
        private final double[] sweepTimes = new double[8];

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

        private final BoxRange[] queryRanges = new BoxRange[64];
        private final BoxRange singleCellRange = new BoxRange();
        private final BoxRange oversizedRange = new BoxRange();
        private static final BoxRange EMPTY_RANGE = new BoxRange();

        private long queryEpoch;

        private Long2ObjectMap<List<AABB>> auditCapture;
        private boolean capturingSleep;
        private ServerLevel auditedLevel;

        private long[] sleepingCells;

        private List<AABB>[] sleepingShapes;
        private int sleepingCellCount;
        private static final int MAX_SLEEPING_CELLS = 128;

        private double slideX;
        private double slideY;
        private double slideZ;
        private boolean slideGrounded;
        private ServerLevel level;
        @Nullable
        private BodyImpactRecorder bodyImpactRecorder;

        void beginSleepingAudit(boolean capture) {
            this.capturingSleep = capture;
            this.sleepingCellCount = 0;
            if (!capture) return;
            if (this.auditCapture == null) this.auditCapture = new Long2ObjectOpenHashMap<>();
            else this.auditCapture.clear();
        }

        void finishSleepingAudit(boolean supported) {
            // Captured cells are kept only when the body was supported and 1 to 128 cells were
            // recorded. Otherwise the stored shape references are dropped and sleepingCellCount
            // stays at the 0 set by beginSleepingAudit, so sleepingGeometryUnchanged() reports
            // false.
            boolean reusable = supported
                    && this.capturingSleep
                    && this.auditCapture.size() > 0
                    && this.auditCapture.size() <= MAX_SLEEPING_CELLS;
            this.capturingSleep = false;
            if (!reusable) {
                if (this.sleepingShapes != null) Arrays.fill(this.sleepingShapes, null);
                return;
            }
            int entries = this.auditCapture.size();
            // The arrays only grow. When they are reused, stale shape references are cleared
            // first.
            if (this.sleepingCells == null || this.sleepingCells.length < entries) {
                this.sleepingCells = new long[entries];
                this.sleepingShapes = new List[entries];
            } else {
                Arrays.fill(this.sleepingShapes, null);
            }
            var iterator = Long2ObjectMaps.fastIterator(this.auditCapture);
            while (iterator.hasNext()) {
                var entry = iterator.next();
                this.sleepingCells[this.sleepingCellCount] = entry.getLongKey();
                this.sleepingShapes[this.sleepingCellCount++] = entry.getValue();
            }
            // Records the level so that a later comparison against another level fails.
            this.auditedLevel = this.level;
        }

        // Identity comparison: the cached shape lists are replaced whenever a cell changes.
        boolean sleepingGeometryUnchanged() {
            if (this.auditedLevel != this.level || this.sleepingCellCount == 0) return false;
            for (int i = 0; i < this.sleepingCellCount; i++) {
                long key = this.sleepingCells[i];
                int x = BlockPos.m_121983_(key);
                int y = BlockPos.m_122008_(key);
                int z = BlockPos.m_122015_(key);
                if (boxes(x, y, z) != this.sleepingShapes[i]) return false;
            }
            return true;
        }

        void begin(ServerLevel level) {
            begin(level, null);
        }

        void begin(ServerLevel level, @Nullable BodyImpactRecorder bodyImpactRecorder) {
            this.level = level;
            this.bodyImpactRecorder = bodyImpactRecorder;
            this.queryEpoch++;
            SharedCollisionFrame frame = SHARED_COLLISION_FRAME.get();
            if (frame == null) {
                // Without a shared frame the private cache is cleared at every begin, so shapes
                // are never carried over between calls.
                this.privateCache.clear();
                this.activeCache = this.privateCache;
            } else {
                this.activeCache = frame.cache(level);
            }
        }

        /**
         * Positive infinity turns off impact recording, because both the floor check and
         * recordGroundImpact require a finite threshold.
         */
        void resolve(Particle point) {
            resolve(point, Double.POSITIVE_INFINITY);
        }

        void resolve(Particle point, double minimumBodyImpactSpeed) {
            resolve(point, minimumBodyImpactSpeed, false);
        }

        void resolve(Particle point, double minimumBodyImpactSpeed, boolean slide) {
            // Below minimumY the point is lifted onto it before the sweep. The impact speed is the
            // downward distance covered this step divided by 0.05.
            double minimumY = this.level.m_141937_() + point.radius;
            if (point.y < minimumY) {
                if (this.bodyImpactRecorder != null && Double.isFinite(minimumBodyImpactSpeed)) {
                    double impactSpeed = Math.max(0.0,
                            (point.startY - point.y) / 0.05);
                    if (impactSpeed >= minimumBodyImpactSpeed)
                        this.bodyImpactRecorder.record(point.x, this.level.m_141937_(), point.z, impactSpeed);
                }
                point.y = minimumY;
                point.grounded = true;
            }
            double targetX = point.x;
            double targetY = point.y;
            double targetZ = point.z;
            // The cell range covers both the start and the end of the step, padded by the radius,
            // so cells crossed mid-step are tested too.
            int minX = Mth.m_14107_(Math.min(point.startX, targetX) - point.radius);
            int minY = Mth.m_14107_(Math.min(point.startY, targetY) - point.radius);
            int minZ = Mth.m_14107_(Math.min(point.startZ, targetZ) - point.radius);
            int maxX = Mth.m_14107_(Math.max(point.startX, targetX) + point.radius);
            int maxY = Mth.m_14107_(Math.max(point.startY, targetY) + point.radius);
            int maxZ = Mth.m_14107_(Math.max(point.startZ, targetZ) + point.radius);

            this.sweepBest.time = Double.POSITIVE_INFINITY;
            BoxRange range = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < range.count; index++) {
                AABB box = range.boxes[index];
                if (sweepSphere(point.startX, point.startY, point.startZ, targetX, targetY, targetZ,
                                point.radius, box, this.sweepCandidate)
                        && this.sweepCandidate.time < this.sweepBest.time) this.sweepBest.copy(this.sweepCandidate);
            }
            if (Double.isFinite(this.sweepBest.time)) {
                recordGroundImpact(minimumBodyImpactSpeed, point.startX, point.startY, point.startZ, targetX, targetY, targetZ, point.radius, this.sweepBest);
                // Backs off 0.0001 of the path so the sphere ends just short of the surface
                // instead of exactly on it.
                double travel = Math.max(0.0, this.sweepBest.time - 0.0001);
                point.x = lerp(point.startX, targetX, travel);
                point.y = lerp(point.startY, targetY, travel);
                point.z = lerp(point.startZ, targetZ, travel);
                // A normal with y above 0.55 counts as ground, which covers surfaces up to about
                // 56.6 degrees from horizontal.
                point.grounded |= this.sweepBest.ny > GROUND_NORMAL_Y;
                if (slide) {
                    slideFromContact(point.x, point.y, point.z, targetX, targetY, targetZ, point.radius);
                    point.x = this.slideX;
                    point.y = this.slideY;
                    point.z = this.slideZ;
                    point.grounded |= this.slideGrounded;
                }
            }
            // Runs whether or not the sweep hit anything.
            resolvePenetration(point);
        }

        void resolveProbe(Particle[] points, Probe probe) {
            resolveProbe(points, probe, Double.POSITIVE_INFINITY);
        }

        void resolveProbe(Particle[] points, Probe probe, double minimumBodyImpactSpeed) {
            resolveProbe(points, probe, minimumBodyImpactSpeed, false);
        }

        void resolveProbe(Particle[] points, Probe probe, double minimumBodyImpactSpeed,
                          boolean slide) {
            Particle first = points[probe.first];
            Particle second = points[probe.second];
            double secondWeight = probe.fraction;
            // fraction weights the second particle, so fraction 0.25 places the probe a quarter of
            // the way from first to second.
            double firstWeight = 1.0 - secondWeight;
            double denominator = probeDenominator(first, second, secondWeight);
            // At or below EPSILON the probe is skipped entirely, including its penetration pass.
            if (denominator <= EPSILON) return;
            double startX = first.startX * firstWeight + second.startX * secondWeight;
            double startY = first.startY * firstWeight + second.startY * secondWeight;
            double startZ = first.startZ * firstWeight + second.startZ * secondWeight;
            double targetX = first.x * firstWeight + second.x * secondWeight;
            double targetY = first.y * firstWeight + second.y * secondWeight;
            double targetZ = first.z * firstWeight + second.z * secondWeight;
            double radius = probe.radius;
            int minX = Mth.m_14107_(Math.min(startX, targetX) - radius);
            int minY = Mth.m_14107_(Math.min(startY, targetY) - radius);
            int minZ = Mth.m_14107_(Math.min(startZ, targetZ) - radius);
            int maxX = Mth.m_14107_(Math.max(startX, targetX) + radius);
            int maxY = Mth.m_14107_(Math.max(startY, targetY) + radius);
            int maxZ = Mth.m_14107_(Math.max(startZ, targetZ) + radius);
            this.sweepBest.time = Double.POSITIVE_INFINITY;
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                if (sweepSphere(startX, startY, startZ, targetX, targetY, targetZ,
                                radius, box, this.sweepCandidate)
                        && this.sweepCandidate.time < this.sweepBest.time) this.sweepBest.copy(this.sweepCandidate);
            }
            if (Double.isFinite(this.sweepBest.time)) {
                recordGroundImpact(minimumBodyImpactSpeed, startX, startY, startZ, targetX, targetY, targetZ, radius, this.sweepBest);
                double travel = Math.max(0.0, this.sweepBest.time - 0.0001);
                double contactX = lerp(startX, targetX, travel);
                double contactY = lerp(startY, targetY, travel);
                double contactZ = lerp(startZ, targetZ, travel);
                boolean grounded = this.sweepBest.ny > GROUND_NORMAL_Y;
                if (slide) {
                    slideFromContact(contactX, contactY, contactZ, targetX, targetY, targetZ, radius);
                    contactX = this.slideX;
                    contactY = this.slideY;
                    contactZ = this.slideZ;
                    grounded |= this.slideGrounded;
                }
                // The offset from the unconstrained target to the contact, or to the slid
                // position, is handed to moveProbe for both particles.
                moveProbe(first, second, secondWeight, denominator,
                        contactX - targetX,
                        contactY - targetY,
                        contactZ - targetZ);
                // Ground contact at the probe marks both endpoints grounded, so both get friction
                // in finish().
                if (grounded) {
                    first.grounded = true;
                    second.grounded = true;
                }
            }
            resolveProbePenetration(points, probe);
        }

        private static final int SLIDE_ITERATIONS = 3;

        // Removes the motion into the last contact plane and re-sweeps the rest; result goes to slideX/Y/Z.
        private void slideFromContact(double x, double y, double z, double targetX, double targetY, double targetZ,
                                      double radius) {
            // Reads the normal from sweepBest, so callers must leave the contact hit there. Each
            // pass overwrites it, and a pass with no hit takes the full remaining target and
            // stops.
            this.slideGrounded = false;
            for (int iteration = 0; iteration < SLIDE_ITERATIONS; iteration++) {
                double vx = targetX - x;
                double vy = targetY - y;
                double vz = targetZ - z;
                double intoSurface = vx * this.sweepBest.nx
                        + vy * this.sweepBest.ny
                        + vz * this.sweepBest.nz;
                // Only the part of the remaining motion that goes into the plane is removed;
                // motion leaving the plane is kept. Example: remaining (1, -1, 0) against normal
                // (0, 1, 0) becomes (1, 0, 0).
                targetX -= this.sweepBest.nx * Math.min(0.0, intoSurface);
                targetY -= this.sweepBest.ny * Math.min(0.0, intoSurface);
                targetZ -= this.sweepBest.nz * Math.min(0.0, intoSurface);
                int minX = Mth.m_14107_(Math.min(x, targetX) - radius);
                int minY = Mth.m_14107_(Math.min(y, targetY) - radius);
                int minZ = Mth.m_14107_(Math.min(z, targetZ) - radius);
                int maxX = Mth.m_14107_(Math.max(x, targetX) + radius);
                int maxY = Mth.m_14107_(Math.max(y, targetY) + radius);
                int maxZ = Mth.m_14107_(Math.max(z, targetZ) + radius);
                this.sweepBest.time = Double.POSITIVE_INFINITY;
                for (int bx = minX; bx <= maxX; bx++) {
                    for (int by = minY; by <= maxY; by++) {
                        for (int bz = minZ; bz <= maxZ; bz++) {
                            List<AABB> shapes = boxes(bx, by, bz);
                            for (int i = 0; i < shapes.size(); i++) {
                                AABB box = shapes.get(i);
                                if (sweepSphere(x, y, z, targetX, targetY, targetZ, radius,
                                        box, this.sweepCandidate)
                                        && this.sweepCandidate.time < this.sweepBest.time)
                                    this.sweepBest.copy(this.sweepCandidate);
                            }
                        }
                    }
                }
                if (!Double.isFinite(this.sweepBest.time)) {
                    x = targetX;
                    y = targetY;
                    z = targetZ;
                    break;
                }
                double travel = Math.max(0.0, this.sweepBest.time - 0.0001);
                x = lerp(x, targetX, travel);
                y = lerp(y, targetY, travel);
                z = lerp(z, targetZ, travel);
                this.slideGrounded |= this.sweepBest.ny > GROUND_NORMAL_Y;
            }
            this.slideX = x;
            this.slideY = y;
            this.slideZ = z;
        }

        private void recordGroundImpact(double minimumBodyImpactSpeed,
                                        double startX, double startY, double startZ,
                                        double targetX, double targetY, double targetZ,
                                        double radius, SweepHit hit) {
            if (this.bodyImpactRecorder == null || !Double.isFinite(minimumBodyImpactSpeed)) return;
            if (hit.ny <= GROUND_NORMAL_Y) return;
            double velocityX = (targetX - startX) / 0.05;
            double velocityY = (targetY - startY) / 0.05;
            double velocityZ = (targetZ - startZ) / 0.05;
            // Impact speed is the step velocity against the hit normal. Example: falling 0.5 in
            // one step onto a normal (0, 1, 0) gives vy -10 and impactSpeed 10.
            double impactSpeed = -(velocityX * hit.nx + velocityY * hit.ny
                    + velocityZ * hit.nz);
            if (impactSpeed < minimumBodyImpactSpeed) return;
            // Uses the raw hit time without the 0.0001 back-off. The recorded point is one radius
            // along the negative normal from the centre, on the sphere surface.
            double centerX = lerp(startX, targetX, hit.time);
            double centerY = lerp(startY, targetY, hit.time);
            double centerZ = lerp(startZ, targetZ, hit.time);
            this.bodyImpactRecorder.record(
                    centerX - hit.nx * radius,
                    centerY - hit.ny * radius,
                    centerZ - hit.nz * radius,
                    impactSpeed);
        }

        boolean translationClear(double startX, double startY, double startZ, double radius,
                                 double deltaX, double deltaY, double deltaZ) {
            // Any hit along the translation makes it not clear, whatever its time.
            BoxRange candidates = queryBoxes(Mth.m_14107_(Math.min(startX, startX + deltaX) - radius),
                    Mth.m_14107_(Math.min(startY, startY + deltaY) - radius),
                    Mth.m_14107_(Math.min(startZ, startZ + deltaZ) - radius),
                    Mth.m_14107_(Math.max(startX, startX + deltaX) + radius),
                    Mth.m_14107_(Math.max(startY, startY + deltaY) + radius),
                    Mth.m_14107_(Math.max(startZ, startZ + deltaZ) + radius));
            for (int index = 0; index < candidates.count; index++) {
                if (sweepSphere(startX, startY, startZ, startX + deltaX, startY + deltaY, startZ + deltaZ,
                                radius, candidates.boxes[index], this.sweepCandidate)) return false;
            }
            return true;
        }

        boolean intersects(Particle point, double tolerance) {
            // Penetration up to the tolerance is accepted; a negative tolerance counts as zero.
            double allowedPenetration = Math.max(0.0, tolerance);
            double minimumY = this.level.m_141937_() + point.radius;
            if (point.y < minimumY - allowedPenetration) return true;
            int minX = Mth.m_14107_(point.x - point.radius);
            int minY = Mth.m_14107_(point.y - point.radius);
            int minZ = Mth.m_14107_(point.z - point.radius);
            int maxX = Mth.m_14107_(point.x + point.radius);
            int maxY = Mth.m_14107_(point.y + point.radius);
            int maxZ = Mth.m_14107_(point.z + point.radius);
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);
            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                if (sphereCorrection(point.x, point.y, point.z, point.radius, box, this.correction)
                        && this.correction.depth > allowedPenetration) return true;
            }
            return false;
        }

        boolean intersectsProbe(Particle[] points, Probe probe, double tolerance) {
            Particle first = points[probe.first];
            Particle second = points[probe.second];
            double secondWeight = probe.fraction;
            double firstWeight = 1.0 - secondWeight;
            double x = first.x * firstWeight + second.x * secondWeight;
            double y = first.y * firstWeight + second.y * secondWeight;
            double z = first.z * firstWeight + second.z * secondWeight;
            double radius = probe.radius;
            double allowedPenetration = Math.max(0.0, tolerance);
            if (y < this.level.m_141937_() + radius - allowedPenetration) return true;
            int minX = Mth.m_14107_(x - radius);
            int minY = Mth.m_14107_(y - radius);
            int minZ = Mth.m_14107_(z - radius);
            int maxX = Mth.m_14107_(x + radius);
            int maxY = Mth.m_14107_(y + radius);
            int maxZ = Mth.m_14107_(z + radius);
            BoxRange candidates = queryBoxes(minX, minY, minZ, maxX, maxY, maxZ);

            for (int index = 0; index < candidates.count; index++) {
                AABB box = candidates.boxes[index];
                if (sphereCorrection(x, y, z, radius, box, this.correction)
                        && this.correction.depth > allowedPenetration) return true;
            }
            return false;
        }
    }

    /**
     * A sphere of the given radius placed at fraction along the segment from points[first] to
     * points[second].
     */
    private record Probe(int first, int second, double fraction, double radius) {
    }

    private static final class Correction {
        double nx;
        double ny;
        double nz;
        double depth;
    }

    private static final class SweepHit {
        /**
         * Fraction along the start-to-target path, used with lerp; positive infinity means no hit.
         */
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

}
