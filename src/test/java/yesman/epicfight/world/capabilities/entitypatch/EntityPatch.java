// Test-only stand-in for Epic Fight's entity patch: the entity it animates.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;

public class EntityPatch {
    private final Entity original;

    public EntityPatch(Entity original) {
        this.original = original;
    }

    public Entity getOriginal() {
        return original;
    }
}
