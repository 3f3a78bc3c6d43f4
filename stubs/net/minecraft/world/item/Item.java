// Stand-in for the game's (or its loader's) net.minecraft.world.item.Item, for corpsebound's build and runs.
package net.minecraft.world.item;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ToolAction;

public class Item {
    private final int maxStackSize;
    private final int maxDamage;
    private final Set<ToolAction> toolActions;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.toolActions = properties.toolActions;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /** "item.<namespace>.<path>" from the id this item is registered under. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component getName(ItemStack stack) {
        return Component.m_237115_(getDescriptionId());
    }

    // Forge: what a tool of this item can do (e.g. dig as a shovel).
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        // The game's Item.Properties has no toolActions setter, and Forge's canPerformAction
        // returns false unless an item class overrides it.
        return toolActions.contains(action);
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;
        private Set<ToolAction> toolActions = Set.of();

        /**
         * The game's stacksTo throws when durability is already set; this stub accepts it, so a
         * damageable item can stack.
         */
        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties toolActions(ToolAction... actions) {
            this.toolActions = Set.of(actions);
            return this;
        }
    }
}
