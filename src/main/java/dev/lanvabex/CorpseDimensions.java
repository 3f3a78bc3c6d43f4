/*
 * Chooses the size a corpse takes from the dying entity. Custom dimensions from the compat hook
 * win. Players use their standing size times their visual scale. Other entities use their standing
 * size times a variant scale, or else their current box, then clamped by CorpseSizeLimits.
 */
package dev.lanvabex;

import dev.lanvabex.compat.EntityVisualScaleCompat;
import dev.lanvabex.compat.McaCorpseData;

import java.util.Optional;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/** Snapshots the collision model of the entity being replaced. */
public final class CorpseDimensions {
    private CorpseDimensions() {}

    public static EntityDimensions capture(LivingEntity entity) {
        EntityDimensions custom = McaCorpseData.playerDimensions(entity);
        if (custom != null) return custom;
        if (entity instanceof Player player) {
            // Use the player's standing dimensions, not the current pose box.
            EntityDimensions standing = player.m_6972_(Pose.STANDING);
            return standing.m_20388_(EntityVisualScaleCompat.capture(entity));
        }
        Optional<Float> variantScale = EntityVisualScaleCompat.variantScale(entity);
        EntityDimensions dimensions = variantScale.isPresent()
                ? entity.m_6972_(Pose.STANDING).m_20388_(variantScale.get())
                : EntityDimensions.m_20395_(entity.m_20205_(), entity.m_20206_());
        // Only this last path is clamped; custom and player dimensions are returned unclamped.
        return EntityDimensions.m_20395_(CorpseSizeLimits.width(dimensions.f_20377_),
                CorpseSizeLimits.height(dimensions.f_20378_));
    }
}
