/*
 * Runs one step of harvesting a corpse's inventory into ash drops that are delivered to a
 * destination Container. collect prepares a new batch only when CorpseHopperLoot.hasSpace reports
 * room, then tries to move one pending item, and reports finished once the harvest is finished
 * with nothing left pending. prepare acts only when nothing is queued and harvest.ready(tick)
 * holds. It sets the quota from AshLootSampler.count, extracts sampled inventory stacks, appends
 * the random remains, queues everything and records the tick.
 */
package dev.lanvabex.server;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class CorpseAshHarvest {
    private CorpseAshHarvest() {
    }

    record CollectionStep(boolean prepared, boolean moved, boolean finished) {
    }

    static CollectionStep collect(CorpseInventory inventory, AshHarvestState harvest,
            ResourceLocation type, boolean skeleton, RandomSource random, long tick,
            Container destination) {
        // The && short-circuits, so prepare never runs without room in the destination.
        boolean prepared = CorpseHopperLoot.hasSpace(destination)
                && prepare(inventory, harvest, type, skeleton, random, tick);
        // Runs even when nothing new was prepared, so earlier batches keep draining.
        boolean moved = CorpseHopperLoot.moveOne(harvest.pending(), destination);
        return new CollectionStep(prepared, moved,
                harvest.finished() && !harvest.hasPending());
    }

    static boolean prepare(CorpseInventory inventory, AshHarvestState harvest,
            ResourceLocation type, boolean skeleton, RandomSource random, long tick) {
        if (harvest.hasPending() || !harvest.ready(tick)) return false;
        harvest.initialize(AshLootSampler.count(inventory.generalContainer(),
                inventory.equipmentContainer()));
        List<ItemStack> drops = AshLootSampler.extract(harvest.quota(), random.m_188505_(),
                inventory.generalContainer(), inventory.equipmentContainer());
        // Flesh is added only for corpses that aren't skeletons and whose type
        // AshRemainsPolicy.flesh accepts; bones depend only on the type, and the last item is
        // added on every prepare.
        if (!skeleton && AshRemainsPolicy.flesh(type)) {
            drops.add(new ItemStack(Items.f_42583_, 2 + random.m_188503_(4)));
        }
        if (AshRemainsPolicy.bones(type)) {
            drops.add(new ItemStack(Items.f_42500_, 2 + random.m_188503_(3)));
        }
        drops.add(new ItemStack(Items.f_42414_, 1 + random.m_188503_(3)));
        harvest.queue(drops);
        harvest.accepted(tick);
        return true;
    }
}
