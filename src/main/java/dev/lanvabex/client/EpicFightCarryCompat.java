/*
 * Links Epic Fight to corpse carrying on the client purely through reflection, so the class loads
 * whether or not the mod's API matches. register() resolves Epic Fight event types, methods and
 * static fields once into static handles, then subscribes listeners. These listeners attach a
 * two-hand hold animation to the ADMIRE motion and force that motion while a player carries a
 * corpse. If resolution fails up front, or a listener later throws, it switches to a render
 * listener that stops Epic Fight drawing carrying players. Separate probes feed death-renderer
 * detection and a temporary override of Epic Fight's animated first-person setting; each feature
 * clears its own handles on error and stays off afterwards.
 */
package dev.lanvabex.client;

import dev.lanvabex.LanvaBex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

@OnlyIn(Dist.CLIENT)
public final class EpicFightCarryCompat {
    /**
     * Set before any probing, so repeated register() calls do nothing even after the animation API
     * failed to resolve.
     */
    private static boolean registered;

    private EpicFightCarryCompat() {}

    public static boolean isInstalled() {
        return ModList.get().isLoaded("epicfight");
    }
    /**
     * True only after every handle below resolved and both listeners were subscribed; Forge
     * listeners are never removed here, so the handlers check this flag and go inert once
     * disable() clears it.
     */
    private static boolean enabled;
    private static boolean fallbackRegistered;
    /**
     * Handles resolved in register(); they are all non-null whenever enabled is true.
     */
    private static Method initGetPatch;
    private static Method initGetAnimator;
    private static Method compositeGetPatch;
    private static Method compositeSetMotion;
    private static Method patchGetOriginal;
    private static Method addLivingAnimation;
    private static Field admireMotion;
    private static Field twoHandHoldAnimation;
    private static Field animatedFirstPersonSetting;
    /**
     * Death-renderer handles; the probe and controlsDeathRenderer always set all three to null
     * together, so any null one means detection is off.
     */
    private static Class<?> livingEntityPatchType;
    private static Method getLivingEntityPatch;
    private static Method patchOverrideRender;
    /**
     * True from the first carrying update until a successful restore; the saved field holds the
     * user's value read at that first update.
     */
    private static boolean firstPersonOverrideActive;
    private static boolean savedAnimatedFirstPersonSetting;

    /**
     * Identifies Epic Fight-controlled renderers through the entity's living
     * patch instead of Epic Fight's renderer hierarchy.
     */
    public static boolean controlsDeathRenderer(LivingEntity entity) {
        // Returns false before probing or after a failure, so callers treat every entity as not
        // Epic Fight-rendered.
        if (entity == null || livingEntityPatchType == null || getLivingEntityPatch == null
                || patchOverrideRender == null) {
            return false;
        }
        try {
            // The lookup method is static, hence the null receiver; an entity without a living
            // patch yields null and so false.
            Object patch = getLivingEntityPatch.invoke(null, entity, livingEntityPatchType);
            return patch != null && Boolean.TRUE.equals(patchOverrideRender.invoke(patch));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Nulling the handles makes later calls take the early false return, so this warning
            // is logged only once.
            livingEntityPatchType = null;
            getLivingEntityPatch = null;
            patchOverrideRender = null;
            LanvaBex.LOGGER.warn("Disabled Epic Fight death-render detection after an API error",
                    exception);
            return false;
        }
    }

    public static void register() {
        if (registered || !ModList.get().isLoaded("epicfight")) {
            return;
        }
        registered = true;
        // Both probes have their own catch blocks, so a failure in either leaves the other feature
        // and the animation setup below unaffected.
        probeFirstPersonSetting();
        probeDeathRenderer();
        try {
            Class<?> initEvent = Class.forName("yesman.epicfight.api.forgeevent.InitAnimatorEvent");
            Class<?> compositeEvent = Class.forName(
                    "yesman.epicfight.api.client.forgeevent.UpdatePlayerMotionEvent$CompositeLayer");
            Class<?> entityPatch =
                    Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            Class<?> animator = Class.forName("yesman.epicfight.api.animation.Animator");
            Class<?> livingMotion = Class.forName("yesman.epicfight.api.animation.LivingMotion");
            Class<?> assetAccessor = Class.forName("yesman.epicfight.api.asset.AssetAccessor");
            Class<?> livingMotions = Class.forName("yesman.epicfight.api.animation.LivingMotions");
            Class<?> animations = Class.forName("yesman.epicfight.gameasset.Animations");
            initGetPatch = initEvent.getMethod("getEntityPatch");
            initGetAnimator = initEvent.getMethod("getAnimator");
            compositeGetPatch = compositeEvent.getMethod("getPlayerPatch");
            compositeSetMotion = compositeEvent.getMethod("setMotion", livingMotion);
            patchGetOriginal = entityPatch.getMethod("getOriginal");
            addLivingAnimation = animator.getMethod("addLivingAnimation", livingMotion, assetAccessor);
            admireMotion = livingMotions.getField("ADMIRE");
            twoHandHoldAnimation = animations.getField("BIPED_HOLD_MAP_TWOHAND");
            // Listeners are subscribed only after every lookup above has succeeded, so a handler
            // never runs with a missing handle.
            addListener(initEvent, EpicFightCarryCompat::onAnimatorInit);
            addListener(compositeEvent, EpicFightCarryCompat::onCompositeMotion);
            enabled = true;
            LanvaBex.LOGGER.info("Enabled Epic Fight two-hand corpse carry animation compatibility");
        } catch (ReflectiveOperationException | LinkageError exception) {
            enabled = false;
            LanvaBex.LOGGER.warn("Epic Fight is present but its public animation API is incompatible; "
                    + "falling back to Corpsebound's vanilla two-hand renderer while carrying", exception);
            // An incompatible API gets the render fallback immediately instead of waiting for a
            // runtime error in disable().
            registerVanillaRendererFallback();
        }
    }

    /**
     * Disables Epic Fight's animated first-person model only while the local
     * player carries a corpse, then restores the previous preference when the
     * carry ends.
     */
    public static void updateFirstPersonOverride() {
        // A failed probe or an earlier API error leaves this null, making the override a no-op.
        if (animatedFirstPersonSetting == null) {
            return;
        }
        Player player = Minecraft.m_91087_().f_91074_;
        // With no local player this counts as not carrying, which restores any saved preference.
        boolean carrying = player != null && ClientCorpseManager.isPlayerCarrying(player.m_20148_());
        try {
            if (carrying) {
                // The preference is captured only on entering the carry. Otherwise the second
                // update would save the forced false and the restore would write false back.
                if (!firstPersonOverrideActive) {
                    savedAnimatedFirstPersonSetting = animatedFirstPersonSetting.getBoolean(null);
                    firstPersonOverrideActive = true;
                }
                // Written on every carrying update so the setting is pushed back to false even if
                // it changes mid-carry.
                animatedFirstPersonSetting.setBoolean(null, false);
            } else {
                restoreFirstPersonOverride();
            }
        } catch (IllegalAccessException | RuntimeException exception) {
            disableFirstPersonOverride(exception);
        }
    }

    public static void restoreFirstPersonOverride() {
        // Nothing is written unless an override is active, so calling this repeatedly after the
        // carry ends does nothing.
        if (animatedFirstPersonSetting == null || !firstPersonOverrideActive) {
            return;
        }
        try {
            animatedFirstPersonSetting.setBoolean(null, savedAnimatedFirstPersonSetting);
            // The flag clears only after a successful write; a failed write goes through
            // disableFirstPersonOverride, which retries the restore once before giving up.
            firstPersonOverrideActive = false;
        } catch (IllegalAccessException | RuntimeException exception) {
            disableFirstPersonOverride(exception);
        }
    }

    private static void probeFirstPersonSetting() {
        try {
            Class<?> clientConfig = Class.forName("yesman.epicfight.config.ClientConfig");
            Field field = clientConfig.getField("enableAnimatedFirstPersonModel");
            // getBoolean and setBoolean need a boolean field, so any other type is rejected here
            // rather than failing on every update.
            if (field.getType() != boolean.class) {
                throw new NoSuchFieldException("enableAnimatedFirstPersonModel is not boolean");
            }
            animatedFirstPersonSetting = field;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            animatedFirstPersonSetting = null;
            LanvaBex.LOGGER.warn("Could not isolate Epic Fight's first-person renderer while carrying; "
                    + "third-person carry animation compatibility remains enabled", exception);
        }
    }

    private static void probeDeathRenderer() {
        try {
            Class<?> capabilities = Class.forName(
                    "yesman.epicfight.world.capabilities.EpicFightCapabilities");
            livingEntityPatchType = Class.forName(
                    "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
            // getMethod sees only public members, matching the public API this class relies on.
            getLivingEntityPatch = capabilities.getMethod(
                    "getEntityPatch", Entity.class, Class.class);
            patchOverrideRender = livingEntityPatchType.getMethod("overrideRender");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            livingEntityPatchType = null;
            getLivingEntityPatch = null;
            patchOverrideRender = null;
            LanvaBex.LOGGER.warn("Could not identify Epic Fight-controlled death renderers; "
                    + "non-Epic model capture will remain unchanged", exception);
        }
    }

    /**
     * The log and the best-effort restore happen only while the handle is still set, so a second
     * call stays silent. Nulling it afterwards stops both updateFirstPersonOverride and
     * restoreFirstPersonOverride.
     */
    private static void disableFirstPersonOverride(Throwable exception) {
        if (animatedFirstPersonSetting != null) {
            LanvaBex.LOGGER.warn("Disabled Epic Fight first-person carry isolation after an API error",
                    exception);
            if (firstPersonOverrideActive) {
                try {
                    animatedFirstPersonSetting.setBoolean(null, savedAnimatedFirstPersonSetting);
                } catch (IllegalAccessException | RuntimeException ignored) {
                    // Leaving the setting unchanged is the safest possible fallback.
                }
            }
        }
        animatedFirstPersonSetting = null;
        firstPersonOverrideActive = false;
    }

    /**
     * The event classes are loaded by name, so the cast to Class<Event> is what lets Forge's
     * generic addListener accept them. LOWEST priority runs these after other listeners, and false
     * skips canceled events.
     */
    @SuppressWarnings("unchecked")
    private static void addListener(Class<?> eventClass, Consumer<Event> listener) {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false,
                (Class<Event>) eventClass, listener);
    }

    /**
     * Runs when Epic Fight builds an entity's animator. It registers the two-hand hold animation
     * under ADMIRE so the motion chosen in onCompositeMotion has something to play.
     */
    private static void onAnimatorInit(Event event) {
        if (!enabled) {
            return;
        }
        try {
            Object patch = initGetPatch.invoke(event);
            Object original = patchGetOriginal.invoke(patch);
            // Non-player entities and players failing the level check keep their default animator.
            if (!(original instanceof Player player) || !player.m_9236_().m_5776_()) {
                return;
            }
            Object animator = initGetAnimator.invoke(event);
            Object motion = admireMotion.get(null);
            Object animation = twoHandHoldAnimation.get(null);
            // A null static value skips the registration instead of passing null into Epic Fight.
            if (motion != null && animation != null) {
                addLivingAnimation.invoke(animator, motion, animation);
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Any reflective failure disables both listeners, since they depend on the same
            // handles.
            disable(exception);
        }
    }

    /**
     * Runs on each composite-layer motion update. It overrides the motion with ADMIRE only for
     * carrying players and leaves Epic Fight's choice for everyone else.
     */
    private static void onCompositeMotion(Event event) {
        if (!enabled) {
            return;
        }
        try {
            Object patch = compositeGetPatch.invoke(event);
            Object original = patchGetOriginal.invoke(patch);
            if (original instanceof Player player && ClientCorpseManager.isPlayerCarrying(player.m_20148_())) {
                compositeSetMotion.invoke(event, admireMotion.get(null));
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            disable(exception);
        }
    }

    /**
     * Only the first failure logs and queues the fallback. The fallback is registered through the
     * client's execute() queue rather than directly inside the failing event handler.
     */
    private static void disable(Throwable exception) {
        if (enabled) {
            enabled = false;
            LanvaBex.LOGGER.warn("Disabled Epic Fight corpse carry animation compatibility after an API error",
                    exception);
            Minecraft.m_91087_().execute(EpicFightCarryCompat::registerVanillaRendererFallback);
        }
    }

    private static void registerVanillaRendererFallback() {
        // Guards against a second subscription, since both register() and disable() can reach
        // this.
        if (fallbackRegistered) {
            return;
        }
        try {
            Class<?> renderEvent = Class.forName(
                    "yesman.epicfight.api.client.forgeevent.RenderEpicFightPlayerEvent");
            Class<?> entityPatch =
                    Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            // These handles live only in the lambda below and are independent of the static ones,
            // so disable() does not affect them.
            Method getPlayerPatch = renderEvent.getMethod("getPlayerPatch");
            Method setShouldRender = renderEvent.getMethod("setShouldRender", boolean.class);
            Method getOriginal = entityPatch.getMethod("getOriginal");
            addListener(renderEvent, event -> {
                try {
                    Object patch = getPlayerPatch.invoke(event);
                    Object original = getOriginal.invoke(patch);
                    if (original instanceof Player player
                            && ClientCorpseManager.isPlayerCarrying(player.m_20148_())) {
                        // Passing false stops Epic Fight from drawing its own model for a player
                        // who is carrying a corpse.
                        setShouldRender.invoke(event, false);
                    }
                } catch (ReflectiveOperationException ignored) {
                    // Reflection failures are ignored silently.
                }
            });
            // Set only after subscribing, so a failed attempt leaves the flag false and a later
            // call can try again.
            fallbackRegistered = true;
        } catch (ReflectiveOperationException | LinkageError fallbackError) {
            LanvaBex.LOGGER.warn("Could not enable the Epic Fight corpse carry render fallback",
                    fallbackError);
        }
    }
}
