/*
 * Moves items from corpses into hoppers and hopper minecarts that touch their bodies, and turns a
 * corpse over to ServerCorpseManager once enough hopper sweeps have run. tick runs only on every
 * eighth server tick count. For each eligible corpse it finds a body box, refreshes the
 * environment's cached hopper positions when due, then tries block hoppers and then carts, taking
 * at most one item per hopper or cart per pass. A shared checked set stops one hopper or cart
 * serving two corpses in the same pass. SUCTION_BOXES is static state shared by every overlap
 * test.
 */
package dev.lanvabex.server;

import dev.lanvabex.config.ServerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class CorpseHopperLoot {
    /**
     * Key for a block hopper in the checked set; that set also holds cart UUIDs, which is why it
     * is typed as Object.
     */
    private record Intake(ServerLevel level, BlockPos position) {}
    // Access-ordered cache of hopper suction boxes, trimmed to 64 shapes.
    private static final Map<VoxelShape, List<AABB>> SUCTION_BOXES = new LinkedHashMap<>(16, .75f, true);

    private CorpseHopperLoot() {}

    static void tick(
        MinecraftServer server,
        Collection<ServerCorpseRecord> corpses,
        Collection<UUID> carriedCorpses
    ) {
        // Exits unless hopper looting is enabled and the tick count is a multiple of 8, so a tick
        // count of 16 runs and 17 does not.
        if (!ServerConfig.HOPPER_LOOT_ENABLED.get() || server.m_129921_() % 8 != 0) return;
        var checked = new HashSet<Object>();
        var carried = new HashSet<>(carriedCorpses);
        // With more than 8 corpses, carts are looked up through a shared query helper; otherwise
        // each corpse runs its own entity search.
        var carts = corpses.size() > 8
            ? new CorpseHopperCartQueries(corpses.size())
            : null;
        // Iterates a snapshot, so changes to corpses made while a corpse is finished do not
        // disturb the loop.
        for (var corpse : List.copyOf(corpses)) {
            if (corpse.suspendedHuman() && corpse.ashed()) continue;
            if (!eligible(corpse.isActive(), corpse.fullyBuried()
                || corpse.burialInProgress(), carried.contains(corpse.corpseId()),
                corpse.isPlayerCorpse(), ServerConfig.HOPPER_PLAYER_CORPSES.get())) continue;
            var level = server.m_129880_(corpse.dimension());
            if (level == null || !level.m_46805_(BlockPos.m_274446_(corpse.anchor()))) continue;
            var environment = corpse.environment();
            var body = environment.restingHopperBounds(
                corpse.physics().sleeping());
            // Falls back to physics bounds built with .12 when the environment gives no resting
            // hopper box.
            if (body == null) body = corpse.physics()
                .bodyBounds(.12);
            // Holds the centre of the last enabled hopper or cart overlapping the body; a non-null
            // value lets disposal progress.
            Vec3 furnace = null;
            var minX = Mth.m_14107_(body.f_82288_);
            var maxX = Mth.m_14107_(body.f_82291_);
            // Extends the scan two blocks below the body so hoppers underneath it are found.
            var minY = Mth.m_14107_(body.f_82289_) - 2;
            var maxY = Mth.m_14107_(body.f_82292_);
            var minZ = Mth.m_14107_(body.f_82290_);
            var maxZ = Mth.m_14107_(body.f_82293_);
            // Spans are computed as long values so extreme coordinates cannot overflow int; a body
            // from x 10.3 to 11.8 gives span 2.
            var spanX = (long) maxX - minX + 1;
            var spanY = (long) maxY - minY + 1;
            var spanZ = (long) maxZ - minZ + 1;
            if (spanX <= 0 || spanX > 16 || spanY <= 0 || spanY > 16
                || spanZ <= 0 || spanZ > 16) continue;
            var scanBlocks = spanX * spanY * spanZ;
            // Caps the scan at 512 blocks: 8×8×8 passes, while 9×8×8 = 576 is skipped.
            if (scanBlocks <= 0 || scanBlocks > 512) continue;
            // Rescans only when the environment reports hoppers are due, then stores the result,
            // which the loop below reads from environment.hoppers.
            if (environment.hoppersDue(
                    server.m_129921_(), corpse.physics().sleeping())) {
                var hopperBlocks =
                    new ArrayList<BlockPos>();
                for (var cursor : BlockPos.m_121976_(minX, minY, minZ,
                        maxX, maxY, maxZ))
                    if (level.m_46805_(cursor)
                        && level.m_7702_(cursor) instanceof HopperBlockEntity)
                        hopperBlocks.add(cursor.m_7949_());
                environment.hoppersChecked(server.m_129921_(), body,
                    hopperBlocks, corpse.physics().sleeping());
            }
            for (var cursor : environment.hoppers) {
                if (!level.m_46805_(cursor)
                    || !(level.m_7702_(cursor)
                        instanceof HopperBlockEntity hopper)) continue;
                // Skips a hopper if the position above it is not loaded, if its block state passes
                // m_60838_, or if m_59390_ finds something there.
                if (!level.m_46805_(cursor.m_7494_())
                    || level.m_8055_(cursor.m_7494_())
                        .m_60838_(level, cursor.m_7494_())
                    || HopperBlockEntity.m_59390_(
                        level, cursor.m_7494_()) != null) continue;
                var key =
                    new Intake(level, cursor.m_7949_());
                // The furnace position is set before the checked and cooldown tests, so a busy
                // hopper still counts toward disposal.
                if (hopper.m_58900_().m_61143_(HopperBlock.f_54022_)
                    && overlaps(hopper, body))
                    furnace = new Vec3(hopper.m_6343_(),
                        hopper.m_6358_() + .5, hopper.m_6446_());
                if (checked.contains(key)) continue;
                if (blockReady(hopper, body)
                    && collect(level, corpse, hopper)) {
                    // Passes 8 to m_59395_ after a successful pull, which is the same value
                    // tryExtract uses.
                    hopper.m_59395_(8);
                    hopper.m_6596_();
                    checked.add(key);
                }
                // Stops once the corpse becomes inactive during collection, so later hoppers do
                // not touch it.
                if (!corpse.isActive()) break;
            }
            if (!corpse.isActive()) continue;
            // A sleeping corpse reuses cached cart bounds; otherwise the body is widened by 1, 2
            // and 1.
            var cartBox = corpse.physics().sleeping()
                && environment.cartBounds != null
                    ? environment.cartBounds
                    : body.m_82377_(1, 2, 1);
            for (var cart : carts != null
                    ? carts.query(level, cartBox)
                    : level.m_6443_(MinecartHopper.class, cartBox,
                        entity -> entity.m_6084_()
                            && entity.m_38617_())) {
                if (!cartReady(cart, body)) continue;
                // As with block hoppers, any ready overlapping cart marks the furnace position
                // even if it already took an item this pass.
                furnace = new Vec3(cart.m_6343_(),
                    cart.m_6358_() + .5, cart.m_6446_());
                if (checked.contains(cart.m_20148_())) continue;
                if (collect(level, corpse, cart)) {
                    checked.add(cart.m_20148_());
                    cart.m_6596_();
                }
                if (!corpse.isActive()) break;
            }
            if (!corpse.isActive()) continue;
            // The tick count before advance is kept so the record is marked dirty only when
            // advance changed it.
            var sweep =
                corpse.hopperDisposal().ticks();
            // Progress counts only with a furnace position and a corpse that is not preserved,
            // ashed or burning.
            var complete = corpse.hopperDisposal().advance(
                furnace != null && !corpse.preserved()
                    && !corpse.ashed() && !corpse.burnState().burning(),
                level.m_46467_()
            );
            if (corpse.hopperDisposal().ticks() != sweep)
                ServerCorpseManager.markPersistentDirty(
                    server, corpse.corpseId());
            if (complete)
                ServerCorpseManager.finishHopperCorpse(
                    level, corpse, furnace);
        }
    }

    /**
     * A corpse qualifies only if it is active, not buried or being buried, and not carried; player
     * corpses also need the player setting.
     */
    static boolean eligible(
        boolean active,
        boolean buried,
        boolean carried,
        boolean player,
        boolean playerEnabled
    ) {
        return active && !buried && !carried
            && (!player || playerEnabled);
    }

    /**
     * Does one block-hopper pull from the given inventory, trying general items before equipment,
     * and applies the same 8 on success.
     */
    static boolean tryExtract(
        CorpseInventory inventory,
        HopperBlockEntity hopper,
        AABB body
    ) {
        if (!blockReady(hopper, body)) return false;
        if (!moveOne(inventory.generalContainer(), hopper)
            && !moveOne(inventory.equipmentContainer(), hopper))
            return false;
        hopper.m_59395_(8);
        hopper.m_6596_();
        return true;
    }

    /**
     * The block state must carry the HopperBlock.f_54022_ property with a true value, and the
     * hopper must overlap the body and be off cooldown.
     */
    private static boolean blockReady(
        HopperBlockEntity hopper,
        AABB body
    ) {
        return hopper.m_58900_()
            .m_61138_(HopperBlock.f_54022_)
            && hopper.m_58900_().m_61143_(HopperBlock.f_54022_)
            && overlaps(hopper, body)
            && CorpseHopperCooldown.ready(hopper);
    }

    /**
     * Tests the hopper's suction shape, moved to its position minus 0.5 on each axis, against the
     * body. The strict comparisons mean boxes that only share a face do not count.
     */
    static boolean overlaps(Hopper hopper, AABB body) {
        var originX = hopper.m_6343_() - .5;
        var originY = hopper.m_6358_() - .5;
        var originZ = hopper.m_6446_() - .5;
        var shape = hopper.m_59300_();
        var boxes = SUCTION_BOXES.get(shape);
        if (boxes == null) {
            boxes = List.copyOf(shape.m_83299_());
            SUCTION_BOXES.put(shape, boxes);
            // The map is access-ordered, so the first key is the shape used least recently, and
            // that is the one removed once the size reaches 65.
            if (SUCTION_BOXES.size() > 64)
                SUCTION_BOXES.remove(
                    SUCTION_BOXES.keySet().iterator().next());
        }
        for (var box : boxes)
            if (body.f_82288_ < box.f_82291_ + originX
                && body.f_82291_ > box.f_82288_ + originX
                && body.f_82289_ < box.f_82292_ + originY
                && body.f_82292_ > box.f_82289_ + originY
                && body.f_82290_ < box.f_82293_ + originZ
                && body.f_82293_ > box.f_82290_ + originZ)
                return true;
        return false;
    }

    static boolean cartReady(MinecartHopper cart, AABB body) {
        return cart.m_6084_() && cart.m_38617_()
            && overlaps(cart, body);
    }

    /**
     * Ashed corpses hand over ash through ServerCorpseManager; other corpses give one item,
     * general items before equipment.
     */
    private static boolean collect(
        ServerLevel level,
        ServerCorpseRecord corpse,
        Container destination
    ) {
        return corpse.ashed()
            ? ServerCorpseManager.collectAsh(level, corpse, destination)
            : moveOne(corpse.inventory().generalContainer(), destination)
                || moveOne(corpse.inventory().equipmentContainer(),
                    destination);
    }

    static boolean hasSpace(Container destination) {
        for (var slot = 0; slot < destination.m_6643_(); slot++) {
            var existing = destination.m_8020_(slot);
            // A slot has room when it is empty or below the smaller of the item and container
            // limits; 16 items with an item limit of 16 and a container limit of 64 is full.
            if (existing.m_41619_() || existing.m_41613_() < Math.min(
                existing.m_41741_(), destination.m_6893_())) return true;
        }
        return false;
    }

    /**
     * Offers a one-item copy of each non-empty slot in order. A leftover remainder moves on to the
     * next slot, and on success one item is removed from the source and both sides are marked
     * changed.
     */
    static boolean moveOne(Container source, Container destination) {
        for (var slot = 0; slot < source.m_6643_(); slot++) {
            var present = source.m_8020_(slot);
            if (present.m_41619_()) continue;
            var one = present.m_41777_();
            one.m_41764_(1);
            var remainder = HopperBlockEntity.m_59326_(
                source, destination, one, Direction.UP);
            if (!remainder.m_41619_()) continue;
            source.m_7407_(slot, 1);
            source.m_6596_();
            destination.m_6596_();
            return true;
        }
        return false;
    }
}
