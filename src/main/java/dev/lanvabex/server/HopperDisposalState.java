package dev.lanvabex.server;

import net.minecraft.nbt.CompoundTag;

/** Counts ticks spent collecting in a hopper; gaps longer than 8 ticks are not counted. */
final class HopperDisposalState {
    static final int DISPOSAL_TICKS = 200;

    private int ticks;
    private long lastObservedTick = -1;

    /** Accumulates elapsed contact time and returns true once DISPOSAL_TICKS is reached. */
    boolean advance(boolean inside, long currentTick) {
        if (!inside) {
            lastObservedTick = -1L;
            return false;
        }
        // Only forward gaps of 1–8 ticks count. Seeing the head at ticks 10 then 14 adds 4. A
        // longer gap or a backwards clock only resets the baseline.
        if (lastObservedTick >= 0L && currentTick > lastObservedTick && currentTick - lastObservedTick <= 8L) {
            ticks = Math.min(DISPOSAL_TICKS, ticks + (int) (currentTick - lastObservedTick));
        }
        lastObservedTick = currentTick;
        return ticks >= DISPOSAL_TICKS;
    }

    int ticks() {
        return ticks;
    }

    void save(CompoundTag tag) {
        tag.m_128405_("HopperDisposalTicks", ticks);
    }

    void load(CompoundTag tag) {
        // The last observed tick is not saved, so after load counting resumes from the second
        // observed tick.
        ticks = Math.max(0, Math.min(DISPOSAL_TICKS, tag.m_128451_("HopperDisposalTicks")));
        lastObservedTick = -1L;
    }
}
