/*
 * Checks what a death puts into a corpse inventory, what reaches the world and what the corpse
 * only shows. It does so under game rules, server settings and drop-event additions. A static
 * Forge listener lets a test slip one extra head into the next death's drops. Each test spawns
 * players or zombies, kills them through TestGame and inspects the server corpse record. The
 * static helpers for the record, the inventory, counting, flesh removal and world items are also
 * used by the menu and harvest tests.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

class CorpseLootTest {
    /** A head that another mod adds to the next death's drops. */
    private static ItemStack extraHead = ItemStack.f_41583_;

    static {
        // Registered once, when the class loads, at high priority, so it runs before listeners of
        // normal or lower priority on the same drops event.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGH, false, LivingDropsEvent.class, event -> {
            // An empty stack means no test has asked for an extra head, so the drops are left
            // alone.
            if (extraHead.m_41619_()) return;
            // The head is spawned at 0, 64, 0 in the dead entity's level and joins the drop list
            // like any other drop.
            event.getDrops().add(new ItemEntity(event.getEntity().m_9236_(), 0, 64, 0, extraHead));
            // Cleared after one use, so only the next death gets the extra head.
            extraHead = ItemStack.f_41583_;
        });
    }

    /** A player's drops go into the corpse (worn and held items to the equipment slots, the rest to the general section), none into the world. */
    @Test
    void playerDeathDropsGoIntoTheCorpse() {
        try (TestGame game = new TestGame()) {
            ServerConfig.BIOLOGY_ENABLED.set(false);
            ServerPlayer other = otherPlayer(game);
            other.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
            other.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42409_));
            // Index 9 of the main list lies past the hotbar, so this item is neither worn nor
            // held.
            other.m_150109_().items.set(9, new ItemStack(Items.f_42500_, 5));
            CorpseInventory corpse = inventory(game, game.kill(other));
            assertTrue(corpse.getEquipmentItem(CorpseInventory.HEAD_SLOT).m_150930_(TestGame.HELMET));
            assertTrue(corpse.getEquipmentItem(CorpseInventory.MAIN_HAND_SLOT).m_150930_(Items.f_42409_));
            assertEquals(5, count(corpse, Items.f_42500_));
            // An empty list means no live item entity exists anywhere in the level.
            assertEquals(List.of(), worldItems(game));
        }
    }

    /** Rules: doMobLoot governs mobs only, keepInventory players only (their corpse then gets no loot at all). */
    @Test
    void gameRulesDecideCapture() {
        try (TestGame game = new TestGame()) {
            // The rule turned off here must stop mob capture: the zombie's corpse stays empty and
            // shows no helmet, while the player killed next still gets its 5 items.
            game.server.getGameRules().getRule(GameRules.f_46135_).set(false);
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
            UUID mob = game.kill(zombie);
            assertTrue(inventory(game, mob).isEmpty());
            assertTrue(shownArmor(game, mob).m_41619_());
            ServerPlayer looted = otherPlayer(game);
            looted.m_150109_().items.set(9, new ItemStack(Items.f_42414_, 5));
            assertEquals(5, count(inventory(game, game.kill(looted)), Items.f_42414_));

            // The rule set to true here keeps a player's items. The corpse gets nothing, and slot
            // 9 still holds all 5.
            game.server.getGameRules().getRule(GameRules.f_46133_).set(true);
            ServerPlayer keeper = otherPlayer(game);
            keeper.m_150109_().items.set(9, new ItemStack(Items.f_42414_, 5));
            assertTrue(inventory(game, game.kill(keeper)).isEmpty());
            assertEquals(5, keeper.m_150109_().items.get(9).m_41613_());
        }
    }

    /** Mob equipment: hand items go to the world, vanishing items nowhere, armor by the drop chance (refused armor is only shown). */
    @Test
    void mobEquipmentRules() {
        try (TestGame game = new TestGame()) {
            ServerConfig.BIOLOGY_ENABLED.set(false);
            Zombie armed = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            armed.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
            // The main hand holds 3 of one item and the off hand a vanishing-cursed item. Neither
            // may enter the corpse's general section or its hand slots.
            armed.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42500_, 3));
            armed.m_8061_(EquipmentSlot.OFFHAND, vanishing(Items.f_42409_));
            CorpseInventory corpse = inventory(game, game.kill(armed));
            assertTrue(corpse.getEquipmentItem(CorpseInventory.HEAD_SLOT).m_150930_(TestGame.HELMET));
            assertEquals(0, count(corpse, Items.f_42500_) + count(corpse, Items.f_42409_));
            assertTrue(corpse.getEquipmentItem(CorpseInventory.MAIN_HAND_SLOT).m_41619_());
            assertTrue(corpse.getEquipmentItem(CorpseInventory.OFF_HAND_SLOT).m_41619_());

            Zombie cursed = game.spawn(EntityType.ZOMBIE, -3.5, 64, 0.5);
            cursed.m_8061_(EquipmentSlot.HEAD, vanishing(TestGame.HELMET));
            UUID cursedId = game.kill(cursed);
            // withoutFlesh strips the zombie's own flesh, so only the cursed helmet could remain.
            // It must be neither stored nor shown.
            assertTrue(withoutFlesh(inventory(game, cursedId)).isEmpty());
            assertTrue(shownArmor(game, cursedId).m_41619_());

            // A drop chance of 0 refuses the armor. The helmet is not stored, but the corpse still
            // shows it.
            ServerConfig.NPC_ARMOR_DROP_CHANCE.set(0.0);
            Zombie refused = game.spawn(EntityType.ZOMBIE, 0.5, 64, 5.5);
            refused.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
            UUID refusedId = game.kill(refused);
            assertTrue(withoutFlesh(inventory(game, refusedId)).isEmpty());
            assertTrue(shownArmor(game, refusedId).m_150930_(TestGame.HELMET));
            // The only loose items left are the first zombie's 3 main-hand items. The vanishing
            // off-hand item and the refused helmet added none.
            assertEquals(List.of("3 bone"), worldItems(game));
        }
    }

    /** Rule: a carried player head drops to the world, a head the death generated is suppressed, none goes into the corpse. */
    @Test
    void onlyCarriedPlayerHeadsDrop() {
        try (TestGame game = new TestGame()) {
            ServerPlayer other = otherPlayer(game);
            // One head is carried in slot 9 and a second is injected by the listener for this
            // death. Exactly one must reach the world, and none may enter the corpse.
            other.m_150109_().items.set(9, new ItemStack(Items.f_42680_));
            extraHead = new ItemStack(Items.f_42680_);
            assertEquals(0, count(inventory(game, game.kill(other)), Items.f_42680_));
            assertEquals(1, worldItems(game).stream().filter(s -> s.endsWith("player_head")).count());
        } finally {
            // Cleared in finally, so a failed assertion cannot leave the head waiting for a later
            // test's death.
            extraHead = ItemStack.f_41583_;
        }
    }

    /** Rule: the general section grows by whole rows up to its cap and hands back what does not fit; it refuses player heads. */
    @Test
    void generalSectionGrowsInRowsUpToItsCap() {
        try (TestGame game = new TestGame()) {
            ServerConfig.BIOLOGY_ENABLED.set(false);
            CorpseInventory corpse = withoutFlesh(inventory(game, game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5))));
            // 64 times 10 fills ten slots. The section then shows 2 rows, so ten slots take two
            // rows of nine.
            assertTrue(corpse.insertGeneral(new ItemStack(Items.f_42500_, 64 * 10)).m_41619_());
            assertEquals(2, corpse.visibleGeneralRows());
            // The head comes back whole with a count of 1, so nothing was inserted.
            assertEquals(1, corpse.insertGeneral(new ItemStack(Items.f_42680_)).m_41613_());
            // Offers a full cap's worth of stacks while 10 slots are already taken. The rows shown
            // reach the cap divided by nine, and 64 times 10 comes back as leftover.
            ItemStack leftover = corpse.insertGeneral(new ItemStack(Items.f_42583_, 64 * CorpseInventory.MAX_GENERAL_SLOTS));
            assertEquals(CorpseInventory.MAX_GENERAL_SLOTS / 9, corpse.visibleGeneralRows());
            assertEquals(64 * 10, leftover.m_41613_());
        }
    }

    static ServerPlayer otherPlayer(TestGame game) {
        ServerPlayer other = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Other"));
        other.moveTo(-2.5, 64, 0.5, 0, 0);
        game.server.m_6846_().addPlayer(other, game.level);
        return other;
    }

    static ServerCorpseRecord record(TestGame game, UUID corpseId) {
        // Returns null once the corpse is gone, which the harvest tests assert.
        return ServerCorpseManager.findBiologicalCorpse(game.server, corpseId);
    }

    static CorpseInventory inventory(TestGame game, UUID corpseId) {
        // Throws a NullPointerException if the record is missing, so callers use it only on
        // corpses that still exist.
        return record(game, corpseId).inventory();
    }

    /** The head armor the corpse shows (what clients draw). */
    private static ItemStack shownArmor(TestGame game, UUID corpseId) {
        return record(game, corpseId).equipmentSnapshot().get(0);
    }

    /** The corpse's inventory with the zombie's own loot, its rotten flesh, taken out. */
    static CorpseInventory withoutFlesh(CorpseInventory inventory) {
        // Edits the inventory in place through the load setter and returns it, so a call can wrap
        // inventory(...) directly.
        for (int slot = 0; slot < inventory.generalSlotCount(); slot++) {
            if (inventory.getGeneralItem(slot).m_150930_(Items.f_42583_)) inventory.setGeneralItemForLoad(slot, ItemStack.f_41583_);
        }
        return inventory;
    }

    /**
     * Counts the general section only; equipment slots are not included.
     */
    static int count(CorpseInventory inventory, Item item) {
        int total = 0;
        for (int slot = 0; slot < inventory.generalSlotCount(); slot++) {
            if (inventory.getGeneralItem(slot).m_150930_(item)) total += inventory.getGeneralItem(slot).m_41613_();
        }
        return total;
    }

    static List<String> worldItems(TestGame game) {
        List<String> items = new ArrayList<>();
        game.level.getAllEntities().forEach(e -> {
            // Removed item entities are skipped. Each stack's text form is recorded, and tests
            // match it as a count followed by an item name.
            if (e instanceof ItemEntity item && !item.m_213877_()) items.add(item.m_32055_().toString());
        });
        return items;
    }

    /**
     * Builds an item carrying one vanishing-curse enchantment at level 1 by writing the
     * enchantment list into the stack's tag directly.
     */
    private static ItemStack vanishing(Item item) {
        ItemStack stack = new ItemStack(item);
        CompoundTag curse = new CompoundTag();
        curse.m_128359_("id", "minecraft:vanishing_curse");
        curse.m_128405_("lvl", 1);
        ListTag enchantments = new ListTag();
        enchantments.add(curse);
        // The one-entry list is stored under the Enchantments key of the stack's tag.
        stack.m_41784_().m_128365_("Enchantments", enchantments);
        return stack;
    }
}
