// Stand-in for the game's (or its loader's) net.minecraft.world.damagesource.DamageSource, for corpsebound's build and runs.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final ResourceKey<DamageType> typeKey;
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 sourcePosition;

    public DamageSource(ResourceKey<DamageType> typeKey, Entity directEntity, Entity causingEntity, Vec3 sourcePosition) {
        this.typeKey = typeKey;
        // The message id is derived from the key path, while the game reads it from the damage
        // type's data, where some differ: player_attack gives "player" and mob_attack gives "mob".
        this.type = new DamageType(msgId(typeKey.m_135782_().m_135815_()));
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.sourcePosition = sourcePosition;
    }

    public DamageSource(ResourceKey<DamageType> typeKey, Entity directEntity, Entity causingEntity) {
        this(typeKey, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> typeKey) {
        this(typeKey, null, null, null);
    }

    // The message id is the type's path in camel case: "in_fire" gives "inFire".
    private static String msgId(String path) {
        StringBuilder id = new StringBuilder();
        for (String part : path.split("_")) {
            id.append(id.length() == 0 || part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return id.toString();
    }

    public DamageType type() { return type; }
    public ResourceKey<DamageType> typeKey() { return typeKey; }
    public String m_19385_() { return type.msgId(); }
    public Entity m_7639_() { return causingEntity; }
    public Entity m_7640_() { return directEntity; }

    public Vec3 m_7270_() {
        return sourcePosition != null ? sourcePosition : directEntity != null ? directEntity.m_20182_() : null;
    }

    public boolean m_269533_(TagKey<DamageType> tag) { return tag.contains(typeKey.m_135782_()); }
    public boolean m_276093_(ResourceKey<DamageType> key) { return typeKey.equals(key); }

    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
