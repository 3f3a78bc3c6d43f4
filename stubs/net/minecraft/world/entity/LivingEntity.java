// Stand-in for the game's (or its loader's) net.minecraft.world.entity.LivingEntity, for corpsebound's build and runs.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

public abstract class LivingEntity extends Entity {
    public float f_20883_, f_20884_;
    public float yHeadRot, yHeadRotO;
    public int deathTime, hurtTime;
    protected boolean dead;
    private float health;
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_};
    private final ItemStack[] armor = {ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_, ItemStack.f_41583_};
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    public boolean swinging;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        m_21051_(Attributes.MAX_HEALTH).setBaseValue(DefaultAttributes.maxHealth(type, random));
        health = m_21233_();
    }

    // Attributes and health.
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double m_21133_(Attribute attribute) { return m_21051_(attribute).getValue(); }
    public float m_21223_() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }
    public float m_21233_() { return (float) m_21051_(Attributes.MAX_HEALTH).getValue(); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    @Override public boolean m_6087_() { return !m_213877_(); }
    public MobType m_6336_() { return MobType.UNDEFINED; }
    public boolean m_6162_() { return false; }
    public HumanoidArm m_5737_() { return mainArm; }

    // Effects.
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        if (old != null && old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration()) return false;
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(MobEffect effect) { return effects.containsKey(effect); }
    public MobEffectInstance getEffect(MobEffect effect) { return effects.get(effect); }

    // Equipment.
    public static EquipmentSlot m_147233_(ItemStack stack) {
        return stack.m_41720_() instanceof ArmorItem armorItem ? armorItem.m_40402_() : EquipmentSlot.MAINHAND;
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return slot.getType() == EquipmentSlot.Type.HAND ? hands[slot.getIndex()] : armor[slot.getIndex()];
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot.getType() == EquipmentSlot.Type.HAND) hands[slot.getIndex()] = stack;
        else armor[slot.getIndex()] = stack;
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(slotFor(hand)); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { m_8061_(slotFor(hand), stack); }

    private static EquipmentSlot slotFor(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    /**
     * This only sets the swing flags, while the game also starts the swing timer and, on a server,
     * tells nearby clients about the swing.
     */
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    public void m_21190_(InteractionHand hand) {}

    @Override public void m_5616_(float yHeadRot) { this.yHeadRot = yHeadRot; }

    // Damage and death.
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike the game, this skips invulnerability ticks, armor, absorption and the attack and
        // hurt events, so only LivingDamageEvent is posted and its amount comes straight off
        // health.
        if (m_9236_() == null || m_9236_().f_46443_ || m_213877_() || m_21224_()) return false;
        LivingDamageEvent event = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        hurtTime = 10;
        setHealth(health - event.getAmount());
        if (m_21224_()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (m_213877_() || dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        setPose(Pose.DYING);
        if (m_9236_() == null || m_9236_().f_46443_) return;
        List<ItemEntity> drops = new ArrayList<>();
        dropEquipment(drops);
        // Looting is fixed at 0 here, and recently hit means only that the source has an entity,
        // while the game reads the killer's looting level and whether a player hit it recently; no
        // experience is dropped either.
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, 0, source.m_7639_() != null);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            for (ItemEntity drop : event.getDrops()) m_9236_().m_7967_(drop);
        }
    }

    /** Collects the stacks this entity leaves on death as item entities at its position. */
    protected void dropEquipment(List<ItemEntity> drops) {}

    protected ItemEntity dropItem(ItemStack stack) {
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        item.m_32060_();
        return item;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        effects.values().removeIf(effect -> !effect.tick());
        if (m_21224_() && ++deathTime >= 20 && !(this instanceof Player) && !m_9236_().f_46443_) {
            remove(RemovalReason.KILLED);
        }
    }
}
