/*
 * Holds the saved state of one buried grave (its id, dimension, burial block and the item stacks
 * still in it) and converts it to and from an NBT compound. The constructor, items() and
 * removeAllItems each pass stacks through copyNonEmpty, so the record never shares stack objects
 * with its callers. removeAllItems hands the loot out once and leaves the record empty. The
 * RecordType marker lets isSavedGrave tell these compounds apart from other saved data before
 * loadPersistent tries to read them.
 */
package dev.lanvabex.server;

import dev.lanvabex.LanvaBex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Persisted model for a buried grave and its remaining loot. */
final class BuriedGraveRecord {
    /**
     * Marker written under RecordType; isSavedGrave accepts only compounds carrying this exact
     * string.
     */
    private static final String RECORD_TYPE = "BuriedGraveLoot";

    private final UUID graveId;
    private final ResourceKey<Level> dimension;
    private final BlockPos burialBlock;
    /**
     * Changed only by removeAllItems; each held stack is the record's own copy.
     */
    private final List<ItemStack> items;

    BuriedGraveRecord(UUID graveId, ResourceKey<Level> dimension, BlockPos burialBlock, List<ItemStack> items) {
        this.graveId = Objects.requireNonNull(graveId, "graveId");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.burialBlock = Objects.requireNonNull(burialBlock, "burialBlock").m_7949_();
        this.items = copyNonEmpty(items);
    }

    UUID graveId() { return graveId; }
    ResourceKey<Level> dimension() { return dimension; }
    BlockPos block() { return burialBlock; }
    /**
     * Returns a fresh copy on every call, so edits to the result leave the record unchanged.
     */
    List<ItemStack> items() { return copyNonEmpty(items); }

    CompoundTag savePersistent() {
        CompoundTag root = new CompoundTag();
        root.m_128359_("RecordType", RECORD_TYPE);
        // The id goes under CorpseId, the key that loadPersistent and its error log read back.
        root.m_128362_("CorpseId", graveId);
        root.m_128359_("Dimension", dimension.m_135782_().toString());
        root.m_128356_("BurialBlock", burialBlock.m_121878_());

        ListTag savedItems = new ListTag();
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) {
                savedItems.add(stack.m_41739_(new CompoundTag()));
            }
        }
        root.m_128365_("Items", savedItems);
        return root;
    }

    // Tag type ids: 4 long, 8 string, 9 list, 10 compound
    static boolean isSavedGrave(@Nullable CompoundTag root) {
        return root != null && root.m_128425_("RecordType", 8)
                && RECORD_TYPE.equals(root.m_128461_("RecordType"));
    }

    @Nullable
    static BuriedGraveRecord loadPersistent(@Nullable CompoundTag root) {
        if (!isSavedGrave(root)) return null;
        try {
            // Any missing or mistyped key jumps to the outer catch, so one damaged record yields
            // null instead of breaking the loading of other graves.
            if (!root.m_128403_("CorpseId") || !root.m_128425_("Dimension", 8)
                    || !root.m_128425_("BurialBlock", 4) || !root.m_128425_("Items", 9)) {
                throw new IllegalArgumentException("Missing required grave data");
            }
            UUID corpseId = root.m_128342_("CorpseId");
            ResourceLocation dimensionId = ResourceLocation.m_135820_(root.m_128461_("Dimension"));
            if (dimensionId == null) throw new IllegalArgumentException("Invalid grave dimension");
            ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            BlockPos burialBlock = BlockPos.m_122022_(root.m_128454_("BurialBlock"));

            List<ItemStack> items = new ArrayList<>();
            ListTag savedItems = root.m_128437_("Items", 10);
            for (int index = 0; index < savedItems.size(); index++) {
                // A bad item entry is logged and skipped; the grave still loads with its remaining
                // stacks.
                try {
                    ItemStack stack = ItemStack.m_41712_(savedItems.m_128728_(index));
                    if (!stack.m_41619_()) items.add(stack.m_41777_());
                } catch (RuntimeException invalidItem) {
                    LanvaBex.LOGGER.error("Skipping unreadable item in buried grave {} entry {}",
                            corpseId, index, invalidItem);
                }
            }
            return new BuriedGraveRecord(corpseId, dimension, burialBlock, items);
        } catch (RuntimeException exception) {
            LanvaBex.LOGGER.error("Could not restore buried grave {}; preserving other grave records",
                    root != null && root.m_128403_("CorpseId") ? root.m_128342_("CorpseId") : "<unknown>",
                    exception);
            return null;
        }
    }

    /** Removes every grave item and returns copies of them. */
    List<ItemStack> removeAllItems() {
        // Copies are taken before clearing, so a second call returns an empty list.
        List<ItemStack> removed = copyNonEmpty(items);
        items.clear();
        return removed;
    }

    /**
     * A null source gives an empty list, and null stacks are skipped rather than throwing.
     */
    private static List<ItemStack> copyNonEmpty(@Nullable List<ItemStack> source) {
        List<ItemStack> copy = new ArrayList<>();
        if (source == null) return copy;
        for (ItemStack stack : source) {
            if (stack != null && !stack.m_41619_()) copy.add(stack.m_41777_());
        }
        return copy;
    }
}
