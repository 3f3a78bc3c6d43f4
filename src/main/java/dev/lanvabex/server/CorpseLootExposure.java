/*
 * Keeps one corpse's running item count and turns it into a tier: 1 plus the count divided by
 * itemsPerFly and rounded up, capped at limit. For example, 10 items at 4 per fly give 1 + 3 = 4.
 * account raises the recorded tier to the current desired tier, and additional reports the gap
 * above it until account is called. Both values survive save and load.
 */
package dev.lanvabex.server;

import net.minecraft.nbt.CompoundTag;

/** Per-corpse loot-exposure swarm allocator. */
final class CorpseLootExposure {
    private long netItems;
    private int accountedTier;

    /**
     * Adds the difference, negative values included, clamping the step and the total so the count
     * stays between 0 and Integer.MAX_VALUE.
     */
    void removed(long difference) {
        netItems = Math.max(0L, Math.min(Integer.MAX_VALUE,
            netItems + Math.max(-Integer.MAX_VALUE, Math.min(Integer.MAX_VALUE, difference))));
    }

    int desiredTier(int itemsPerFly, int limit) {
        return (int) Math.min(Math.max(1, limit),
            1L + (netItems + Math.max(1, itemsPerFly) - 1L) / Math.max(1, itemsPerFly));
    }

    int additional(int itemsPerFly, int limit) {
        return Math.max(0, desiredTier(itemsPerFly, limit) - accountedTier);
    }

    void account(int itemsPerFly, int limit) {
        accountedTier = Math.max(accountedTier, desiredTier(itemsPerFly, limit));
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("NetItems", netItems);
        tag.m_128405_("AccountedTier", accountedTier);
        return tag;
    }

    static CorpseLootExposure load(CompoundTag tag) {
        CorpseLootExposure exposure = new CorpseLootExposure();
        exposure.netItems = Math.max(0L, Math.min(Integer.MAX_VALUE, tag.m_128454_("NetItems")));
        // A loaded tier is clamped to between 0 and 64.
        exposure.accountedTier = Math.max(0, Math.min(64, tag.m_128451_("AccountedTier")));
        return exposure;
    }
}
