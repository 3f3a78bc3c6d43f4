/*
 * Records a block anchor and a tether length for a corpse and stores them in a FixedTether
 * compound. The constructor clamps the length into 0.25..8, while load rejects out-of-range data
 * outright. Neck tethers saved under older layout numbers get their default length raised on load.
 */
package dev.lanvabex.server;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/** Fixed block anchor and tether length, persisted in NBT. */
record FixedCorpseTether(BlockPos block, double length, boolean neck) {
    FixedCorpseTether {
        block = block.m_7949_();
        // Non-finite lengths become 1.25, and finite ones are clamped to 0.25..8.
        length = Double.isFinite(length) ? Math.max(0.25, Math.min(8.0, length)) : 1.25;
    }

    Vec3 anchor() {
        // The anchor is offset 0.5 on x and z and 0.75 on y from the block's minimum corner.
        return Vec3.m_82528_(block).m_82520_(0.5, 0.75, 0.5);
    }

    void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Block", block.m_121878_());
        tag.m_128347_("Length", length);
        tag.m_128379_("Neck", neck);
        // Layout 3 is written so the neck upgrades in load are not applied again to data saved
        // here.
        tag.m_128405_("Layout", 3);
        root.m_128365_("FixedTether", tag);
    }

    static FixedCorpseTether load(CompoundTag root) {
        if (!root.m_128425_("FixedTether", Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag tag = root.m_128469_("FixedTether");
        if (!tag.m_128425_("Block", Tag.TAG_LONG) || !tag.m_128425_("Length", Tag.TAG_DOUBLE)) {
            return null;
        }
        BlockPos block = BlockPos.m_122022_(tag.m_128454_("Block"));
        double length = tag.m_128459_("Length");
        // Unlike the constructor, load rejects bad lengths or x or z beyond 30,000,000 instead of
        // clamping them.
        if (!Double.isFinite(length) || length < 0.25 || length > 8.0
            || Math.abs((long) block.m_123341_()) > 30_000_000L || Math.abs((long) block.m_123343_()) > 30_000_000L) {
            return null;
        }
        boolean neck = tag.m_128471_("Neck");
        // The upgrades chain for older neck data. Layout 1 with length 1.25 becomes 1.75 and then
        // 2.8, layout 2 with 1.75 becomes 2.8, and other lengths stay as they are.
        if (neck && tag.m_128451_("Layout") < 2 && Math.abs(length - 1.25) < 1.0E-8) {
            length = 1.75;
        }
        if (neck && tag.m_128451_("Layout") < 3 && Math.abs(length - 1.75) < 1.0E-8) {
            length = 2.8;
        }
        return new FixedCorpseTether(block, length, neck);
    }
}
