/*
 * Reads per-region wound state for a dying entity from the Iron & Blood mod through reflection and
 * packs it into a CorpseBloodSnapshot. canBleed gates every call: it checks that the mod is loaded
 * and asks the mod's status manager, whose method eligibilityApi looks up once. capture then
 * builds the Api holder once through api(), queries the six regions in REGION_NAMES order, and
 * runs each region's injury and bleeding values through the mod's visual policy. Each lookup is
 * attempted a single time, and a failed lookup stays null and is never retried. Reflective,
 * linkage and runtime failures fall back to CorpseBloodSnapshot.NONE or false.
 */
package dev.lanvabex.compat;

import dev.lanvabex.CorpseBloodSnapshot;
import dev.lanvabex.LanvaBex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

public final class IronBloodCorpseBloodCompat {

    private static final String MOD_ID = "iron_and_blood";
    private static final String STATUS_MANAGER = "com.ironblood.status.IronBloodStatusManager";
    private static final String BODY_PART = "com.ironblood.fleshbone.anatomy.BodyPart";
    private static final String FLESH_BONE_API = "com.ironblood.fleshbone.api.FleshBoneApi";
    private static final String PART_STATUS = "com.ironblood.fleshbone.api.FleshBoneApi$PartStatus";
    private static final String VISUAL_POLICY = "com.ironblood.fleshbone.visual.HumanoidBloodVisualPolicy";

    /**
     * Names of the mod's BodyPart enum constants. The array index is the slot each region fills in
     * the tiers, alphas and activelyBleeding arrays, so reordering it moves regions between slots.
     */
    private static final String[] REGION_NAMES = {
        "HEAD", "TORSO", "LEFT_ARM", "RIGHT_ARM", "LEFT_LEG", "RIGHT_LEG"
    };

    private static Api api;
    /**
     * Together with api, this makes api() run its reflective lookup at most once; after a failed
     * attempt api stays null and is returned as it is.
     */
    private static boolean initializationAttempted;
    private static Method canBleed;
    /**
     * Plays the same role for canBleed as initializationAttempted plays for api, so a failed
     * policy lookup is not repeated on every death.
     */
    private static boolean eligibilityInitializationAttempted;
    /**
     * Shared by every failure path, so only the first problem is logged for as long as the class
     * stays loaded.
     */
    private static boolean failureLogged;

    private IronBloodCorpseBloodCompat() {
    }

    /**
     * Returns true only when the mod is loaded, the policy method resolved, and that method
     * returned Boolean.TRUE. A null entity, a non-Boolean result or a failed invocation all give
     * false.
     */
    public static boolean canBleed(LivingEntity entity) {
        if (entity == null || !ModList.get().isLoaded(MOD_ID)) return false;
        Method policy = eligibilityApi();
        if (policy == null) return false;
        try {
            return Boolean.TRUE.equals(policy.invoke(null, entity));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logFailureOnce("could not resolve its public bleeding-target policy", exception);
            return false;
        }
    }

    public static CorpseBloodSnapshot capture(LivingEntity entity) {
        // canBleed already covers a null entity and a missing mod, so the later steps can assume
        // the mod is loaded.
        if (!canBleed(entity)) return CorpseBloodSnapshot.NONE;
        Api loaded = api();
        if (loaded == null) return CorpseBloodSnapshot.NONE;

        // Regions skipped below keep the defaults 0, 0.0f and false, so a region with no status or
        // no visible wound contributes nothing.
        var tiers = new int[REGION_NAMES.length];
        var alphas = new float[REGION_NAMES.length];
        var activelyBleeding = new boolean[REGION_NAMES.length];
        try {
            for (int index = 0; index < REGION_NAMES.length; index++) {
                Object part = loaded.parts[index];
                Object optionalValue = loaded.status.invoke(null, entity, part);
                // The status call is expected to return an Optional. Any other result, or an empty
                // Optional, is treated as no data for this region.
                if (!(optionalValue instanceof Optional<?> optional) || optional.isEmpty()) continue;

                Object status = optional.get();
                // number() turns a null or non-numeric value into 0.0, so a bad getter reads as
                // unwounded instead of throwing.
                double injury = number(loaded.injuryPercent.invoke(status));
                double bleeding = number(loaded.bleeding.invoke(status));
                Object visibleValue = loaded.visible.invoke(null, injury, bleeding);
                if (!(visibleValue instanceof Boolean visible) || !visible) continue;

                // These casts are unchecked. A non-Number result throws ClassCastException, which
                // the catch turns into NONE for the whole entity, dropping regions already filled.
                tiers[index] = ((Number) loaded.tier.invoke(null, injury, bleeding)).intValue();
                alphas[index] = ((Number) loaded.alpha.invoke(null, injury, bleeding)).floatValue();
                Object activeValue = loaded.activelyBleeding.invoke(null, bleeding);
                // Only Boolean TRUE marks the region as actively bleeding; null or any other type
                // counts as false.
                activelyBleeding[index] = activeValue instanceof Boolean active && active;
            }
            return CorpseBloodSnapshot.of(tiers, alphas, activelyBleeding);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logFailureOnce("could not capture its public wound-visual state", exception);
            return CorpseBloodSnapshot.NONE;
        }
    }

    private static double number(Object value) {
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }

    /**
     * Synchronized so that concurrent first calls resolve the method once. Passing false to
     * Class.forName loads the class without running its static initializers.
     */
    private static synchronized Method eligibilityApi() {
        if (canBleed != null || eligibilityInitializationAttempted) return canBleed;
        eligibilityInitializationAttempted = true;
        try {
            Class<?> statusManager = Class.forName(STATUS_MANAGER, false,
                    IronBloodCorpseBloodCompat.class.getClassLoader());
            canBleed = statusManager.getMethod("canBleed", LivingEntity.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logFailureOnce("does not expose the expected public bleeding-target policy", exception);
        }
        return canBleed;
    }

    /**
     * The Api constructor resolves every class, enum constant and method up front, so one missing
     * piece disables the whole wound-visual path, not just part of it. The info line is logged
     * only on the single successful build.
     */
    private static synchronized Api api() {
        if (api != null || initializationAttempted) return api;
        initializationAttempted = true;
        try {
            api = new Api(IronBloodCorpseBloodCompat.class.getClassLoader());
            LanvaBex.LOGGER.info("Enabled persistent Iron & Blood humanoid blood-skin integration");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logFailureOnce("does not expose the expected public wound-visual API", exception);
        }
        return api;
    }

    private static void logFailureOnce(String reason, Throwable exception) {
        if (failureLogged) return;
        failureLogged = true;
        // InvocationTargetException wraps whatever the mod's own method threw; unwrapping it puts
        // that real exception in the log instead of the reflection wrapper.
        Throwable cause = exception instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
        LanvaBex.LOGGER.warn("Iron & Blood is present but {}", reason, cause);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown name, and api() catches it as a
     * RuntimeException.
     */
    private static Object enumConstant(Class<?> enumType, String name) {
        return Enum.valueOf(enumType.asSubclass(Enum.class), name);
    }

    /**
     * Holds the resolved reflection handles and is built only by api(). parts[i] holds the
     * BodyPart constant for REGION_NAMES[i].
     */
    private static final class Api {
        private final Object[] parts = new Object[REGION_NAMES.length];
        private final Method status;
        private final Method injuryPercent;
        private final Method bleeding;
        private final Method visible;
        private final Method tier;
        private final Method alpha;
        private final Method activelyBleeding;

        private Api(ClassLoader loader) throws ReflectiveOperationException {
            Class<?> bodyPart = Class.forName(BODY_PART, false, loader);
            Class<?> fleshBoneApi = Class.forName(FLESH_BONE_API, false, loader);
            Class<?> partStatus = Class.forName(PART_STATUS, false, loader);
            Class<?> visualPolicy = Class.forName(VISUAL_POLICY, false, loader);
            for (int index = 0; index < REGION_NAMES.length; index++) {
                parts[index] = enumConstant(bodyPart, REGION_NAMES[index]);
            }
            // getMethod finds only public methods, so each lookup here needs the mod to keep these
            // signatures public, with exactly these parameter types.
            status = fleshBoneApi.getMethod("status", LivingEntity.class, bodyPart);
            injuryPercent = partStatus.getMethod("injuryPercent");
            bleeding = partStatus.getMethod("bleeding");
            visible = visualPolicy.getMethod("visible", double.class, double.class);
            tier = visualPolicy.getMethod("tier", double.class, double.class);
            alpha = visualPolicy.getMethod("alpha", double.class, double.class);
            activelyBleeding = visualPolicy.getMethod("activelyBleeding", double.class);
        }
    }
}
