/*
 * Handles server-side requests against a corpse's detached head and advances its burning and ash
 * over time. interact checks the player and head, then sends BURY to bury, and IGNITE or HIT to
 * ignite or hit, which are allowed only before burial starts. tick walks all corpses, skips heads
 * being buried, and uses the head's environment cache to decide when to rescan nearby blocks for
 * fire, lava and water before advancing the burn state. Every change goes through the shared
 * DetachedHeadState, followed by a save, a dirty mark or a state send through ServerCorpseManager.
 */
package dev.lanvabex.server;

import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.network.DetachedHeadActionPacket;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

final class DetachedHeadInteractions {
    private DetachedHeadInteractions() {
    }

    /** Validates the server-side player and corpse state before applying a requested head action. */
    static void interact(ServerPlayer player, ServerCorpseRecord corpse, DetachedHeadActionPacket.Action action,
                         InteractionHand hand) {
        // The request is dropped without feedback when the head is gone or being collected, or
        // when the player's own checks fail. It is also dropped when the player's level is not the
        // corpse's dimension, when the player carries a corpse, or when the player's two menu
        // fields differ.
        if (!corpse.hasDetachedHead() || !player.m_6084_() || player.m_5833_()
            || !(player.m_9236_() instanceof ServerLevel level) || !corpse.dimension().equals(level.m_46472_())
            || ServerCorpseManager.isCarrying(player) || player.f_36096_ != player.f_36095_
            || corpse.detachedHeadState().collecting) {
            return;
        }
        // BURY is handled before the burial and targeting check below, because a head that is
        // already partly buried must still accept digs and is aimed at through canTargetBurial
        // instead.
        if (action == DetachedHeadActionPacket.Action.BURY) {
            bury(player, level, corpse, hand);
            return;
        }
        // Once any burial step exists, ignite and hit are refused.
        if (corpse.detachedHeadState().burialSteps > 0
            || !ServerCorpseManager.canTargetDetachedHead(player, corpse)) {
            return;
        }
        if (action == DetachedHeadActionPacket.Action.IGNITE) {
            ignite(player, level, corpse, hand);
        } else if (action == DetachedHeadActionPacket.Action.HIT) {
            hit(player, level, corpse);
        }
    }

    private static void ignite(ServerPlayer player, ServerLevel level, ServerCorpseRecord corpse,
                               InteractionHand hand) {
        DetachedHeadState head = corpse.detachedHeadState();
        ItemStack tool = player.m_21120_(hand);
        BlockPos position = BlockPos.m_274446_(corpse.physics().detachedHeadCenter());
        // Ignition needs a burnable, unburnt head and one of the two accepted items with no active
        // cooldown. The player must also pass the placement check at the head's block on its upper
        // face.
        if (!corpse.canBurn() || head.burn.ashed() || head.burn.burning()
            || (!tool.m_150930_(Items.f_42409_) && !tool.m_150930_(Items.f_42613_))
            || player.m_36335_().m_41519_(tool.m_41720_())
            || !player.m_36204_(position, Direction.UP, tool)) {
            return;
        }
        head.burn.ignite();
        // Each state change in this class invalidates the environment cache, so tick rescans the
        // surroundings instead of reusing old heat data.
        head.environment.invalidate();
        ServerCorpseManager.saveHeadMutation(corpse, false);
        // The sound depends on which of the two items was used. Its pitch is 0.8 plus 0.4 times a
        // random float.
        level.m_5594_(null, position, tool.m_150930_(Items.f_42409_) ? SoundEvents.f_11942_
                : SoundEvents.f_11874_, SoundSource.BLOCKS, 1.0F, 0.8F + level.f_46441_.m_188501_() * 0.4F);
        player.m_36246_(Stats.f_12982_.m_12902_(tool.m_41720_()));
        player.m_36335_().m_41524_(tool.m_41720_(), 10);
        // The two accepted items are charged differently. The first takes one damage with a
        // hand-breaking callback, and the other is reduced by one unless the player's f_35937_
        // ability flag is set.
        if (tool.m_150930_(Items.f_42409_)) {
            tool.m_41622_(1, player, user -> user.m_21190_(hand));
        } else if (!player.m_150110_().f_35937_) {
            tool.m_41774_(1);
        }
    }

    /**
     * Each accepted dig adds one burial step. The first step chooses and stores the target block
     * and surface height and freezes the head's physics. Later steps reuse the stored target and
     * are aimed through canTargetBurial.
     */
    private static void bury(ServerPlayer player, ServerLevel level, ServerCorpseRecord corpse,
                             InteractionHand hand) {
        DetachedHeadState head = corpse.detachedHeadState();
        ItemStack shovel = player.m_21120_(hand);
        // A dig needs a non-empty held stack that can perform the shovel dig action.
        if (shovel.m_41619_() || !shovel.canPerformAction(ToolActions.SHOVEL_DIG)) {
            return;
        }
        boolean continuing = head.burialSteps > 0;
        if (continuing
            ? !canTargetBurial(player, level, corpse)
            : !ServerCorpseManager.canTargetDetachedHead(player, corpse)) {
            return;
        }
        AABB currentHead = corpse.physics().detachedHeadBounds(0.0);
        ServerCorpseManager.BurialTarget target = continuing
            ? ServerCorpseManager.burialTargetAt(level, head.burialBlock, head.surfaceY)
            : ServerCorpseManager.findBurialTarget(level, currentHead, currentHead.f_82289_,
                currentHead.m_82399_());
        if (target == null || !level.m_7966_(player, target.block())
            || !player.m_36204_(target.block(), Direction.UP, shovel)
            || !ServerCorpseManager.forgeAllowsBurial(player, hand, target)) {
            return;
        }
        // The held stack and the target are read again because the permission checks above may
        // have changed them.
        shovel = player.m_21120_(hand);
        if (shovel.m_41619_() || !shovel.canPerformAction(ToolActions.SHOVEL_DIG)
            || ServerCorpseManager.burialTargetAt(level, target.block(), target.surfaceY()) == null) {
            return;
        }
        // The int tick count is widened to an unsigned 32-bit value. The check time >= last lets
        // the throttle lapse after a wrap instead of blocking digs.
        long time = level.m_7654_().m_129921_() & 0xFFFF_FFFFL;
        // Digs are throttled to one per 32 ticks. With the last dig at 100, a dig at 120 is
        // ignored (20 < 32) and one at 132 is accepted. Long.MIN_VALUE marks that no dig has
        // happened yet.
        if (head.lastBurialTick != Long.MIN_VALUE && time >= head.lastBurialTick
            && time - head.lastBurialTick < 32) {
            return;
        }
        head.lastBurialTick = time;
        if (!continuing) {
            head.burialBlock = target.block();
            head.surfaceY = target.surfaceY();
            corpse.physics().freezeDetachedHeadForBurial();
        }
        head.burialSteps++;
        // Digging puts out any fire on the head.
        head.burn.extinguish();
        head.environment.invalidate();
        if (!player.m_150110_().f_35937_) {
            shovel.m_41622_(1, player, user -> user.m_21190_(hand));
        }
        player.m_21011_(hand, true);
        ServerCorpseManager.playBurialDigEffect(level, target);
        ServerCorpseManager.saveHeadMutation(corpse, true);
        // The head is removed after 128 steps, or once its top minus depth (0.2 per step) reaches
        // 0.02 above the surface. With the top at 65.5 and surfaceY 64.0, this needs 0.2n ≥ 1.48,
        // so the eighth step removes it.
        if (head.burialSteps >= 128 || (currentHead.f_82292_ - head.depth()) <= head.surfaceY + 0.02) {
            ServerCorpseManager.removeDetachedHead(corpse);
        }
    }

    /**
     * A dig on a sunk head must land in a ray from the eye whose length is the player's reach
     * clamped to 1..6. The ray must hit either the head's bounds, widened by 0.1 and lowered by
     * the burial depth, or a slab over the burial block from 0.1 below the surface to 0.28 above
     * it, extending 0.1 past each side.
     */
    private static boolean canTargetBurial(ServerPlayer player, ServerLevel level, ServerCorpseRecord corpse) {
        DetachedHeadState head = corpse.detachedHeadState();
        if (head.burialBlock == null || !level.m_46805_(head.burialBlock)) {
            return false;
        }
        Vec3 eye = player.m_146892_();
        double reach = Math.max(1.0, Math.min(6.0, player.getBlockReach()));
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(reach));
        Optional<Vec3> hidden = corpse.physics().detachedHeadBounds(0.1)
            .m_82386_(0.0, -head.depth(), 0.0).m_82371_(eye, end);
        if (hidden.isEmpty()) {
            hidden = new AABB(head.burialBlock.m_123341_() - 0.1, head.surfaceY - 0.1,
                head.burialBlock.m_123343_() - 0.1, head.burialBlock.m_123341_() + 1.1,
                head.surfaceY + 0.28, head.burialBlock.m_123343_() + 1.1).m_82371_(eye, end);
        }
        if (hidden.isEmpty()) {
            return false;
        }
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, hidden.get(), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player));
        // A block ray to that point then accepts the dig in three cases: it misses, it stops on
        // the burial block, or it stops no nearer than the target within 1.0E-4 squared distance.
        return hit.m_6662_() == HitResult.Type.MISS
            || head.burialBlock.equals(hit.m_82425_())
            || eye.m_82557_(hit.m_82450_()) + 1.0E-4 >= eye.m_82557_(hidden.get());
    }

    /**
     * Hits are throttled to one per 5 ticks, with the same unsigned tick handling as bury.
     */
    private static void hit(ServerPlayer player, ServerLevel level, ServerCorpseRecord corpse) {
        DetachedHeadState head = corpse.detachedHeadState();
        long time = level.m_7654_().m_129921_() & 0xFFFF_FFFFL;
        if (head.lastHitTick != Long.MIN_VALUE && time >= head.lastHitTick && time - head.lastHitTick < 5) {
            return;
        }
        head.lastHitTick = time;
        // An ashed head only puffs smoke, and the third such hit removes it.
        if (head.burn.ashed()) {
            smoke(level, corpse.physics().detachedHeadCenter());
            head.ashHits++;
            if (head.ashHits >= 3) {
                ServerCorpseManager.removeDetachedHead(corpse);
            } else {
                ServerCorpseManager.saveHeadMutation(corpse, false);
            }
            return;
        }
        Vec3 impulse = player.m_20252_(1.0F).m_82490_(1.2);
        // The push is 1.2 along the look direction, with the vertical part raised to at least
        // 0.35. A level look of (1, 0, 0) gives (1.2, 0.35, 0), so a hit always lifts the head.
        corpse.physics().impulseDetachedHead(impulse.f_82479_, Math.max(0.35, impulse.f_82480_), impulse.f_82481_);
        head.environment.invalidate();
        corpse.setSleepingPoseSent(false);
        ServerCorpseManager.saveHeadMutation(corpse, true);
    }

    /** Advances ash expiry and burning for detached heads that are not being buried. */
    static void tick(MinecraftServer server, Collection<ServerCorpseRecord> corpses) {
        // Caps removals of expired ash heads at 16 per call. More expired heads wait for later
        // ticks.
        int expired = 0;
        for (ServerCorpseRecord corpse : corpses) {
            if (!corpse.hasDetachedHead()) {
                continue;
            }
            DetachedHeadState head = corpse.detachedHeadState();
            if (head.burialSteps > 0) {
                continue;
            }
            boolean sleeping = corpse.physics().detachedHeadSleeping();
            // The server tick count is the phase the environment cache uses to decide whether a
            // heat rescan is due.
            int phase = server.m_129921_();
            CorpseEnvironmentCache cache = head.environment;
            boolean inspect = cache.heatDue(phase, sleeping);
            // The cheap skip applies when a head is not ashed, not burning, not due a scan and has
            // no cached fire or lava contact.
            if (!head.burn.ashed() && !inspect && !head.burn.burning() && !cache.contactFire && !cache.lava) {
                continue;
            }
            ServerLevel level = server.m_129880_(corpse.dimension());
            Vec3 center = corpse.physics().detachedHeadCenter();
            if (level == null || !level.m_46805_(BlockPos.m_274446_(center))) {
                continue;
            }
            if (head.burn.ashed()) {
                // Records the ash time if it is not set yet, and marks the corpse for saving when
                // ensureAshedAt reports a change.
                if (head.burn.ensureAshedAt(level.m_46467_())) {
                    ServerCorpseManager.markPersistentDirty(server, corpse.corpseId());
                }
                if (expired < 16 && level.m_46467_()
                    >= head.burn.expiryTime(ServerConfig.ASH_LIFETIME_MINUTES.get())) {
                    expired++;
                    smoke(level, center);
                    ServerCorpseManager.removeDetachedHead(corpse);
                }
                continue;
            }
            // A corpse that can no longer burn has any fire on its head put out, and is skipped
            // after that.
            if (!corpse.canBurn()) {
                if (head.burn.burning()) {
                    head.burn.extinguish();
                    ServerCorpseManager.saveHeadMutation(corpse, false);
                }
                continue;
            }
            // A scan uses fresh head bounds. Otherwise the bounds cached by the last scan are
            // used, and a head with no cached bounds is skipped.
            AABB bounds = inspect ? corpse.physics().detachedHeadBounds(0.0) : cache.bounds;
            if (bounds == null) {
                continue;
            }
            // The block range reaches half a block past the head on every side, so adjacent fire
            // or lava counts.
            BlockPos min = BlockPos.m_274561_(bounds.f_82288_ - 0.5, bounds.f_82289_ - 0.5, bounds.f_82290_ - 0.5);
            BlockPos max = BlockPos.m_274561_(bounds.f_82291_ + 0.5, bounds.f_82292_ + 0.5, bounds.f_82293_ + 0.5);
            boolean loaded = true;
            boolean contact = false;
            boolean lava = false;
            boolean water = false;
            if (inspect) {
                // If any block in the range is unloaded, the scan stops and the head is skipped.
                // The cache is left unchanged.
                for (BlockPos edge : BlockPos.m_121940_(min, max)) {
                    if (!level.m_46805_(edge)) {
                        loaded = false;
                        break;
                    }
                    FluidState fluid = level.m_6425_(edge);
                    if (level.m_8055_(edge).m_204336_(BlockTags.f_13076_)
                        || fluid.m_205070_(FluidTags.f_13132_)) {
                        // Fire or lava counts only if a collider ray from the head's center to
                        // that block's center reaches it unobstructed. Lava must also overlap the
                        // head up to the fluid's actual height, not the full block.
                        BlockHitResult proof = level.m_45547_(new ClipContext(center, Vec3.m_82512_(edge),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
                        boolean exposed = proof.m_6662_() == HitResult.Type.MISS;
                        contact |= exposed;
                        lava |= exposed && fluid.m_205070_(FluidTags.f_13132_)
                            && bounds.m_82381_(new AABB(edge.m_123341_(), edge.m_123342_(), edge.m_123343_(),
                            edge.m_123341_() + 1, edge.m_123342_() + fluid.m_76155_(level, edge),
                            edge.m_123343_() + 1));
                    }
                    // Water needs only overlap with the full block, and no line of sight.
                    water |= fluid.m_205070_(FluidTags.f_13131_) && bounds.m_82381_(new AABB(edge));
                }
                if (!loaded) {
                    continue;
                }
                cache.heatChecked(phase, bounds, contact, water, lava, sleeping);
            } else if (!level.m_46805_(min) || !level.m_46805_(max)
                || !level.m_46805_(new BlockPos(min.m_123341_(), min.m_123342_(), max.m_123343_()))
                || !level.m_46805_(new BlockPos(max.m_123341_(), max.m_123342_(), min.m_123343_()))) {
                continue;
            }
            int oldBurn = head.burn.burningTicks();
            int oldAsh = head.burn.ashStage();
            boolean wasBurning = head.burn.burning();
            // The wet input is the cached water contact, or the level check at the head's top
            // above its center.
            head.burn.advance(cache.contactFire,
                cache.wet || level.m_46758_(BlockPos.m_274561_(center.f_82479_, bounds.f_82292_, center.f_82481_)),
                cache.lava);
            if (head.burn.ashed()) {
                head.burn.ensureAshedAt(level.m_46467_());
            }
            // A change in burning ticks or in burning state is saved to disk. A change in ash
            // stage or burning state is sent out through sendDetachedHeadState.
            if (oldBurn != head.burn.burningTicks() || wasBurning != head.burn.burning()) {
                ServerCorpseManager.markPersistentDirty(server, corpse.corpseId());
            }
            if (oldAsh != head.burn.ashStage() || wasBurning != head.burn.burning()) {
                ServerCorpseManager.sendDetachedHeadState(corpse);
            }
            // Fire spreads only while burning, on ticks that CorpseFireSpread.due accepts, and
            // only when the game rule f_46131_ is on.
            if (head.burn.burning() && CorpseFireSpread.due(head.burn.burningTicks())
                && level.m_46469_().m_46207_(GameRules.f_46131_)) {
                CorpseBurning.spread(level, corpse, bounds, corpses, true);
            }
        }
    }

    /**
     * Spawns two bursts of 12 particles, each with a 0.2 spread, at the given position.
     */
    private static void smoke(ServerLevel level, Vec3 position) {
        level.m_8767_(ParticleTypes.f_123762_, position.f_82479_, position.f_82480_, position.f_82481_,
            12, 0.2, 0.2, 0.2, 0.025);
        level.m_8767_(ParticleTypes.f_123783_, position.f_82479_, position.f_82480_, position.f_82481_,
            12, 0.2, 0.2, 0.2, 0.015);
    }
}
