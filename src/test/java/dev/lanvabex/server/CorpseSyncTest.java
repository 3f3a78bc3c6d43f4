package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;

import dev.lanvabex.TestGame;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class CorpseSyncTest {
    /** A corpse reaches a player only once they come within range, and leaves their client when they go. */
    @Test
    void corpseFollowsPlayersInterest() {
        try (TestGame game = new TestGame()) {
            walkTo(game, 300);
            UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 0.5, 64, 0.5));
            game.tick(40);
            assertNull(game.clientCorpse(corpseId));
            walkTo(game, 100);
            assertNotNull(game.clientCorpse(corpseId));
            walkTo(game, 300);
            assertNull(game.clientCorpse(corpseId));
        }
    }

    /** Rules: enter at max(96, (view distance + 1) * 16), leave only 32 further; a client's resync request after a level change is served at most every 40 ticks. */
    @Test
    void interestRangesAndResyncThrottle() {
        try (TestGame game = new TestGame()) {
            UUID corpseId = game.kill(game.spawn(EntityType.ZOMBIE, 0.5, 64, 0.5));
            game.tick(40);
            walkTo(game, 200);
            assertNotNull(game.clientCorpse(corpseId), "within the leave range");
            walkTo(game, 215);
            assertNull(game.clientCorpse(corpseId));
            walkTo(game, 185);
            assertNull(game.clientCorpse(corpseId), "outside the enter range");
            walkTo(game, 170);
            assertNotNull(game.clientCorpse(corpseId));

            game.server.m_6846_().setViewDistance(2);
            walkTo(game, 135);
            assertNull(game.clientCorpse(corpseId));
            walkTo(game, 90);
            assertNotNull(game.clientCorpse(corpseId));

            changeClientLevel(game);
            assertNotNull(game.clientCorpse(corpseId), "resynced");
            changeClientLevel(game);
            assertNull(game.clientCorpse(corpseId), "throttled");
            changeClientLevel(game);
            assertNotNull(game.clientCorpse(corpseId));
        }
    }

    /** The client's player walks to (x, 64, 0.5), onto a block of floor there, and the game runs two seconds. */
    static void walkTo(TestGame game, double x) {
        game.setBlock(BlockPos.m_274561_(x, 63, 0), Blocks.STONE.m_49966_());
        game.minecraft.f_91074_.moveTo(x, 64, 0.5, 0, 0);
        game.tick(40);
    }

    /** The client joins a fresh copy of the level with a new local player, as after a respawn or teleport (a synced corpse is ready 20 ticks later). */
    private static void changeClientLevel(TestGame game) {
        LocalPlayer old = game.minecraft.f_91074_;
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        LocalPlayer local = new LocalPlayer(game.minecraft, level, new GameProfile(old.m_20148_(), "Player"));
        local.moveTo(old.m_20185_(), old.m_20186_(), old.m_20189_(), 0, 0);
        game.minecraft.login(level, local);
        game.tick(22);
    }
}
