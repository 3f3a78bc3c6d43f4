// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingExperienceDropEvent, for corpsebound's build and runs.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Posted before a dead entity drops experience; the amount may be changed, cancelling drops none. */
@net.minecraftforge.eventbus.api.Cancelable
public class LivingExperienceDropEvent extends net.minecraftforge.event.entity.living.LivingEvent {
    private int droppedExperiencePoints;

    public LivingExperienceDropEvent(LivingEntity entity, int originalExperience) {
        super(entity);
        this.droppedExperiencePoints = originalExperience;
    }
}
