/*
 * Tests corpse buoyancy three ways: a corpse dropped into a built pool that floats or sinks with
 * the density multiplier in the config, direct calls to CorpseWaterDynamics checking table values,
 * spread, ballast cap and clamps, and an armored zombie whose density shows the helmet's ballast.
 * The in-game density is read back from the physics save state, and record, settle and
 * assertClientFollows come from CorpsePhysicsTest.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.CorpseWaterDynamics;
import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class CorpseWaterTest {
    /**
     * Reads the density the physics actually uses, after multiplier, ballast and clamp, as saved
     * under "WaterDensity".
     */
    static double density(ServerCorpseRecord corpse) {
        return corpse.physics().saveState().m_128459_("WaterDensity");
    }

    /** Water: a light corpse floats at the surface (resting there once asleep); made heavy by the config it sinks and rests on the bottom. */
    @Test
    void lightCorpseFloatsAndHeavyCorpseSinks() {
        try (TestGame game = new TestGame()) {
            // Builds a pool 8 by 7 with stone at y 58 and water from 59 to 63, so the surface is
            // at 64 and the bottom at 59; the corpse drops in near its middle at x 4.5.
            for (int x = 1; x <= 8; x++) {
                for (int z = -3; z <= 3; z++) {
                    game.setBlock(new BlockPos(x, 58, z), Blocks.STONE.m_49966_());
                    for (int y = 59; y <= 63; y++) game.setBlock(new BlockPos(x, y, z), Blocks.WATER.m_49966_());
                }
            }
            // A fresh zombie near 1.0 times 0.5 is about 0.5, which the clamp lifts to 0.6, the
            // value checked below.
            ServerConfig.WATER_DENSITY_MULTIPLIER.set(0.5);
            ServerCorpseRecord corpse = CorpsePhysicsTest.record(game, game.kill(game.spawn(EntityType.ZOMBIE, 4.5, 65, 0.5)));
            // A floating body may keep turning slowly and never sleep, so sleep is not required here.
            for (int tick = 0; tick < 1500 && !corpse.physics().sleeping(); tick++) game.tick(1);
            game.tick(5);
            assertEquals(0.6, density(corpse));
            // Either it is still moving, or it sleeps marked as resting on water.
            assertTrue(!corpse.physics().sleeping() || corpse.physics().restingOnWater());
            assertEquals(63.9, corpse.physics().anchor().f_82480_, 0.2);
            CorpsePhysicsTest.assertClientFollows(game, corpse);

            // With 2.0 the density is about 2, above the water's; within 20 ticks the sleeping
            // body must wake to react.
            ServerConfig.WATER_DENSITY_MULTIPLIER.set(2.0);
            game.tick(20);
            assertFalse(corpse.physics().sleeping());
            CorpsePhysicsTest.settle(game, corpse);
            assertFalse(corpse.physics().restingOnWater());
            // 59.25 within 0.25 is just on top of the stone floor.
            assertEquals(59.25, corpse.physics().anchor().f_82480_, 0.25);
            CorpsePhysicsTest.assertClientFollows(game, corpse);
        }
    }

    /** Density rules: material by id and decay, per-corpse spread for fresh flesh, ballast capped at 0.5, clamp to 0.6..4. */
    @Test
    void densityFollowsMaterialDecayAndBallast() {
        UUID id = UUID.randomUUID();
        assertEquals(3.0, CorpseWaterDynamics.density("minecraft:iron_golem", id, true, 0, false, 0));
        assertEquals(1.45, CorpseWaterDynamics.density("minecraft:skeleton", id, true, 0, false, 0));
        // At decay stage 4 a zombie takes the skeleton's 1.45.
        assertEquals(1.45, CorpseWaterDynamics.density("minecraft:zombie", id, true, 4, false, 0));
        assertEquals(1.15, CorpseWaterDynamics.density("minecraft:zombie", id, false, 0, false, 0));
        assertEquals(1.14, CorpseWaterDynamics.density("minecraft:zombie", id, true, 0, true, 0));
        // Same id, same answer: the fresh-flesh spread from 0.985 to 1.045 depends on the corpse
        // id, not on chance per call.
        double fresh = CorpseWaterDynamics.density("minecraft:zombie", id, true, 0, false, 0);
        assertTrue(fresh >= 0.985 && fresh <= 1.045, "fresh " + fresh);
        assertEquals(fresh, CorpseWaterDynamics.density("minecraft:zombie", id, true, 0, false, 0));
        double bloated = CorpseWaterDynamics.density("minecraft:zombie", id, true, 2, false, 0);
        assertTrue(bloated >= 0.88 && bloated <= 0.93, "stage 2 " + bloated);
        // A ballast of 9.0 is capped at 0.5, giving 3.0 + 0.5 = 3.5; a NaN ballast adds nothing.
        assertEquals(3.5, CorpseWaterDynamics.density("minecraft:iron_golem", id, true, 0, false, 9.0));
        assertEquals(1.45, CorpseWaterDynamics.density("minecraft:skeleton", id, true, 0, false, Double.NaN));

        // With the body at the surface height half of it is under water, one block lower all of
        // it, one higher none; a NaN surface counts as dry.
        assertEquals(0.5, CorpseWaterDynamics.submerged(64.0, 0.25, 64.0), 1e-9);
        assertEquals(1.0, CorpseWaterDynamics.submerged(63.0, 0.25, 64.0), 1e-9);
        assertEquals(0.0, CorpseWaterDynamics.submerged(65.0, 0.25, 64.0), 1e-9);
        assertEquals(0.0, CorpseWaterDynamics.submerged(64.0, 0.25, Double.NaN));
    }

    /** Armor ballast: an iron helmet on the corpse adds 0.07 to its density. */
    @Test
    void visibleArmorAddsBallast() {
        try (TestGame game = new TestGame()) {
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
            zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(TestGame.HELMET));
            ServerCorpseRecord corpse = CorpsePhysicsTest.record(game, game.kill(zombie));
            // One tick lets the physics compute the density with the helmet on.
            game.tick(1);
            // The same call on the same id gives the bare value, so the difference is only the
            // helmet.
            double bare = CorpseWaterDynamics.density("minecraft:zombie", corpse.corpseId(), true, 0, false, 0);
            assertEquals(bare + 0.07, density(corpse), 1e-9);
        }
    }
}
