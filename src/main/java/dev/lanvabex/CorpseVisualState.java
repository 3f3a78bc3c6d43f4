package dev.lanvabex;

/** Ragdoll appearance: decay stage, death cause and flag bits. */
public record CorpseVisualState(int decayStage, CorpseDeathCause cause, int flags) {
    public static final int FLESH = 1;
    public static final int BLOOD = 1 << 1;
    /** The blood does not come from this corpse's own death. */
    public static final int EXTERNAL_BLOOD = 1 << 2;
    public static final CorpseVisualState NONE = new CorpseVisualState(0, CorpseDeathCause.UNKNOWN, 0);

    /**
     * Every instance is normalised: decay is clamped to 0..4, a null cause becomes UNKNOWN, and
     * unknown flag bits are dropped.
     */
    public CorpseVisualState {
        decayStage = Math.max(0, Math.min(4, decayStage));
        cause = cause == null ? CorpseDeathCause.UNKNOWN : cause;
        flags &= FLESH | BLOOD | EXTERNAL_BLOOD;
    }

    public boolean flesh() {
        return (flags & FLESH) != 0;
    }

    public boolean blood() {
        return (flags & BLOOD) != 0;
    }

    /** Blood caused by this corpse's own bloody death cause. */
    public boolean ownBlood() {
        // Needs BLOOD set, EXTERNAL_BLOOD clear and a bloody cause; BLOOD alone is not enough.
        return blood() && (flags & EXTERNAL_BLOOD) == 0 && cause.bloody();
    }
}
