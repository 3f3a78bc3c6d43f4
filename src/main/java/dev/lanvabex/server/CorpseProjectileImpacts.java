/*
 * Tracks projectiles and tossed items per server, sweeps each one's motion between ticks against
 * an index of active corpses, and pushes the first corpse body its path reaches, optionally
 * embedding arrows in it. update and remove keep the record map and a per-dimension
 * CorpseProjectileIndex in step. joined and tossed register flights, impact and tick both call
 * trace, and clear drops a server's whole State. trace clips the segment against blocks first, so
 * bodies behind a wall are not hit, then nearest picks the body with the smallest hit fraction.
 * hitScan reuses the same wall clip and nearest-body search for instant shots.
 */
package dev.lanvabex.server;

import dev.lanvabex.CorpseArrow;
import dev.lanvabex.CorpseProjectileMath;
import dev.lanvabex.config.ServerConfig;
import dev.lanvabex.server.physics.ServerCorpsePhysics;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class CorpseProjectileImpacts {
	/**
	 * One State per server, created lazily by computeIfAbsent in the entry points and keyed weakly
	 * by the server object.
	 */
	private static final Map<MinecraftServer, State> SERVERS = new WeakHashMap<>();
	/**
	 * Entity types in this tag are tracked as flights even when they are not Projectile
	 * subclasses.
	 */
	private static final TagKey<EntityType<?>> EXTRA = TagKey.m_203882_(
			Registries.f_256939_,
			ResourceLocation.fromNamespaceAndPath("corpsebound", "corpse_projectiles"));
	/**
	 * Only arrow types in this tag can be embedded into a corpse by trace.
	 */
	private static final TagKey<EntityType<?>> EMBEDDABLE = TagKey.m_203882_(
			Registries.f_256939_,
			ResourceLocation.fromNamespaceAndPath("corpsebound", "corpse_arrows"));
	private static Method pickupMethod;

	private CorpseProjectileImpacts() {
	}

	/**
	 * Sweep state for one entity. previous is the start of the next segment trace tests. consumed
	 * stops further tracing once an arrow is embedded and discarded. stationary counts consecutive
	 * unmoved ticks. bodies holds corpses already struck, so a flight hits each body once.
	 * livingVictims holds living entities this projectile hit, so their corpses are skipped.
	 */
	private static final class Flight {
		final Entity entity;
		Vec3 previous;
		boolean consumed;
		int stationary;
		final Set<UUID> bodies = new HashSet<>();
		final Set<UUID> livingVictims = new HashSet<>();

		Flight(Entity entity) {
			this.entity = entity;
			this.previous = entity.m_20182_();
		}
	}

	/**
	 * Per-server data: flights keyed by entity identity, active corpse records by id, and one
	 * spatial index per dimension whose ids are looked up in records.
	 */
	private static final class State {
		final Map<Entity, Flight> flights = new IdentityHashMap<>();
		final Map<UUID, ServerCorpseRecord> records = new HashMap<>();
		final Map<ResourceKey<Level>, CorpseProjectileIndex> worlds = new HashMap<>();
	}

	/**
	 * Stores an active corpse and moves its id in the dimension's index to cover its current
	 * projectile bounds. Inactive records are ignored here, and nearest skips them too.
	 */
	static void update(ServerCorpseRecord corpse) {
		if (!corpse.isActive()) {
			return;
		}
		State state = SERVERS.computeIfAbsent(corpse.server(), ignored -> new State());
		state.records.put(corpse.corpseId(), corpse);
		state.worlds.computeIfAbsent(corpse.dimension(), ignored -> new CorpseProjectileIndex())
				.update(corpse.corpseId(), corpse.physics().projectileBounds());
	}

	static void remove(MinecraftServer server, UUID id, ServerCorpseRecord expected) {
		State state = SERVERS.get(server);
		if (state == null) {
			return;
		}
		// Only the record instance the caller expects is removed. If the id was re-registered with
		// a newer record, this stale removal leaves it alone.
		if (state.records.get(id) != expected) {
			return;
		}
		ServerCorpseRecord corpse = state.records.remove(id);
		if (corpse != null) {
			CorpseProjectileIndex index = state.worlds.get(corpse.dimension());
			if (index != null) {
				index.remove(id);
			}
		}
	}

	public static void clear(MinecraftServer server) {
		SERVERS.remove(server);
	}

	/**
	 * Runs at lowest priority so cancellation by other handlers is already visible. Any Projectile
	 * or tagged type starts a flight from its position on joining.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void joined(EntityJoinLevelEvent event) {
		if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
				|| !ServerConfig.PROJECTILE_INTERACTIONS.get()) {
			return;
		}

		Entity entity = event.getEntity();
		if (entity instanceof Projectile || entity.m_6095_().m_204039_(EXTRA)) {
			SERVERS.computeIfAbsent(level.m_7654_(), ignored -> new State())
					.flights.put(entity, new Flight(entity));
		}
	}

	/**
	 * Tossed item entities are tracked as flights too, so thrown drops can push corpses.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tossed(ItemTossEvent event) {
		if (event.isCanceled() || !(event.getEntity().m_9236_() instanceof ServerLevel level)
				|| !ServerConfig.PROJECTILE_INTERACTIONS.get()) {
			return;
		}
		SERVERS.computeIfAbsent(level.m_7654_(), ignored -> new State())
				.flights.put(event.getEntity(), new Flight(event.getEntity()));
	}

	/**
	 * Traces the path up to the impact point. If trace embedded and consumed the arrow, the event
	 * is canceled so the impact is not processed further.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void impact(ProjectileImpactEvent event) {
		if (event.isCanceled() || !(event.getProjectile().m_9236_() instanceof ServerLevel level)
				|| !ServerConfig.PROJECTILE_INTERACTIONS.get()) {
			return;
		}

		Projectile entity = event.getProjectile();
		State state = SERVERS.computeIfAbsent(level.m_7654_(), ignored -> new State());
		// A projectile that joined before this state existed, or while the option was off, gets a
		// flight created on demand.
		Flight flight = state.flights.computeIfAbsent(entity, Flight::new);
		if (!flight.consumed && trace(level, state, flight, event.getRayTraceResult().m_82450_())) {
			event.setCanceled(true);
		}
		// Living entities the projectile struck are remembered, up to 64. nearest then skips
		// corpses whose source is one of them.
		if (event.getRayTraceResult() instanceof EntityHitResult hit
				&& hit.m_82443_() instanceof LivingEntity
				&& flight.livingVictims.size() < 64) {
			flight.livingVictims.add(hit.m_82443_().m_20148_());
		}
	}

	/**
	 * Called per server tick. It traces every flight from its previous position to its current
	 * one, then drops flights that were removed, consumed or unmoved for 5 ticks in a row.
	 */
	public static void tick(MinecraftServer server) {
		State state = SERVERS.get(server);
		if (state == null || state.flights.isEmpty()) {
			return;
		}
		// Turning the option off discards all flights; new ones start only from later join, toss
		// or impact events.
		if (!ServerConfig.PROJECTILE_INTERACTIONS.get()) {
			state.flights.clear();
			return;
		}

		Iterator<Flight> iterator = state.flights.values().iterator();
		while (iterator.hasNext()) {
			Flight flight = iterator.next();
			Entity entity = flight.entity;
			if (!flight.consumed && entity.m_9236_() instanceof ServerLevel level) {
				trace(level, state, flight, entity.m_20182_());
			}
			// A squared move under 1e-10 counts as standing still. For example, a stuck arrow
			// reaches stationary 5 after five such ticks and is dropped.
			if (entity.m_20182_().m_82557_(flight.previous) < 1.0E-10) {
				flight.stationary++;
			} else {
				flight.stationary = 0;
			}
			if (entity.m_213877_() || flight.consumed || flight.stationary >= 5) {
				iterator.remove();
			} else {
				// previous only advances for kept flights, so the next segment begins where this
				// one ended.
				flight.previous = entity.m_20182_();
			}
		}
	}

	/**
	 * Sweeps one segment of a flight and returns true only when an arrow was embedded and
	 * discarded.
	 */
	private static boolean trace(ServerLevel level, State state, Flight flight, Vec3 end) {
		Vec3 from = flight.previous;
		Vec3 delta = end.m_82546_(from);
		// Does nothing for non-finite points, moves under 1e-4 blocks (1e-8 squared), or flights
		// that have already hit 64 bodies.
		if (!CorpseProjectileMath.finite(from)
				|| !CorpseProjectileMath.finite(end)
				|| delta.m_82556_() < 1.0E-8
				|| flight.bodies.size() >= 64) {
			return false;
		}
		// Long jumps are cut to 512 blocks along their direction; for example, a 1000-block delta
		// becomes from plus 512 times its unit vector.
		if (delta.m_82556_() > 512.0 * 512.0) {
			end = from.m_82549_(delta.m_82541_().m_82490_(512.0));
		}

		// Clipping against block colliders, read through LoadedBlocks, shortens the segment so
		// bodies behind a wall are out of reach. Fluids are ignored.
		BlockHitResult wall = new LoadedBlocks(level).m_45547_(new ClipContext(
				from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, flight.entity));
		if (wall.m_6662_() != HitResult.Type.MISS) {
			end = wall.m_82450_();
		}

		// Non-trident arrows use half of m_20205_() clamped to 0.01..0.03125, while everything
		// else clamps it to 0.025..0.5. A value of 0.5 therefore gives 0.25 for a snowball but
		// 0.03125 for an arrow.
		boolean thinArrow = flight.entity instanceof AbstractArrow && !(flight.entity instanceof ThrownTrident);
		double radius = thinArrow
				? Math.min(0.03125, Math.max(0.01, flight.entity.m_20205_() * 0.5))
				: Math.min(0.5, Math.max(0.025, flight.entity.m_20205_() * 0.5));
		Target target = nearest(level, state, from, end, radius, flight.bodies, flight.livingVictims);
		if (target == null) {
			return false;
		}

		ServerCorpseRecord corpse = target.corpse;
		// Recording the body here means later segments of the same flight skip it.
		flight.bodies.add(corpse.corpseId());
		Vec3 velocity = flight.entity.m_20184_();
		// Falls back to the segment delta when the entity's own velocity is non-finite or near
		// zero.
		if (!CorpseProjectileMath.finite(velocity) || velocity.m_82556_() < 1.0E-8) {
			velocity = delta;
		}
		// Throwables push at 0.45 of their speed, up to 1.2; others push at 0.9, up to 4.0. The
		// config multiplier then applies, and the result is capped at 8. For example, an arrow at
		// speed 3 with multiplier 1 gives min(4, 2.7) = 2.7.
		double scale = flight.entity instanceof ThrowableProjectile ? 0.45 : 0.9;
		double magnitude = Math.min(flight.entity instanceof ThrowableProjectile ? 1.2 : 4.0,
				velocity.m_82553_() * scale)
				* ServerConfig.PROJECTILE_IMPULSE_MULTIPLIER.get();

		corpse.physics().projectileImpulse(target.hit, velocity.m_82541_().m_82490_(Math.min(8.0, magnitude)));
		boolean changed = false;
		boolean consumed = false;

		// Embedding requires the config option, a non-trident arrow whose type is in EMBEDDABLE,
		// fewer than 32 arrows on the corpse, and no existing arrow with this entity's id.
		if (ServerConfig.POSTMORTEM_ARROWS.get()
				&& flight.entity instanceof AbstractArrow arrow
				&& !(arrow instanceof ThrownTrident)
				&& arrow.m_6095_().m_204039_(EMBEDDABLE)
				&& corpse.arrows().size() < 32
				&& corpse.arrows().stream().noneMatch(existing -> existing.id().equals(arrow.m_20148_()))) {
			boolean piercing = arrow.m_36796_() > 0;
			ItemStack item = CorpseArrowItems.recovery(arrow);
			Vec3 origin = corpse.physics().anchor();
			// relativePoints is read as flat xyz triples relative to anchor, so the lambda
			// rebuilds part i's world position from entries 3i to 3i+2.
			float[] positions = corpse.physics().relativePoints(origin);
			CorpseArrow attached = CorpseArrow.attachToPart(
					arrow.m_20148_(), target.hit.part(), target.hit.position(), velocity,
					arrow instanceof SpectralArrow, item == null ? ItemStack.f_41583_ : item,
					index -> origin.m_82520_(positions[index * 3], positions[index * 3 + 1], positions[index * 3 + 2]),
					corpse.spawnPacket().headDetached());
			corpse.arrows().add(attached);
			changed = true;
			// Piercing arrows, and arrows with no recoverable item, keep flying after embedding.
			// Otherwise the entity is discarded and the flight marked consumed, so impact cancels
			// its event.
			if (!piercing && item != null && !item.m_41619_()) {
				flight.consumed = true;
				arrow.m_146870_();
				consumed = true;
			}
		}

		// Reached whenever a body was pushed; changed tells the manager whether the arrow list
		// also changed.
		ServerCorpseManager.projectileStateChanged(corpse, changed);
		return consumed;
	}

	/**
	 * Handles an instant shot and returns true if a corpse body was pushed. Segments over 512
	 * blocks are rejected rather than shortened, and a server with no State has no corpses to hit.
	 */
	public static boolean hitScan(ServerLevel level, Entity shooter, Vec3 from, Vec3 end, Vec3 impulse) {
		if (shooter == null
				|| shooter.m_9236_() != level
				|| !ServerConfig.PROJECTILE_INTERACTIONS.get()
				|| !CorpseProjectileMath.finite(from)
				|| !CorpseProjectileMath.finite(end)
				|| !CorpseProjectileMath.finite(impulse)
				|| from.m_82557_(end) > 512.0 * 512.0) {
			return false;
		}

		State state = SERVERS.get(level.m_7654_());
		if (state == null) {
			return false;
		}

		BlockHitResult wall = new LoadedBlocks(level).m_45547_(new ClipContext(
				from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
		if (wall.m_6662_() != HitResult.Type.MISS) {
			end = wall.m_82450_();
		}

		// Uses a fixed thin radius and no exclusions, since no flight exists to remember bodies or
		// victims.
		Target target = nearest(level, state, from, end, 0.025, Set.of(), Set.of());
		if (target == null) {
			return false;
		}

		// The impulse length times the multiplier is capped at 8 and applied along the impulse
		// direction.
		double speed = Math.min(8.0, impulse.m_82553_() * ServerConfig.PROJECTILE_IMPULSE_MULTIPLIER.get());
		target.corpse.physics().projectileImpulse(target.hit, impulse.m_82541_().m_82490_(speed));
		ServerCorpseManager.projectileStateChanged(target.corpse, false);
		return true;
	}

	/**
	 * Returns the corpse the segment reaches first, by smallest hit fraction. Candidates come only
	 * from the dimension's index, so a corpse never passed to update is never hit.
	 */
	private static Target nearest(ServerLevel level, State state, Vec3 from, Vec3 end, double radius,
			Set<UUID> ignored, Set<UUID> living) {
		CorpseProjectileIndex index = state.worlds.get(level.m_46472_());
		if (index == null) {
			return null;
		}
		Target nearest = null;
		for (UUID id : index.query(from, end)) {
			ServerCorpseRecord corpse = state.records.get(id);
			// Skips stale ids, inactive, buried or burying corpses, bodies this flight already
			// hit, and corpses whose source entity this projectile struck while alive.
			if (corpse == null || !corpse.isActive() || corpse.fullyBuried() || corpse.burialInProgress()
					|| ignored.contains(id) || living.contains(corpse.sourceEntityId())) {
				continue;
			}
			ServerCorpsePhysics.ProjectileHit hit = corpse.physics().projectileHit(from, end, radius);
			// Hits whose block position fails the same level check LoadedBlocks uses are dropped.
			if (hit == null || !level.m_46805_(BlockPos.m_274446_(hit.position()))) {
				continue;
			}
			if (nearest == null || hit.fraction() < nearest.hit.fraction()) {
				nearest = new Target(corpse, hit);
			}
		}
		return nearest;
	}

	private static ItemStack pickup(AbstractArrow arrow) {
		try {
			if (pickupMethod == null) {
				pickupMethod = ObfuscationReflectionHelper.findMethod(AbstractArrow.class, "m_7941_");
			}
			return ((ItemStack) pickupMethod.invoke(arrow)).m_41777_();
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			try {
				Method method = AbstractArrow.class.getDeclaredMethod("getPickupItem");
				method.setAccessible(true);
				pickupMethod = method;
				return ((ItemStack) method.invoke(arrow)).m_41777_();
			} catch (ReflectiveOperationException | RuntimeException ignoredAgain) {
				return null;
			}
		}
	}

	private record Target(ServerCorpseRecord corpse, ServerCorpsePhysics.ProjectileHit hit) {
	}

	/**
	 * Block view for ray casts that reads the level only at positions passing m_46805_. Other
	 * positions report no block entity and a fixed fallback block state.
	 */
	private record LoadedBlocks(ServerLevel level) implements BlockGetter {
		@Override
		public BlockEntity m_7702_(BlockPos pos) {
			return level.m_46805_(pos) ? level.m_7702_(pos) : null;
		}

		@Override
		public BlockState m_8055_(BlockPos pos) {
			return level.m_46805_(pos) ? level.m_8055_(pos) : Blocks.f_50375_.m_49966_();
		}

		@Override
		public FluidState m_6425_(BlockPos pos) {
			// Derived from the block state, so fluids follow the same fallback.
			return m_8055_(pos).m_60819_();
		}

		@Override
		public int m_141928_() {
			return level.m_141928_();
		}

		@Override
		public int m_141937_() {
			return level.m_141937_();
		}
	}
}
