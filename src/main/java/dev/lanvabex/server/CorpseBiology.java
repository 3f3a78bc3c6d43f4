/*
 * Gives corpses biological behaviour: it classifies the dead entity, adds body loot once at death,
 * and on a periodic tick drives fly effects, fresh decay and rot hazards. capture runs first and
 * fills CorpseBiologyState from the LivingEntity with a kind, a bone flag, a portion flag, a
 * fallback meat and a health scale. finishDeath then applies that state once to the corpse
 * inventory, guarded by state.initialized. Random sources are seeded from the corpse id and a
 * fixed salt, so each purpose gets a repeatable stream for the same corpse.
 */
package dev.lanvabex.server;

import dev.lanvabex.config.ServerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

final class CorpseBiology {
    private CorpseBiology() {
    }

    /**
     * Players, villagers, raiders, or any type tagged corpse_humans.
     */
    static boolean human(LivingEntity source) {
        return source instanceof Player
                || source instanceof AbstractVillager
                || source instanceof Raider
                || source.m_6095_().m_204039_(tag("corpse_humans"));
    }

    /**
     * traversal is stored as lootAllowed; when it is false, initialized is set here, so
     * finishDeath later adds no loot. With biology disabled, nothing is recorded and
     * CorpseHideLoot.capture is skipped too.
     */
    static void capture(ServerCorpseRecord corpse, LivingEntity source, boolean traversal) {
        if (!ServerConfig.BIOLOGY_ENABLED.get()) return;
        CorpseBiologyState state = corpse.biology();
        state.lootAllowed = traversal;
        boolean humanLike = human(source);
        boolean animal = source instanceof Animal || source instanceof WaterAnimal
                || source.m_6095_().m_204039_(tag("corpse_animals"));
        boolean rotten = source instanceof Zombie || source instanceof ZombifiedPiglin
                || source.m_6095_().m_204039_(tag("corpse_rotten_creatures"));
        boolean skeletal = source instanceof AbstractSkeleton
                || source.m_6095_().m_204039_(tag("corpse_skeletons"));
        boolean noFlesh = source.m_6095_().m_204039_(tag("no_corpse_flesh"))
                || source.m_6095_().m_204039_(tag("no_ash_rotten_flesh"));
        // Precedence runs skeleton, then the no-flesh tags, then rotten, human and animal; a
        // zombie tagged no_corpse_flesh becomes NONE, while a skeleton with that tag stays
        // SKELETON.
        state.kind = skeletal ? CorpseBiologyState.Kind.SKELETON
                : noFlesh ? CorpseBiologyState.Kind.NONE
                : rotten ? CorpseBiologyState.Kind.ROTTEN
                : humanLike ? CorpseBiologyState.Kind.HUMAN
                : animal || source.m_6095_().m_204039_(tag("corpse_flesh"))
                ? CorpseBiologyState.Kind.ANIMAL : CorpseBiologyState.Kind.NONE;
        // Bones need neither opt-out tag, an m_6336_ other than MobType.f_21642_, and either one
        // of the categories above or the corpse_bones tag.
        state.bones = !source.m_6095_().m_204039_(tag("no_corpse_bones"))
                && !source.m_6095_().m_204039_(tag("no_ash_bones"))
                && source.m_6336_() != MobType.f_21642_
                && (humanLike || animal || rotten || skeletal
                || source.m_6095_().m_204039_(tag("corpse_bones")));
        state.singlePortion = source instanceof Chicken || source instanceof Rabbit
                || source instanceof AbstractFish
                || source.m_6095_().m_204039_(tag("corpse_single_portion"));
        // A fallback meat is recorded only for multi-portion ANIMAL mobs that may drop loot and
        // for which m_6162_ is false; it is looked up from m_5743_.
        if (traversal && state.kind == CorpseBiologyState.Kind.ANIMAL && !noFlesh
                && !state.singlePortion && source instanceof Mob mob && !mob.m_6162_()) {
            state.fallbackMeat = CorpseMeatSources.find(
                    source.m_20194_(), mob.m_5743_());
            state.cookedAtDeath = source.m_6060_();
        }
        if (animal) {
            double maximum = source.m_21233_();
            // For example, a maximum of 20 with a base of 10 gives a scale of 2.0, while a maximum
            // that is non-finite or not above zero gives 1.0; only animals set the scale here.
            state.healthScale = Double.isFinite(maximum) && maximum > 0.0D
                    ? maximum / ServerConfig.BIO_BASE_HEALTH.get() : 1.0D;
            if (source instanceof Cow) {
                state.healthScale *= ServerConfig.BIO_COW_MULTIPLIER.get();
            }
        }
        if (!traversal) state.initialized = true;
        CorpseHideLoot.capture(corpse, source, traversal);
    }

    static void finishDeath(ServerCorpseRecord corpse, ServerLevel level) {
        CorpseBiologyState state = corpse.biology();
        if (state.initialized) return;
        // Set before the config check, so a corpse skipped while biology is off is never processed
        // later.
        state.initialized = true;
        if (!ServerConfig.BIOLOGY_ENABLED.get() || !state.lootAllowed) return;
        RandomSource random = random(corpse, 4776436150388998468L);
        CorpseInventory inventory = corpse.inventory();
        if (state.kind == CorpseBiologyState.Kind.ANIMAL && !state.singlePortion) {
            scaleActualMeat(corpse, level, random);
        }
        if (state.bones) {
            // Non-player corpses lose their existing stacks of this item first, so the rolled
            // count replaces them; player corpses keep theirs and receive the roll on top.
            if (!corpse.isPlayerCorpse()) clearItem(inventory, Items.f_42500_);
            add(corpse, level, new ItemStack(Items.f_42500_), CorpseBiologyLoot
                    .roll(random, ServerConfig.BIO_BONE_MIN.get(),
                            ServerConfig.BIO_BONE_MAX.get(), state.healthScale), random);
        }
        if (state.kind == CorpseBiologyState.Kind.ROTTEN) {
            clearItem(inventory, Items.f_42583_);
            add(corpse, level, new ItemStack(Items.f_42583_), CorpseBiologyLoot
                    .roll(random, ServerConfig.BIO_ROTTEN_MIN.get(),
                            ServerConfig.BIO_ROTTEN_MAX.get(), 1.0D), random);
            maggots(corpse, level, random);
        }
        CorpseHideLoot.finishDeath(corpse, level, random(corpse, 5208769508772958031L));
        ServerCorpseManager.markPersistentDirty(level.m_7654_(), corpse.corpseId());
    }

    /**
     * Replaces all meat in the general slots with a rolled total, shared among the meat variants
     * in proportion to the amounts found.
     */
    private static void scaleActualMeat(ServerCorpseRecord corpse, ServerLevel level,
            RandomSource random) {
        CorpseInventory inventory = corpse.inventory();
        List<ItemStack> variants = new ArrayList<>();
        int total = 0;
        for (int slot = 0; slot < inventory.generalSlotCount(); slot++) {
            ItemStack stack = inventory.getGeneralItem(slot);
            if (!CorpseBiologyLoot.isMeat(stack)) continue;
            ItemStack variant = null;
            for (ItemStack candidate : variants) {
                if (ItemStack.m_150942_(candidate, stack)) {
                    variant = candidate;
                    break;
                }
            }
            // Matching stacks are merged into one variant whose m_41613_ accumulates the total
            // found for that variant.
            if (variant == null) variants.add(stack.m_41777_());
            else variant.m_41769_(stack.m_41613_());
            total += stack.m_41613_();
        }
        // With no meat found, the recorded fallback is used instead, swapped for its smelting
        // result when the animal was marked cookedAtDeath and that result still passes isMeat.
        if (total == 0 && corpse.biology().fallbackMeat != null) {
            Item item = BuiltInRegistries.f_257033_.m_6612_(corpse.biology().fallbackMeat).orElse(null);
            if (item != null) {
                ItemStack meat = new ItemStack(item);
                if (corpse.biology().cookedAtDeath) {
                    Optional<SmeltingRecipe> smelted = level.m_7465_().m_44015_(
                            RecipeType.f_44108_, new SimpleContainer(meat), level);
                    if (smelted.isPresent()) {
                        ItemStack cooked = smelted.get().m_8043_(level.m_9598_()).m_41777_();
                        if (CorpseBiologyLoot.isMeat(cooked)) meat = cooked;
                    }
                }
                variants.add(meat);
                total = meat.m_41613_();
            }
        }
        if (total == 0) return;
        int resultTotal = CorpseBiologyLoot.roll(random, ServerConfig.BIO_MEAT_MIN.get(),
                ServerConfig.BIO_MEAT_MAX.get(), corpse.biology().healthScale);
        for (int slot = 0; slot < inventory.generalSlotCount(); slot++) {
            if (CorpseBiologyLoot.isMeat(inventory.getGeneralItem(slot))) {
                inventory.setGeneralItemForLoad(slot, ItemStack.f_41583_);
            }
        }
        int remainingResult = resultTotal;
        int remainingSource = total;
        for (int index = 0; index < variants.size(); index++) {
            ItemStack variant = variants.get(index);
            // The last variant takes the remainder so the counts add up exactly; a roll of 5 over
            // variants of 3 and 1 gives round(15/4) = 4, then 1.
            int count = index == variants.size() - 1 ? remainingResult
                    : (int) Math.round((double) remainingResult * variant.m_41613_() / remainingSource);
            add(corpse, level, variant, count, random);
            remainingResult -= count;
            remainingSource -= variant.m_41613_();
        }
    }

    static void tick(MinecraftServer server, Collection<ServerCorpseRecord> corpses) {
        // Runs only when m_129921_ is a multiple of 20; the delays below are converted to the same
        // tick unit (seconds times 20, minutes times 1200).
        if (server.m_129921_() % 20 != 0) return;
        long time = server.m_129783_().m_46467_();
        boolean biology = ServerConfig.BIOLOGY_ENABLED.get();
        long flyDelay = ServerConfig.ROTTEN_FLY_DELAY_SECONDS.get() * 20L;
        long decayDelay = ServerConfig.FRESH_DECAY_MINUTES.get() * 1_200L;
        for (ServerCorpseRecord corpse : corpses) {
            // Appearance is updated for every corpse, before any skip.
            CorpseAppearanceLifecycle.update(server, corpse, time);
            CorpseBiologyState state = corpse.biology();
            // NONE corpses are still visited while spawnEffect is set, so the effect can be
            // switched off and sent to clients.
            if (!state.initialized || (state.kind == CorpseBiologyState.Kind.NONE && !state.spawnEffect)) {
                continue;
            }
            ServerLevel level = server.m_129880_(corpse.dimension());
            boolean exposed = biology && !corpse.preserved() && corpse.isActive()
                    && !corpse.fullyBuried() && !corpse.burialInProgress()
                    && !corpse.ashed() && !corpse.skeletonized();
            boolean flies = exposed && !corpse.burnState().burning()
                    && state.flyDue(corpse.creationGameTime(), time, flyDelay, decayDelay);
            boolean effect = flies && ServerConfig.SPAWN_FLIES.get();
            if (effect != state.spawnEffect) {
                state.spawnEffect = effect;
                ServerCorpseManager.sendBiologyState(server, corpse);
            }
            // Decay and hazards also need the level to exist and the m_46805_ check to pass at the
            // anchor's block position.
            if (!exposed || level == null || !level.m_46805_(BlockPos.m_274446_(corpse.anchor()))) continue;
            if (state.beginFreshDecay(corpse.creationGameTime(), time, decayDelay)) {
                int beforeRows = corpse.inventory().visibleGeneralRows();
                if (state.lootAllowed) {
                    // endMutation sits in finally so that it runs even when adding loot throws.
                    corpse.beginMutation();
                    try {
                        RandomSource random = random(corpse, 4776436150624539732L);
                        // Animal corpses spoil their existing inventory, other corpses get a
                        // rolled item, and both get maggots.
                        if (state.kind == CorpseBiologyState.Kind.ANIMAL)
                            CorpseBiologyLoot.spoil(corpse.inventory());
                        else add(corpse, level, new ItemStack(Items.f_42583_), CorpseBiologyLoot
                                .roll(random, ServerConfig.BIO_ROTTEN_MIN.get(),
                                        ServerConfig.BIO_ROTTEN_MAX.get(), 1.0D), random);
                        maggots(corpse, level, random);
                    } finally {
                        corpse.endMutation();
                    }
                }
                ServerCorpseManager.markPersistentDirty(server, corpse.corpseId());
                // Open menus are refreshed only when the decay loot made the general inventory
                // show more rows.
                if (beforeRows < corpse.inventory().visibleGeneralRows()) {
                    ServerCorpseManager.queueMenuRefreshAfterGrowth(server, corpse.corpseId());
                }
            }
            // Runs for every exposed corpse that passes the checks above on each pass, not only on
            // the pass when decay begins.
            CorpseRotHazards.nearby(level, corpse);
        }
    }

    static void maggots(ServerCorpseRecord corpse, ServerLevel level, RandomSource random) {
        if (corpse.biology().maggotsDone) return;
        // Marked done before the lookup, so a missing item is never looked up again.
        corpse.biology().maggotsDone = true;
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("alexsmobs", "maggot");
        // The Forge registry is tried first, then the built-in one; a result of Items.f_41852_
        // counts as not found.
        Item item = ForgeRegistries.ITEMS == null ? null : ForgeRegistries.ITEMS.getValue(key);
        if (item == null || item == Items.f_41852_) {
            item = BuiltInRegistries.f_257033_.m_6612_(key).orElse(null);
        }
        if (item == null || item == Items.f_41852_) return;
        add(corpse, level, new ItemStack(item), CorpseBiologyLoot.roll(random,
                ServerConfig.MAGGOT_MIN.get(), ServerConfig.MAGGOT_MAX.get(), 1.0D), random);
    }

    static void add(ServerCorpseRecord corpse, ServerLevel level, ItemStack item, int count, RandomSource random) {
        // The item is split into stacks by CorpseBiologyLoot.split, and any stacks returned by
        // insertBiologicalStacks are spawned at the corpse anchor.
        for (ItemStack overflow : corpse.inventory().insertBiologicalStacks(
                CorpseBiologyLoot.split(item, count, random), random)) {
            Vec3 anchor = corpse.anchor();
            Containers.m_18992_(level, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, overflow);
        }
    }

    private static void clearItem(CorpseInventory inventory, Item item) {
        for (int slot = 0; slot < inventory.generalSlotCount(); slot++) {
            if (inventory.getGeneralItem(slot).m_150930_(item)) {
                inventory.setGeneralItemForLoad(slot, ItemStack.f_41583_);
            }
        }
    }

    private static RandomSource random(ServerCorpseRecord corpse, long salt) {
        // The seed XORs the two halves of the corpse id with the salt, so each call site gets its
        // own repeatable stream.
        return RandomSource.m_216335_(corpse.corpseId().getMostSignificantBits()
                ^ corpse.corpseId().getLeastSignificantBits() ^ salt);
    }

    private static TagKey<EntityType<?>> tag(String path) {
        // Entity type tags in the corpsebound namespace.
        return TagKey.m_203882_(Registries.f_256939_,
                ResourceLocation.fromNamespaceAndPath("corpsebound", path));
    }
}
