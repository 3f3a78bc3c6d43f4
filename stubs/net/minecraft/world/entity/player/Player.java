// Stand-in for the game's (or its loader's) net.minecraft.world.entity.player.Player, for corpsebound's build and runs.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;

/**
 * Stub player keeping its inventory, abilities, cooldowns and open menu in fields, with several
 * fixed answers.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        if (gameProfile.getId() != null) m_20084_(gameProfile.getId());
        moveTo(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        f_36095_ = new InventoryMenu(inventory, level == null || !level.f_46443_, this);
        f_36096_ = f_36095_;
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public ItemCooldowns m_36335_() { return cooldowns; }
    /**
     * Always false here, while the game's players answer from their game mode, so getBlockReach
     * never adds its 0.5.
     */
    public boolean isCreative() { return false; }
    public boolean m_36170_(PlayerModelPart part) { return true; }
    /**
     * Only mayBuild decides here; the game also accepts stacks whose adventure-mode place tag
     * matches the block.
     */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    public double getBlockReach() { return m_21133_(ForgeMod.BLOCK_REACH.get()) + (isCreative() ? 0.5 : 0.0); }

    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    public void m_36246_(Stat<?> stat) { stats.merge(stat, 1, Integer::sum); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Invulnerable players refuse every source here, while the game still lets sources tagged
        // to bypass invulnerability through.
        return !abilities.invulnerable && super.m_6469_(source, amount);
    }

    @Override
    public boolean m_6087_() { return !m_5833_() && super.m_6087_(); }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
            case SLEEPING, DYING -> EntityDimensions.fixed(0.2F, 0.2F);
            default -> super.m_6972_(pose);
        };
    }

    @Override
    protected float standingEyeHeight(Pose pose, EntityDimensions dimensions) {
        return pose == Pose.STANDING ? 1.62F : pose == Pose.CROUCHING ? 1.27F : 0.4F;
    }

    // The main hand is the selected hotbar slot; armor and off hand are the inventory's own slots.
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case ARMOR -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.selected, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.offhand.set(0, stack);
        else inventory.armor.set(slot.getIndex(), stack);
    }

    @Override
    protected ItemEntity dropItem(ItemStack stack) {
        ItemEntity item = super.dropItem(stack);
        item.m_6034_(m_20185_(), m_20186_() + getEyeHeight() - 0.3, m_20189_());
        return item;
    }

    /** Throws the stack from the eyes along the look; a cancelled ItemTossEvent keeps it out of the level. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        // includeThrowerName is ignored here and the throw has no spread; the game records the
        // thrower when asked and adds random scatter.
        if (stack.m_41619_()) return null;
        ItemEntity item = dropItem(stack);
        item.setPickUpDelay(40);
        item.setDeltaMovement(m_20252_(1.0F).m_82490_(0.3));
        if (MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) return null;
        m_9236_().m_7967_(item);
        return item;
    }

    /** The whole inventory drops on death unless the level keeps inventories; vanishing-cursed stacks are destroyed. */
    @Override
    protected void dropEquipment(List<ItemEntity> drops) {
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8016_(slot);
            if (!stack.m_41619_() && !EnchantmentHelper.m_44924_(stack)) drops.add(dropItem(stack));
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        inventory.tick();
        cooldowns.tick();
    }
}
