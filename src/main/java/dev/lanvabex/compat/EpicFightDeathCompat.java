/*
 * Hooks Epic Fight's animator-initialization event through reflection. register runs once: it
 * resolves every class, method and field into static fields, subscribes onAnimatorInit, and only
 * then sets enabled. For each qualifying living entity, the listener binds the DEATH motion
 * through addLivingAnimation. Any reflective error, whether during setup or in a later event,
 * clears enabled and logs a warning, after which the listener returns at once.
 */
package dev.lanvabex.compat;

import dev.lanvabex.CorpseRigProfile;
import dev.lanvabex.LanvaBex;
import dev.lanvabex.config.ServerConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

/** Replaces Epic Fight's death animation with its empty animation, accessed through reflection. */
public final class EpicFightDeathCompat {
    /**
     * registered is set before the lookups, so a failed setup is not retried on a later call.
     */
    private static boolean registered;
    private static boolean enabled;
    /**
     * These are filled by register and read only in onAnimatorInit, which checks enabled first.
     */
    private static Method getPatch;
    private static Method getAnimator;
    private static Method getOriginal;
    private static Method addLivingAnimation;
    private static Field deathMotion;
    private static Field emptyAnimation;

    private EpicFightDeathCompat() {
    }

    public static void register() {
        if (registered || !ModList.get().isLoaded("epicfight")) return;
        registered = true;
        try {
            Class<?> initEvent = Class.forName("yesman.epicfight.api.forgeevent.InitAnimatorEvent");
            Class<?> entityPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            Class<?> animator = Class.forName("yesman.epicfight.api.animation.Animator");
            Class<?> livingMotion = Class.forName("yesman.epicfight.api.animation.LivingMotion");
            Class<?> assetAccessor = Class.forName("yesman.epicfight.api.asset.AssetAccessor");
            Class<?> livingMotions = Class.forName("yesman.epicfight.api.animation.LivingMotions");
            Class<?> animations = Class.forName("yesman.epicfight.gameasset.Animations");
            getPatch = initEvent.getMethod("getEntityPatch");
            getAnimator = initEvent.getMethod("getAnimator");
            getOriginal = entityPatch.getMethod("getOriginal");
            addLivingAnimation = animator.getMethod("addLivingAnimation", livingMotion, assetAccessor);
            deathMotion = livingMotions.getField("DEATH");
            emptyAnimation = animations.getField("EMPTY_ANIMATION");
            addListener(initEvent, EpicFightDeathCompat::onAnimatorInit);
            enabled = true;
            LanvaBex.LOGGER.info("Enabled Epic Fight death-animation takeover");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            enabled = false;
            LanvaBex.LOGGER.warn(
                    "Epic Fight is present but its public death-animation API is incompatible; Corpsebound "
                            + "will still suppress its death renderer client-side",
                    exception);
        }
    }

    // The event class is only known at runtime, so it is registered as a plain Event.
    @SuppressWarnings("unchecked")
    private static void addListener(Class<?> eventClass, Consumer<Event> listener) {
        // Registered at LOWEST priority so it runs after other listeners of the event; canceled
        // events are not delivered.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                (Class<Event>) eventClass, listener);
    }

    private static void onAnimatorInit(Event event) {
        if (!enabled) return;
        try {
            Object patch = getPatch.invoke(event);
            Object original = getOriginal.invoke(patch);
            // Skipped cases are non-living originals, entities that
            // CorpseRigProfile.isFallbackDisabled reports, and non-players when PLAYERS_ONLY is
            // true. That setting is read only once its spec is loaded, so before then every living
            // entity qualifies.
            if (!(original instanceof LivingEntity living) || CorpseRigProfile.isFallbackDisabled(living)
                    || ServerConfig.SPEC.isLoaded() && ServerConfig.PLAYERS_ONLY.get()
                    && !(living instanceof Player)) {
                return;
            }
            Object animator = getAnimator.invoke(event);
            Object motion = deathMotion.get(null);
            Object animation = emptyAnimation.get(null);
            // If either static field value is null, the animator is left unchanged.
            if (motion != null && animation != null) addLivingAnimation.invoke(animator, motion, animation);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // A single failure turns the takeover off for every later event until the game
            // restarts, since nothing sets enabled again.
            enabled = false;
            LanvaBex.LOGGER.warn(
                    "Disabled Epic Fight death-animation takeover after an API error", exception);
        }
    }
}
