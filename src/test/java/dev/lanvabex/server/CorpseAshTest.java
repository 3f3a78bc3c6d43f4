/*
 * Tests the ash stage of a corpse: harvest by attack clicks with a ten-tick cooldown, per-hit
 * quotas in AshHarvestState, seeded draws in AshLootSampler, expiry in CorpseBurnState and
 * layering in SupplementariesAsh. The game tests make their corpse with ashedCorpse, drive client
 * keys through TestGame and count dropped item entities near the corpse.
 */
package dev.lanvabex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvabex.TestGame;
import dev.lanvabex.config.ServerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CorpseAshTest {
    /**
     * Has the same name and 1..8 range as a layer property, so the block below can carry it; 8 is
     * the top, where layer() gives null.
     */
    private static final IntegerProperty LAYERS = IntegerProperty.create("layers", 1, 8);

    /** Three attack clicks ten ticks apart harvest an ashed corpse: a tenth of its loot per hit plus remains drop, and it is gone. */
    @Test
    void threeHitsHarvestAshedCorpse() {
        try (TestGame game = new TestGame()) {
            UUID id = ashedCorpse(game);
            // Taken before harvesting, because the corpse is gone afterwards and drops are
            // searched for around this point.
            Vec3 at = game.clientCorpse(id).interactionBounds(1.0F).m_82399_();
            // attack() ticks once and the loop adds ten, so hits fall 11 ticks apart, just past
            // the cooldown.
            for (int hit = 0; hit < 3; hit++) {
                attack(game, id);
                game.tick(10);
            }
            assertNull(game.clientCorpse(id));
            Map<Item, Integer> drops = drops(game, at);
            // The corpse held 20 of Items.f_42454_; each hit takes a tenth of that first total, so
            // 2 + 2 + 2 = 6 drop.
            assertEquals(6, drops.get(Items.f_42454_));
            assertTrue(drops.get(Items.f_42414_) >= 3 && drops.get(Items.f_42414_) <= 9, "charcoal " + drops);
            assertTrue(drops.get(Items.f_42583_) >= 6 && drops.get(Items.f_42500_) >= 6, "remains " + drops);
        }
    }

    /** Rule: a hit sooner than ten ticks after the last accepted one does not count. */
    @Test
    void hitsCloserThanTenTicksDoNotCount() {
        try (TestGame game = new TestGame()) {
            UUID id = ashedCorpse(game);
            // These hits fall one tick apart, so only the first counts; the hit after ten more
            // ticks is the second, the corpse survives it, and the third removes it.
            for (int hit = 0; hit < 3; hit++) attack(game, id);
            game.tick(10);
            attack(game, id);
            game.tick(10);
            assertNotNull(game.clientCorpse(id));
            attack(game, id);
            assertNull(game.clientCorpse(id));
        }
    }

    /** Rules: each of three hits takes the next tenth of the first total, drawn from the slots by a seeded sample. */
    @Test
    void harvestQuotasAndSampling() {
        AshHarvestState harvest = new AshHarvestState();
        harvest.initialize(25);
        int[] quotas = new int[3];
        for (int hit = 0; hit < 3; hit++) {
            assertTrue(harvest.ready(hit * 10L));
            // quota() is read before accepted(), so it gives the share of the hit about to be
            // taken. The steps 2, 3, 2 lie between the whole parts of the running tenths 2.5, 5
            // and 7.5, and the later initialize(1000) calls leave them unchanged.
            quotas[hit] = (int) harvest.quota();
            harvest.initialize(1000);
            harvest.accepted(hit * 10L);
            // ready() is false nine ticks after an accepted hit and true at ten, on the next loop
            // turn.
            assertFalse(harvest.ready(hit * 10L + 9));
        }
        assertEquals(List.of(2, 3, 2), List.of(quotas[0], quotas[1], quotas[2]));
        assertTrue(harvest.finished());
        assertFalse(harvest.ready(1000));

        // Two identical containers with an empty slot between 5 and 3 items, so one seed can be
        // run on untouched copies.
        SimpleContainer first = new SimpleContainer(new ItemStack(Items.f_42454_, 5), ItemStack.f_41583_, new ItemStack(Items.f_42500_, 3));
        SimpleContainer second = new SimpleContainer(new ItemStack(Items.f_42454_, 5), ItemStack.f_41583_, new ItemStack(Items.f_42500_, 3));
        List<ItemStack> drawn = AshLootSampler.extract(6, 42L, first);
        assertEquals(6, drawn.stream().mapToInt(ItemStack::m_41613_).sum());
        assertEquals(2, AshLootSampler.count(first));
        assertEquals(drawn.toString(), AshLootSampler.extract(6, 42L, second).toString());
        // Asking for 99 returns only the two items left after 6 of the 8 were drawn.
        assertEquals(2, AshLootSampler.extract(99, 7L, first).stream().mapToInt(ItemStack::m_41613_).sum());
    }

    /** Ash left alone is removed once corpseDecay.ashLifetimeMinutes has passed, its unharvested loot destroyed. */
    @Test
    void ashExpiresAfterItsLifetime() {
        try (TestGame game = new TestGame()) {
            // One minute is 1200 ticks; the checks at 1150 and 1250 ticks after ashedCorpse
            // returns fall on either side of expiry.
            ServerConfig.ASH_LIFETIME_MINUTES.set(1);
            UUID id = ashedCorpse(game);
            Vec3 at = game.clientCorpse(id).interactionBounds(1.0F).m_82399_();
            game.tick(1150);
            assertNotNull(game.clientCorpse(id));
            game.tick(100);
            assertNull(game.clientCorpse(id));
            // No f_42454_ near the spot shows that the unharvested loot was destroyed rather than
            // dropped.
            assertNull(drops(game, at).get(Items.f_42454_));
        }
    }

    /** Rules: a lifetime of zero keeps ash for good; the ash layer grows on air or lower ash and stops at the top. */
    @Test
    void ashLifetimeAndLayerRules() {
        CorpseBurnState burn = new CorpseBurnState();
        CompoundTag ashed = new CompoundTag();
        ashed.m_128379_("Ashed", true);
        ashed.m_128356_("CorpseAshedAt", 500L);
        // Before load() the state is not ashed, so it never expires; after load(), 500 + 5 × 1200
        // = 6500.
        assertEquals(Long.MAX_VALUE, burn.expiryTime(1));
        burn.load(ashed);
        assertEquals(500L + 5 * 1200L, burn.expiryTime(5));
        assertEquals(Long.MAX_VALUE, burn.expiryTime(0));

        // A block built in place whose default state has LAYERS at 1, passed to layer() as the ash
        // block.
        Block ash = new Block(0.1F, false, null) {
            {
                addProperty(LAYERS, 1);
            }
        };
        // On Blocks.f_50016_ the result starts at 1 layer; 3 layers become 4; at 8 layers or on
        // stone, null means nothing is placed.
        assertEquals(1, SupplementariesAsh.layer(Blocks.f_50016_.m_49966_(), ash).m_61143_(LAYERS));
        BlockState three = ash.m_49966_().m_61124_(LAYERS, 3);
        assertEquals(4, SupplementariesAsh.layer(three, ash).m_61143_(LAYERS));
        assertNull(SupplementariesAsh.layer(ash.m_49966_().m_61124_(LAYERS, 8), ash));
        assertNull(SupplementariesAsh.layer(Blocks.STONE.m_49966_(), ash));
    }

    /** A zombie wearing 20 leather (its own rotten flesh taken out: no body loot) dies, is set alight with flint and steel and burns to ash. */
    private static UUID ashedCorpse(TestGame game) {
        ServerConfig.BIOLOGY_ENABLED.set(false);
        Zombie zombie = game.spawn(EntityType.ZOMBIE, 3.5, 64, 0.5);
        // This 20-item stack becomes the loot total that the harvest splits into tenths.
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42454_, 20));
        UUID id = game.kill(zombie);
        CorpseLootTest.withoutFlesh(CorpseLootTest.inventory(game, id));
        game.tick(40);
        game.hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        game.lookAtCorpse(id);
        game.minecraft.f_91066_.keyUse.click();
        // ashedCorpse fails here if the corpse is not reported ashed on the client after 1801
        // ticks.
        game.tick(1801);
        assertTrue(game.clientCorpse(id).ashed());
        return id;
    }

    private static void attack(TestGame game, UUID id) {
        game.lookAtCorpse(id);
        game.minecraft.f_91066_.keyAttack.click();
        game.tick(1);
    }

    private static Map<Item, Integer> drops(TestGame game, Vec3 at) {
        Map<Item, Integer> counts = new HashMap<>();
        // Item entities within four blocks of the point are summed per item, merging split stacks.
        for (ItemEntity item : game.level.m_6443_(ItemEntity.class, new AABB(at, at).m_82400_(4), e -> true)) {
            counts.merge(item.m_32055_().m_41720_(), item.m_32055_().m_41613_(), Integer::sum);
        }
        return counts;
    }
}
