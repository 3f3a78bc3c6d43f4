/*
 * Exercises harvesting and emptying of creature corpses through a TestGame. Each test spawns a
 * creature, kills it and ticks 40 so the corpse settles. It then drives client input and checks
 * the server record, the client copy of the corpse and loose world items. The second test changes
 * the client loot input and puts the old value back in a finally block, so later tests see it
 * unchanged.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.CorpseKeyMappings;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.CorpseLootInput;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;

import org.junit.jupiter.api.Test;

class CorpseHarvestTest {
    /** A right-click on a chicken corpse harvests the whole creature: all its items drop at the body and the corpse goes. */
    @Test
    void rightClickHarvestsWholeChicken() {
        // TestGame is closed by try-with-resources, so it is closed even when an assertion fails.
        try (TestGame game = new TestGame()) {
            UUID corpseId = settled(game, EntityType.f_20555_);
            int items = itemCount(CorpseLootTest.inventory(game, corpseId));
            assertTrue(items > 0);
            // The use key must yield no open menu: the harvest takes the place of the screen, and
            // both the server record and the client corpse disappear.
            assertNull(CorpseMenuTest.open(game, corpseId, game.minecraft.f_91066_.keyUse), "harvested, not opened");
            assertNull(CorpseLootTest.record(game, corpseId));
            assertNull(game.clientCorpse(corpseId));
            // Every item counted in the corpse before the click must reappear as loose item
            // entities, so nothing is lost or duplicated by the harvest.
            assertEquals(items, droppedCount(game));
        }
    }

    /** Rules: whole creatures take a plain right-click whatever the loot input; a looted-empty animal corpse goes (its screen closes), an emptied zombie corpse stays. */
    @Test
    void wholeAndEmptiedAnimalRules() {
        // Read before the game starts, so the finally block can restore the client setting
        // whatever fails.
        CorpseLootInput input = ClientConfig.LOOT_INPUT.get();
        try (TestGame game = new TestGame()) {
            ClientConfig.LOOT_INPUT.set(CorpseLootInput.KEYBIND);
            UUID chicken = settled(game, EntityType.f_20555_);
            // Even with KEYBIND input, the plain use key still harvests the whole creature, so its
            // record is gone.
            CorpseMenuTest.open(game, chicken, game.minecraft.f_91066_.keyUse);
            assertNull(CorpseLootTest.record(game, chicken));

            UUID cow = settled(game, EntityType.f_20557_);
            takeAll(game, CorpseMenuTest.open(game, cow, CorpseKeyMappings.OPEN_LOOT));
            // One tick lets the server remove the emptied corpse and lets the client react before
            // the checks.
            game.tick(1);
            assertNull(CorpseLootTest.record(game, cow));
            assertNull(game.minecraft.f_91080_, "the screen over the removed corpse closes");

            UUID zombie = settled(game, EntityType.ZOMBIE);
            takeAll(game, CorpseMenuTest.open(game, zombie, CorpseKeyMappings.OPEN_LOOT));
            game.tick(1);
            assertTrue(CorpseLootTest.inventory(game, zombie).isEmpty());
            // Unlike the cow's record, the emptied zombie corpse still has an anchor.
            assertNotNull(ServerCorpseManager.findCorpseAnchor(game.server, zombie));
        } finally {
            ClientConfig.LOOT_INPUT.set(input);
        }
    }

    private static <T extends LivingEntity> UUID settled(TestGame game, EntityType<T> type) {
        // Spawned at x 3.5, y 64, z 0.5 and killed; the 40 ticks let the body settle before the
        // caller interacts with it.
        UUID corpseId = game.kill(game.spawn(type, 3.5, 64, 0.5));
        game.tick(40);
        return corpseId;
    }

    /** Shift-clicks every filled slot of every page into the player's inventory. */
    private static void takeAll(TestGame game, CorpseMenu menu) {
        // A do-while drains the current page before any page change, and it stops once pressing
        // the next-page button returns false.
        do {
            // Only the first 54 menu slots are visited; later menu slots are never clicked.
            for (int slot = 0; slot < 54; slot++) {
                if (menu.f_38839_.get(slot).m_6657_()) {
                    game.minecraft.f_91072_.handleInventoryMouseClick(menu.f_38840_, slot, 0, ClickType.QUICK_MOVE, game.minecraft.f_91074_);
                }
            }
        } while (menu.m_6366_(game.player, CorpseMenu.NEXT_PAGE_BUTTON));
    }

    private static int itemCount(CorpseInventory inventory) {
        int total = 0;
        for (int slot = 0; slot < inventory.generalSlotCount(); slot++) total += inventory.getGeneralItem(slot).m_41613_();
        return total;
    }

    /**
     * Totals every live item entity in the level, so the comparison assumes the test world holds
     * no other dropped items.
     */
    private static int droppedCount(TestGame game) {
        int total = 0;
        for (var entity : game.level.getAllEntities()) {
            if (entity instanceof ItemEntity item && !item.m_213877_()) total += item.m_32055_().m_41613_();
        }
        return total;
    }
}
