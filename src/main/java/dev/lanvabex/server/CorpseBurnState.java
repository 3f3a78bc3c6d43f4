/*
 * Tracks how long a corpse has burned and whether it has turned to ash. advance runs once per
 * step: it applies water, fire and lava input to the remaining flame time, then ages the corpse
 * while it burns. Once burningTicks reaches ASH_TICKS the state is ashed for good and ignite no
 * longer lights it. ensureAshedAt stamps the ash time that expiryTime counts from, and save and
 * load persist all five fields.
 */
package dev.lanvabex.server;

import net.minecraft.nbt.CompoundTag;

public final class CorpseBurnState {

    /**
     * ASH_TICKS is both the number of burning ticks needed to ash and the flame time that ignite
     * sets. Dividing it by 100 gives the final visible stage, 18.
     */
    public static final int ASH_TICKS = 1_800;
    public static final int LAVA_TICKS = 200;

    private int burningTicks;
    private boolean ashed;
    private int fireTicks;
    private int visibleAshStage;
    private long ashedAt = -1L;

    /**
     * Records the ash time only once, and returns true only on the call that stamps it. A negative
     * time is stored as 0.
     */
    boolean ensureAshedAt(long gameTime) {
        if (!this.ashed || this.ashedAt >= 0L) return false;
        this.ashedAt = Math.max(0L, gameTime);
        return true;
    }

    /**
     * The setting counts in 1200-tick units. Example: ashed at tick 1000 with setting 5 expires at
     * tick 7000. A non-positive setting, or ash with no stamped time, never expires.
     */
    long expiryTime(int setting) {
        if (!this.ashed || this.ashedAt < 0L || setting <= 0) return Long.MAX_VALUE;
        return this.ashedAt + (long) setting * 1_200L;
    }

    public boolean burning() { return this.fireTicks > 0 && !this.ashed; }

    public void extinguish() { this.fireTicks = 0; }

    public void ignite() { if (!this.ashed) this.fireTicks = ASH_TICKS; }

    public boolean advance(boolean fire, boolean submerged) {
        return this.advance(fire, submerged, false);
    }

    /**
     * Water wins over fire: being submerged clears flame time even when fire or lava is present.
     * Lava ages the corpse 9 ticks per call and moves the visible stage in steps of 2. Flame time
     * counts down after the tick, and ashing clears it.
     */
    public boolean advance(boolean fire, boolean submerged, boolean lava) {
        if (submerged) this.fireTicks = 0;
        else if (fire || lava) this.ignite();
        boolean changed = this.tick(this.burning(), lava ? 9 : 1, lava ? 2 : 1);
        if (this.fireTicks > 0) this.fireTicks--;
        if (this.ashed) this.fireTicks = 0;
        return changed;
    }

    public boolean tick(boolean environmentalFire) {
        return this.tick(environmentalFire, 1, 1);
    }

    private boolean tick(boolean environmentalFire, int ageAdvance, int stageAdvance) {
        if (this.ashed) return false;
        if (environmentalFire) {
            this.burningTicks = Math.min(ASH_TICKS, this.burningTicks + ageAdvance);
            this.ashed = this.burningTicks == ASH_TICKS;
            // The visible stage advances once per 100 burning ticks, rounded down to a multiple of
            // stageAdvance, and never goes backwards. Example: 550 ticks gives stage 5 normally
            // but stage 4 under lava.
            int reached = this.burningTicks / (100 * stageAdvance) * stageAdvance;
            this.visibleAshStage = Math.max(this.visibleAshStage, reached);
        }
        return this.ashed;
    }

    public boolean ashed() { return this.ashed; }
    public int burningTicks() { return this.burningTicks; }
    public int ashStage() { return this.visibleAshStage; }

    public void save(CompoundTag tag) {
        tag.m_128405_("AshBurnTicks", this.burningTicks);
        tag.m_128379_("Ashed", this.ashed);
        tag.m_128405_("CorpseFireTicks", this.fireTicks);
        tag.m_128405_("AshVisibleStage", this.visibleAshStage);
        if (this.ashedAt >= 0L) tag.m_128356_("CorpseAshedAt", this.ashedAt);
    }

    public void load(CompoundTag tag) {
        // Loaded values are clamped to 0..1800. Reaching 1800 counts as ashed even if the flag was
        // not saved.
        this.burningTicks = Math.max(0, Math.min(ASH_TICKS, tag.m_128451_("AshBurnTicks")));
        this.ashed = tag.m_128471_("Ashed") || this.burningTicks == ASH_TICKS;
        // Tag type 4 is a long. A missing or differently typed stamp leaves ashedAt unset, so
        // ensureAshedAt can set it later.
        this.ashedAt = this.ashed && tag.m_128425_("CorpseAshedAt", 4)
                ? Math.max(-1L, tag.m_128454_("CorpseAshedAt")) : -1L;
        this.fireTicks = Math.max(0, Math.min(ASH_TICKS, tag.m_128451_("CorpseFireTicks")));
        if (this.ashed) this.fireTicks = 0;
        if (this.ashed) this.burningTicks = ASH_TICKS;
        // An ashed state shows stage 18. Otherwise a saved stage is kept only up to the stage that
        // burningTicks supports.
        this.visibleAshStage = this.ashed
                ? 18
                : (tag.m_128441_("AshVisibleStage")
                ? Math.max(0, Math.min(this.burningTicks / 100, tag.m_128451_("AshVisibleStage")))
                : this.burningTicks / 100);
    }
}
