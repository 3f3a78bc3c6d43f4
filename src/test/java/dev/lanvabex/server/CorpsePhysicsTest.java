/*
 * Tests the server-side corpse simulation in ServerCorpsePhysics and how its poses reach the
 * client's SimulatedCorpse. The helpers look up a record, tick until the body sleeps, and rebuild
 * the server pelvis as the anchor plus the first three relative coordinates, so it can be compared
 * with client point 0. The tests cover settling on a floor and waking when the floor is broken,
 * stopping at a wall, saving and restoring physics state, and the quantizing and checks of
 * CorpsePosePacket. The last test also checks that the client ignores stale or broken poses.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.client.physics.PointMass;
import dev.lanvabex.client.physics.SimulatedCorpse;
import dev.lanvabex.network.CorpsePosePacket;
import dev.lanvabex.server.physics.ServerCorpsePhysics;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpsePhysicsTest {
    /**
     * The tests use the returned record at once, so a corpse the manager cannot find fails there.
     */
    static ServerCorpseRecord record(TestGame game, UUID id) {
        return ServerCorpseManager.findBiologicalCorpse(game.server, id);
    }

    /** Ticks until the corpse sleeps (bounded) and the client has caught up with its last pose. */
    static void settle(TestGame game, ServerCorpseRecord corpse) {
        // The loop stops at 2000 ticks even if the body never sleeps, so a body that keeps moving
        // fails the assert below instead of hanging the test.
        for (int tick = 0; tick < 2000 && !corpse.physics().sleeping(); tick++) game.tick(1);
        // Five extra ticks give the last pose time to reach the client before any comparison.
        game.tick(5);
        assertTrue(corpse.physics().sleeping(), "settled");
    }

    static Vec3 serverPelvis(ServerCorpseRecord corpse) {
        Vec3 anchor = corpse.physics().anchor();
        // The points come as x, y, z per point with the pelvis first, so indices 0 to 2 are the
        // pelvis offset from the anchor.
        float[] points = corpse.physics().relativePoints(anchor);
        return anchor.m_82520_(points[0], points[1], points[2]);
    }

    /** The client's pelvis sits where the server's pose put it. */
    static void assertClientAt(TestGame game, ServerCorpseRecord corpse, Vec3 pelvis) {
        SimulatedCorpse client = game.clientCorpse(corpse.corpseId());
        // A client body that is not server driven would be simulating on its own, so its position
        // would prove nothing about received poses.
        assertTrue(client.isServerDriven());
        PointMass point = client.point(0);
        // Each axis must match within 0.01 of a block.
        assertEquals(pelvis.f_82479_, point.x, 0.01);
        assertEquals(pelvis.f_82480_, point.y, 0.01);
        assertEquals(pelvis.f_82481_, point.z, 0.01);
    }

    static void assertClientFollows(TestGame game, ServerCorpseRecord corpse) {
        assertClientAt(game, corpse, serverPelvis(corpse));
    }

    /** A corpse settles on the floor and sleeps; breaking the floor wakes it at once and it falls; poses reach the client. */
    @Test
    void corpseSettlesAndFallsWhenItsFloorIsBroken() {
        try (TestGame game = new TestGame()) {
            // Stone at y 59 makes a lower floor whose top is at 60, which matches the 60.25 anchor
            // expected after the fall.
            for (int x = 1; x <= 7; x++) {
                for (int z = -3; z <= 3; z++) game.setBlock(new BlockPos(x, 59, z), Blocks.STONE.m_49966_());
            }
            UUID id = game.kill(game.spawn(EntityType.ZOMBIE, 4.5, 66, 0.5));
            ServerCorpseRecord corpse = record(game, id);
            settle(game, corpse);
            // The anchor is expected 0.25 above 64, the top of the floor at y 63 that is broken
            // later, within a tolerance of 0.25.
            assertEquals(64.25, corpse.physics().anchor().f_82480_, 0.25);
            assertClientFollows(game, corpse);

            // Off the corpse's own 20-tick audit, so only the break event can wake it on the next tick.
            if (Math.floorMod(game.server.m_129921_() + 1 + id.hashCode(), 20) == 0) game.tick(1);
            for (int x = 1; x <= 7; x++) {
                for (int z = -3; z <= 3; z++) game.breakBlock(new BlockPos(x, 63, z));
            }
            // Only one tick passes, so the body must already be awake at this point.
            game.tick(1);
            assertFalse(corpse.physics().sleeping());
            // Waits at most 40 ticks and stops once the anchor is below 62.5, which is under the
            // old floor and above the new one, so the next pelvis read is taken mid-fall.
            for (int tick = 0; tick < 40 && corpse.physics().anchor().f_82480_ > 62.5; tick++) game.tick(1);
            Vec3 falling = serverPelvis(corpse);
            // One tick later the client must show the pose the server had while the body was still
            // moving.
            game.tick(1);
            assertClientAt(game, corpse, falling);
            settle(game, corpse);
            // The new floor top is 60, and the expected offset is the same 0.25 as before.
            assertEquals(60.25, corpse.physics().anchor().f_82480_, 0.25);
            assertClientFollows(game, corpse);
        }
    }

    /** Collision: a corpse flung at a wall stops against it. */
    @Test
    void corpseFlungAtWallStaysOnItsSide() {
        try (TestGame game = new TestGame()) {
            // The wall is four blocks high, runs from z -4 to 4 and stands at x 6, 1.5 blocks from
            // the zombie at x 4.5.
            for (int y = 64; y <= 67; y++) {
                for (int z = -4; z <= 4; z++) game.setBlock(new BlockPos(6, y, z), Blocks.STONE.m_49966_());
            }
            Zombie zombie = game.spawn(EntityType.ZOMBIE, 4.5, 64, 0.5);
            // The test expects this velocity, set before the kill, to carry the corpse along +x
            // toward the wall.
            zombie.setDeltaMovement(new Vec3(1.0, 0.3, 0.0));
            ServerCorpseRecord corpse = record(game, game.kill(zombie));
            double reach = 0;
            for (int tick = 0; tick < 60; tick++) {
                game.tick(1);
                // Keeps the largest maxX the body's bounds reach over the 60 ticks.
                reach = Math.max(reach, corpse.physics().bounds().f_82291_);
            }
            // A reach above 5.8 shows the body got to the wall, and a reach of at most 6.001
            // allows a thousandth of a block past its face at x 6.
            assertTrue(reach > 5.8 && reach <= 6.001, "pressed against the wall at x 6: " + reach);
        }
    }

    /** saveState/restoreState: a round trip restores the pose and sleep; bad point lists change nothing; density is clamped. */
    @Test
    void physicsStateRoundTripsAndRejectsBadData() {
        try (TestGame game = new TestGame()) {
            ServerCorpseRecord corpse = record(game, game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5)));
            settle(game, corpse);
            CompoundTag saved = corpse.physics().saveState();
            // A new simulation built from the same spawn packet, so it can only get the settled
            // pose and sleep state from restoreState.
            ServerCorpsePhysics restored = new ServerCorpsePhysics(corpse.spawnPacket());
            restored.restoreState(saved);
            CompoundTag again = restored.saveState();
            // 10 is the NBT compound type id, so Points is read as a list of compounds.
            assertEquals(saved.m_128437_("Points", 10), again.m_128437_("Points", 10));
            assertEquals(saved.m_128451_("Age"), again.m_128451_("Age"));
            assertEquals(saved.m_128459_("WaterDensity"), again.m_128459_("WaterDensity"));
            assertTrue(restored.sleeping());

            ServerCorpsePhysics fresh = new ServerCorpsePhysics(corpse.spawnPacket());
            // Both bad restores below must leave the state exactly equal to this snapshot.
            CompoundTag untouched = fresh.saveState();
            CompoundTag bad = saved.m_6426_();
            // Only point 5 is damaged, with a NaN Y, so restoreState has to reject the whole list
            // because of a single bad value.
            bad.m_128437_("Points", 10).m_128728_(5).m_128347_("Y", Double.NaN);
            fresh.restoreState(bad);
            CompoundTag shorter = saved.m_6426_();
            ListTag points = shorter.m_128437_("Points", 10);
            // Removing the last point leaves the list one point short of the body's count.
            points.remove(points.size() - 1);
            fresh.restoreState(shorter);
            assertEquals(untouched, fresh.saveState());

            CompoundTag awake = saved.m_6426_();
            // This state is awake, has WaterRest set and has a density of 9.0; after the restore,
            // WaterRest reads false and the density reads 4.0.
            awake.m_128379_("Sleeping", false);
            awake.m_128379_("WaterRest", true);
            awake.m_128347_("WaterDensity", 9.0);
            fresh.restoreState(awake);
            CompoundTag after = fresh.saveState();
            assertFalse(after.m_128471_("WaterRest"));
            assertEquals(4.0, after.m_128459_("WaterDensity"));
        }
    }

    /** CorpsePosePacket: quantized to the finest scale that fits; oversize or malformed poses are refused; stale poses are ignored. */
    @Test
    void posePacketsQuantizeAndStalePosesAreIgnored() {
        // 19 points of three coordinates each, all zero apart from the two values set below.
        float[] points = new float[19 * 3];
        points[4] = 0.3F;
        CorpsePosePacket fine = roundTrip(new CorpsePosePacket(UUID.randomUUID(), 1, false, 1, 2, 3, points));
        // While every value is small, the finest scale keeps 0.3 within 1/512.
        assertEquals(0.3F, fine.relativePoints()[4], 1.0 / 512);
        // A single value of 200 forces a coarser scale, and then both 200 and 0.3 hold only within
        // 1/128.
        points[7] = 200.0F;
        CorpsePosePacket coarse = roundTrip(new CorpsePosePacket(UUID.randomUUID(), 1, false, 1, 2, 3, points));
        assertEquals(200.0F, coarse.relativePoints()[7], 1.0 / 128);
        assertEquals(0.3F, coarse.relativePoints()[4], 1.0 / 128);
        // The constructor refuses 20 points, one more than the 19 that went through above.
        assertThrows(IllegalArgumentException.class,
                () -> new CorpsePosePacket(UUID.randomUUID(), 1, false, 0, 0, 0, new float[20 * 3]));
        // The buffer is written in the packet's field order (id, var int, boolean, three doubles),
        // followed by the bytes 1 and 4, which decode must refuse.
        FriendlyByteBuf badScale = new FriendlyByteBuf(Unpooled.buffer());
        badScale.m_130077_(UUID.randomUUID());
        badScale.m_130130_(1);
        badScale.writeBoolean(false);
        badScale.writeDouble(0).writeDouble(0).writeDouble(0);
        badScale.writeByte(1).writeByte(4);
        assertThrows(IllegalArgumentException.class, () -> CorpsePosePacket.decode(badScale));

        try (TestGame game = new TestGame()) {
            ServerCorpseRecord corpse = record(game, game.kill(game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5)));
            settle(game, corpse);
            SimulatedCorpse client = game.clientCorpse(corpse.corpseId());
            float pelvisY = client.point(0).y;
            // shifted holds the server's current relative points; it is applied with base 0, 5, 0
            // and sequence 0.
            float[] shifted = corpse.physics().relativePoints(Vec3.f_82478_);
            // Sequence 0 is expected to be stale for a client that has already received poses, so
            // this pose must change nothing.
            client.applyAuthoritativePose(0, true, 0, 5, 0, shifted);
            float[] broken = shifted.clone();
            broken[1] = Float.NaN;
            // This pose has the highest possible sequence but contains a NaN, so it must be
            // refused even though it is the newest.
            client.applyAuthoritativePose(Integer.MAX_VALUE, true, 0, 5, 0, broken);
            game.tick(3);
            // Exact equality shows that neither pose moved the client pelvis.
            assertEquals(pelvisY, client.point(0).y);
        }
    }

    /**
     * Encodes into a fresh unpooled buffer and decodes from it, so the result shows what
     * quantizing kept.
     */
    private static CorpsePosePacket roundTrip(CorpsePosePacket packet) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        CorpsePosePacket.encode(packet, buffer);
        return CorpsePosePacket.decode(buffer);
    }
}
