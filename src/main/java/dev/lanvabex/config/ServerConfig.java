/*
 * Declares the mod's server-side settings as one Forge config spec, grouped into twelve pushed
 * sections: corpse interaction, water, utilities, spawning, biology, rot hazards, containers,
 * decay, burial, carrying, Iron & Blood compatibility and hopper automation. A static initializer
 * creates every value handle in order and then freezes them all into SPEC, so the handles exist as
 * soon as the class loads while their stored contents come from the file Forge loads against SPEC.
 * The loading handler reacts to a load event for that file, rewrites one stored rope length in
 * place and saves the file back.
 */
package dev.lanvabex.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Holds only static handles plus the finished spec; the private constructor means no instance is
 * ever created, so every caller goes through these static fields.
 */
public final class ServerConfig {
    /**
     * Assigned last in the static block, after every define call, so it describes all handles
     * below; loading compares against it by identity to pick this config out from any other config
     * passed to the handler.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle is final and assigned exactly once in the static block, and its file key is the
     * define name placed under the section pushed at that moment, so WATER_PHYSICS is stored at
     * corpseWater.enabled and BIO_BONE_MIN at corpseBiology.boneMin.
     */
    public static final ForgeConfigSpec.BooleanValue WATER_PHYSICS;
    public static final ForgeConfigSpec.DoubleValue WATER_CURRENT_STRENGTH;
    public static final ForgeConfigSpec.DoubleValue WATER_DENSITY_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue ALLOW_HELD_ITEM_RIGHT_CLICK;
    public static final ForgeConfigSpec.BooleanValue RAGDOLLIFIED_COMPAT;
    public static final ForgeConfigSpec.BooleanValue DRAGGING_ENABLED;
    public static final ForgeConfigSpec.BooleanValue TAXIDERMY_ENABLED;
    public static final ForgeConfigSpec.BooleanValue FIXED_TETHERS_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PROJECTILE_INTERACTIONS;
    public static final ForgeConfigSpec.BooleanValue POSTMORTEM_ARROWS;
    public static final ForgeConfigSpec.DoubleValue PROJECTILE_IMPULSE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue FIXED_ROPE_LENGTH;
    public static final ForgeConfigSpec.DoubleValue HANGING_ROPE_LENGTH;
    public static final ForgeConfigSpec.DoubleValue DECAY_DISCOLOR_FRACTION;
    public static final ForgeConfigSpec.DoubleValue DECAY_DRY_FRACTION;
    public static final ForgeConfigSpec.BooleanValue PLAYERS_ONLY;
    /**
     * Typed as a list of strings rather than a scalar because it is defined with
     * defineListAllowEmpty, so an empty list is an accepted value and not an error.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST;
    public static final ForgeConfigSpec.DoubleValue HEADSHOT_DETACH_CHANCE;
    public static final ForgeConfigSpec.IntValue CORPSE_OBSERVED_RADIUS;
    public static final ForgeConfigSpec.IntValue CORPSE_DEPARTURE_RADIUS;
    public static final ForgeConfigSpec.IntValue CORPSE_ABANDON_DELAY_TICKS;
    public static final ForgeConfigSpec.IntValue CORPSE_FORCE_LOADED_DELAY_TICKS;
    public static final ForgeConfigSpec.IntValue NPC_LIFETIME_MINUTES;
    public static final ForgeConfigSpec.IntValue PLAYER_LIFETIME_MINUTES;
    public static final ForgeConfigSpec.DoubleValue NPC_ARMOR_DROP_CHANCE;
    public static final ForgeConfigSpec.DoubleValue CARRY_MOVEMENT_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue SURFACE_SKELETON_TICKS;
    public static final ForgeConfigSpec.IntValue ASH_LIFETIME_MINUTES;
    public static final ForgeConfigSpec.BooleanValue SUPPLEMENTARIES_ASH;
    /**
     * BURIED_DECAY_TICKS and SURFACE_SKELETON_TICKS share the same default and the same upper
     * bound, Integer.MAX_VALUE, which is about 29,826 hours at 20 ticks per second.
     */
    public static final ForgeConfigSpec.IntValue BURIED_DECAY_TICKS;
    public static final ForgeConfigSpec.IntValue BURIED_BONE_MIN;
    public static final ForgeConfigSpec.IntValue BURIED_BONE_MAX;
    public static final ForgeConfigSpec.IntValue BURIED_BONE_MEAL_MIN;
    public static final ForgeConfigSpec.IntValue BURIED_BONE_MEAL_MAX;
    public static final ForgeConfigSpec.IntValue BURIED_ROTTEN_FLESH_MIN;
    public static final ForgeConfigSpec.IntValue BURIED_ROTTEN_FLESH_MAX;
    public static final ForgeConfigSpec.IntValue BURIED_SKELETON_SKULL_COUNT;
    public static final ForgeConfigSpec.BooleanValue HOPPER_LOOT_ENABLED;
    public static final ForgeConfigSpec.BooleanValue HOPPER_PLAYER_CORPSES;
    public static final ForgeConfigSpec.BooleanValue BIOLOGY_ENABLED;
    public static final ForgeConfigSpec.BooleanValue ALEX_FLIES;
    public static final ForgeConfigSpec.BooleanValue SPAWN_FLIES;
    public static final ForgeConfigSpec.IntValue ALEX_FLY_COUNT;
    public static final ForgeConfigSpec.IntValue ALEX_FLY_COUNT_WITH_SPAWN;
    public static final ForgeConfigSpec.IntValue MAGGOT_MIN;
    public static final ForgeConfigSpec.IntValue MAGGOT_MAX;
    public static final ForgeConfigSpec.BooleanValue ROT_HAZARDS;
    public static final ForgeConfigSpec.BooleanValue SPAWN_INVENTORY_FLIES;
    public static final ForgeConfigSpec.DoubleValue ROT_RADIUS;
    public static final ForgeConfigSpec.IntValue ROT_NAUSEA_SECONDS;
    public static final ForgeConfigSpec.IntValue ROT_WEAKNESS_SECONDS;
    public static final ForgeConfigSpec.IntValue LOOT_NAUSEA_SECONDS;
    public static final ForgeConfigSpec.IntValue ROT_EXPOSURE_SECONDS;
    public static final ForgeConfigSpec.IntValue ROT_NAUSEA_MAX_SECONDS;
    public static final ForgeConfigSpec.IntValue LOOT_NAUSEA_MAX_SECONDS;
    public static final ForgeConfigSpec.IntValue SPAWN_ITEMS_PER_FLY;
    public static final ForgeConfigSpec.IntValue SPAWN_INVENTORY_FLY_LIMIT;
    public static final ForgeConfigSpec.IntValue ROTTEN_FLY_DELAY_SECONDS;
    public static final ForgeConfigSpec.IntValue FRESH_DECAY_MINUTES;
    public static final ForgeConfigSpec.IntValue BIO_BONE_MIN;
    public static final ForgeConfigSpec.IntValue BIO_BONE_MAX;
    public static final ForgeConfigSpec.IntValue BIO_ROTTEN_MIN;
    public static final ForgeConfigSpec.IntValue BIO_ROTTEN_MAX;
    public static final ForgeConfigSpec.IntValue BIO_MEAT_MIN;
    public static final ForgeConfigSpec.IntValue BIO_MEAT_MAX;
    public static final ForgeConfigSpec.DoubleValue BIO_BASE_HEALTH;
    public static final ForgeConfigSpec.DoubleValue BIO_COW_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue BIO_HIDE_LOOT;
    public static final ForgeConfigSpec.IntValue BIO_HIDE_MIN;
    public static final ForgeConfigSpec.IntValue BIO_HIDE_MAX;
    public static final ForgeConfigSpec.DoubleValue BIO_HORSE_HIDE_MULTIPLIER;

    static {
        // Every push below is matched by a pop before build. Keys repeat across sections: enabled
        // appears in corpseWater, corpseBiology and corpseRotHazards, and boneMin, boneMax,
        // rottenFleshMin and rottenFleshMax appear in both corpseBiology and corpseBurial. They
        // stay distinct only through these section paths, so moving a define across a push or pop
        // changes the file key it reads.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("corpseInteraction");
        // The builder attaches each comment string to the next define only, so every comment call
        // here is chained directly onto the value it documents.
        ALLOW_HELD_ITEM_RIGHT_CLICK = b.comment("Allow mouse looting with items in either hand. Off by default to protect weapon/shield use. The dedicated Open corpse inventory key always allows held items. Carrying and head pickup still require empty hands.").define("allowHeldItemRightClick", false);
        b.pop();
        b.push("corpseWater");
        WATER_PHYSICS = b.comment("Server-authoritative water buoyancy, drag and currents. Flesh, decomposition, skeletal/charred remains and dense creatures have different effective densities. Stable water poses sleep and audit for changes; no chunks are loaded.").define("enabled", true);
        // A range define rejects stored values outside its bounds; here 0.0 is a legal setting, so
        // any code reading it must accept a zero multiplier.
        WATER_CURRENT_STRENGTH = b.comment("Water-current response multiplier. Zero disables current drift while retaining buoyancy and drag.").defineInRange("currentStrength", 1.0D, 0.0D, 3.0D);
        WATER_DENSITY_MULTIPLIER = b.comment("Effective corpse density multiplier; lower floats more, higher sinks more. Default 1; worn armour is additional ballast.").defineInRange("densityMultiplier", 1.0D, 0.5D, 2.0D);
        b.pop();
        b.push("corpseUtilities");
        PROJECTILE_INTERACTIONS = b.comment("Real projectiles wake and push the actual corpse part they hit. Server-authoritative; no proxy entities.").define("projectileInteractions", true);
        POSTMORTEM_ARROWS = b.comment("Arrows fired into an existing corpse can embed and be pulled out. Piercing/creative arrows never add duplicate recovery items.").define("postmortemArrows", true);
        // The bounds 0.0 to 2.0 mean projectile impulses can at most be doubled; 0.0 is accepted.
        PROJECTILE_IMPULSE_MULTIPLIER = b.comment("Multiplier for corpse projectile impulses; normal world contacts and rope constraints stay enabled.").defineInRange("projectileImpulseMultiplier", 1.0D, 0.0D, 2.0D);
        FIXED_TETHERS_ENABLED = b.comment("Tie a led corpse to a fence. Upright bodies attach at the neck; other bodies use the torso. Right-click the body with an empty hand or lead to release. No living entities are affected.").define("fixedTethersEnabled", true);
        // Fixed fence ropes may be as short as 0.25 blocks, while hanging ropes below start at 1.0
        // block; both share the 8-block upper bound.
        FIXED_ROPE_LENGTH = b.comment("Fixed fence rope length in blocks. A sufficiently high anchor suspends the body; low anchors let it rest on the ground.").defineInRange("fixedRopeLength", 1.25D, 0.25D, 8.0D);
        // The default 2.8 is the same value that loading writes over a stored 1.75, so the two
        // numbers must be changed together.
        HANGING_ROPE_LENGTH = b.comment("Humanoid neck suspension length from the fence to the neck, in blocks. The default leaves roughly 2-3 blocks of visible rope above the body. Applies to newly tied bodies.").defineInRange("hangingRopeLength", 2.8D, 1.0D, 8.0D);
        DRAGGING_ENABLED = b.comment("Right-click a body with a lead to start/stop pulling it. Attaching reserves one lead; release drops it on the ground. Normal collision stays enabled.").define("draggingEnabled", true);
        TAXIDERMY_ENABLED = b.comment("Use a taxidermy kit to preserve a body. Preserved bodies retain their loot and can still be moved, looted and buried, but do not decay or cause rot hazards.").define("taxidermyEnabled", true);
        b.pop();
        b.push("corpseSpawning");
        // The define call continues on the following line; the comment and the key stay chained to
        // this handle.
        RAGDOLLIFIED_COMPAT = b.comment("Coordinate Ragdollified deaths: CB-owned deaths get one CB body; excluded or failed deaths retain Ragdollified. Applies to new deaths. Optional integration for the supported foreign death API.")
                .define("ragdollifiedCompatibility", true);
        PLAYERS_ONLY = b.comment("Only create new corpses for players. Non-player deaths and drops remain normal. Existing corpses are not removed. False preserves all supported entity types.")
                .define("playersOnly", false);
        // The key path is passed as a one-element list, so the name is taken literally rather than
        // split on dots. The default entries come from CorpseSpawnPolicy.DEFAULT_BLACKLIST, and
        // each element must pass CorpseSpawnPolicy::validId.
        ENTITY_BLACKLIST = b.comment("Entity IDs that keep their original death, corpse and resource-harvesting behavior. Default: Ice and Fire fire, ice and lightning dragons. Use exact namespace:entity IDs. Empty list disables this blacklist. Applies to new deaths.")
                .defineListAllowEmpty(List.of("entityBlacklist"), CorpseSpawnPolicy.DEFAULT_BLACKLIST, CorpseSpawnPolicy::validId);
        b.pop();
        b.push("corpseBiology");
        BIOLOGY_ENABLED = b.comment("Biological loot and spoilage for new deaths. Old corpses keep their existing contents. Loot gamerules and keepInventory are respected.").define("enabled", true);
        ALEX_FLIES = b.comment("Retired compatibility key. Corpsebound now renders its own flies; this no longer creates Alex's Mobs entities. Maggot loot is independent.").define("alexFlies", false);
        ALEX_FLY_COUNT = b.comment("Retired compatibility key; no longer creates entity flies. Client corpseFlies settings control our particle count.").defineInRange("alexFlyCount", 2, 0, 16);
        // The range 0 to 0 makes 0 the only accepted value, so this key can be present in a file
        // but cannot change anything.
        ALEX_FLY_COUNT_WITH_SPAWN = b.comment("Retired zero-valued compatibility key. Own corpse flies, maggots and Spawn inventory integration are independent.").defineInRange("alexFlyCountWithSpawn", 0, 0, 0);
        // Each maggot bound is validated only against its own 0..64 range, so the spec itself
        // accepts a pair such as min 10 and max 3.
        MAGGOT_MIN = b.comment("Minimum Alex's Mobs maggots per eligible corpse, generated once. Default 1 guarantees a nonzero reward when Alex's Mobs is present; 0 permits an empty roll.")
                .defineInRange("maggotMin", 1, 0, 64);
        MAGGOT_MAX = b.comment("Maximum one-time maggots, inclusive; values below the minimum use the minimum.")
                .defineInRange("maggotMax", 6, 0, 64);
        SPAWN_FLIES = b.comment("Show Corpsebound's original animated fly particles around decaying corpses. No other mod required. The historical key is retained for existing configs; client fly count/distance/budget are adjustable. Maggots and Spawn inventory integration are separate.").define("spawnFlies", true);
        // The upper bound 31,536,000 seconds is 365 × 86,400, one 365-day year of game seconds.
        ROTTEN_FLY_DELAY_SECONDS = b.comment("Game seconds after a rotten creature dies before flies appear. Rotten flesh and 1-6 Alex's Mobs maggots are generated once at death by default.")
                .defineInRange("rottenFlyDelaySeconds", 60, 0, 31_536_000);
        // The upper bound 525,600 minutes is 365 × 1,440, the same one-year cap used for both
        // corpse lifetimes and the ash timer.
        FRESH_DECAY_MINUTES = b.comment("Game minutes after fresh flesh dies before flies and maggots appear. Humans gain rotten flesh once; remaining raw AND cooked animal meat changes into the same quantity of rotten flesh. No additional animal rotten-flesh reward.")
                .defineInRange("freshDecayMinutes", 60, 0, 525_600);
        // The bone, rotten flesh and meat bounds all share the range 0..512, and, as with the
        // maggots, a max below its min passes validation.
        BIO_BONE_MIN = b.comment("Minimum immediate bones for a corpse with bones. Animals scale by captured max health.").defineInRange("boneMin", 8, 0, 512);
        BIO_BONE_MAX = b.comment("Maximum immediate bones, inclusive. Totals take priority over the preferred 2-5 piles of 6-30.").defineInRange("boneMax", 32, 0, 512);
        BIO_ROTTEN_MIN = b.comment("Minimum rotten flesh for rotten creatures at death and humans at fresh decay.").defineInRange("rottenFleshMin", 16, 0, 512);
        BIO_ROTTEN_MAX = b.comment("Maximum rotten flesh for rotten creatures/humans, inclusive.").defineInRange("rottenFleshMax", 50, 0, 512);
        BIO_MEAT_MIN = b.comment("Minimum meat at pig baseline health. Only adult animals with meat in their death loot table are scaled. Actual drops determine the item/cooking state; table fallback covers a zero-quantity random roll. Chickens, rabbits and fish keep original quantities.").defineInRange("meatMin", 32, 0, 512);
        BIO_MEAT_MAX = b.comment("Maximum meat at pig baseline health. Original meat is replaced, not added again; other drops are preserved.").defineInRange("meatMax", 64, 0, 512);
        // Stored as a double with a floor of 1.0, so the baseline is never zero; a value of 0.5
        // would be outside the range.
        BIO_BASE_HEALTH = b.comment("Max-health baseline for animal bones/meat, captured at death. Vanilla pig = 10.").defineInRange("baselineHealth", 10.0D, 1.0D, 1024.0D);
        // Both size multipliers here and for horses use the same 0.1 to 16.0 range.
        BIO_COW_MULTIPLIER = b.comment("Cow/mooshroom multiplier in addition to max-health scaling. Vanilla cows and pigs both have 10 health; 1.5 gives cows more meat and bones.").defineInRange("cowMultiplier", 1.5D, 0.1D, 16.0D);
        BIO_HIDE_LOOT = b.comment("Scale leather and tagged animal hides once on new adult deaths. Default cow 16-32 and horse 24-48. Uses physical size, not extra health. Native hide types and existing larger drops are preserved. Babies, small whole-body harvests, humans and undead are excluded. Existing corpses are never refilled.")
                .define("hideLootEnabled", true);
        // The hide bounds follow the same 0..512 range as the other biology counts, and each bound
        // is validated independently.
        BIO_HIDE_MIN = b.comment("Minimum leather/hide pieces at adult cow size. Totals are distributed through the corpse inventory; original hide loot is replaced, not duplicated.")
                .defineInRange("hideMin", 16, 0, 512);
        BIO_HIDE_MAX = b.comment("Maximum leather/hide pieces at adult cow size, inclusive. Other hide-bearing animals scale by physical surface size. Values below the minimum use the minimum.")
                .defineInRange("hideMax", 32, 0, 512);
        BIO_HORSE_HIDE_MULTIPLIER = b.comment("Adult horse/donkey/mule hide multiplier relative to cow quantities. Default 1.5 gives 24-48 with default bounds. Physical size variants scale surface area separately; llamas use the general animal-size rule.")
                .defineInRange("horseHideMultiplier", 1.5D, 0.1D, 16.0D);
        b.pop();
        b.push("corpseRotHazards");
        ROT_HAZARDS = b.comment("After continuous nearby exposure, apply weakness I and nausea I once per visit. Rotten creatures first wait until their fly age. Leaving the radius resets exposure; opening loot cannot skip the delay.")
                .define("enabled", true);
        // 3,600 seconds, one hour, is the cap shared by the exposure, nausea, weakness and
        // loot-nausea settings in this section.
        ROT_EXPOSURE_SECONDS = b.comment("Continuous seconds near an eligible rotten corpse before effects apply. Default 30. Leaving resets the timer; several nearby corpses do not make time pass faster. Zero restores immediate periodic effects.")
                .defineInRange("exposureSeconds", 30, 0, 3_600);
        ROT_RADIUS = b.comment("Distance in blocks from the physical corpse bounds for nausea I and weakness I.").defineInRange("radius", 2.0D, 0.0D, 16.0D);
        ROT_NAUSEA_SECONDS = b.comment("Nausea I seconds after the exposure threshold, once per continuous visit. Default 10; zero disables nausea.").defineInRange("nauseaSeconds", 10, 0, 3_600);
        // Validated independently of nauseaSeconds, so the spec allows a maximum below the
        // minimum; with defaults 10 and 10 the pair is equal.
        ROT_NAUSEA_MAX_SECONDS = b.comment("Maximum nausea I duration after exposure. Default 10; equal bounds give a fixed duration.")
                .defineInRange("nauseaMaxSeconds", 10, 0, 3_600);
        ROT_WEAKNESS_SECONDS = b.comment("Weakness I duration after continuous exposure, once per visit. Default 60; zero disables it.").defineInRange("weaknessSeconds", 60, 0, 3_600);
        // Both loot nausea bounds default to 0 and share the 0..3,600 range.
        LOOT_NAUSEA_SECONDS = b.comment("Minimum nausea I seconds after manually opening rotten-corpse loot. Disabled by default (0). If enabled, duration is random up to lootNauseaMaxSeconds; internal menu refreshes do not reapply it.")
                .defineInRange("lootNauseaSeconds", 0, 0, 3_600);
        LOOT_NAUSEA_MAX_SECONDS = b.comment("Maximum loot nausea I seconds, inclusive. Default 0 (nausea disabled). Values below lootNauseaSeconds use the minimum, preserving older fixed durations.")
                .defineInRange("lootNauseaMaxSeconds", 0, 0, 3_600);
        SPAWN_INVENTORY_FLIES = b.comment("Use Spawn's native player-inventory flies. Opening rotten loot adds one; taking more net items increases infestation. Opening/returning/re-taking cannot duplicate rewards. Requires Spawn.").define("spawnInventoryFlies", true);
        // The lower bound 1 keeps the group size positive, so the items-per-fly divisor can never
        // be zero.
        SPAWN_ITEMS_PER_FLY = b.comment("Each additional group of this many net items taken adds a fly, counting individual items rather than occupied slots.").defineInRange("itemsPerFly", 16, 1, 4_096);
        // Limited to 1..64, so the integration cannot be configured to a limit of zero flies.
        SPAWN_INVENTORY_FLY_LIMIT = b.comment("Maximum total inventory flies this integration can reach. Existing Spawn flies are preserved and count toward the limit.").defineInRange("inventoryFlyLimit", 12, 1, 64);
        b.pop();
        b.push("corpseContainers");
        // A probability in 0.0..1.0; for example, at 0.25 and four worn armor slots the expected
        // lootable count is one piece.
        NPC_ARMOR_DROP_CHANCE = b.comment("Chance for EACH worn NPC armor-slot item to be lootable from a new corpse. 1.0 preserves the current full-armor behavior; 0.25 is 25%; 0 disables worn armor loot. Rolled once at death, never on opening or reload. Rejected armor keeps its appearance but is not an inventory item. Players, hand items, unrelated loot-table rewards and existing corpses are unchanged.")
                .defineInRange("npcArmorDropChance", 1.0D, 0.0D, 1.0D);
        NPC_LIFETIME_MINUTES = b.comment("Optional NPC corpse lifetime in in-game minutes since death. 0 keeps existing distance cleanup. Normal contents drop on expiration; charred contents are destroyed. Waits for a loaded chunk and excludes burial, carrying and open corpse menus.")
                .defineInRange("npcLifetimeMinutes", 0, 0, 525_600);
        PLAYER_LIFETIME_MINUTES = b.comment("Optional player corpse lifetime in in-game minutes since death. 0 keeps player corpses permanent. Normal contents drop on expiration; charred contents are destroyed. Waits for a loaded chunk and excludes burial, carrying and open corpse menus.")
                .defineInRange("playerLifetimeMinutes", 0, 0, 525_600);
        // The observed radius range 32..1,024 overlaps the departure range 48..2,048, so the spec
        // accepts an outer radius smaller than the inner one, for example observed 500 with
        // departure 300.
        CORPSE_OBSERVED_RADIUS = b.comment("An NPC corpse is protected while any player is this close.").defineInRange("observedRadius", 192, 32, 1_024);
        CORPSE_DEPARTURE_RADIUS = b.comment("All players must move beyond this outer radius before abandonment begins.").defineInRange("departureRadius", 256, 48, 2_048);
        // 100 to 72,000 ticks spans 5 seconds to one hour at 20 ticks per second.
        CORPSE_ABANDON_DELAY_TICKS = b.comment("How long every player must remain outside before an unloaded NPC corpse is cleaned. 1200 ticks = 60 seconds.").defineInRange("abandonDelayTicks", 1_200, 100, 72_000);
        // 1,200 to 144,000 ticks spans one minute to two hours at 20 ticks per second; the lower
        // bound equals this default for the plain abandon delay above.
        CORPSE_FORCE_LOADED_DELAY_TICKS = b.comment("Fallback cleanup delay for NPC corpses in chunks kept loaded by another mod. 6000 ticks = 5 minutes.").defineInRange("forceLoadedAbandonDelayTicks", 6_000, 1_200, 144_000);
        b.pop();
        b.push("corpseDecay");
        // Bounded to 0.05..0.95, so discoloration never starts exactly at death or exactly at the
        // rot time.
        DECAY_DISCOLOR_FRACTION = b.comment("Fraction of the existing fresh-to-rot delay at which visual discoloration starts. Does not change food spoilage, flies or corpse lifetime.")
                .defineInRange("discolorationFraction", 0.50D, 0.05D, 0.95D);
        // Worked default: 0.65 × 7,200,000 ticks = 4,680,000 ticks, which is 65 hours at 20 ticks
        // per second. The floor of 0.51 keeps the value above one half.
        DECAY_DRY_FRACTION = b.comment("Fraction of the existing surfaceSkeletonTicks delay at which the dry stage begins, after the rotten stage. When skeletonization is disabled, drying uses four times the rot delay.")
                .defineInRange("dryingFraction", 0.65D, 0.51D, 0.99D);
        ASH_LIFETIME_MINUTES = b.comment("Game minutes since becoming fully charred before an exposed corpse disappears with smoke. Default 10; 0 disables this timer. Saved across reloads. Waits for a loaded chunk; carrying, burial and open menus postpone removal. Unharvested charred contents are destroyed; already prepared harvest output is preserved.")
                .defineInRange("ashLifetimeMinutes", 10, 0, 525_600);
        SUPPLEMENTARIES_ASH = b.comment("Leave one Supplementaries ash layer when a charred corpse expires. Drops one ash item if no safe ground placement exists. Optional; respects that mod's ash enable flag and entity blacklist.").define("supplementariesAsh", true);
        // 7,200,000 ticks is 20 ticks × 3,600 seconds × 100 hours; 0 is within the range.
        SURFACE_SKELETON_TICKS = b.comment("How long an exposed corpse exists before its flesh is replaced by skeletal remains. 7200000 ticks = 100 hours at 20 TPS. Set to 0 to disable this transition.")
                .defineInRange("surfaceSkeletonTicks", 7_200_000, 0, Integer.MAX_VALUE);
        b.pop();
        b.push("corpseBurial");
        // Uses the same tick count and bounds as surfaceSkeletonTicks, but the file key lives
        // under corpseBurial.
        BURIED_DECAY_TICKS = b.comment("How long a fully buried corpse waits before becoming skeletal remains. 7200000 ticks = 100 hours at 20 TPS. Set to 0 to disable decay. This renamed key intentionally replaces the old one-hour decayTicks default.")
                .defineInRange("skeletalDecayTicks", 7_200_000, 0, Integer.MAX_VALUE);
        BURIED_BONE_MIN = b.comment("Minimum number of bones added when a buried corpse decays.").defineInRange("boneMin", 2, 0, 64);
        // As with other pairs, the range alone does not enforce max ≥ min; this holds for all
        // three min/max pairs in this section.
        BURIED_BONE_MAX = b.comment("Maximum number of bones added when a buried corpse decays. Values below boneMin are treated as boneMin.").defineInRange("boneMax", 5, 0, 64);
        BURIED_BONE_MEAL_MIN = b.comment("Minimum number of bone meal items added when a buried corpse decays.").defineInRange("boneMealMin", 0, 0, 64);
        BURIED_BONE_MEAL_MAX = b.comment("Maximum number of bone meal items added when a buried corpse decays. Values below boneMealMin are treated as boneMealMin.").defineInRange("boneMealMax", 2, 0, 64);
        BURIED_ROTTEN_FLESH_MIN = b.comment("Minimum number of rotten flesh items added when a buried corpse decays.").defineInRange("rottenFleshMin", 1, 0, 64);
        BURIED_ROTTEN_FLESH_MAX = b.comment("Maximum number of rotten flesh items added when a buried corpse decays. Values below rottenFleshMin are treated as rottenFleshMin.").defineInRange("rottenFleshMax", 3, 0, 64);
        // A count rather than a chance, limited to 0..64; 0 is accepted.
        BURIED_SKELETON_SKULL_COUNT = b.comment("Number of skeleton skulls added when a buried corpse decays.").defineInRange("skeletonSkullCount", 1, 0, 64);
        b.pop();
        b.push("corpseCarrying");
        // The floor of 0.10 keeps some movement while carrying; the ceiling is 1.0.
        CARRY_MOVEMENT_MULTIPLIER = b.comment("Player movement-speed multiplier while carrying a corpse. 0.36 is the previous 0.60 speed reduced by another 40 percent.")
                .defineInRange("movementSpeedMultiplier", 0.36D, 0.10D, 1.0D);
        b.pop();
        b.push("ironAndBloodCompatibility");
        // A probability in 0.0..1.0; at the default 0.30, roughly 3 in 10 qualifying deaths would
        // roll a detach.
        HEADSHOT_DETACH_CHANCE = b.comment("Chance that a lethal Iron & Blood HEAD hit detaches the corpse head. 0.30 means 30 percent. The server rolls exactly once per death.")
                .defineInRange("headshotDetachChance", 0.30D, 0.0D, 1.0D);
        b.pop();
        b.push("corpseAutomation");
        // Both automation switches are plain booleans stored in the same corpseAutomation section;
        // the player switch defaults to false.
        HOPPER_LOOT_ENABLED = b.comment("Allow hoppers and enabled hopper minecarts to extract loot and equipment from exposed NPC corpses. Also harvest charred remains in three batches and remove fully collected corpses. Non-burning corpses disappear after 10 seconds at an enabled intake, spilling remaining loot. Full collectors pause item transfer; buried or carried corpses are excluded. Corpse extraction runs every 8 ticks.").define("hopperLootEnabled", true);
        HOPPER_PLAYER_CORPSES = b.comment("Also allow both hopper types to extract player belongings, remove non-burning player corpses after 10 seconds, and consume charred player remains. Disabled by default.").define("hopperPlayerCorpses", false);
        b.pop();
        // Freezes everything defined so far; a value defined after this line would not belong to
        // SPEC, and every final handle above must already be assigned for the class to initialise.
        SPEC = b.build();
    }

    /**
     * Handles a Forge config loading event. It touches only the one rope-length key and leaves
     * every other stored value as it was read.
     */
    public static void loading(final ModConfigEvent.Loading event) {
        final ModConfig config = event.getConfig();
        // Any config whose spec is not this exact instance, for example another config of the same
        // mod, returns before anything is read or written.
        if (config.getSpec() != SPEC) return;
        // Reads the raw stored entry by its dotted path, which mirrors push("corpseUtilities")
        // plus the key hangingRopeLength. A missing key gives no Number and therefore no change.
        final Object oldValue = config.getConfigData().get("corpseUtilities.hangingRopeLength");
        // Worked cases: a stored 1.75 matches and is replaced, a stored 1.8 differs by 0.05 and is
        // left alone, and a non-numeric entry fails the instanceof check. The tiny tolerance
        // compares numerically instead of relying on exact equality of the parsed value.
        if (oldValue instanceof Number number && Math.abs(number.doubleValue() - 1.75D) < 0.00000001D) {
            // Writes the current default 2.8 through the handle so the value held in memory agrees
            // with the spec before saving.
            HANGING_ROPE_LENGTH.set(2.8D);
            // Saving after set persists the replacement to the file; without it the file would
            // still hold 1.75 and the rewrite would run again on the next load.
            config.save();
        }
    }

    /**
     * Private and empty, so the class serves only as a holder for its static handles.
     */
    private ServerConfig() {}
}
