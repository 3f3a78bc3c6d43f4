/*
 * Decides whether a non-player corpse can be harvested and in which mode, and stores the choice.
 * capture runs with the dying entity. Villager, raider, zombie and skeleton classes, and the
 * human, rotten and skeleton tags, leave the mode NONE. Chickens, rabbits, fish and the whole-loot
 * tag set WHOLE, while animal and flesh types become candidates. finishDeath runs once: it
 * promotes a candidate to ANIMAL when meat is present and records whether there was loot.
 * emptyAfterLoot then reports when a harvestable corpse that had loot has been emptied. load
 * restores saved fields or infers them for saves without them.
 */
package dev.lanvabex.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;

/** Persistent record of whether a non-player corpse can be harvested, and how. */
final class CorpseLootHarvest {
    /**
     * NONE means not harvestable, and the other two modes both count as harvestable.
     */
    enum Mode {
        NONE,
        ANIMAL,
        WHOLE
    }

    private Mode mode = Mode.NONE;
    private boolean animalCandidate;
    private boolean finalized;
    private boolean hadLoot;

    boolean whole() {
        return mode == Mode.WHOLE;
    }

    boolean finalized() {
        return finalized;
    }

    boolean harvestable() {
        return mode != Mode.NONE;
    }

    void capture(ServerCorpseRecord corpse, LivingEntity source, boolean captureLoot) {
        // In these cases every field keeps its previous value.
        if (!captureLoot || corpse.isPlayerCorpse() || source instanceof Player) return;
        EntityType<?> type = source.m_6095_();
        if (source instanceof AbstractVillager || source instanceof Raider || source instanceof Zombie
                || source instanceof AbstractSkeleton || tagged(type, "corpse_humans")
                || tagged(type, "corpse_rotten_creatures") || tagged(type, "corpse_skeletons")) return;
        if (source instanceof Chicken || source instanceof Rabbit || source instanceof AbstractFish
                || tagged(type, "corpse_whole_loot")) mode = Mode.WHOLE;
        // The candidate flag is also set for WHOLE types, but finishDeath promotes only from NONE,
        // so WHOLE is kept.
        animalCandidate = source instanceof Animal || source instanceof WaterAnimal
                || tagged(type, "corpse_animals") || tagged(type, "corpse_flesh");
        // These tags opt a type out of flesh harvesting.
        if (tagged(type, "no_corpse_flesh") || tagged(type, "no_ash_rotten_flesh"))
            animalCandidate = false;
    }

    /**
     * Later calls return at once, so the mode and hadLoot reflect the first call only.
     */
    void finishDeath(ServerCorpseRecord corpse) {
        if (finalized) return;
        if (animalCandidate && mode == Mode.NONE
                && (hasMeat(corpse.inventory()) || corpse.biology().fallbackMeat != null))
            mode = Mode.ANIMAL;
        finalized = true;
        hadLoot = !corpse.inventory().isEmpty();
    }

    boolean emptyAfterLoot(CorpseInventory inventory) {
        // Never true before finishDeath, or for a corpse that held nothing when it died.
        return finalized && hadLoot && harvestable() && inventory.isEmpty();
    }

    void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Mode", mode.name());
        tag.m_128379_("AnimalCandidate", animalCandidate);
        tag.m_128379_("Finalized", finalized);
        tag.m_128379_("HadLoot", hadLoot);
        root.m_128365_("LootHarvest", tag);
    }

    void load(CompoundTag root, ServerCorpseRecord corpse) {
        // Player corpses keep the defaults, so they are never harvestable.
        if (corpse.isPlayerCorpse()) return;
        // 10 is the compound tag type.
        if (root.m_128425_("LootHarvest", 10)) {
            CompoundTag tag = root.m_128469_("LootHarvest");
            try {
                mode = Mode.valueOf(tag.m_128461_("Mode"));
            } catch (IllegalArgumentException ignored) {
                // Any stored name that matches no constant falls back to NONE.
                mode = Mode.NONE;
            }
            animalCandidate = tag.m_128471_("AnimalCandidate");
            finalized = tag.m_128471_("Finalized");
            hadLoot = tag.m_128471_("HadLoot");
            return;
        }

        // Saves without harvest data: infer the mode from the entity type and biology.
        EntityType<?> type = BuiltInRegistries.f_256780_
                .m_6612_(corpse.spawnPacket().entityType()).orElse(null);
        if (type != null && wholeType(type)) mode = Mode.WHOLE;
        else if (corpse.biology().kind == CorpseBiologyState.Kind.ANIMAL
                && (hasMeat(corpse.inventory()) || corpse.biology().fallbackMeat != null))
            mode = Mode.ANIMAL;
        finalized = true;
        // An inferred ANIMAL mode counts as having had loot. Such a corpse loaded with an empty
        // inventory therefore satisfies emptyAfterLoot at once.
        hadLoot = !corpse.inventory().isEmpty() || mode == Mode.ANIMAL;
    }

    /**
     * Six fixed entity types plus the whole-loot tag, used only when inferring a mode for saves
     * without harvest data.
     */
    private static boolean wholeType(EntityType<?> type) {
        return type == EntityType.f_20555_ || type == EntityType.f_20517_ || type == EntityType.f_20556_
                || type == EntityType.f_20519_ || type == EntityType.f_20516_
                || type == EntityType.f_20489_ || tagged(type, "corpse_whole_loot");
    }

    private static boolean hasMeat(CorpseInventory inventory) {
        // Scans every general index, arrow rows included, through getGeneralItem.
        for (int slot = 0; slot < inventory.generalSlotCount(); slot++)
            if (CorpseBiologyLoot.isMeat(inventory.getGeneralItem(slot))) return true;
        return false;
    }

    /**
     * Checks a tag under the corpsebound namespace with the given path.
     */
    private static boolean tagged(EntityType<?> type, String path) {
        return type.m_204039_(TagKey.m_203882_(Registries.f_256939_,
            ResourceLocation.fromNamespaceAndPath("corpsebound", path)));
    }
}
