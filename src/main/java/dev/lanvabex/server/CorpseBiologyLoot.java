/*
 * Static helpers for corpse loot: isMeat classifies stacks using two item tags and a fixed item
 * list, roll draws a scaled count, split divides one count into several stacks of a template, and
 * spoil replaces each meat stack in a corpse's general slots with one fixed item. roll and split
 * draw only from the RandomSource they are given. spoil writes through setGeneralItemForLoad and
 * returns how many items it converted.
 */
package dev.lanvabex.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class CorpseBiologyLoot {

    private static final TagKey<Item> MEAT = TagKey.m_203882_(Registries.f_256913_,
            ResourceLocation.fromNamespaceAndPath("corpsebound", "corpse_meat"));

    private static final TagKey<Item> NO_SPOIL = TagKey.m_203882_(Registries.f_256913_,
            ResourceLocation.fromNamespaceAndPath("corpsebound", "no_corpse_spoilage"));

    static boolean isMeat(ItemStack stack) {
        // Empty stacks and the no-spoilage tag are checked first, so that tag overrides both the
        // meat tag and the fixed item list below.
        if (stack.m_41619_() || stack.m_204117_(NO_SPOIL)) return false;
        return stack.m_204117_(MEAT)
                || stack.m_150930_(Items.f_42485_) || stack.m_150930_(Items.f_42486_)
                || stack.m_150930_(Items.f_42579_) || stack.m_150930_(Items.f_42580_)
                || stack.m_150930_(Items.f_42658_) || stack.m_150930_(Items.f_42659_)
                || stack.m_150930_(Items.f_42697_) || stack.m_150930_(Items.f_42698_)
                || stack.m_150930_(Items.f_42581_) || stack.m_150930_(Items.f_42582_)
                || stack.m_150930_(Items.f_42526_) || stack.m_150930_(Items.f_42530_)
                || stack.m_150930_(Items.f_42527_) || stack.m_150930_(Items.f_42531_)
                || stack.m_150930_(Items.f_42528_) || stack.m_150930_(Items.f_42529_);
    }

    static int roll(RandomSource random, int min, int max, double scale) {
        // Base is uniform in [min, max] with a negative min clamped to 0; when max < min the bound
        // becomes 1 and base is max(0, min). A non-finite or non-positive scale counts as 1.
        // Example: base 3 with scale 1.5 gives 4.5, which rint rounds to 4. A nonzero base never
        // scales below 1, and results are capped at 981720.
        int base = Math.max(0, min) + random.m_188503_(Math.max(0, max - min) + 1);
        double safeScale = Double.isFinite(scale) && scale > 0D ? scale : 1D;
        double exact = Math.rint(base * safeScale);
        return (int) Math.min(981_720D, Math.max(base == 0 ? 0D : 1D, exact));
    }

    static List<ItemStack> split(ItemStack template, int total, RandomSource random) {
        if (total <= 0 || template.m_41619_()) return List.of();

        // Each stack holds at most 30, or the item's stack size if that is smaller. The slot count
        // lies between the fewest slots that fit total (at least 2, never more than total) and up
        // to 5 slots, about one per 6 items. Example: 40 of a 64-stack item gives max 30, minimum
        // 2 and preferred 5, so 2 to 5 stacks; a total of 1 gives one stack.
        int max = Math.min(30, template.m_41741_());
        int minimumSlots = Math.max(2, (total + max - 1) / max);
        minimumSlots = Math.min(total, minimumSlots);
        int preferredSlots = Math.max(minimumSlots, Math.min(5, total / 6));
        int slots = minimumSlots + random.m_188503_(preferredSlots - minimumSlots + 1);

        int remaining = total;
        // Every stack gets at least 6 items when total can give each slot 6; otherwise the floor
        // is 1.
        int minStack = total >= slots * 6 ? 6 : 1;
        List<ItemStack> result = new ArrayList<>(slots);
        for (int index = 0; index < slots; index++) {
            int left = slots - index - 1;
            // min puts enough in this slot that the later slots can hold the rest at max each, and
            // rollMax leaves minStack for each later slot. On the last slot both bounds equal
            // remaining, so the counts add up to total. Example: 40 items over 3 slots lets the
            // first slot roll 6 to 28.
            int min = Math.max(minStack, remaining - left * max);
            int rollMax = Math.min(max, remaining - left * minStack);
            int count = min + random.m_188503_(rollMax - min + 1);

            ItemStack stack = template.m_41777_();
            stack.m_41764_(count);
            result.add(stack);
            remaining -= count;
        }
        return result;
    }

    /**
     * Returns the number of items converted, not the number of slots; each stack keeps its count.
     */
    static int spoil(CorpseInventory inventory) {
        int converted = 0;
        for (int i = 0; i < inventory.generalSlotCount(); i++) {
            ItemStack old = inventory.getGeneralItem(i);
            if (isMeat(old)) {
                int count = old.m_41613_();
                inventory.setGeneralItemForLoad(i, new ItemStack(Items.f_42583_, count));
                converted += count;
            }
        }
        return converted;
    }
}
