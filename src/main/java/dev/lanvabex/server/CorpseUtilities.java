/*
 * Keeps per-server corpse tether state in static weak maps. The maps hold players dragging
 * corpses, corpses tied to blocks, corpses whose owned lead still has to be dropped into the
 * world, and servers whose fixed tethers need an immediate audit. interact preserves a corpse,
 * unties it, or starts or stops a drag. tieFence turns a player's active drag into a fixed tether.
 * tick must run every server tick: it retries lead drops, audits fixed tethers, then pulls dragged
 * corpses or ends drags that broke. discard and clear forget state when a corpse or server goes
 * away.
 */
package dev.lanvabex.server;

import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.ModItems;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.CorpseUtilityStatePacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CorpseUtilities {
    // Player UUID -> corpse UUID currently being dragged on a lead.
    private static final Map<MinecraftServer, Map<UUID, UUID>> TETHERS = new WeakHashMap<>();
    /**
     * IDs of corpses whose record holds a fixed tether, audited by tickFixed; an ID leaves the set
     * once its record is gone, inactive or untied.
     */
    private static final Map<MinecraftServer, Set<UUID>> FIXED = new WeakHashMap<>();
    /**
     * Corpses that still own a lead that could not be spawned yet; tickReturnedLeads retries each
     * one every tick until the drop succeeds or ownership is cleared.
     */
    private static final Map<MinecraftServer, Set<UUID>> RETURNED_LEADS = new WeakHashMap<>();
    // Servers whose fixed tethers must be re-checked on the next tick after terrain changed.
    private static final Set<MinecraftServer> ANCHOR_AUDITS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private CorpseUtilities() {}

    /**
     * Finds the puller by scanning this server's drag map for an entry whose value is the corpse;
     * interact never gives one corpse two pullers, so the first match is taken. With no fixed
     * tether the packet carries a null block, length 0.0F and neck false.
     */
    static CorpseUtilityStatePacket state(MinecraftServer server, ServerCorpseRecord record) {
        // getOrDefault with an empty map avoids creating a server entry just to read it.
        Map<UUID, UUID> tethers = TETHERS.getOrDefault(server, Map.of());
        UUID puller = null;
        for (Map.Entry<UUID, UUID> tether : tethers.entrySet()) {
            if (tether.getValue().equals(record.corpseId())) {
                puller = tether.getKey();
                break;
            }
        }
        FixedCorpseTether fixed = record.fixedTether();
        return new CorpseUtilityStatePacket(
                record.corpseId(),
                puller,
                record.preserved(),
                fixed == null ? null : fixed.block(),
                fixed == null ? 0.0F : (float) fixed.length(),
                fixed != null && fixed.neck()
        );
    }

    /**
     * Branches in order: the taxidermy path is exclusive; otherwise an existing fixed tether is
     * untied first, then clicking the corpse you already drag stops the drag, and only then can a
     * new drag start.
     */
    public static void interact(ServerPlayer player, UUID corpseId, boolean useTaxidermy) {
        MinecraftServer server = player.m_20194_();
        if (server == null || corpseId == null || !player.m_6084_() || player.m_5833_()
                || player.f_36096_ != player.f_36095_
                || ServerCorpseManager.isCarrying(player)) return;
        ServerCorpseRecord record = ServerCorpseManager.findBiologicalCorpse(server, corpseId);
        if (record == null || !record.isActive() || record.burialInProgress()
                || record.fullyBuried() || !record.canAccess(player)
                || !ServerCorpseManager.canTargetBody(player, record)
                || ServerCorpseManager.isCorpseCarried(server, corpseId)) return;

        // Preservation is one-way, so an already preserved, ashed or burning corpse consumes no
        // kit.
        if (useTaxidermy) {
            if (!ServerConfig.TAXIDERMY_ENABLED.get() || record.preserved()
                    || record.ashed() || record.burnState().burning()
                    || !player.m_21205_().m_150930_((Item) ModItems.TAXIDERMY_KIT.get())) return;
            record.setPreserved();
            // One kit is consumed only when the ability flag f_35937_ is false.
            if (!player.m_150110_().f_35937_) player.m_21205_().m_41774_(1);
            ServerCorpseManager.markPersistentDirty(server, corpseId);
            ServerCorpseManager.sendBiologyState(server, record);
            ServerCorpseManager.sendUtilityState(server, record);
            player.m_5661_(
                    Component.m_237115_("message.corpsebound.preserved"), true
            );
            return;
        }

        boolean lead = player.m_21205_().m_150930_(Items.f_42655_);
        // Any held item other than the lead must pass m_41619_ to continue; such a hand can untie
        // or stop a drag, but the lead check below keeps it from starting one.
        if (!lead && !player.m_21205_().m_41619_()) return;
        // Untying takes precedence over dragging, and any player who passed canAccess may untie,
        // not only the one who tied it.
        if (record.fixedTether() != null) {
            releaseFixed(server, record);
            player.m_5661_(
                    Component.m_237115_("message.corpsebound.untied"), true
            );
            return;
        }

        Map<UUID, UUID> tethers = TETHERS.computeIfAbsent(server, unused -> new HashMap<>());
        UUID active = tethers.get(player.m_20148_());
        // Toggle off. returnLead is not forced, so if the drop spot fails the level check the lead
        // is queued and retried rather than lost.
        if (corpseId.equals(active)) {
            tethers.remove(player.m_20148_());
            // Empty inner maps are removed so tick can return early for this server.
            if (tethers.isEmpty()) TETHERS.remove(server);
            returnLead(server, record, false);
            ServerCorpseManager.sendUtilityState(server, record);
            sound(server, record, false, record.anchor());
            return;
        }
        // Keeps the pairing one-to-one: a player drags at most one corpse and a corpse has at most
        // one puller.
        if (!lead || !ServerConfig.DRAGGING_ENABLED.get()
                || active != null || tethers.containsValue(corpseId)) return;
        // tetherLeadOwned is a single flag, so a corpse still owing a lead from an earlier tether
        // refuses a new one rather than owing two.
        if (record.tetherLeadOwned()) return;
        // When the ability flag is set no lead is consumed and the record stays unowned, so ending
        // that drag drops nothing.
        if (!player.m_150110_().f_35937_) {
            player.m_21205_().m_41774_(1);
            record.setTetherLeadOwned(true);
            ServerCorpseManager.markPersistentDirty(server, corpseId);
        }
        tethers.put(player.m_20148_(), corpseId);
        sound(server, record, true, record.anchor());
        ServerCorpseManager.sendUtilityState(server, record);
        player.m_5661_(Component.m_237115_("message.corpsebound.dragging"), true);
    }

    /**
     * Lead retries and fixed-tether audits run before the drag pass every tick, even when no
     * player is dragging.
     */
    static void tick(MinecraftServer server) {
        tickReturnedLeads(server);
        tickFixed(server);
        Map<UUID, UUID> tethers = TETHERS.get(server);
        if (tethers == null) return;
        List<ServerCorpseRecord> stopped = new ArrayList<>();
        // Stopped records are collected and handled after removeIf, so each utility packet is
        // built after the entry is gone and state() no longer reports the player as puller.
        tethers.entrySet().removeIf(entry -> {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            ServerCorpseRecord record = ServerCorpseManager.findBiologicalCorpse(
                    server, entry.getValue()
            );
            // A drag ends if dragging is disabled, either side is gone, dead, filtered by m_5833_
            // or m_20159_, in another dimension, the corpse is being buried or carried, or the
            // player-to-anchor value from m_82557_ exceeds 144.0.
            if (!ServerConfig.DRAGGING_ENABLED.get() || player == null || record == null
                    || !record.isActive() || !player.m_6084_() || player.m_5833_()
                    || player.m_20159_()
                    || !player.m_9236_().m_46472_().equals(record.dimension())
                    || record.burialInProgress() || record.fullyBuried()
                    || ServerCorpseManager.isCarrying(player)
                    || ServerCorpseManager.isCorpseCarried(server, record.corpseId())
                    || player.m_20182_().m_82557_(record.anchor()) > 144.0) {
                // A null record means the corpse is gone, so there is no lead to return for it.
                if (record != null) stopped.add(record);
                return true;
            }
            ServerLevel level = server.m_129880_(record.dimension());
            // Both the anchor block and the player's block must pass m_46805_; otherwise the drag
            // ends instead of moving the corpse.
            if (level == null || !level.m_46805_(BlockPos.m_274446_(record.anchor()))
                    || !level.m_46805_(player.m_20183_())) {
                stopped.add(record);
                return true;
            }
            // When the pull reports true, the sleeping-pose flag is cleared so that pose is sent
            // again.
            if (pullTowardPlayer(player, record)) {
                record.setSleepingPoseSent(false);
            }
            return false;
        });
        for (ServerCorpseRecord record : stopped) {
            returnLead(server, record, false);
            ServerCorpseManager.sendUtilityState(server, record);
            sound(server, record, false, record.anchor());
        }
        if (tethers.isEmpty()) TETHERS.remove(server);
    }

    /**
     * The pull target is the player's position raised by 0.9 on the vertical axis.
     */
    static boolean pullTowardPlayer(ServerPlayer player, ServerCorpseRecord record) {
        return record.physics().pullTetherToward(player.m_20182_().m_82520_(0.0D, 0.9D, 0.0D));
    }

    /**
     * A set makes repeated tracking of the same corpse harmless.
     */
    static void trackReturnedLead(MinecraftServer server, UUID corpseId) {
        RETURNED_LEADS.computeIfAbsent(server, unused -> new HashSet<>()).add(corpseId);
    }

    /**
     * Iterates a copy because a successful returnLead removes the ID from the live set. Corpses
     * still on a fixed tether stay queued without dropping, so their lead is only released after
     * untying.
     */
    private static void tickReturnedLeads(MinecraftServer server) {
        Set<UUID> pending = RETURNED_LEADS.get(server);
        if (pending == null) return;
        for (UUID corpseId : List.copyOf(pending)) {
            ServerCorpseRecord record = ServerCorpseManager.findBiologicalCorpse(server, corpseId);
            if (record == null || !record.tetherLeadOwned()) {
                pending.remove(corpseId);
                continue;
            }
            if (record.fixedTether() == null) {
                returnLead(server, record, false);
            }
        }
        if (pending.isEmpty()) {
            RETURNED_LEADS.remove(server);
        }
    }

    /**
     * Drops one lead 0.25 above the anchor only if the record owns one. If the level is missing or
     * the spot fails m_46805_, a normal call queues a retry, while force drops it at the overworld
     * spawn and logs a warning. On a successful add, ownership and the pending entry are cleared;
     * if the entity is rejected, the corpse is queued again.
     */
    static void returnLead(MinecraftServer server, ServerCorpseRecord record, boolean force) {
        if (!record.tetherLeadOwned()) return;
        ServerLevel level = server.m_129880_(record.dimension());
        Vec3 dropPosition = record.anchor().m_82520_(0.0D, 0.25D, 0.0D);
        if (level == null || !level.m_46805_(BlockPos.m_274446_(dropPosition))) {
            // Retry later unless the corpse is being removed, then drop at world spawn.
            if (!force) {
                trackReturnedLead(server, record.corpseId());
                return;
            }
            level = server.m_129783_();
            dropPosition = Vec3.m_82512_(level.m_220360_());
            LanvaBex.LOGGER.warn(
                    "Returning removed corpse {} lead at spawn because its chunk is unavailable",
                    record.corpseId()
            );
        }
        ItemEntity item = new ItemEntity(
                level,
                dropPosition.f_82479_,
                dropPosition.f_82480_,
                dropPosition.f_82481_,
                new ItemStack(Items.f_42655_)
        );
        item.m_32060_();
        if (level.m_7967_(item)) {
            record.setTetherLeadOwned(false);
            Set<UUID> pending = RETURNED_LEADS.get(server);
            if (pending != null) {
                pending.remove(record.corpseId());
            }
            ServerCorpseManager.markPersistentDirty(server, record.corpseId());
        } else {
            trackReturnedLead(server, record.corpseId());
        }
    }

    /**
     * Called whenever a record gains a fixed tether, so tickFixed audits it.
     */
    static void trackFixed(MinecraftServer server, UUID corpseId) {
        FIXED.computeIfAbsent(server, unused -> new HashSet<>()).add(corpseId);
    }

    /**
     * Only servers that have fixed tethers are flagged, so terrain changes elsewhere cost nothing.
     */
    public static void terrainChanged(MinecraftServer server) {
        if (FIXED.containsKey(server)) {
            ANCHOR_AUDITS.add(server);
        }
    }

    /**
     * Succeeds only for a player who is currently dragging a corpse, and converts that drag into a
     * rope to the clicked block. The lead's ownership passes to the fixed tether unchanged. A
     * false result leaves the drag untouched.
     */
    public static boolean tieFence(ServerPlayer player, BlockPos fence) {
        if (!ServerConfig.FIXED_TETHERS_ENABLED.get() || !player.m_6084_()
                || player.m_5833_() || ServerCorpseManager.isCarrying(player)) return false;
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        Map<UUID, UUID> tethers = TETHERS.get(server);
        UUID corpseId = tethers == null ? null : tethers.get(player.m_20148_());
        if (corpseId == null) return false;
        ServerLevel level = player.m_284548_();
        // The block must be loaded and carry tag f_13039_, the player must pass both permission
        // checks, and the player-to-block value from m_82557_ must not exceed 36.0.
        if (!level.m_46805_(fence) || !level.m_8055_(fence).m_204336_(BlockTags.f_13039_)
                || !level.m_7966_(player, fence)
                || !player.m_36204_(fence, Direction.UP, player.m_21205_())
                || player.m_20182_().m_82557_(Vec3.m_82512_(fence)) > 36.0) return false;
        ServerCorpseRecord record = ServerCorpseManager.findBiologicalCorpse(server, corpseId);
        if (record == null || !record.isActive() || !record.canAccess(player)
                || !record.dimension().equals(level.m_46472_()) || record.burialInProgress()
                || record.fullyBuried() || !level.m_46805_(BlockPos.m_274446_(record.anchor()))
                || ServerCorpseManager.isCorpseCarried(server, corpseId)) return false;
        // Upright bodies with a head are hung by the neck.
        boolean neck = record.spawnPacket().rigProfile() == CorpseRigProfile.UPRIGHT
                && !record.spawnPacket().headDetached();
        // The rope length comes from the hanging setting for neck tethers, and from the fixed
        // setting otherwise.
        FixedCorpseTether tether = new FixedCorpseTether(
                fence,
                neck ? ServerConfig.HANGING_ROPE_LENGTH.get()
                        : ServerConfig.FIXED_ROPE_LENGTH.get(),
                neck
        );
        Vec3 attachment = record.physics().tetherAttachment(tether.neck());
        // Uses the same 144.0 limit as a breaking drag, measured from the body's attachment point
        // to the tether anchor.
        if (attachment.m_82557_(tether.anchor()) > 144.0) return false;
        // Casts a collider ray to the anchor; only a miss or a hit on the target block itself
        // allows tying, and any other block in the way refuses.
        BlockHitResult obstruction = level.m_45547_(new ClipContext(
                player.m_146892_(), tether.anchor(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player
        ));
        if (obstruction.m_6662_() != HitResult.Type.MISS
                && !obstruction.m_82425_().equals(fence)) return false;
        // The drag entry is removed after the fixed tether is set, so the drag pass stops pulling
        // this corpse and its lead is not returned.
        record.setFixedTether(tether);
        record.observe();
        tethers.remove(player.m_20148_());
        if (tethers.isEmpty()) TETHERS.remove(server);
        trackFixed(server, corpseId);
        ServerCorpseManager.markPersistentDirty(server, corpseId);
        ServerCorpseManager.sendUtilityState(server, record);
        sound(server, record, true, tether.anchor());
        player.m_5661_(Component.m_237115_(
                tether.neck() ? "message.corpsebound.neck_tethered"
                        : "message.corpsebound.tethered"
        ), true);
        return true;
    }

    /**
     * The audit flag is consumed before the early return, so it never lingers. Example: on counter
     * 40 the audit runs; on 41 it runs only if terrain changed.
     */
    private static void tickFixed(MinecraftServer server) {
        Set<UUID> records = FIXED.get(server);
        boolean forced = ANCHOR_AUDITS.remove(server);
        // Checked once a second, or right away after a terrain change.
        if (records == null || (server.m_129921_() % 20 != 0 && !forced)) return;
        Iterator<UUID> iterator = records.iterator();
        while (iterator.hasNext()) {
            UUID corpseId = iterator.next();
            ServerCorpseRecord record = ServerCorpseManager.findBiologicalCorpse(
                    server, corpseId
            );
            if (record == null || !record.isActive() || record.fixedTether() == null) {
                iterator.remove();
                continue;
            }
            ServerLevel level = server.m_129880_(record.dimension());
            FixedCorpseTether tether = record.fixedTether();
            // An unloaded block or a missing level keeps the tether as it is. Otherwise the tether
            // is released if fixed tethers are disabled, the corpse is buried or being buried, or
            // the block lost tag f_13039_.
            if (level == null || !level.m_46805_(tether.block())
                    || (ServerConfig.FIXED_TETHERS_ENABLED.get() && !record.fullyBuried()
                            && !record.burialInProgress()
                            && level.m_8055_(tether.block()).m_204336_(BlockTags.f_13039_))) continue;
            // Release order: clear the tether and drop the ID first, so returnLead sees no fixed
            // tether and drops the lead right away.
            record.setFixedTether(null);
            iterator.remove();
            returnLead(server, record, false);
            sound(server, record, false, tether.anchor());
            ServerCorpseManager.markPersistentDirty(server, corpseId);
            ServerCorpseManager.sendUtilityState(server, record);
        }
        if (records.isEmpty()) FIXED.remove(server);
    }

    /**
     * The null check makes a second call a no-op. The lead is returned only after the tether is
     * cleared, because tickReturnedLeads holds back leads while a fixed tether exists.
     */
    static void releaseFixed(MinecraftServer server, ServerCorpseRecord record) {
        if (record.fixedTether() == null) return;
        record.setFixedTether(null);
        returnLead(server, record, false);
        Set<UUID> records = FIXED.get(server);
        if (records != null) {
            records.remove(record.corpseId());
            if (records.isEmpty()) FIXED.remove(server);
        }
        ServerCorpseManager.markPersistentDirty(server, record.corpseId());
        ServerCorpseManager.sendUtilityState(server, record);
        sound(server, record, false, record.anchor());
    }

    /**
     * Plays the f_12087_ event when attaching and f_12033_ when detaching, at the given position
     * in the corpse's dimension.
     */
    private static void sound(
            MinecraftServer server,
            ServerCorpseRecord record,
            boolean attached,
            Vec3 position
    ) {
        ServerLevel level = server.m_129880_(record.dimension());
        if (level != null) {
            level.m_5594_(
                    null,
                    BlockPos.m_274446_(position),
                    attached ? SoundEvents.f_12087_ : SoundEvents.f_12033_,
                    SoundSource.NEUTRAL,
                    1.0F,
                    1.0F
            );
        }
    }

    /**
     * Removes the corpse from all three per-server collections without dropping its lead. Any
     * player dragging it is freed to start a new drag.
     */
    static void discard(MinecraftServer server, UUID corpseId) {
        Set<UUID> returned = RETURNED_LEADS.get(server);
        if (returned != null) {
            returned.remove(corpseId);
            if (returned.isEmpty()) RETURNED_LEADS.remove(server);
        }
        Set<UUID> fixed = FIXED.get(server);
        if (fixed != null) {
            fixed.remove(corpseId);
            if (fixed.isEmpty()) FIXED.remove(server);
        }
        Map<UUID, UUID> tethers = TETHERS.get(server);
        if (tethers != null) {
            tethers.values().removeIf(corpseId::equals);
            if (tethers.isEmpty()) TETHERS.remove(server);
        }
    }

    /**
     * Drops every piece of state for the server, including a pending audit, without returning any
     * leads.
     */
    static void clear(MinecraftServer server) {
        TETHERS.remove(server);
        FIXED.remove(server);
        RETURNED_LEADS.remove(server);
        ANCHOR_AUDITS.remove(server);
    }
}
