// Test-only stand-in for Iron & Blood's resolved damage event: which body part a hit struck.
package com.ironblood.api;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * A plain event holding the entity hit, the damage source and the body part name, all set once in
 * the constructor and only read afterwards.
 */
public class IronBloodDamageEvent extends Event {
    private final LivingEntity target;
    private final DamageSource source;
    private final String bodyPart;

    public IronBloodDamageEvent(LivingEntity target, DamageSource source, String bodyPart) {
        this.target = target;
        this.source = source;
        this.bodyPart = bodyPart;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    /**
     * Returns the name as it was passed in, unchecked, so it can be null.
     */
    public String getHitBodyPart() {
        return bodyPart;
    }
}
