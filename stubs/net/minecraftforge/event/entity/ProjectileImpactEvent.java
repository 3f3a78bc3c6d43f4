// Stand-in for Forge's net.minecraftforge.event.entity.ProjectileImpactEvent, for corpsebound's build and runs.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

/** Posted when a projectile hits something; cancelling skips the hit. */
@net.minecraftforge.eventbus.api.Cancelable
public class ProjectileImpactEvent extends net.minecraftforge.event.entity.EntityEvent {
    private final HitResult ray;
    private final Projectile projectile;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.ray = ray;
        this.projectile = projectile;
    }

    public HitResult getRayTraceResult() {
        return ray;
    }

    public Projectile getProjectile() {
        return projectile;
    }
}
