/*
 * Scales the hide drops of animal corpses by body size in two steps. At death, capture decides
 * eligibility and stores a size scale and a fallback hide on the corpse's biology state. Later,
 * finishDeath reads those values and merges the hide stacks in the general inventory. It then
 * picks a target total from the configured range times the scale, clears the hide slots and adds
 * the total back, split across hide kinds. capture must run first, because finishDeath does
 * nothing unless hideEligible was set.
 */
package dev.lanvabex.server;

import dev.lanvabex.config.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class CorpseHideLoot {

    private static final TagKey<Item> HIDES = itemTag("corpse_hides");
    private static final TagKey<Item> EXCLUDED_ITEMS = itemTag("no_corpse_hide_scaling");

    private CorpseHideLoot() {}

    /**
     * A stack counts as a hide when it is non-empty, is not in the no_corpse_hide_scaling item
     * tag, and is either one fixed vanilla item or in the corpse_hides tag; the exclusion tag
     * overrides both.
     */
    static boolean isHide(ItemStack stack) {
        return !stack.m_41619_() && !stack.m_204117_(EXCLUDED_ITEMS)
                && (stack.m_150930_(Items.f_42454_) || stack.m_204117_(HIDES));
    }

    static void capture(
            ServerCorpseRecord corpse,
            LivingEntity source,
            boolean dropLoot
    ) {
        CorpseBiologyState biology = corpse.biology();
        EntityType<?> type = source.m_6095_();
        // Any single reason aborts: loot off, player or non-animal biology kinds, non-mobs, the
        // m_6162_ case, single-portion bodies, two mob types, or the exclusion, human or rotten
        // tags. Otherwise the source must be an animal class or carry an animal tag. Because the
        // non-Mob case returns here, mob is bound for the lines below.
        if (!dropLoot || !ServerConfig.BIO_HIDE_LOOT.get()
                || corpse.isPlayerCorpse()
                || biology.kind == CorpseBiologyState.Kind.HUMAN
                || biology.kind == CorpseBiologyState.Kind.ROTTEN
                || biology.kind == CorpseBiologyState.Kind.SKELETON
                || !(source instanceof Mob mob)
                || mob.m_6162_()
                || biology.singlePortion
                || source.m_6336_() == MobType.f_21641_
                || source.m_6336_() == MobType.f_21642_
                || type.m_204039_(entityTag("no_corpse_hide_scaling"))
                || type.m_204039_(entityTag("corpse_humans"))
                || type.m_204039_(entityTag("corpse_rotten_creatures"))
                || !(source instanceof Animal || source instanceof WaterAnimal
                || source instanceof Hoglin || type.m_204039_(entityTag("corpse_animals"))
                || type.m_204039_(entityTag("corpse_hide_animals")))) return;
        biology.hideEligible = true;
        // Horses other than llamas are scaled against their own type's size times a config
        // multiplier; every other body is scaled against a cow.
        biology.hideScale = sizeScale(corpse, type,
                source instanceof AbstractHorse && !(source instanceof Llama));
        biology.fallbackHide = CorpseMeatSources.findHide(source.m_20194_(), mob.m_5743_());
    }

    static double sizeScale(ServerCorpseRecord corpse, EntityType<?> type, boolean horse) {
        double canonical = surface(type.m_20678_(), type.m_20679_());
        double actual = surface(corpse.spawnPacket().width(), corpse.spawnPacket().height());
        double cow = surface(EntityType.f_20557_.m_20678_(), EntityType.f_20557_.m_20679_());
        double scale = horse
                ? ServerConfig.BIO_HORSE_HIDE_MULTIPLIER.get() * actual / canonical
                : actual / cow;
        // In the cow case, a body twice a cow's width and height has 4 times its surface, giving
        // scale 4. Zero sizes, NaN or infinity fall back to 1, and results are capped at 128.
        return Double.isFinite(scale) && scale > 0.0 ? Math.min(128.0, scale) : 1.0;
    }

    private static double surface(double width, double height) {
        return width * (height + width);
    }

    static void finishDeath(
            ServerCorpseRecord corpse,
            ServerLevel level,
            RandomSource random
    ) {
        CorpseBiologyState biology = corpse.biology();
        if (!biology.hideEligible || !ServerConfig.BIO_HIDE_LOOT.get()) return;
        CorpseInventory inventory = corpse.inventory();

        List<ItemStack> hideTypes = new ArrayList<>();
        int originalHides = 0;
        for (int index = 0; index < inventory.generalSlotCount(); index++) {
            ItemStack stack = inventory.getGeneralItem(index);
            if (isHide(stack)) {
                // Stacks with equal item and tags fold into the first of their kind, so each
                // kind's count becomes its weight in the split below.
                var existing = hideTypes.stream()
                        .filter(hide -> ItemStack.m_150942_(hide, stack))
                        .findFirst()
                        .orElse(null);
                if (existing == null) hideTypes.add(stack.m_41777_());
                else existing.m_41769_(stack.m_41613_());
                originalHides += stack.m_41613_();
            }
        }
        // With no hides present, the fallback item found at capture becomes the only kind, with
        // zero original weight.
        if (hideTypes.isEmpty() && biology.fallbackHide != null) {
            Item item = BuiltInRegistries.f_257033_.m_6612_(biology.fallbackHide).orElse(null);
            if (item != null && isHide(new ItemStack(item))) hideTypes.add(new ItemStack(item));
        }
        if (hideTypes.isEmpty()) return;

        double scale = Double.isFinite(biology.hideScale) && biology.hideScale > 0.0
                ? Math.min(128.0, biology.hideScale) : 1.0;
        int minimum = (int) Math.rint(ServerConfig.BIO_HIDE_MIN.get() * scale);
        int maximum = (int) Math.rint(ServerConfig.BIO_HIDE_MAX.get() * scale);
        // The target never drops below the hides already present, and a zero target returns before
        // any slot is cleared.
        int targetTotal = Math.max(originalHides, CorpseBiologyLoot.roll(
                random, minimum, maximum, 1.0));
        if (targetTotal == 0) return;

        for (int index = 0; index < inventory.generalSlotCount(); index++) {
            if (isHide(inventory.getGeneralItem(index))) {
                inventory.setGeneralItemForLoad(index, ItemStack.f_41583_);
            }
        }
        int remaining = targetTotal;
        int weightRemaining = originalHides == 0 ? 1 : originalHides;
        for (int index = 0; index < hideTypes.size(); index++) {
            ItemStack hide = hideTypes.get(index);
            // Counts follow the original weights and the last kind takes the rest, so the total is
            // exact: kinds of 3 and 1 with target 8 get round(8*3/4)=6, then 2.
            int count = index == hideTypes.size() - 1
                    ? remaining
                    : (int) Math.round((double) remaining * hide.m_41613_() / weightRemaining);
            CorpseBiology.add(corpse, level, hide, count, random);
            remaining -= count;
            weightRemaining -= hide.m_41613_();
        }
    }

    private static TagKey<Item> itemTag(String path) {
        return TagKey.m_203882_(Registries.f_256913_,
                ResourceLocation.fromNamespaceAndPath("corpsebound", path));
    }

    private static TagKey<EntityType<?>> entityTag(String path) {
        return TagKey.m_203882_(Registries.f_256939_,
                ResourceLocation.fromNamespaceAndPath("corpsebound", path));
    }
}
