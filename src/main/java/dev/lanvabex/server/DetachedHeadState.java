/*
 * Holds the mutable per-head state shared by DetachedHeadInteractions: a burn state, an
 * environment cache seeded from a phase, the burial target and progress, throttle ticks, ash hits
 * and a collecting flag. The burn state and burial progress go into one NBT tag.
 */
package dev.lanvabex.server;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** Burn state plus explicit burial progress for an optional decapitated head. */
final class DetachedHeadState {
    final CorpseBurnState burn = new CorpseBurnState();
    final CorpseEnvironmentCache environment;
    BlockPos burialBlock;
    double surfaceY;
    int burialSteps;
    /**
     * Long.MIN_VALUE marks that no dig or hit has happened yet, so the first one is never
     * throttled.
     */
    long lastBurialTick = Long.MIN_VALUE;
    long lastHitTick = Long.MIN_VALUE;
    int ashHits;
    boolean collecting;

    DetachedHeadState(int initialPhase) {
        this.environment = new CorpseEnvironmentCache(initialPhase);
    }

    double depth() {
        // Each burial step sinks the head 0.2, so the 128-step limit reaches 25.6.
        return burialSteps * 0.2;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        burn.save(tag);
        tag.m_128405_("AshHits", ashHits);
        // Burial fields are written only when a burial block is set.
        if (burialBlock != null) {
            tag.m_128356_("Block", burialBlock.m_121878_());
            tag.m_128347_("SurfaceY", surfaceY);
            tag.m_128405_("Steps", burialSteps);
        }
        return tag;
    }

    void load(CompoundTag tag) {
        burn.load(tag);
        // Ash hits are clamped to 0..3, matching the three-hit removal in
        // DetachedHeadInteractions.
        ashHits = Math.max(0, Math.min(3, tag.m_128451_("AshHits")));
        if (tag.m_128441_("Block") && Double.isFinite(tag.m_128459_("SurfaceY"))) {
            burialBlock = BlockPos.m_122022_(tag.m_128454_("Block"));
            surfaceY = tag.m_128459_("SurfaceY");
            burialSteps = Math.max(0, Math.min(128, tag.m_128451_("Steps")));
            // A stored block with zero steps is dropped, so the head is not treated as already
            // being buried.
            if (burialSteps == 0) {
                burialBlock = null;
            }
        }
    }
}
