/*
 * Checks that corpse records survive a server restart through TestGame's restart, and how the
 * records in the world's corpse data file behave. The first test gives a mob corpse a helmet and a
 * player corpse a stack of five, then lets both settle. After the restart it compares the anchor,
 * the equipment, the stack count and the client copies. The second test edits the saved NBT file
 * between close and restart, then reads the file back to see which ids remain. The two savedIds
 * overloads read ids either from the live saved-data object or from a raw list tag.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpsePersistenceTest {
    /** Mob and player corpses come back after a restart where they lay, with their contents, and reach the rejoining client. */
    @Test
    void corpsesSurviveRestart() {
        try (TestGame game = new TestGame()) {
            // Biology is turned off before any corpse exists, so the checks after the restart
            // concern only position and contents.
            ServerConfig.BIOLOGY_ENABLED.set(false);
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
            UUID mob = game.kill(zombie);
            ServerPlayer other = CorpseLootTest.otherPlayer(game);
            // Slot 9 of the main inventory gets a known count, five, which the count check after
            // the restart expects to find in the player corpse.
            other.m_150109_().items.set(9, new ItemStack(Items.f_42414_, 5));
            UUID player = game.kill(other);
            // The corpses get 100 ticks to settle before the mob anchor is captured; the anchor
            // read after the restart must lie within 0.1 of it.
            game.tick(100);
            Vec3 mobAnchor = ServerCorpseManager.findCorpseAnchor(game.server, mob);

            game.restart();
            // The checks run 22 ticks after the restart, so reloading the corpses and sending them
            // to the client must finish within that window.
            game.tick(22);
            assertTrue(ServerCorpseManager.findCorpseAnchor(game.server, mob).m_82554_(mobAnchor) < 0.1);
            assertTrue(CorpseLootTest.inventory(game, mob).getEquipmentItem(CorpseInventory.HEAD_SLOT).m_150930_(TestGame.HELMET));
            assertEquals(5, CorpseLootTest.count(CorpseLootTest.inventory(game, player), Items.f_42414_));
            assertNotNull(game.clientCorpse(mob));
            assertNotNull(game.clientCorpse(player));
        }
    }

    /** Rules: a player corpse is saved the moment it appears (a mob's waits for the next save); unreadable records are kept, duplicate ids dropped. */
    @Test
    void savedRecordsRules() throws IOException {
        try (TestGame game = new TestGame()) {
            UUID player = game.kill(CorpseLootTest.otherPlayer(game));
            UUID mob = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
            // This check runs before any tick, so the player corpse must already be in saved data;
            // the mob id is only checked in the file after the restart.
            assertTrue(savedIds(game).contains(player));
            game.tick(100);
            game.close();

            File file = game.worldDir.resolve("data").resolve(CorpseSavedData.NAME + ".dat").toFile();
            CompoundTag root = NbtIo.readCompressed(file);
            // Records are compound tags in the Corpses list under the data compound.
            ListTag records = root.m_128469_("data").m_128437_("Corpses", Tag.TAG_COMPOUND);
            // This record holds nothing but a CorpseId, and the test expects it to be kept across
            // the restart.
            CompoundTag unreadable = new CompoundTag();
            unreadable.m_128362_("CorpseId", UUID.randomUUID());
            records.add(unreadable);
            // A copy of the first record repeats that record's id, so one of the two must be
            // dropped on load.
            records.add(records.m_128728_(0).m_6426_());
            NbtIo.writeCompressed(root, file);

            game.restart();
            game.close();
            List<UUID> saved = savedIds(NbtIo.readCompressed(file).m_128469_("data").m_128437_("Corpses", Tag.TAG_COMPOUND));
            // Four records were written (player, mob, unreadable, copy), and three must remain
            // once the duplicate is dropped.
            assertEquals(3, saved.size());
            assertTrue(saved.containsAll(List.of(player, mob, unreadable.m_128342_("CorpseId"))));
        }
    }

    /**
     * Gets the CorpseSavedData instance from the level's data storage, passing load and the
     * no-argument constructor, and reads the ids in its record list.
     */
    static List<UUID> savedIds(TestGame game) {
        return savedIds(game.level.m_8895_()
                .m_164861_(CorpseSavedData::load, CorpseSavedData::new, CorpseSavedData.NAME).records());
    }

    /**
     * Keeps order and duplicates, so a duplicate that survived the load would show up in the size
     * check.
     */
    private static List<UUID> savedIds(ListTag records) {
        return records.stream().map(tag -> ((CompoundTag) tag).m_128342_("CorpseId")).toList();
    }
}
