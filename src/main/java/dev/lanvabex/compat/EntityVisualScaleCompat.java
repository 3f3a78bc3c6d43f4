/*
 * Reads an optional size scale for a living entity from another mod's API by reflection and clamps
 * it to the range 0.25 to 8. capture falls back to 1 when the API class is absent, returns no
 * variant, or throws.
 */
package dev.lanvabex.compat;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

public final class EntityVisualScaleCompat {
    private static final String WORTHY_API = "com.ironblood.foesfortune.api.FoesFortuneApi";
    private static final String WORTHY_VARIANT = WORTHY_API + "$Variant";
    private static final float MIN_SCALE = 0.25F;
    private static final float MAX_SCALE = 8.0F;

    private EntityVisualScaleCompat() {
    }

    public static float capture(LivingEntity entity) {
        return variantScale(entity).orElse(1.0F);
    }

    public static Optional<Float> variantScale(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        try {
            ClassLoader loader = entity.getClass().getClassLoader();
            // The class is loaded without initialization through the entity's class loader. If it
            // is absent, the exception falls into the catch and the result is empty.
            Class<?> api = Class.forName(WORTHY_API, false, loader);
            Method variant = api.getMethod("variant", LivingEntity.class);
            Object optional = variant.invoke(null, entity);
            // The API call must return a non-empty Optional whose value is an instance of the
            // Variant class.
            if (!(optional instanceof Optional<?> result) || result.isEmpty()) return Optional.empty();
            Object value = result.get();
            Class<?> variantType = Class.forName(WORTHY_VARIANT, false, loader);
            if (!variantType.isInstance(value)) return Optional.empty();
            Object scale = variantType.getMethod("sizeScale").invoke(value);
            return scale instanceof Number number ? Optional.of(sanitize(number.floatValue())) : Optional.empty();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    /**
     * Examples: NaN, 0 or -2 give 1.0; 0.1 gives 0.25; 12 gives 8.0.
     */
    public static float sanitize(float scale) {
        if (!Float.isFinite(scale) || scale <= 0.0F) return 1.0F;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }
}
