/*
 * Runs corpse fire on each call for every active corpse that is not ashed or fully buried. When
 * the environment cache says a heat check is due, it rescans the blocks around the body; otherwise
 * it reuses the cached fire, lava and wet flags. It then advances the burn state, marks the corpse
 * dirty for saving and sends ash updates when something changed. While a corpse burns, and when
 * the spread schedule and a game rule allow, spread ignites nearby living entities, other corpses,
 * detached heads and blocks that a clear line reaches.
 */
package dev.lanvabex.server;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class CorpseBurning {

	private CorpseBurning() {
	}

	static void tick(MinecraftServer server, Collection<ServerCorpseRecord> records) {
		for (ServerCorpseRecord record : records) {
			if (!record.isActive() || record.ashed() || record.fullyBuried()) continue;

			CorpseEnvironmentCache cache = record.environment();
			int gameTime = server.m_129921_();
			// Corpses with no heat check due, no flame and no cached fire or lava are skipped
			// before any level lookup.
			boolean body = cache.heatDue(gameTime, record.physics().sleeping());
			if (!body && !record.burnState().burning() && !cache.contactFire && !cache.lava) continue;

			ServerLevel level = server.m_129880_(record.dimension());
			// Corpses whose anchor is not loaded are skipped, so their burn state stays frozen
			// until the chunk loads.
			if (level == null || !level.m_46805_(BlockPos.m_274446_(record.anchor()))) continue;
			// A corpse that cannot burn is put out, and it is saved and resent only if it was
			// burning.
			if (!record.canBurn()) {
				if (record.burnState().burning()) {
					record.burnState().extinguish();
					ServerCorpseManager.markPersistentDirty(server, record.corpseId());
					ServerCorpseManager.sendAshState(level, record);
				}
				continue;
			}

			// A fresh scan uses the current body bounds; otherwise the bounds cached by the last
			// scan are used.
			AABB bounds = body ? record.physics().bodyBounds(0.08D) : cache.bounds;
			if (body) {
				AABB search = bounds.m_82400_(0.5D);
				BlockPos min = BlockPos.m_274561_(search.f_82288_, search.f_82289_, search.f_82290_);
				BlockPos max = BlockPos.m_274561_(search.f_82291_, search.f_82292_, search.f_82293_);
				// Sizes are computed as long so the subtraction cannot overflow. A scan wider than
				// 16 blocks on any axis, or larger than 512 blocks in total, is skipped for this
				// tick.
				long sizeX = (long) max.m_123341_() - min.m_123341_() + 1L;
				long sizeY = (long) max.m_123342_() - min.m_123342_() + 1L;
				long sizeZ = (long) max.m_123343_() - min.m_123343_() + 1L;
				// Skip oversized or degenerate scan volumes
				if (sizeX <= 0L || sizeY <= 0L || sizeZ <= 0L
						|| sizeX > 16L
						|| sizeY > 16L
						|| sizeZ > 16L
						|| sizeX * sizeY * sizeZ > 512L) continue;
				boolean scannedFire = false;
				boolean scannedLava = false;
				boolean scannedWet = false;
				boolean loaded = true;
				// If any block in the volume is unloaded, the whole scan is dropped, so the cache
				// is never updated with partial results.
				for (BlockPos pos : BlockPos.m_121940_(min, max)) {
					if (!level.m_46805_(pos)) {
						loaded = false;
						break;
					}
					FluidState fluid = level.m_6425_(pos);
					if (level.m_8055_(pos).m_204336_(BlockTags.f_13076_)
							|| fluid.m_205070_(FluidTags.f_13132_)) {
						// Fire or lava counts only when a collider ray from the body center to the
						// block center misses. Lava also needs the body to overlap the lava's
						// filled height, not just its block.
						BlockHitResult line = level.m_45547_(new ClipContext(
								bounds.m_82399_(), Vec3.m_82512_(pos),
								ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
						boolean reachable = line.m_6662_() == HitResult.Type.MISS;
						scannedFire |= reachable;
						scannedLava |= reachable && fluid.m_205070_(FluidTags.f_13132_)
								&& bounds.m_82381_(new AABB(
										pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
										pos.m_123341_() + 1, pos.m_123342_() + fluid.m_76155_(level, pos),
										pos.m_123343_() + 1));
					}
					// Water counts when the fluid block's full cube touches the bounds; no line
					// check is made.
					scannedWet |= fluid.m_205070_(FluidTags.f_13131_)
							&& new AABB(pos).m_82381_(bounds);
				}
				if (!loaded) continue;
				cache.heatChecked(gameTime, bounds, scannedFire, scannedWet, scannedLava,
						record.physics().sleeping());
			}

			boolean fire = cache.contactFire;
			boolean lava = cache.lava;
			boolean submerged = cache.wet;
			// Without a fresh scan, all four corners of the cached bounds, padded by half a block,
			// must be loaded before burning continues.
			if (!body) {
				if (!level.m_46805_(BlockPos.m_274561_(
						bounds.f_82288_ - 0.5D, bounds.f_82289_, bounds.f_82290_ - 0.5D))
						|| !level.m_46805_(BlockPos.m_274561_(
						bounds.f_82288_ - 0.5D, bounds.f_82289_, bounds.f_82293_ + 0.5D))
						|| !level.m_46805_(BlockPos.m_274561_(
						bounds.f_82291_ + 0.5D, bounds.f_82292_, bounds.f_82290_ - 0.5D))
						|| !level.m_46805_(BlockPos.m_274561_(
						bounds.f_82291_ + 0.5D, bounds.f_82292_, bounds.f_82293_ + 0.5D))) continue;
			}
			int before = record.burnState().burningTicks();
			int visibleBefore = record.burnState().ashStage();
			// Rain at the top center of the bounds counts as being submerged, which puts the fire
			// out.
			submerged |= level.m_46758_(BlockPos.m_274561_(
					bounds.m_82399_().f_82479_, bounds.f_82292_, bounds.m_82399_().f_82481_));
			boolean wasBurning = record.burnState().burning();
			boolean ashed = record.burnState().advance(fire, submerged, lava);
			if (ashed) ServerCorpseManager.onCorpseAshed(server, record);
			// The corpse is saved when it ashes or its burn progress or burning state changes.
			// Clients are told only on ash, a burning-state change or a new visible stage, so a
			// tick that only adds burning ticks is saved but not sent.
			if (ashed || before != record.burnState().burningTicks()
					|| wasBurning != record.burnState().burning()) {
				ServerCorpseManager.markPersistentDirty(server, record.corpseId());
			}
			if (ashed || wasBurning != record.burnState().burning()
					|| visibleBefore != record.burnState().ashStage()) {
				ServerCorpseManager.sendAshState(level, record);
			}
			// Spread runs only on ticks that CorpseFireSpread.due selects, and only while the game
			// rule checked here is enabled.
			if (record.burnState().burning()
					&& CorpseFireSpread.due(record.burnState().burningTicks())
					&& level.m_46469_().m_46207_(GameRules.f_46131_)) {
				spread(level, record, bounds, records);
			}
		}
	}

	static void spread(
			ServerLevel level, ServerCorpseRecord source, AABB bounds, Collection<ServerCorpseRecord> records
	) {
		spread(level, source, bounds, records, false);
	}

	/**
	 * detachedSource means the fire comes from a detached head: the record's own body may then
	 * catch fire but its own head is skipped, and the reverse applies otherwise.
	 */
	static void spread(
			ServerLevel level, ServerCorpseRecord source, AABB bounds, Collection<ServerCorpseRecord> records,
			boolean detachedSource
	) {
		// Every kind of target is reached up to 0.4 blocks beyond the source bounds.
		AABB range = bounds.m_82400_(0.4D);
		// Each living entity that passes the filter and that a collider ray from the source center
		// reaches gets m_20254_(8).
		for (LivingEntity entity : level.m_6443_(LivingEntity.class, range,
				living -> living.m_6084_() && !living.m_5833_()
						&& !living.m_5825_() && !living.m_20071_())) {
			BlockHitResult line = level.m_45547_(new ClipContext(
					bounds.m_82399_(), entity.m_20191_().m_82399_(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
			if (line.m_6662_() == HitResult.Type.MISS) entity.m_20254_(8);
		}

		for (ServerCorpseRecord target : records) {
			// Other corpses must be burnable, active, not fully buried, not ashed or already
			// burning, in the same dimension, loaded, overlapping the range and in line of sight.
			// Each corpse that catches fire is saved and resent.
			if ((target == source && !detachedSource) || !target.canBurn()
					|| !target.isActive() || target.fullyBuried()
					|| target.ashed() || target.burnState().burning()
					|| !target.dimension().equals(source.dimension())
					|| !level.m_46805_(BlockPos.m_274446_(target.anchor()))) continue;
			if (!range.m_82381_(target.physics().bodyBounds(0.08D))) continue;
			BlockHitResult line = level.m_45547_(new ClipContext(
					bounds.m_82399_(), target.physics().bodyBounds(0.08D).m_82399_(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
			if (line.m_6662_() != HitResult.Type.MISS) continue;
			target.burnState().ignite();
			ServerCorpseManager.markPersistentDirty(level.m_7654_(), target.corpseId());
			ServerCorpseManager.sendAshState(level, target);
		}

		for (ServerCorpseRecord target : records) {
			if ((target == source && detachedSource) || !target.hasDetachedHead() || !target.canBurn()
					|| !target.dimension().equals(source.dimension())) continue;
			DetachedHeadState head = target.detachedHeadState();
			// Detached heads catch fire only if they are unburied, not ashed or burning, loaded,
			// in range and in line of sight, and their environment cache is invalidated.
			if (head.burialSteps > 0 || head.burn.ashed() || head.burn.burning()
					|| !level.m_46805_(BlockPos.m_274446_(target.physics().detachedHeadCenter()))
					|| !range.m_82381_(target.physics().detachedHeadBounds(0.0D))) continue;
			BlockHitResult line = level.m_45547_(new ClipContext(
					bounds.m_82399_(), target.physics().detachedHeadCenter(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
			if (line.m_6662_() != HitResult.Type.MISS) continue;
			head.burn.ignite();
			head.environment.invalidate();
			ServerCorpseManager.markPersistentDirty(level.m_7654_(), target.corpseId());
			ServerCorpseManager.sendDetachedHeadState(target);
		}

		// Three tries each pick a random block in the 3x2x3 area starting at the center's layer. A
		// block that is loaded, empty, passes the BaseFireBlock placement check and has a clear
		// line receives the fire state for its position.
		BlockPos center = BlockPos.m_274446_(bounds.m_82399_());
		for (int tries = 0; tries < 3; tries++) {
			BlockPos pos = center.m_7918_(
					level.f_46441_.m_188503_(3) - 1,
					level.f_46441_.m_188503_(2),
					level.f_46441_.m_188503_(3) - 1);
			if (level.m_46805_(pos) && level.m_46859_(pos)
					&& BaseFireBlock.m_49255_(level, pos, Direction.UP)) {
				BlockHitResult line = level.m_45547_(new ClipContext(bounds.m_82399_(), Vec3.m_82512_(pos),
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
				if (line.m_6662_() == HitResult.Type.MISS) {
					level.m_46597_(pos, BaseFireBlock.m_49245_(level, pos));
				}
			}
		}
	}

}
