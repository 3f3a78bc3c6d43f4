package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.CorpseKeyMappings;
import dev.lanvabex.client.CorpseScreen;
import dev.lanvabex.config.ClientConfig;
import dev.lanvabex.config.CorpseLootInput;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.ModNetwork;
import dev.lanvabex.network.OpenCorpsePacket;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CorpseMenuTest {
    /** Right-click (the use key) on a corpse opens its screen; a shift-click on the screen takes the loot. */
    @Test
    void useKeyOpensCorpseAndShiftClickTakesLoot() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = zombieCorpse(game, true);
            CorpseMenu menu = open(game, corpseId, game.minecraft.f_91066_.keyUse);
            assertNotNull(menu);
            assertTrue(menu.isFor(corpseId));
            assertEquals(54 + 6 + 36, menu.f_38839_.size());
            assertTrue(game.minecraft.f_91080_ instanceof CorpseScreen);

            shiftClick(game, 54);
            assertTrue(game.player.m_150109_().contains(new ItemStack(TestGame.HELMET)));
            assertTrue(CorpseLootTest.inventory(game, corpseId).getEquipmentItem(CorpseInventory.HEAD_SLOT).m_41619_());
        }
    }

    /** Input rules: the mouse needs empty hands (unless the server allows) and the configured input; the open key needs neither; the server re-checks the look. */
    @Test
    void mouseAndKeyInputRules() {
        CorpseLootInput input = ClientConfig.LOOT_INPUT.get();
        try (TestGame game = new TestGame()) {
            UUID corpseId = zombieCorpse(game, false);
            KeyMapping use = game.minecraft.f_91066_.keyUse;
            game.hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42500_));
            assertNull(open(game, corpseId, use));
            assertNotNull(open(game, corpseId, CorpseKeyMappings.OPEN_LOOT));
            ServerConfig.ALLOW_HELD_ITEM_RIGHT_CLICK.set(true);
            assertNotNull(open(game, corpseId, use));

            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            ClientConfig.LOOT_INPUT.set(CorpseLootInput.KEYBIND);
            assertNull(open(game, corpseId, use));
            ClientConfig.LOOT_INPUT.set(CorpseLootInput.SHIFT_RIGHT_CLICK);
            assertNull(open(game, corpseId, use));
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
            assertNotNull(open(game, corpseId, use));

            game.minecraft.m_91152_(null);
            game.minecraft.f_91074_.moveTo(-2.5, 64, 0.5, 90.0F, 0.0F);
            game.tick(1);
            ModNetwork.CHANNEL.sendToServer(new OpenCorpsePacket(corpseId, true));
            assertFalse(game.player.f_36096_ instanceof CorpseMenu, "looking away");
        } finally {
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
            ClientConfig.LOOT_INPUT.set(input);
        }
    }

    /**
     * Look rule on the client: the crosshair target cuts the look at a wall, so a corpse behind it is not asked for.
     * The wall stands only in the client's copy of the level, so the server's own look check cannot be what refuses.
     */
    @Test
    void wallInFrontRefusesOnTheClient() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = zombieCorpse(game, false);
            Vec3 target = game.clientCorpse(corpseId).interactionBounds(1.0F).m_82399_();
            BlockPos wall = BlockPos.m_274561_(target.f_82479_ - 1.0, 64, target.f_82481_);
            game.minecraft.f_91073_.m_46597_(wall, Blocks.STONE.m_49966_());
            game.minecraft.f_91073_.m_46597_(wall.m_7494_(), Blocks.STONE.m_49966_());
            assertNull(open(game, corpseId, CorpseKeyMappings.OPEN_LOOT), "refused behind the wall");
            game.minecraft.f_91073_.m_46597_(wall, Blocks.f_50016_.m_49966_());
            game.minecraft.f_91073_.m_46597_(wall.m_7494_(), Blocks.f_50016_.m_49966_());
            assertNotNull(open(game, corpseId, CorpseKeyMappings.OPEN_LOOT));
        }
    }

    /** Paging: a corpse of more than six rows is browsed page by page with the screen's buttons; other rigs have no equipment sidebar. */
    @Test
    void screenButtonsPageThroughLargeCorpse() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = zombieCorpse(game, false);
            CorpseLootTest.inventory(game, corpseId).insertGeneral(new ItemStack(Items.f_42500_, 64 * 70));
            CorpseMenu menu = open(game, corpseId, CorpseKeyMappings.OPEN_LOOT);
            CorpseMenu clientMenu = ((CorpseScreen) game.minecraft.f_91080_).getMenu();
            assertEquals(2, clientMenu.pageCount());

            AbstractWidget next = game.minecraft.f_91080_.widgets().stream()
                    .filter(w -> w.getMessage().getString().equals(">")).findFirst().orElseThrow();
            game.minecraft.f_91080_.mouseClicked(next.m_252754_() + 7, next.m_252907_() + 7, 0);
            game.tick(1);
            assertEquals(1, menu.page());
            assertEquals(1, clientMenu.page());
            assertEquals(18, clientMenu.currentPageSlotCount());
            assertTrue(clientMenu.f_38839_.get(15).m_7993_().m_150930_(Items.f_42500_));
            assertFalse(clientMenu.f_38839_.get(18).m_6659_());
            game.minecraft.m_91152_(null);

            UUID cowCorpse = game.kill(game.spawn(EntityType.f_20557_, -3.5, 64, -3.5));
            game.tick(40);
            assertEquals(54 + 36, open(game, cowCorpse, CorpseKeyMappings.OPEN_LOOT).f_38839_.size());
        }
    }

    /** Shift-click rules: armor goes to an empty armor slot first, player heads are refused, a full corpse grows and the open menu is rebuilt. */
    @Test
    void shiftClickIntoCorpse() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = zombieCorpse(game, false);
            CorpseInventory corpse = CorpseLootTest.inventory(game, corpseId);
            corpse.insertGeneral(new ItemStack(Items.f_42500_, 64 * 9));
            game.player.m_150109_().items.set(9, new ItemStack(TestGame.HELMET));
            game.player.m_150109_().items.set(10, new ItemStack(Items.f_42680_));
            game.player.m_150109_().items.set(11, new ItemStack(Items.f_42583_, 5));
            CorpseMenu menu = open(game, corpseId, CorpseKeyMappings.OPEN_LOOT);
            assertEquals(1, menu.generalRows());

            shiftClick(game, 60);
            assertTrue(corpse.getEquipmentItem(CorpseInventory.HEAD_SLOT).m_150930_(TestGame.HELMET));
            shiftClick(game, 61);
            assertTrue(game.player.m_150109_().items.get(10).m_150930_(Items.f_42680_));
            shiftClick(game, 62);
            assertEquals(5, CorpseLootTest.count(corpse, Items.f_42583_));
            game.tick(1);
            assertTrue(game.player.f_36096_ instanceof CorpseMenu rebuilt && rebuilt.isFor(corpseId) && rebuilt.generalRows() == 2);
        }
    }

    /** A settled zombie corpse (biology off, its own rotten flesh taken out), optionally wearing a helmet. */
    static UUID zombieCorpse(TestGame game, boolean helmet) {
        ServerConfig.BIOLOGY_ENABLED.set(false);
        Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
        if (helmet) zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
        UUID corpseId = game.kill(zombie);
        CorpseLootTest.withoutFlesh(CorpseLootTest.inventory(game, corpseId));
        game.tick(40);
        return corpseId;
    }

    /** Looks at the corpse, presses the key and returns the server's corpse menu then open, if any (the screen is closed first). */
    static CorpseMenu open(TestGame game, UUID corpseId, KeyMapping key) {
        game.minecraft.m_91152_(null);
        game.lookAtCorpse(corpseId);
        key.click();
        game.tick(1);
        return game.player.f_36096_ instanceof CorpseMenu menu ? menu : null;
    }

    /** Shift-clicks a menu slot on the open screen, where the slot is drawn. */
    private static void shiftClick(TestGame game, int menuSlot) {
        CorpseScreen screen = (CorpseScreen) game.minecraft.f_91080_;
        CorpseMenu menu = screen.getMenu();
        Slot slot = menu.f_38839_.get(menuSlot);
        int left = (screen.f_96543_ - menu.imageWidth()) / 2;
        int top = (screen.f_96544_ - menu.imageHeight()) / 2;
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        try {
            screen.mouseClicked(left + slot.f_40220_ + 8, top + slot.f_40221_ + 8, 0);
        } finally {
            InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
    }
}
