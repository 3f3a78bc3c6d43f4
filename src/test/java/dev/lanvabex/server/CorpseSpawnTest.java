package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseSpawnTest {
    @Test
    void dyingMobLeavesCorpseThatSettlesAndReachesClient() {
        try (TestGame game = new TestGame()) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            UUID corpseId = game.kill(zombie);
            assertNotNull(corpseId);
            game.tick(100);
            Vec3 anchor = ServerCorpseManager.findCorpseAnchor(game.server, corpseId);
            assertTrue(anchor.f_82480_ > 63.9 && anchor.f_82480_ < 65, "rests on the floor: " + anchor);
            assertNotNull(game.clientCorpse(corpseId));
        }
    }
}
