// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDeathEvent, for corpsebound's build and runs.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Posted when an entity dies; cancelling keeps it alive. */
@net.minecraftforge.eventbus.api.Cancelable
public class LivingDeathEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }
}
