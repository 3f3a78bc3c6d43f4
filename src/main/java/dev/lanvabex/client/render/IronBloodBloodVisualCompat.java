/*
 * Builds per-region blood overlay layers for a corpse by calling the optional mod's client texture
 * and render-type methods through reflection. resolve checks the snapshot and whether the mod is
 * loaded, then gets a lazily created Api that caches the looked-up classes, enum constants and
 * Methods. For each region it asks for a skin texture and a render type, and it tints the layer by
 * whether the region is active. Api setup is tried at most once, and any reflective, linkage or
 * runtime failure produces null plus a single warning.
 */
package dev.lanvabex.client.render;

import dev.lanvabex.CorpseBloodSnapshot;
import dev.lanvabex.LanvaBex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.UUID;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

/**
 * Mirrors Iron and Blood's public blood-layer composition through reflection,
 * so the optional mod is not needed at compile time.
 */
public final class IronBloodBloodVisualCompat {
    /**
     * Tint for regions the snapshot marks active; the INACTIVE set below is a darker version, with
     * red exactly half (0.46 against 0.92).
     */
    private static final float ACTIVE_RED = 0.92F;
    private static final float ACTIVE_GREEN = 0.025F;
    private static final float ACTIVE_BLUE = 0.018F;
    private static final float INACTIVE_RED = 0.46F;
    private static final float INACTIVE_GREEN = 0.012F;
    private static final float INACTIVE_BLUE = 0.012F;

    private static final String MOD_ID = "iron_and_blood";
    private static final String BODY_PART = "com.ironblood.fleshbone.anatomy.BodyPart";
    private static final String LIVING_IDENTITY =
            "com.ironblood.fleshbone.client.HumanoidBloodTextures$LivingIdentity";
    private static final String BLOOD_TEXTURES = "com.ironblood.fleshbone.client.HumanoidBloodTextures";
    private static final String BLOOD_RENDER_TYPES =
            "com.ironblood.fleshbone.client.HumanoidBloodRenderTypes";
    /**
     * parts is indexed by region.ordinal(), so this order has to match the declaration order of
     * CorpseBloodSnapshot.Region.
     */
    private static final String[] REGION_NAMES =
            {"HEAD", "TORSO", "LEFT_ARM", "RIGHT_ARM", "LEFT_LEG", "RIGHT_LEG"};

    /**
     * Holds the Api after a successful setup; a null api together with initializationAttempted set
     * to true means setup failed and will not be retried.
     */
    private static Api api;
    private static boolean initializationAttempted;
    /**
     * Shared by setup and resolution failures, so only the very first failure of either kind is
     * logged.
     */
    private static boolean failureLogged;

    private IronBloodBloodVisualCompat() {}

    /**
     * Returns null for a missing owner or snapshot, a hidden snapshot, an absent mod, failed API
     * setup, any reflective error, or when no region yields a layer.
     */
    public static CapturedHumanoidBloodVisual resolve(
            UUID ownerId, CorpseBloodSnapshot snapshot) {
        if (ownerId == null || snapshot == null || !snapshot.isVisible()
                || !ModList.get().isLoaded(MOD_ID)) {
            return null;
        }
        Api loaded = api();
        if (loaded == null) {
            return null;
        }

        EnumMap<CorpseBloodSnapshot.Region, CapturedHumanoidBloodVisual.Layer> layers =
                new EnumMap<>(CorpseBloodSnapshot.Region.class);
        try {
            // The identity is built once per call and reused for every region.
            Object identity = loaded.identityOf.invoke(null, ownerId);
            for (CorpseBloodSnapshot.Region region : CorpseBloodSnapshot.Region.values()) {
                int tier = snapshot.tier(region);
                float alpha = snapshot.alpha(region);
                // Regions with a tier of zero or less, or with no alpha, get no entry in the
                // EnumMap.
                if (tier <= 0 || alpha <= 0.0F) {
                    continue;
                }
                Object texture = loaded.selectSkin.invoke(
                        null, tier, identity, loaded.parts[region.ordinal()]);
                // A null or unexpected return skips only this region instead of failing the whole
                // visual.
                if (!(texture instanceof ResourceLocation resource)) {
                    continue;
                }
                Object renderType = loaded.bloodRenderType.invoke(null, resource);
                if (!(renderType instanceof RenderType layerRenderType)) {
                    continue;
                }
                boolean active = snapshot.active(region);
                layers.put(region, new CapturedHumanoidBloodVisual.Layer(
                        resource,
                        layerRenderType,
                        active ? ACTIVE_RED : INACTIVE_RED,
                        active ? ACTIVE_GREEN : INACTIVE_GREEN,
                        active ? ACTIVE_BLUE : INACTIVE_BLUE,
                        alpha));
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // Layers already built for earlier regions are discarded, so a partly resolved visual
            // is never returned.
            logFailureOnce("could not resolve its public blood textures", exception);
            return null;
        }
        CapturedHumanoidBloodVisual visual = new CapturedHumanoidBloodVisual(layers);
        // An empty map also yields null, so callers get the same null for a failure and for
        // nothing to draw.
        return visual.isEmpty() ? null : visual;
    }

    /**
     * synchronized so that concurrent first calls construct the Api only once.
     */
    private static synchronized Api api() {
        if (api != null || initializationAttempted) {
            return api;
        }
        // The flag is set before the attempt, so a constructor that throws is not retried on later
        // calls.
        initializationAttempted = true;
        try {
            api = new Api(IronBloodBloodVisualCompat.class.getClassLoader());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logFailureOnce("does not expose the expected public blood-texture API", exception);
        }
        return api;
    }

    private static void logFailureOnce(String reason, Throwable exception) {
        if (failureLogged) {
            return;
        }
        failureLogged = true;
        // Method.invoke wraps exceptions thrown by the target method in InvocationTargetException;
        // unwrapping it logs the underlying exception instead.
        Throwable cause = exception instanceof InvocationTargetException invocation
                && invocation.getCause() != null ? invocation.getCause() : exception;
        LanvaBex.LOGGER.warn("Iron & Blood is present but {}", reason, cause);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumConstant(Class<?> enumType, String name) {
        // asSubclass throws ClassCastException for a non-enum class and valueOf throws
        // IllegalArgumentException for an unknown name; api() catches both as RuntimeException.
        return Enum.valueOf((Class<? extends Enum>) enumType.asSubclass(Enum.class), name);
    }

    private static final class Api {
        private final Object[] parts = new Object[REGION_NAMES.length];
        private final Method identityOf;
        private final Method selectSkin;
        private final Method bloodRenderType;

        private Api(ClassLoader loader) throws ReflectiveOperationException {
            // Passing false loads the classes without running their static initializers at lookup
            // time.
            Class<?> bodyPart = Class.forName(BODY_PART, false, loader);
            Class<?> identity = Class.forName(LIVING_IDENTITY, false, loader);
            Class<?> textures = Class.forName(BLOOD_TEXTURES, false, loader);
            Class<?> renderTypes = Class.forName(BLOOD_RENDER_TYPES, false, loader);
            for (int index = 0; index < REGION_NAMES.length; index++) {
                parts[index] = enumConstant(bodyPart, REGION_NAMES[index]);
            }
            identityOf = identity.getMethod("of", UUID.class);
            // The parameter types must match exactly, otherwise getMethod throws
            // NoSuchMethodException and setup fails.
            selectSkin = textures.getMethod("selectSkin", int.class, identity, bodyPart);
            bloodRenderType = renderTypes.getMethod("blood", ResourceLocation.class);
        }
    }
}
