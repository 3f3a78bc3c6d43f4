/*
 * Finds how much a living entity's renderer scales it, and merges that with an externally supplied
 * scale. The renderer's scale method is found by reflection and run on a fresh PoseStack. The
 * result is read back from the per-axis lengths of the matrix. Any failure, and any scale that is
 * not close to uniform, counts as 1. The result is always clamped to the range 0.125 to 128.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

final class LivingRendererScaleCapture {
    private static final float MIN_SCALE = 0.125f;
    private static final float MAX_SCALE = 128f;

    private LivingRendererScaleCapture() {
    }

    /**
     * The external scale is sanitized before multiplying and the product again after. For example,
     * 2 × 0.9 gives 1.8; 200 becomes 128, and 128 × 2 = 256 is clamped back to 128; a 0 or NaN
     * input counts as 1.
     */
    static float combined(LivingEntity entity, LivingEntityRenderer<?, ?> renderer, float externalScale) {
        return sanitize(sanitize(externalScale) * intrinsic(entity, renderer));
    }

    /**
     * Runs the renderer's scale method on a new pose stack with a partial tick of 0. The per-axis
     * scale is the length of each of the matrix's first three columns (JOML's mNM is column N, row
     * M).
     */
    private static float intrinsic(LivingEntity entity, LivingEntityRenderer<?, ?> renderer) {
        if (entity == null || renderer == null) {
            return 1f;
        }
        try {
            Method method = findScaleMethod(renderer.getClass(), entity);
            if (method == null || !method.trySetAccessible()) {
                return 1f;
            }
            PoseStack pose = new PoseStack();
            method.invoke(renderer, entity, pose, 0f);
            Matrix4f matrix = pose.m_85850_().m_252922_();
            float sx = length(matrix.m00(), matrix.m01(), matrix.m02());
            float sy = length(matrix.m10(), matrix.m11(), matrix.m12());
            float sz = length(matrix.m20(), matrix.m21(), matrix.m22());
            float min = Math.min(sx, Math.min(sy, sz));
            float max = Math.max(sx, Math.max(sy, sz));
            // Non-uniform scaling is rejected. Axes of 1, 1 and 1.05 give a ratio of 1.05 > 1.02,
            // which yields 1. Axes of 0.5 each give 0.5.
            if (!Float.isFinite(min) || !Float.isFinite(max)
                    || min <= 0f || max / min > 1.02f) {
                return 1f;
            }
            return sanitize((sx + sy + sz) / 3f);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return 1f;
        }
    }

    /**
     * Searches from the concrete renderer class upward and stops at the first class declaring a
     * matching method, so a subclass override wins over its parent. A method matches when it is
     * named "scale" or "m_7546_", returns void and takes (entity-compatible type, PoseStack,
     * float).
     */
    private static Method findScaleMethod(Class<?> type, LivingEntity entity) {
        for (Class<?> current = type;
             current != null && LivingEntityRenderer.class.isAssignableFrom(current);
             current = current.getSuperclass()) {
            Method bestMethod = null;
            for (Method method : current.getDeclaredMethods()) {
                String name = method.getName();
                Class<?>[] params = method.getParameterTypes();
                if (!("scale".equals(name) || "m_7546_".equals(name))
                        || method.getReturnType() != Void.TYPE
                        || params.length != 3
                        || !params[0].isInstance(entity)
                        || params[1] != PoseStack.class
                        || params[2] != float.class) {
                    continue;
                }
                // Within one class, a non-bridge method replaces a bridge, so the typed override
                // is the one invoked.
                if (bestMethod == null || (bestMethod.isBridge() && !method.isBridge())) {
                    bestMethod = method;
                }
            }
            if (bestMethod != null) {
                return bestMethod;
            }
        }
        return null;
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static float sanitize(float scale) {
        if (!Float.isFinite(scale) || scale <= 0f) {
            return 1f;
        }
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }
}
