/*
 * Holds player corpse records as one NBT list, read from and written back under the "Corpses" key
 * of the root tag. replace swaps the whole list and then calls m_77762_.
 */
package dev.lanvabex.server;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Durable player-corpse records.
 */
final class CorpseSavedData extends SavedData {
    static final String NAME = "lanvabex_player_corpses";

    private ListTag records = new ListTag();

    static CorpseSavedData load(CompoundTag root) {
        CorpseSavedData data = new CorpseSavedData();
        data.records = root.m_128437_("Corpses", Tag.TAG_COMPOUND).m_6426_();
        return data;
    }

    ListTag records() {
        return records.m_6426_();
    }

    /**
     * Hands the held list itself to the manager during load, unlike records(), which returns
     * m_6426_ of it.
     */
    Iterable<Tag> recordsForManagerLoad() {
        return records;
    }

    void replace(ListTag records) {
        this.records = records;
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128365_("Corpses", records);
        return root;
    }
}
