/*
 * Checks the biological loot a corpse gains at death and its one-time spoiling. Counts scale with
 * the creature and config multipliers, babies and burning deaths change what is given, and fresh
 * decay turns meat into f_42583_. Game tests kill spawned mobs and read the server record through
 * ServerCorpseManager; the other tests call CorpseBiologyLoot and CorpseMeatSources directly, with
 * a seeded random or the test loot tables.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CorpseBiologyTest {
    /** A cow's corpse holds scaled meat, bones and hides; at fresh decay its meat spoils and a human gains rotten flesh, once. */
    @Test
    void corpsesFillWithBiologicalLootThenSpoilOnce() {
        try (TestGame game = new TestGame()) {
            ServerCorpseRecord cow = record(game, game.kill(game.spawn(EntityType.f_20557_, 3.5, 64, 0.5)));
            ServerCorpseRecord witch = record(game, game.kill(game.spawn(EntityType.WITCH, 3.5, 64, 6.5)));
            // A cow's max health 10 over the baseline 10, times the cow multiplier 1.5, scales meat and bones by 1.5.
            int beef = count(cow, Items.f_42579_);
            assertBetween(48, 96, beef);
            assertBetween(12, 48, count(cow, Items.f_42500_));
            assertBetween(16, 32, count(cow, Items.f_42454_));
            assertBetween(8, 32, count(witch, Items.f_42500_));
            // None of this exists before decay; the witch's f_42583_ appears only when fresh decay
            // runs.
            assertEquals(0, count(witch, Items.f_42583_));

            // A fresh-decay time of zero makes decay due at once, and 20 ticks let the corpse
            // update run.
            ServerConfig.FRESH_DECAY_MINUTES.set(0);
            game.tick(20);
            assertEquals(0, count(cow, Items.f_42579_));
            // Spoiling swaps meat one for one, so the f_42583_ count equals the beef counted
            // before.
            assertEquals(beef, count(cow, Items.f_42583_));
            int flesh = count(witch, Items.f_42583_);
            assertBetween(16, 50, flesh);
            // Forty more ticks change nothing, so both spoiling and the witch's flesh happen only
            // once.
            game.tick(40);
            assertEquals(beef, count(cow, Items.f_42583_));
            assertEquals(flesh, count(witch, Items.f_42583_));
        }
    }

    /** Rotten creatures get rotten flesh, babies get no meat or hide scaling, horses scale hides by their multiplier, a cow that dies burning leaves cooked beef. */
    @Test
    void creatureDecidesItsLoot() {
        try (TestGame game = new TestGame()) {
            ServerCorpseRecord zombie = record(game, game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5)));
            assertBetween(16, 50, count(zombie, Items.f_42583_));
            assertBetween(8, 32, count(zombie, Items.f_42500_));

            Cow calf = game.spawn(EntityType.f_20557_, 3.5, 64, 6.5);
            calf.setBaby(true);
            ServerCorpseRecord baby = record(game, game.kill(calf));
            assertEquals(0, count(baby, Items.f_42579_));
            assertEquals(0, count(baby, Items.f_42454_));
            assertTrue(count(baby, Items.f_42500_) > 0);

            // Equal hide bounds remove the random part, so 30 is exactly 20 times the horse's 1.5
            // multiplier.
            ServerConfig.BIO_HIDE_MIN.set(20);
            ServerConfig.BIO_HIDE_MAX.set(20);
            ServerCorpseRecord horse = record(game, game.kill(game.spawn(EntityType.HORSE, 3.5, 64, -6.5)));
            assertEquals(30, count(horse, Items.f_42454_));
            assertEquals(0, count(horse, Items.f_42579_));

            Cow burning = game.spawn(EntityType.f_20557_, -3.5, 64, 0.5);
            // The cow is on fire when it dies, so its meat comes as f_42580_ in the same 48..96
            // range as raw beef.
            burning.m_20254_(5);
            ServerCorpseRecord cooked = record(game, game.kill(burning));
            assertBetween(48, 96, count(cooked, Items.f_42580_));
            assertEquals(0, count(cooked, Items.f_42579_));
        }
    }

    /** Rolled counts keep their bounds and scaling rules; splits keep their total in stacks of at most 30. */
    @Test
    void rollsAndSplits() {
        // A fixed seed makes roll and split repeatable; roll takes a min, a max and a scale.
        RandomSource random = RandomSource.m_216335_(7L);
        // Min 5 over max 2 gives 5; 3 × 1.5 = 4.5 gives 4; a scale of 0.1 still leaves 1 from a
        // base of 1; 0 stays 0; a NaN scale gives the unscaled 2; and a huge scale on 512 lands at
        // 981_720 instead of overflowing.
        assertEquals(5, CorpseBiologyLoot.roll(random, 5, 2, 1.0));
        assertEquals(4, CorpseBiologyLoot.roll(random, 3, 3, 1.5));
        assertEquals(1, CorpseBiologyLoot.roll(random, 1, 1, 0.1));
        assertEquals(0, CorpseBiologyLoot.roll(random, 0, 0, 5.0));
        assertEquals(2, CorpseBiologyLoot.roll(random, 2, 2, Double.NaN));
        assertEquals(981_720, CorpseBiologyLoot.roll(random, 512, 512, 1e9));
        assertTrue(CorpseBiologyLoot.split(new ItemStack(Items.f_42500_), 0, random).isEmpty());
        for (int total : new int[] {1, 7, 20, 200}) {
            List<ItemStack> stacks = CorpseBiologyLoot.split(new ItemStack(Items.f_42500_), total, random);
            assertEquals(total, stacks.stream().mapToInt(ItemStack::m_41613_).sum());
            assertTrue(stacks.stream().allMatch(stack -> stack.m_41613_() >= 1 && stack.m_41613_() <= 30), "stack sizes " + total);
            // A split uses up to five stacks, and more only when the 30 cap needs them: 200 may
            // take seven, while 7 takes at most five.
            assertTrue(stacks.size() <= Math.max(5, (total + 29) / 30), "stack count " + total);
        }
    }

    /** Meat and hide fallbacks come from the first matches of a loot table and the tables it names, each read once. */
    @Test
    void meatAndHideSourcesFromLootTables() {
        assertTrue(CorpseBiologyLoot.isMeat(new ItemStack(Items.f_42580_)));
        assertFalse(CorpseBiologyLoot.isMeat(new ItemStack(Items.f_42698_)), "tagged no_corpse_spoilage");
        assertFalse(CorpseBiologyLoot.isMeat(ItemStack.f_41583_));
        try (TestGame game = new TestGame()) {
            ResourceLocation outer = new ResourceLocation("corpsebound_test", "outer");
            // corpsebound_test:outer is a test loot table; mutton and leather are found through
            // the tables it names, and a table that does not exist gives null.
            assertEquals(new ResourceLocation("minecraft", "mutton"), CorpseMeatSources.find(game.server, outer));
            assertEquals(new ResourceLocation("minecraft", "leather"), CorpseMeatSources.findHide(game.server, outer));
            assertNull(CorpseMeatSources.find(game.server, new ResourceLocation("corpsebound_test", "missing")));
        }
    }

    static ServerCorpseRecord record(TestGame game, UUID corpseId) {
        // Finds the server-side record of the corpse with this id, through the lookup for
        // biological corpses.
        return ServerCorpseManager.findBiologicalCorpse(game.server, corpseId);
    }

    private static int count(ServerCorpseRecord corpse, Item item) {
        int count = 0;
        // Only the general slots are summed, over every stack matching the item.
        for (int slot = 0; slot < corpse.inventory().generalSlotCount(); slot++) {
            ItemStack stack = corpse.inventory().getGeneralItem(slot);
            if (stack.m_150930_(item)) count += stack.m_41613_();
        }
        return count;
    }

    private static void assertBetween(int min, int max, int value) {
        assertTrue(value >= min && value <= max, value + " not in " + min + ".." + max);
    }
}
