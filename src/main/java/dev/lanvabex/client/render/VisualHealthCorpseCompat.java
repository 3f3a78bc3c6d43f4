/*
 * Feeds a corpse's stored wound history through the Visual Health classes by reflection to get a
 * wounded composite texture, and tracks which corpse owners still use those textures. Each owner
 * UUID is reference-counted: body and discard set and clear a body flag, and retainHead and
 * releaseHead count heads. Once both are gone, the owner's recipes are dropped and its negative id
 * is queued for release. tick clears at most four queued ids per call and, after a resource
 * reload, rebuilds each cached composite from its Recipe on a throwaway entity. After a
 * ClassNotFoundException in resolve sets missing, resolve returns textures unchanged and no new
 * ids are queued.
 */
package dev.lanvabex.client.render;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Optional Visual Health projection of the corpse owner's historical wounds.
 *
 * <p>The corpse only forwards its stored wound snapshot. Each owner gets its own
 * caller id so its Visual Health textures can be released when no body or head
 * uses them any more.</p>
 */
public final class VisualHealthCorpseCompat {
    /**
     * Set only in resolve and never reset, not even by clear.
     */
    private static boolean missing;
    private static boolean reloadPending;
    /**
     * Keyed by generated texture; each entry holds what tick needs to regenerate that texture
     * after a reload, and the weak keys let an entry go once nothing else holds the location.
     */
    private static final Map<ResourceLocation, Recipe> RECIPES = new WeakHashMap<>();
    private static final Map<UUID, Owner> OWNERS = new HashMap<>();
    private static final ArrayDeque<Integer> RELEASES = new ArrayDeque<>();
    /**
     * Ids count down, so the first owner gets -1,500,000,000 and the next -1,500,000,001.
     */
    private static int nextOwner = -1_500_000_000;

    /**
     * id is fixed when the owner is made; the owner stays in OWNERS while body is true or heads is
     * above zero.
     */
    private static final class Owner {
        final int id = nextOwner--;
        boolean body;
        int heads;
    }

    private record Recipe(EntityType<?> type, UUID uuid, UUID owner, byte[] wounds, ResourceLocation base) {}

    /**
     * Creates the owner on first use; once missing is set nothing is recorded and no id is used
     * up.
     */
    public static void body(UUID id) {
        if (!missing) OWNERS.computeIfAbsent(id, ignored -> new Owner()).body = true;
    }

    public static void retainHead(UUID id) {
        if (!missing) OWNERS.computeIfAbsent(id, ignored -> new Owner()).heads++;
    }

    public static void releaseHead(UUID id) {
        Owner owner = OWNERS.get(id);
        if (owner != null) {
            // Clamped at zero, so an extra release cannot push heads below zero and keep the owner
            // from being freed.
            owner.heads = Math.max(0, owner.heads - 1);
            releaseIfUnused(id, owner);
        }
    }

    public static void discard(UUID id) {
        Owner owner = OWNERS.get(id);
        if (owner != null) {
            owner.body = false;
            releaseIfUnused(id, owner);
        }
    }

    /**
     * Drops every recipe of this owner so tick will not rebuild its textures, then queues its id
     * for clearing unless missing.
     */
    private static void releaseIfUnused(UUID id, Owner owner) {
        if (owner.body || owner.heads > 0) return;
        OWNERS.remove(id);
        RECIPES.values().removeIf(recipe -> recipe.owner.equals(id));
        if (!missing) RELEASES.add(owner.id);
    }

    /** Marks cached composites for rebuilding once the resource reload has finished. */
    public static void resourceReload() {
        reloadPending = true;
    }

    /** Releases a few queued Visual Health textures per tick and rebuilds cached composites after a reload. */
    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (missing) {
            RELEASES.clear();
            return;
        }
        // At most four ids per call; a reflective failure still uses up the id, so it is not
        // retried.
        for (int budget = 0; budget < 4 && !RELEASES.isEmpty(); budget++) {
            try {
                int id = RELEASES.removeFirst();
                Class.forName("win.demistorm.visual_health.client.texture.WoundTextureGenerator")
                        .getMethod("clearEntityTiers", int.class, int.class, int.class)
                        .invoke(null, id, 0, 10);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        // The rebuild waits while m_91265_ is non-null, and reloadPending stays set until a tick
        // sees it null.
        if (!reloadPending || mc.m_91265_() != null) return;
        reloadPending = false;
        // With no level loaded, the flag has already been cleared, so this reload's composites are
        // not rebuilt later.
        if (mc.f_91073_ == null) return;
        // Iterates over a copy because resolve puts new entries into RECIPES during the loop.
        for (Recipe recipe : List.copyOf(RECIPES.values())) {
            try {
                // Players come back as a RemotePlayer carrying the recipe's UUID; other types are
                // made with m_20615_, and any that are not a LivingEntity are skipped.
                LivingEntity entity = recipe.type == EntityType.f_20532_
                        ? new RemotePlayer(mc.f_91073_, new GameProfile(recipe.uuid, "Corpse"))
                        : recipe.type.m_20615_(mc.f_91073_) instanceof LivingEntity living
                                ? living
                                : null;
                if (entity == null) continue;
                // Writes the recipe back under the same keys resolve reads, so resolve rebuilds
                // the composite from the original base texture.
                entity.m_20084_(recipe.uuid);
                entity.getPersistentData().m_128382_("corpsebound:wounds", recipe.wounds);
                entity.getPersistentData().m_128362_("corpsebound:wound_owner", recipe.owner);
                resolve(entity, recipe.base);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /**
     * Queues every live owner's id before forgetting the owners, so their textures are still
     * released by later ticks; missing is kept.
     */
    public static void clear() {
        if (!missing) for (Owner owner : OWNERS.values()) RELEASES.add(owner.id);
        OWNERS.clear();
        RECIPES.clear();
        reloadPending = false;
    }

    private VisualHealthCorpseCompat() {}

    public static ResourceLocation resolve(LivingEntity entity, ResourceLocation texture) {
        // A texture already in the visualhealth namespace is returned as is, so a generated
        // composite is not wrapped again.
        if (missing || entity == null || texture == null || texture.m_135827_().equals("visualhealth")) return texture;
        byte[] history = entity.getPersistentData().m_128463_("corpsebound:wounds");
        // The history must hold 1 to 32 pairs of unsigned bytes, each pair a value compared
        // against a threshold and a type index; other lengths leave the texture plain.
        if (history.length < 2 || history.length > 64 || history.length % 2 != 0) return texture;
        if (!entity.getPersistentData().m_128403_("corpsebound:wound_owner")) return texture;
        UUID ownerId = entity.getPersistentData().m_128342_("corpsebound:wound_owner");
        try {
            String base = "win.demistorm.visual_health.";
            Class<?> check = Class.forName(base + "client.DamageRenderCheck");
            Class<? extends Enum> ct = (Class<? extends Enum>) Class.forName(base + "client.DamageRenderCheck$DamageCheck");
            Object checks = Array.newInstance(ct, 2);
            Array.set(checks, 0, Enum.valueOf(ct, "CONFIG"));
            Array.set(checks, 1, Enum.valueOf(ct, "OVERRIDES"));
            // Player proxies use shouldRenderCorpseDamage; other entities use shouldRender with
            // CONFIG and OVERRIDES. Any result but Boolean.TRUE, null included, keeps the plain
            // texture.
            boolean playerProxy = entity.getPersistentData().m_128471_("corpsebound:wound_player");
            if (!Boolean.TRUE.equals(playerProxy
                            ? check.getMethod("shouldRenderCorpseDamage").invoke(null)
                            : check.getMethod("shouldRender", LivingEntity.class, checks.getClass())
                                    .invoke(null, entity, checks))) return texture;
            Class<?> config = Class.forName(base + "ConfigHelper");
            Object instance = config.getField("INSTANCE").get(null);
            // The configured tier count is clamped to the range 2 to 10.
            int tiers = Math.max(2, Math.min(10, instance.getClass().getField("damageTierCount").getInt(instance)));
            Class<? extends Enum> type = (Class<? extends Enum>) Class.forName(base + "client.entitymappings.DamageType");
            Object types = Array.newInstance(type, tiers);
            String[] names = {"GENERIC", "SWORD", "AXE", "TRIDENT"};
            // For each tier, the first pair whose value is below the threshold picks the type,
            // with the index capped at 3; if none is below, the type is GENERIC. With 4 tiers the
            // thresholds are 255, 192, 128 and 64, so history {100,2,30,1} gives AXE, AXE, AXE,
            // SWORD.
            for (int tier = 0; tier < tiers; tier++) {
                int chosen = 0;
                int threshold = 255 - tier * 255 / tiers;
                for (int i = 0; i < history.length; i += 2) {
                    if ((history[i] & 255) < threshold) {
                        chosen = Math.min(3, history[i + 1] & 255);
                        break;
                    }
                }
                Array.set(types, tier, Enum.valueOf(type, names[chosen]));
            }
            Class<?> tracker = Class.forName(base + "client.damagestate.EntityHealthTracker");
            // For the first tracked tiers, capped at tiers, the live tracker's type for tier i+1
            // replaces index i; results that are not a DamageType are ignored.
            int tracked = Math.min(
                    tiers,
                    ((Number) tracker
                                    .getMethod("getDamageTier", int.class)
                                    .invoke(null, entity.m_19879_()))
                            .intValue());
            for (int i = 0; i < tracked; i++) {
                Object nativeType = tracker
                        .getMethod("getDamageTypeForTier", int.class, int.class)
                        .invoke(null, entity.m_19879_(), i + 1);
                if (type.isInstance(nativeType)) Array.set(types, i, nativeType);
            }
            Class<?> generator = Class.forName(base + "client.texture.WoundTextureGenerator");
            Object builder = generator.getMethod("builder").invoke(null);
            Class<?> builderClass = builder.getClass();
            builderClass.getMethod("category", String.class).invoke(builder, "corpsebound");
            builderClass.getMethod("entity", LivingEntity.class).invoke(builder, entity);
            // Also creates the owner here, so a corpse resolved before body or retainHead is still
            // tracked; its id goes in as 'e' followed by the number, for example 'e-1500000000'.
            Owner owner = OWNERS.computeIfAbsent(ownerId, ignored -> new Owner());
            builderClass.getMethod("ownerId", String.class).invoke(builder, "e" + owner.id);
            builderClass.getMethod("damageTier", int.class).invoke(builder, tiers);
            builderClass.getMethod("damageTypes", types.getClass()).invoke(builder, types);
            builderClass.getMethod("texture", ResourceLocation.class).invoke(builder, texture);
            builderClass.getMethod("composite").invoke(builder);
            Object result = builderClass.getMethod("generate").invoke(builder);
            if (!(result instanceof ResourceLocation location)) return texture;
            // Stores a copy of the history, so later changes to the entity's array cannot alter
            // what tick rebuilds.
            RECIPES.put(location, new Recipe(entity.m_6095_(), entity.m_20148_(), ownerId, history.clone(), texture));
            return location;
        } catch (ClassNotFoundException absent) {
            // One absent class turns the integration off from then on; any other failure only
            // skips this call.
            missing = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
        return texture;
    }
}
