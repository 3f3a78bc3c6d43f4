// Stand-in for the game's (or its loader's) net.minecraft.world.entity.EntityType, for corpsebound's build and runs.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.vehicle.MinecartHopper;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = register("player", null, 0.6F, 1.8F, false);
    public static final EntityType<Cow> f_20557_ = register("cow", Cow::new, 0.9F, 1.4F, false);
    public static final EntityType<Chicken> f_20555_ = register("chicken", Chicken::new, 0.4F, 0.7F, false);
    public static final EntityType<Rabbit> f_20517_ = register("rabbit", Rabbit::new, 0.4F, 0.5F, false);
    public static final EntityType<AbstractFish> f_20556_ = register("cod", EntityType::fish, 0.5F, 0.3F, false);
    public static final EntityType<AbstractFish> f_20519_ = register("salmon", EntityType::fish, 0.7F, 0.4F, false);
    public static final EntityType<AbstractFish> f_20516_ = register("pufferfish", EntityType::fish, 0.7F, 0.7F, false);
    public static final EntityType<AbstractFish> f_20489_ = register("tropical_fish", EntityType::fish, 0.5F, 0.4F, false);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, false);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F, false);
    public static final EntityType<SpectralArrow> SPECTRAL_ARROW = register("spectral_arrow", SpectralArrow::new, 0.5F, 0.5F, false);
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, 0.5F, 0.5F, false);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5F, 1.975F, false);
    public static final EntityType<MinecartHopper> HOPPER_MINECART = register("hopper_minecart", MinecartHopper::new, 0.98F, 0.7F, false);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F, false);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, 0.6F, 1.99F, false);
    public static final EntityType<ZombifiedPiglin> ZOMBIFIED_PIGLIN = register("zombified_piglin", ZombifiedPiglin::new, 0.6F, 1.95F, true);
    public static final EntityType<Witch> WITCH = register("witch", Witch::new, 0.6F, 1.95F, false);
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", EnderMan::new, 0.6F, 2.9F, false);
    public static final EntityType<Slime> SLIME = register("slime", Slime::new, 2.04F, 2.04F, false);
    public static final EntityType<PolarBear> POLAR_BEAR = register("polar_bear", PolarBear::new, 1.4F, 1.4F, false);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, 0.6F, 0.85F, false);
    public static final EntityType<Horse> HORSE = register("horse", Horse::new, 1.3964844F, 1.6F, false);
    public static final EntityType<Llama> LLAMA = register("llama", Llama::new, 0.9F, 1.87F, false);
    public static final EntityType<Camel> CAMEL = register("camel", Camel::new, 1.7F, 2.375F, false);
    public static final EntityType<Hoglin> HOGLIN = register("hoglin", Hoglin::new, 1.3964844F, 1.4F, false);

    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;

    public EntityType(EntityFactory<T> factory, EntityDimensions dimensions, boolean fireImmune) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
    }

    /**
     * Registers a type with only a size and fire immunity, while the game's builder also gives
     * each type a mob category, a tracking range, an update interval and other settings that this
     * stub does not have.
     */
    private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, float width, float height, boolean fireImmune) {
        return Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("minecraft", path),
                new EntityType<>(factory, EntityDimensions.m_20395_(width, height), fireImmune));
    }

    private static AbstractFish fish(EntityType<AbstractFish> type, Level level) {
        return new AbstractFish(type, level) {};
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return BuiltInRegistries.f_256780_.m_7981_(type); }

    /** A new entity of this type in the level, or null for a type that cannot be made this way. */
    public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }

    public boolean m_20672_() { return fireImmune; }
    public float m_20678_() { return dimensions.f_20377_; }
    public float m_20679_() { return dimensions.f_20378_; }
    public EntityDimensions m_20680_() { return dimensions; }
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return tag.contains(m_20613_(this)); }

    public String getDescriptionId() {
        ResourceLocation id = m_20613_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    @Override
    public String toString() { return String.valueOf(m_20613_(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
