/*
 * Records where an arrow sits in a corpse as bone-relative coordinates, and turns them back into
 * world positions whenever the caller supplies the corpse's current joint points. Every
 * world-space query rebuilds an orthonormal frame for one of six bone segments from the caller's
 * point lookup, so the stored offset follows the bone as it moves. attach picks the nearest
 * segment and converts a world hit and motion into that frame. tip, heading, placement and aim map
 * the stored values back to world space. save and load round-trip the fields through NBT, and the
 * constructor validates every instance.
 */
package dev.lanvabex;

import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A small projectile embedded in one authoritative corpse bone cuboid.
 */
public record CorpseArrow(UUID id, int part, Vec3 offset, Vec3 direction, boolean spectral, ItemStack recovery) {
    public static final int LIMIT = 32;

    /** Length of the arrow model from tip to tail. */
    public static final double MODEL_LENGTH = 0.9f;
    /** Distance from the tip back to the model's render origin. */
    public static final double MODEL_NOSE = MODEL_LENGTH * 0.25;

    /**
     * Index pairs into the caller's point lookup, giving six segments: the first index of a pair
     * is the segment's base and the second its end. part indexes this table.
     */
    private static final int[][] BONES = {
            {0, 1}, {2, 3}, {6, 4}, {9, 7}, {12, 10}, {15, 13}
    };

    /**
     * Rejects a part outside the table, non-finite vectors, lateral offsets beyond 4, a height
     * fraction outside 0 to 1, or a direction whose squared length lies outside 0.01 to 1.01. load
     * therefore also throws on a tag holding such values.
     */
    public CorpseArrow {
        if (part < 0 || part >= BONES.length || !finite(offset) || !finite(direction)
                || Math.abs(offset.f_82479_) > 4.0 || Math.abs(offset.f_82481_) > 4.0
                || offset.f_82480_ < 0.0 || offset.f_82480_ > 1.0
                || direction.m_82556_() < 0.01 || direction.m_82556_() > 1.01) {
            throw new IllegalArgumentException("Invalid corpse arrow attachment");
        }
        // Stores a copy of the stack reduced to a count of one, unless it is empty.
        recovery = recovery.m_41777_();
        if (!recovery.m_41619_()) recovery.m_41764_(1);
    }

    /**
     * Returns a fresh copy on each call, so callers cannot alter the stored stack through it.
     */
    public ItemStack recovery() {
        return recovery.m_41777_();
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    /**
     * Bone-local axes: up runs along the segment, right and front span its cross-section, and
     * length turns the stored height fraction into a distance.
     */
    public record Frame(Vec3 base, Vec3 up, Vec3 right, Vec3 front, double length) {
        /**
         * Projects a base-relative vector onto the three axes. This inverts world only because
         * frame builds the axes orthonormal.
         */
        Vec3 local(Vec3 point) {
            return new Vec3(point.m_82526_(right), point.m_82526_(up), point.m_82526_(front));
        }

        /**
         * Combines the axes without adding base, so callers add base themselves for points and
         * leave it off for directions.
         */
        Vec3 world(Vec3 point) {
            return right.m_82490_(point.f_82479_).m_82549_(up.m_82490_(point.f_82480_))
                    .m_82549_(front.m_82490_(point.f_82481_));
        }
    }

    /**
     * Takes up from the segment's two points and the side from points 4 and 7, or from points 3
     * and 18 for part 1 with disembodiedHead. The side loses its along-bone component and falls
     * back step by step if it collapses.
     */
    public static Frame frame(int part, IntFunction<Vec3> points, boolean disembodiedHead) {
        Vec3 base = points.apply(BONES[part][0]);
        Vec3 end = points.apply(BONES[part][1]);
        Vec3 up = end.m_82546_(base);
        double length = up.m_82553_();
        // With disembodiedHead, part 1 is rebuilt from points 3 and 17 instead, and its up axis
        // points from 17 towards 3.
        if (part == 1 && disembodiedHead) {
            base = points.apply(3);
            end = points.apply(17);
            up = base.m_82546_(end);
            length = up.m_82553_();
        }
        // A collapsed segment gets world up as its axis. The length is later floored at 1e-6, so
        // divisions by it stay finite.
        up = length < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : up.m_82490_(1.0 / length);
        Vec3 side = part == 1 && disembodiedHead
                ? points.apply(18).m_82546_(points.apply(3))
                : points.apply(7).m_82546_(points.apply(4));
        side = side.m_82546_(up.m_82490_(side.m_82526_(up)));
        // If the side is parallel to up, up crossed with the vector from point 1 to point 16 is
        // used, which is already perpendicular to up.
        if (side.m_82556_() < 1.0e-8) side = up.m_82537_(points.apply(16).m_82546_(points.apply(1)));
        if (side.m_82556_() < 1.0e-8) {
            // As a last resort the side is world X, or world Z when up lies within about 26
            // degrees of the X axis (|x| ≥ 0.9). For example, up (1,0,0) picks Z, which is then
            // orthogonalised against up.
            side = Math.abs(up.f_82479_) < 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 0.0, 1.0);
            side = side.m_82546_(up.m_82490_(side.m_82526_(up)));
        }
        side = side.m_82541_();
        return new Frame(base, up, side, side.m_82537_(up).m_82541_(), Math.max(1.0e-6, length));
    }

    public static CorpseArrow attach(UUID id, Vec3 hit, Vec3 motion, boolean spectral, ItemStack recovery,
                                     IntFunction<Vec3> points, boolean disembodiedHead) {
        // Picks the segment whose clamped closest point lies nearest the hit. On equal distances
        // the lower index wins, because only a strictly smaller distance replaces best.
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < BONES.length; i++) {
            Frame frame = frame(i, points, disembodiedHead);
            // The hit's projection onto the axis, as a fraction of length, is clamped to 0..1 so
            // points past either end measure to the nearest endpoint. For example, a projection of
            // 1.5 on a bone of length 1 clamps to 1.
            double y = Math.max(0.0, Math.min(1.0, hit.m_82546_(frame.base).m_82526_(frame.up) / frame.length));
            double distance = hit.m_82557_(frame.base.m_82549_(frame.up.m_82490_(y * frame.length)));
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return attachToPart(id, best, hit, motion, spectral, recovery, points, disembodiedHead);
    }

    public static CorpseArrow attachToPart(UUID id, int part, Vec3 hit, Vec3 motion, boolean spectral, ItemStack recovery,
                                            IntFunction<Vec3> points, boolean disembodiedHead) {
        Frame frame = frame(part, points, disembodiedHead);
        Vec3 local = frame.local(hit.m_82546_(frame.base));
        // Lateral coordinates are clamped to ±4 and height becomes a 0..1 fraction of the bone,
        // matching the constructor's limits so hits far off the bone do not throw.
        Vec3 offset = new Vec3(Math.max(-4.0, Math.min(4.0, local.f_82479_)),
                Math.max(0.0, Math.min(1.0, local.f_82480_ / frame.length)),
                Math.max(-4.0, Math.min(4.0, local.f_82481_)));
        // A near-zero motion falls back to the frame's front. Expressing the normalised world
        // direction in orthonormal local axes keeps it at unit length, inside the constructor's
        // range.
        Vec3 front = motion.m_82556_() < 1.0e-8 ? frame.front : motion.m_82541_();
        return new CorpseArrow(id, part, offset, frame.local(front), spectral, recovery);
    }

    /**
     * Returns the unsunk attachment point, mapping the raw offset straight back to world space,
     * unlike the tip that placement pulls inward.
     */
    public Vec3 tip(IntFunction<Vec3> points, boolean disembodiedHead) {
        Frame frame = frame(part, points, disembodiedHead);
        return frame.base.m_82549_(frame.world(new Vec3(offset.f_82479_, offset.f_82480_ * frame.length, offset.f_82481_)));
    }

    public Vec3 heading(IntFunction<Vec3> points, boolean disembodiedHead) {
        // Rotates the stored local direction back to world space with the current axes, so it
        // turns with the bone.
        return frame(part, points, disembodiedHead).world(direction).m_82541_();
    }

    public record Placement(Vec3 tip, Vec3 tail, Vec3 heading, Vec3 renderOrigin) {}

    /** Resolves the world tip, tail and render origin, with the tip pulled slightly inside the bone surface. */
    public Placement placement(IntFunction<Vec3> points, boolean disembodiedHead) {
        Frame frame = frame(part, points, disembodiedHead);
        // Cross-section size scales with the distance between points 4 and 7, floored at 0.06. The
        // bone is treated as an ellipse with per-part half-widths.
        double scale = Math.max(0.06, points.apply(4).m_82554_(points.apply(7)));
        double rightExtent = scale * (part <= 1 ? 0.4 : 0.2);
        double frontExtent = scale * (part == 0 ? 0.2 : part == 1 ? 0.4 : 0.2);
        double radial = Math.hypot(offset.f_82479_, offset.f_82481_);
        double scaleToSurface = 1.0;
        if (radial > 1.0e-8) {
            // Gives the ellipse's radius along the offset's direction. Example: scale 0.5 and part
            // 0 give extents 0.2 and 0.1, so an offset of x 0.3, z 0 yields a surface radius of
            // 0.2, sunk to 0.1, and the tip moves to x 0.1.
            double surfaceRadial = radial / Math.hypot(offset.f_82479_ / rightExtent, offset.f_82481_ / frontExtent);
            // Sink up to 0.1 below the surface, keeping at least a quarter of the surface radius.
            surfaceRadial = Math.max(surfaceRadial * 0.25, surfaceRadial - 0.10);
            // Capping at 1 means offsets already inside the sunk radius are never pushed outward.
            scaleToSurface = Math.min(1.0, surfaceRadial / radial);
        }
        Vec3 modelTip = frame.base.m_82549_(frame.world(new Vec3(offset.f_82479_ * scaleToSurface,
                offset.f_82480_ * frame.length, offset.f_82481_ * scaleToSurface)));
        Vec3 heading = frame.world(direction).m_82541_();
        return new Placement(modelTip, modelTip.m_82546_(heading.m_82490_(MODEL_LENGTH)),
                heading, modelTip.m_82546_(heading.m_82490_(MODEL_NOSE)));
    }

    /**
     * Goes through placement, so the tail follows the sunk tip rather than the one from tip().
     */
    public Vec3 tail(IntFunction<Vec3> points, boolean disembodiedHead) {
        return placement(points, disembodiedHead).tail;
    }

    /**
     * Tests the segment from→to against seven cubes, 0.24 wide, spaced evenly from tail to tip. It
     * returns the hit point closest to from, or empty if no cube is crossed.
     */
    public Optional<Vec3> aim(Vec3 from, Vec3 to, IntFunction<Vec3> points, boolean disembodiedHead) {
        Placement placement = placement(points, disembodiedHead);
        Vec3 tip = placement.tip;
        Vec3 tail = placement.tail;
        Vec3 delta = tip.m_82546_(tail);
        Optional<Vec3> best = Optional.empty();
        for (int i = 0; i <= 6; i++) {
            Vec3 point = tail.m_82549_(delta.m_82490_(i / 6.0));
            Optional<Vec3> hit = new AABB(point.f_82479_ - 0.12, point.f_82480_ - 0.12, point.f_82481_ - 0.12,
                    point.f_82479_ + 0.12, point.f_82480_ + 0.12, point.f_82481_ + 0.12).m_82371_(from, to);
            if (hit.isPresent() && (best.isEmpty() || from.m_82557_(hit.get()) < from.m_82557_(best.get()))) {
                best = hit;
            }
        }
        return best;
    }

    public CompoundTag save() {
        // load reads these same keys, so renaming one stops earlier saved tags from loading
        // correctly.
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Id", id);
        tag.m_128405_("Part", part);
        tag.m_128347_("X", offset.f_82479_);
        tag.m_128347_("Y", offset.f_82480_);
        tag.m_128347_("Z", offset.f_82481_);
        tag.m_128347_("DX", direction.f_82479_);
        tag.m_128347_("DY", direction.f_82480_);
        tag.m_128347_("DZ", direction.f_82481_);
        tag.m_128379_("Spectral", spectral);
        tag.m_128365_("Recovery", recovery.m_41739_(new CompoundTag()));
        return tag;
    }

    public static CorpseArrow load(CompoundTag tag) {
        // Builds the arrow through the validating constructor, so a tag whose values fall outside
        // its limits throws IllegalArgumentException instead of yielding an arrow.
        return new CorpseArrow(tag.m_128342_("Id"), tag.m_128451_("Part"),
                new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")),
                new Vec3(tag.m_128459_("DX"), tag.m_128459_("DY"), tag.m_128459_("DZ")),
                tag.m_128471_("Spectral"), ItemStack.m_41712_(tag.m_128469_("Recovery")));
    }
}
