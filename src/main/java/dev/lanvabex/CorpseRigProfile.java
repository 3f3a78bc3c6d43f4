/*
 * Sorts a living entity into one of four body-shape rigs by trying, in a fixed order where the
 * first match wins, datapack tags, exact vanilla paths, class ancestry, substrings of the registry
 * path and namespace, and finally the ratio of its two size values. isFallbackDisabled is a
 * separate yes-or-no gate, and byId maps a stored integer back to a constant by its enum position.
 */
package dev.lanvabex;

import dev.lanvabex.config.CorpseSpawnPolicy;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/**
 * Body-shape taxonomy used for corpse rigging.
 */
public enum CorpseRigProfile {
    UPRIGHT,
    QUADRUPED,
    /** Streamlined: aquatic, flying, serpentine and similar body axes. */
    AXIAL,
    COMPACT;

    /**
     * These tags let datapacks force a rig, because classify tests them before anything else;
     * NO_FALLBACK is read only by isFallbackDisabled.
     */
    public static final TagKey<EntityType<?>> RIG_UPRIGHT = tag("rig_upright");
    public static final TagKey<EntityType<?>> RIG_QUADRUPED = tag("rig_quadruped");
    public static final TagKey<EntityType<?>> RIG_AXIAL = tag("rig_axial");
    public static final TagKey<EntityType<?>> RIG_COMPACT = tag("rig_compact");
    public static final TagKey<EntityType<?>> NO_FALLBACK = tag("no_fallback");

    /**
     * Exact path lookups apply only in the minecraft namespace, so a modded path such as zombie is
     * not matched here.
     */
    private static final Set<String> VANILLA_UPRIGHT = Set.of(
            "allay", "armor_stand", "drowned", "enderman", "evoker", "husk", "illusioner",
            "iron_golem", "piglin", "piglin_brute", "pillager", "player", "skeleton",
            "snow_golem", "stray", "vex", "vindicator", "villager", "wandering_trader",
            "witch", "wither_skeleton", "zombie", "zombie_villager", "zombified_piglin");

    private static final Set<String> VANILLA_QUADRUPED = Set.of(
            "cave_spider", "hoglin", "ravager", "spider", "zoglin");

    private static final Set<String> VANILLA_AXIAL = Set.of(
            "cod", "dolphin", "elder_guardian", "endermite", "glow_squid", "guardian",
            "ender_dragon", "phantom", "pufferfish", "salmon", "silverfish", "squid",
            "tadpole", "tropical_fish", "wither");

    private static final Set<String> VANILLA_COMPACT = Set.of(
            "bat", "bee", "blaze", "chicken", "creeper", "ghast", "magma_cube", "parrot", "shulker", "slime");

    /**
     * Hints match as substrings of the lowercased path and are tried axial, quadruped, compact,
     * then humanoid, so a path like skeleton_horse hits horse before skeleton and becomes
     * QUADRUPED.
     */
    private static final String[] AXIAL_PATH_HINTS = {
            "fish", "shark", "eel", "snake", "serpent", "worm", "squid",
            "kraken", "leviathan", "centipede", "millipede", "dragon"
    };

    private static final String[] QUADRUPED_PATH_HINTS = {
            "horse", "wolf", "hound", "dog", "cat", "bear", "lion", "tiger", "boar", "hog",
            "cow", "bull", "bison", "sheep", "goat", "deer", "stag", "rat", "mouse",
            "spider", "scorpion", "crab", "beast", "quadruped", "zoglin", "ravager"
    };

    private static final String[] COMPACT_PATH_HINTS = {
            "slime", "cube", "blob", "orb", "swarm", "egg", "crystal", "mimic", "turret"
    };

    private static final String[] HUMANOID_PATH_HINTS = {
            "human", "humanoid", "villager", "guard", "recruit", "soldier", "warrior", "knight",
            "samurai", "ronin", "bandit", "raider", "archer", "spearman", "swordsman",
            "mercenary", "cultist", "monk", "priest", "mage", "wizard", "witch", "assassin",
            "servant", "apostle", "zombie", "skeleton", "player", "npc", "worker", "citizen"
    };

    /**
     * Matched as substrings of the namespace, and consulted only after every path hint has failed.
     */
    private static final String[] IAB_HUMANOID_NAMESPACES = {
            "vanko", "iron_and_blood", "nightfall_invade", "samurai_dynasty",
            "villagersreborn", "slimpatch", "recruits", "workers", "workers_and_recruits",
            "valarian_conquest", "irons_spellbooks"
    };

    public static CorpseRigProfile classify(LivingEntity entity) {
        EntityType<?> type = entity.m_6095_();
        if (type.m_204039_(RIG_UPRIGHT)) return UPRIGHT;
        if (type.m_204039_(RIG_QUADRUPED)) return QUADRUPED;
        if (type.m_204039_(RIG_AXIAL)) return AXIAL;
        if (type.m_204039_(RIG_COMPACT)) return COMPACT;

        // Lowercasing with Locale.ROOT keeps the lookups below matching the lowercase literals
        // whatever the default locale is.
        ResourceLocation id = EntityType.m_20613_(type);
        String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
        String path = id.m_135815_().toLowerCase(Locale.ROOT);

        if ("minecraft".equals(namespace)) {
            if (VANILLA_UPRIGHT.contains(path)) return UPRIGHT;
            if (VANILLA_QUADRUPED.contains(path)) return QUADRUPED;
            if (VANILLA_AXIAL.contains(path)) return AXIAL;
            if (VANILLA_COMPACT.contains(path)) return COMPACT;
        }

        // Type ancestry also catches subclasses with unfamiliar registry names.
        if (entity instanceof Player || entity instanceof ArmorStand || entity instanceof AbstractSkeleton
                || entity instanceof Zombie || entity instanceof AbstractIllager
                || entity instanceof AbstractVillager || entity instanceof EnderMan
                || entity instanceof Witch) {
            return UPRIGHT;
        }
        // Fish and water animals become AXIAL even when their path holds a quadruped or humanoid
        // hint, because these class tests run before the hint arrays.
        if (entity instanceof AbstractFish || entity instanceof WaterAnimal) return AXIAL;
        if (entity instanceof FlyingMob) return AXIAL;

        if (containsAny(path, AXIAL_PATH_HINTS)) return AXIAL;
        if (containsAny(path, QUADRUPED_PATH_HINTS)) return QUADRUPED;
        if (containsAny(path, COMPACT_PATH_HINTS)) return COMPACT;
        if (containsAny(path, HUMANOID_PATH_HINTS)) return UPRIGHT;

        // Known humanoid-heavy namespaces count as upright only with humanoid-ish bounds.
        if (containsAny(namespace, IAB_HUMANOID_NAMESPACES)
                && looksUprightByDimensions(entity)) return UPRIGHT;

        // Any remaining Animal becomes QUADRUPED before the size guess, so a tall modded animal
        // with no hint never becomes UPRIGHT.
        if (entity instanceof Animal) return QUADRUPED;

        // Unusable size values fall back to 0.6 by 1.0, which the rules below classify as UPRIGHT,
        // since 1.0 >= 0.85 and 1.0 >= 0.81.
        float w = finitePositive(entity.m_20205_(), 0.6f);
        float h = finitePositive(entity.m_20206_(), 1.0f);
        // Example: w 0.6, h 1.8 is UPRIGHT; w 1.4, h 0.9 fails 0.9 >= 1.89 but passes 1.4 >= 1.305
        // for AXIAL; w 0.9, h 0.9 meets all three quadruped bounds; w 0.4, h 0.4 ends as COMPACT.
        if (h >= 0.85f && h >= w * 1.35f) return UPRIGHT;
        if (w >= h * 1.45f) return AXIAL;
        if (w >= 0.55f && h >= 0.45f && w >= h * 0.68f) return QUADRUPED;
        return COMPACT;
    }

    /**
     * True if any one of three independent checks holds, none of which depends on classify.
     */
    public static boolean isFallbackDisabled(LivingEntity entity) {
        return entity instanceof Slime
                || entity.m_6095_().m_204039_(NO_FALLBACK)
                || CorpseSpawnPolicy.blacklisted(entity);
    }

    /**
     * Ids are enum positions, so reordering constants changes what a stored id reads back as;
     * negative or too-large ids yield COMPACT instead of throwing.
     */
    public static CorpseRigProfile byId(int id) {
        CorpseRigProfile[] values = values();
        return id < 0 || id >= values.length ? COMPACT : values[id];
    }

    /**
     * Looser than classify's final size rule: w 0.6, h 0.7 passes here (0.7 >= 0.65 and 0.7 >=
     * 0.63) but would miss UPRIGHT there, since 0.7 < 0.85.
     */
    private static boolean looksUprightByDimensions(LivingEntity entity) {
        float w = finitePositive(entity.m_20205_(), 0.6f);
        float h = finitePositive(entity.m_20206_(), 1.0f);
        return h >= 0.65f && h >= w * 1.05f;
    }

    private static float finitePositive(float value, float fallback) {
        return Float.isFinite(value) && value > 0.0f ? value : fallback;
    }

    private static boolean containsAny(String value, String[] candidates) {
        for (String candidate : candidates) if (value.contains(candidate)) return true;
        return false;
    }

    /**
     * This namespace literal must stay equal to LanvaBex.MOD_ID.
     */
    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.m_203882_(Registries.f_256939_,
                ResourceLocation.fromNamespaceAndPath("corpsebound", path));
    }
}
