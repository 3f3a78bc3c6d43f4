// Test-only stand-in for Epic Fight's event posted when an entity's animator is set up.
package yesman.epicfight.api.forgeevent;

import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

public class InitAnimatorEvent extends Event {
    private final EntityPatch patch;
    private final Animator animator;

    public InitAnimatorEvent(EntityPatch patch, Animator animator) {
        this.patch = patch;
        this.animator = animator;
    }

    public EntityPatch getEntityPatch() {
        return patch;
    }

    public Animator getAnimator() {
        return animator;
    }
}
