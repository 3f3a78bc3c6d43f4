package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.CorpseKeyMappings;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.config.ServerConfig;

import java.util.UUID;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseProjectileTest {
    /** An arrow shot into a corpse embeds: the arrow entity is used up and the corpse's loot shows it. */
    @Test
    void arrowEmbedsInCorpse() {
        try (TestGame game = new TestGame()) {
            UUID id = corpse(game);
            Arrow arrow = shootDown(game, id, 1);
            assertTrue(arrow.m_213877_());
            assertFalse(arrow.isInGround());
            assertEquals(1, arrowsInLoot(game, id));
        }
    }

    /** Rules: with corpseUtilities.postmortemArrows or projectileInteractions off, arrows fly through and nothing embeds. */
    @Test
    void settingsStopEmbedding() {
        for (boolean postmortemOnly : new boolean[] {true, false}) {
            try (TestGame game = new TestGame()) {
                (postmortemOnly ? ServerConfig.POSTMORTEM_ARROWS : ServerConfig.PROJECTILE_INTERACTIONS).set(false);
                UUID id = corpse(game);
                Arrow arrow = shootDown(game, id, 1);
                assertFalse(arrow.m_213877_());
                assertEquals(0, arrowsInLoot(game, id));
            }
        }
    }

    /** The arrow that killed a mob stays in its corpse. */
    @Test
    void killingArrowStaysInCorpse() {
        try (TestGame game = new TestGame()) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            game.shoot(new Vec3(3.5, 65, 0.5), 100.0, 1);
            UUID id = ServerCorpseManager.findNewCorpseId(game.server, zombie.m_20148_(), 200);
            game.tick(40);
            assertEquals(1, arrowsInLoot(game, id));
        }
    }

    /** Rule: a hit stays with the mob for a minute only; a later death leaves a corpse without it. */
    @Test
    void hitsOlderThanAMinuteDoNotReachTheCorpse() {
        try (TestGame game = new TestGame()) {
            Zombie recent = game.spawn(EntityType.ZOMBIE, 3.5, 64, 4.5);
            Zombie old = game.spawn(EntityType.ZOMBIE, 3.5, 64, -4.5);
            game.shoot(new Vec3(3.5, 65, 4.5), 1.0, 1);
            game.shoot(new Vec3(3.5, 65, -4.5), 1.0, 1);
            game.tick(1100);
            UUID recentId = game.kill(recent);
            game.tick(150);
            UUID oldId = game.kill(old);
            game.tick(40);
            assertEquals(1, arrowsInLoot(game, recentId));
            assertEquals(0, arrowsInLoot(game, oldId));
        }
    }

    /** Sneaking with empty hands and using the embedded arrow pulls it into the inventory. */
    @Test
    void sneakUsePullsArrowOut() {
        try (TestGame game = new TestGame()) {
            ServerConfig.PROJECTILE_IMPULSE_MULTIPLIER.set(0.0);
            UUID id = corpse(game);
            shootDown(game, id, 1);
            sneak(game);
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            assertEquals(1, arrowsHeld(game));
            assertEquals(0, arrowsInLoot(game, id));
        }
    }

    /** Rules: nothing is pulled with an item in hand, and pulls from one corpse are five ticks apart. */
    @Test
    void pullNeedsEmptyHandsAndWaitsBetweenPulls() {
        try (TestGame game = new TestGame()) {
            ServerConfig.PROJECTILE_IMPULSE_MULTIPLIER.set(0.0);
            UUID id = corpse(game);
            shootDown(game, id, 2);
            sneak(game);
            game.hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42500_));
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            assertEquals(0, arrowsHeld(game));
            game.hold(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            for (int click = 0; click < 2; click++) {
                game.minecraft.f_91066_.keyUse.click();
                game.tick(1);
            }
            assertEquals(1, arrowsHeld(game));
            game.tick(4);
            game.minecraft.f_91066_.keyUse.click();
            game.tick(1);
            assertEquals(2, arrowsHeld(game));
        }
    }

    private static UUID corpse(TestGame game) {
        UUID id = game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5));
        game.tick(40);
        return id;
    }

    /** The player stands over the corpse's pelvis looking straight down, and shoots. */
    private static Arrow shootDown(TestGame game, UUID id, int count) {
        SimulatedCorpse corpse = game.clientCorpse(id);
        double x = corpse.point(SimulatedCorpse.PELVIS).x, z = corpse.point(SimulatedCorpse.PELVIS).z;
        game.minecraft.f_91074_.moveTo(x, 64, z, 0, 90);
        game.player.moveTo(x, 64, z, 0, 90);
        return game.shoot(null, 2.0, count);
    }

    private static int arrowsHeld(TestGame game) {
        return game.player.m_150109_().items.stream().filter(stack -> stack.m_150930_(Items.ARROW)).mapToInt(ItemStack::m_41613_).sum();
    }

    /** Sneaking with the last hotbar slot selected (pulled arrows go to the first), as the client's commands reach the server. */
    private static void sneak(TestGame game) {
        game.minecraft.f_91074_.m_150109_().selected = 8;
        game.player.m_150109_().selected = 8;
        game.minecraft.f_91074_.setShiftKeyDown(true);
        game.player.setShiftKeyDown(true);
    }

    /** Opens the corpse's loot screen with the open key and counts the arrows it shows. */
    private static int arrowsInLoot(TestGame game, UUID id) {
        game.lookAtCorpse(id);
        CorpseKeyMappings.OPEN_LOOT.click();
        game.tick(1);
        assertTrue(game.minecraft.f_91080_ instanceof AbstractContainerScreen<?>, "no loot screen");
        AbstractContainerMenu menu = ((AbstractContainerScreen<?>) game.minecraft.f_91080_).getMenu();
        int arrows = 0;
        for (int slot = 0; slot < menu.f_38839_.size() - 36; slot++) {
            ItemStack stack = menu.f_38839_.get(slot).m_7993_();
            if (stack.m_150930_(Items.ARROW)) arrows += stack.m_41613_();
        }
        game.minecraft.f_91074_.closeContainer();
        return arrows;
    }
}
