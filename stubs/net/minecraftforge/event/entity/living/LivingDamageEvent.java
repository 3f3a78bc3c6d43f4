// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDamageEvent, for corpsebound's build and runs.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Posted before damage lowers health; the amount may be changed, cancelling prevents the damage. */
@net.minecraftforge.eventbus.api.Cancelable
public class LivingDamageEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    private final DamageSource source;
    private float amount;

    public LivingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity);
        this.source = source;
        this.amount = amount;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }
}
