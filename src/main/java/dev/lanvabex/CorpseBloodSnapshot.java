package dev.lanvabex;

import java.util.Arrays;

/**
 * Immutable, network/storage-friendly wound state for one corpse.
 *
 * <p>Each body region stores one byte holding the bleed tier (low seven bits) plus an
 * actively-bleeding flag (high bit), and one byte of staining alpha (quantized in 1/255 steps).</p>
 */
public final class CorpseBloodSnapshot {
    public enum Region {
        HEAD,
        TORSO,
        LEFT_ARM,
        RIGHT_ARM,
        LEFT_LEG,
        RIGHT_LEG
    }

    private static final int TIER_MASK = 0x7F;
    private static final int ACTIVE_MASK = 0x80;
    /**
     * Each region takes two bytes: tier plus flag at ordinal*2, alpha at ordinal*2+1. Six regions
     * give 12 bytes. Reordering or adding Region constants changes how stored payloads decode.
     */
    public static final int ENCODED_SIZE = Region.values().length * 2;
    public static final CorpseBloodSnapshot NONE = new CorpseBloodSnapshot(new byte[ENCODED_SIZE], false);

    private final byte[] encoded;
    private final boolean visible;

    /**
     * With copy false, the snapshot takes the caller's array as its own, so only pass arrays
     * nothing else holds. A region counts as visible only when both its tier and its alpha are
     * nonzero; the active flag alone does not count.
     */
    private CorpseBloodSnapshot(byte[] encoded, boolean copy) {
        this.encoded = copy ? Arrays.copyOf(encoded, ENCODED_SIZE) : encoded;
        boolean anyVisible = false;
        for (Region region : Region.values()) {
            if (tier(encoded, region) > 0 && alphaByte(encoded, region) > 0) {
                anyVisible = true;
                break;
            }
        }
        this.visible = anyVisible;
    }

    /** Decoder for a complete, validated network/NBT payload. Invalid input becomes {@link #NONE}. */
    public static CorpseBloodSnapshot decode(byte[] encoded) {
        if (encoded == null || encoded.length != ENCODED_SIZE) return NONE;
        CorpseBloodSnapshot snapshot = new CorpseBloodSnapshot(encoded, true);
        // Snapshots with nothing visible collapse to the shared empty instance.
        return snapshot.visible ? snapshot : NONE;
    }

    /** Encoder with no region flagged as actively bleeding. */
    public static CorpseBloodSnapshot of(int[] tiers, float[] alphas) {
        return of(tiers, alphas, new boolean[Region.values().length]);
    }

    /** Encoder that keeps the actively-bleeding flag separate from the stain tier and alpha. */
    public static CorpseBloodSnapshot of(int[] tiers, float[] alphas, boolean[] activelyBleeding) {
        if (tiers == null || alphas == null
                || tiers.length != Region.values().length
                || alphas.length != Region.values().length
                || activelyBleeding == null
                || activelyBleeding.length != Region.values().length) return NONE;
        byte[] out = new byte[ENCODED_SIZE];
        for (Region region : Region.values()) {
            int ordinal = region.ordinal();
            // The tier is clamped to 0..127 so it can never spill into the active bit.
            int tier = Math.max(0, Math.min(TIER_MASK, tiers[ordinal]));
            float alpha = Float.isFinite(alphas[ordinal]) ? Math.max(0f, Math.min(1f, alphas[ordinal])) : 0f;
            out[ordinal * 2] = (byte) (tier | (activelyBleeding[ordinal] ? ACTIVE_MASK : 0));
            // Alpha is stored as an unsigned step, so 0.5 becomes round(127.5) = 128 and reads
            // back as about 0.502. A non-finite alpha is stored as 0.
            out[ordinal * 2 + 1] = (byte) Math.round(alpha * 255f);
        }
        CorpseBloodSnapshot snapshot = new CorpseBloodSnapshot(out, false);
        // A snapshot whose only content is active flags collapses to NONE, and those flags are
        // lost.
        return snapshot.visible ? snapshot : NONE;
    }

    public boolean isVisible() { return visible; }

    public int tier(Region region) { return region == null ? 0 : tier(encoded, region); }

    public float alpha(Region region) { return region == null ? 0f : alphaByte(encoded, region) / 255f; }

    /** Whether the region was flagged as actively bleeding. */
    public boolean active(Region region) {
        return region != null && (Byte.toUnsignedInt(encoded[region.ordinal() * 2]) & ACTIVE_MASK) != 0;
    }

    /** Defensive copy of the encoded bytes. */
    public byte[] toByteArray() { return Arrays.copyOf(encoded, ENCODED_SIZE); }

    private static int tier(byte[] encoded, Region region) {
        return Byte.toUnsignedInt(encoded[region.ordinal() * 2]) & TIER_MASK;
    }

    private static int alphaByte(byte[] encoded, Region region) {
        return Byte.toUnsignedInt(encoded[region.ordinal() * 2 + 1]);
    }
}
