// Stand-in for the game's (or its loader's) net.minecraft.world.level.block.entity.HopperBlockEntity, for corpsebound's build and runs.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class HopperBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity implements net.minecraft.world.level.block.entity.Hopper {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(5, ItemStack.f_41583_);
    private int f_59302_;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void m_59395_(int cooldown) {
        f_59302_ = cooldown;
    }

    @Override
    public void tick() {
        // Only counts the cooldown down, while the game's hopper also pushes and pulls items when
        // the cooldown runs out.
        if (f_59302_ > 0) f_59302_--;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        // Saves only the cooldown, while the game also saves the items and any custom name.
        tag.m_128405_("TransferCooldown", f_59302_);
    }

    @Override
    public double m_6343_() {
        return f_58858_.m_123341_() + 0.5;
    }

    @Override
    public double m_6358_() {
        return f_58858_.m_123342_() + 0.5;
    }

    @Override
    public double m_6446_() {
        return f_58858_.m_123343_() + 0.5;
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack taken = items.get(slot).m_41620_(count);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return items.set(slot, ItemStack.f_41583_);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    @Override
    public void m_6211_() {
        items.clear();
    }

    // Puts as much of the stack into the destination's slots as fits (filling matching stacks, then empty slots) and
    // returns what is left.
    public static ItemStack m_59326_(Container source, Container destination, ItemStack stack, Direction face) {
        // Ignores the source and the face, while the game offers only the slots a sided container
        // exposes to that face and fills slots in order, without first topping up matching stacks.
        stack = stack.m_41777_();
        boolean changed = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int slot = 0; slot < destination.m_6643_() && !stack.m_41619_(); slot++) {
                if (!destination.m_7013_(slot, stack)) continue;
                ItemStack present = destination.m_8020_(slot);
                int limit = Math.min(stack.m_41741_(), destination.m_6893_());
                if (pass == 1 && present.m_41619_()) {
                    int moved = Math.min(stack.m_41613_(), limit);
                    destination.m_6836_(slot, stack.m_41620_(moved));
                    changed = true;
                } else if (pass == 0 && !present.m_41619_() && ItemStack.m_150942_(present, stack) && present.m_41613_() < limit) {
                    int moved = Math.min(stack.m_41613_(), limit - present.m_41613_());
                    present.m_41769_(moved);
                    stack.m_41774_(moved);
                    changed = true;
                }
            }
        }
        if (changed) destination.m_6596_();
        return stack;
    }

    // The container at a position: its block entity, else a container entity there.
    public static Container m_59390_(Level level, BlockPos pos) {
        if (level.m_7702_(pos) instanceof Container container) return container;
        List<Entity> found = level.m_6443_(Entity.class, new AABB(pos), entity -> entity instanceof Container && entity.m_6084_());
        // Takes the first container entity found, while the game picks one at random and also
        // handles double chests.
        return found.isEmpty() ? null : (Container) found.get(0);
    }
}
