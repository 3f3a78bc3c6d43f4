/*
 * Builds a captured visual for an entity whose renderer is a GeckoLib geo renderer, reaching every
 * library type through reflection. capture loads an Api of method handles from the renderer's
 * class loader. It then asks the geo model for its model resource and baked model, picks a render
 * type and a tint, and walks the top-level bones recursively into cubes, quads and vertices,
 * feeding each vertex into an ArticulatedPartMesh.Recorder. Bones and cubes apply their transforms
 * to one shared PoseStack, and each level brackets its changes with a paired call in a finally
 * block. Any reflective, linkage or runtime failure, including the internal CaptureRejected
 * signal, makes capture return null.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

public final class GeckoAppearanceCapture {
    /**
     * Vertex budget handed to the recorder; every accepted quad adds four vertices toward it.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;
    /**
     * Resolved through the renderer's own class loader in Api.load, so the class only has to be
     * visible there.
     */
    private static final String GEO_RENDERER = "software.bernie.geckolib.renderer.GeoEntityRenderer";

    private GeckoAppearanceCapture() {}

    /**
     * Returns null for null arguments, a renderer that is not a geo renderer, a missing model,
     * texture or baked model, zero recorded vertices, or a mesh without volume.
     */
    public static CapturedEntityVisual capture(LivingEntity entity, EntityRenderer<?> renderer) {
        if (entity == null || renderer == null) {
            return null;
        }

        try {
            // A geo renderer class that cannot be found surfaces as ClassNotFoundException, which
            // the catch below turns into null.
            Api api = Api.load(renderer);
            if (api == null) {
                return null;
            }

            Object geoModel = invokeNoArguments(renderer, "getGeoModel");
            if (geoModel == null) {
                return null;
            }

            ResourceLocation vanillaTexture = textureLocation(renderer, entity);
            ResourceLocation texture = EntityTextureCompat.resolve(entity, null, vanillaTexture);
            if (texture == null) {
                return null;
            }

            // The (entity, renderer) form is tried first. If no public method matches,
            // invokeCompatible returns null and the instanceof test fails, so the one-argument
            // form is tried next.
            Object modelResource = invokeCompatible(geoModel, "getModelResource", entity, renderer);
            ResourceLocation modelLocation;
            if (modelResource instanceof ResourceLocation location) {
                modelLocation = location;
            } else {
                modelResource = invokeCompatible(geoModel, "getModelResource", entity);
                if (!(modelResource instanceof ResourceLocation location)) {
                    return null;
                }
                modelLocation = location;
            }

            Object bakedModel = invokeCompatible(geoModel, "getBakedModel", modelLocation);
            if (bakedModel == null) {
                return null;
            }

            Minecraft minecraft = Minecraft.m_91087_();
            // Render type fallback chain: the renderer's four-argument method, then the geo
            // model's (entity, texture) method, then one built directly from the texture. A
            // missing method or a non-RenderType result moves on to the next step.
            RenderType renderType = renderType(
                invokeCompatible(renderer, "getRenderType", entity, texture,
                    minecraft.m_91269_().m_110104_(), 0.0f));
            if (renderType == null) {
                renderType = renderType(invokeCompatible(geoModel, "getRenderType", entity, texture));
            }
            if (renderType == null) {
                renderType = RenderType.m_110458_(texture);
            }

            // inheritedFloat yields NaN when the field is absent or unreadable, and
            // positiveOrDefault maps NaN, zero or negative values to 1. For example, a renderer
            // without scaleWidth scales by 1.0.
            float scaleWidth = positiveOrDefault(inheritedFloat(renderer, "scaleWidth"), 1.0f);
            float scaleHeight = positiveOrDefault(inheritedFloat(renderer, "scaleHeight"), 1.0f);
            // When no (entity, float, int) method exists, color is null and all four components
            // fall back to 1.0.
            Object color = invokeCompatible(renderer, "getRenderColor", entity, 0.0f, 0);
            float red = colorComponent(color, "getRedFloat", 1.0f);
            float green = colorComponent(color, "getGreenFloat", 1.0f);
            float blue = colorComponent(color, "getBlueFloat", 1.0f);
            float alpha = colorComponent(color, "getAlphaFloat", 1.0f);

            ArticulatedPartMesh.Recorder recorder =
                new ArticulatedPartMesh.Recorder(MAX_CAPTURED_VERTICES);
            PoseStack pose = new PoseStack();
            // scaleWidth is passed as the first and third arguments and scaleHeight as the second.
            // The bone walk starts from this pose.
            pose.m_85841_(scaleWidth, scaleHeight, scaleWidth);
            for (Object bone : api.topLevelBones(bakedModel)) {
                captureBone(api, bone, pose, recorder, red, green, blue, alpha);
            }

            // Checked before finish, so an empty recording never builds a mesh.
            if (recorder.vertexCount() == 0) {
                return null;
            }

            ArticulatedPartMesh mesh = recorder.finish();
            return mesh.hasVolume() ? new CapturedEntityVisual(texture, renderType, mesh) : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Any incompatibility with the installed GeckoLib version just yields no capture.
            return null;
        }
    }

    /**
     * Recursive walk over a bone tree. A bone reporting isHidden or shouldNeverRender skips its
     * own cubes but still visits its children unless isHidingChildren is true. A bone lacking any
     * of these boolean methods throws NoSuchMethodException, which aborts the whole capture.
     */
    private static void captureBone(
            Api api,
            Object bone,
            PoseStack pose,
            ArticulatedPartMesh.Recorder recorder,
            float red,
            float green,
            float blue,
            float alpha) throws ReflectiveOperationException {
        if (bone == null) {
            return;
        }

        // Bracketed with the call in the finally block, so this bone's transform applies only to
        // its cubes and descendants, even when a child throws.
        pose.m_85836_();
        try {
            api.prepMatrixForBone(pose, bone);

            if (!api.booleanValue(bone, "isHidden") && !api.booleanValue(bone, "shouldNeverRender")) {
                for (Object cube : api.cubes(bone)) {
                    captureCube(api, cube, pose, recorder, red, green, blue, alpha);
                }
            }

            if (!api.booleanValue(bone, "isHidingChildren")) {
                for (Object child : api.childBones(bone)) {
                    captureBone(api, child, pose, recorder, red, green, blue, alpha);
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Emits the quads of one cube. A null quad, a quad without exactly four vertices, or a quad
     * whose normal is not a Vector3f is skipped. A vertex without a Vector3f position, or a texU
     * or texV that is not a Number, throws CaptureRejected and discards the entire capture.
     */
    private static void captureCube(
            Api api,
            Object cube,
            PoseStack pose,
            ArticulatedPartMesh.Recorder recorder,
            float red,
            float green,
            float blue,
            float alpha) throws ReflectiveOperationException {
        if (cube == null) {
            return;
        }

        pose.m_85836_();
        try {
            // Applied inside the bracket so that cube-level rotation does not leak into sibling
            // cubes.
            api.prepMatrixForCube(pose, cube);
            for (Object quad : api.quads(cube)) {
                if (quad == null) {
                    continue;
                }
                Object[] vertices = api.vertices(quad);
                Vector3f normal = api.normal(quad);
                if (vertices.length != 4 || normal == null) {
                    continue;
                }

                for (Object vertex : vertices) {
                    Vector3f position = api.position(vertex);
                    if (position == null) {
                        throw new CaptureRejected();
                    }
                    // Position and normal are passed together with matrices from the current pose
                    // entry, so they carry every enclosing bone and cube transform. Tint and the
                    // two zero arguments are the same for each vertex.
                    recorder.m_252986_(
                            pose.m_85850_().m_252922_(), position.x, position.y, position.z)
                        .m_85950_(red, green, blue, alpha)
                        .m_7421_(api.floatValue(vertex, "texU"), api.floatValue(vertex, "texV"))
                        .m_86008_(0)
                        .m_85969_(0)
                        .m_252939_(pose.m_85850_().m_252943_(), normal.x, normal.y, normal.z)
                        .m_5752_();
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static ResourceLocation textureLocation(
        EntityRenderer<?> renderer, LivingEntity entity) {
        // The cast only changes the generic parameter, so the entity is passed through unchanged
        // at runtime.
        return ((EntityRenderer<LivingEntity>) renderer).m_5478_(entity);
    }

    private static RenderType renderType(Object value) {
        return value instanceof RenderType type ? type : null;
    }

    /**
     * Walks from the runtime class up through its superclasses and reads the first declared field
     * with this name, whatever its visibility. That first match decides the result: a field that
     * cannot be made accessible or a non-Number value gives NaN, and no match anywhere gives NaN.
     */
    private static float inheritedFloat(Object target, String name) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                if (!field.trySetAccessible()) {
                    return Float.NaN;
                }
                Object value = field.get(target);
                return value instanceof Number number ? number.floatValue() : Float.NaN;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Float.NaN;
            }
        }
        return Float.NaN;
    }

    /**
     * Clamps the getter's result into [0, 1], so 1.4 becomes 1.0 and -0.2 becomes 0.0. A null
     * color, a missing getter, a non-Number value, NaN or an infinity each return the fallback.
     */
    private static float colorComponent(
        Object color, String getter, float fallback) {
        if (color == null) {
            return fallback;
        }
        try {
            Object value = invokeNoArguments(color, getter);
            if (!(value instanceof Number number) || !Float.isFinite(number.floatValue())) {
                return fallback;
            }
            return Math.max(0.0f, Math.min(1.0f, number.floatValue()));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }

    private static float positiveOrDefault(float value, float fallback) {
        return Float.isFinite(value) && value > 0.0f ? value : fallback;
    }

    private static Object invokeNoArguments(Object target, String name)
            throws ReflectiveOperationException {
        // getMethod sees only public methods, including inherited ones; a missing method throws
        // NoSuchMethodException.
        Method method = target.getClass().getMethod(name);
        return invoke(method, target);
    }

    private static Object invokeCompatible(Object target, String name, Object... arguments)
            throws ReflectiveOperationException {
        Method method = compatibleMethod(target.getClass(), name, arguments);
        if (method == null) {
            return null;
        }
        return invoke(method, target, arguments);
    }

    /**
     * Returns the first public method, in getMethods order, whose name and arity match and whose
     * every parameter accepts the corresponding argument. Returns null when none matches, which
     * callers treat as absent.
     */
    private static Method compatibleMethod(Class<?> type, String name, Object[] arguments) {
        for (Method method : type.getMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (!method.getName().equals(name) || parameters.length != arguments.length) {
                continue;
            }
            boolean compatible = true;
            for (int index = 0; index < parameters.length; index++) {
                if (!accepts(parameters[index], arguments[index])) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                return method;
            }
        }
        return null;
    }

    /**
     * A null argument fits only reference parameters. A primitive parameter needs an exact boxed
     * match, so an Integer 0 does not satisfy a float parameter. This is why getRenderColor is
     * called with 0.0f and 0 to match (float, int).
     */
    private static boolean accepts(Class<?> parameter, Object value) {
        if (value == null) {
            return !parameter.isPrimitive();
        }
        if (!parameter.isPrimitive()) {
            return parameter.isInstance(value);
        }
        return (parameter == float.class && value instanceof Float)
            || (parameter == double.class && value instanceof Double)
            || (parameter == int.class && value instanceof Integer)
            || (parameter == long.class && value instanceof Long)
            || (parameter == boolean.class && value instanceof Boolean);
    }

    /**
     * Unwraps InvocationTargetException so that the target's own reflective, runtime or error
     * exception reaches the caller's catch clauses directly. Only other checked causes stay
     * wrapped.
     */
    private static Object invoke(Method method, Object target, Object... arguments)
            throws ReflectiveOperationException {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof ReflectiveOperationException reflective) {
                throw reflective;
            }
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw exception;
        }
    }

    /**
     * Method handles for the geo model object graph and its matrix helpers. A new instance is
     * built on each capture, and the constructor throws if any class or method is missing, so a
     * partial Api never exists.
     */
    private static final class Api {
        private final Method topLevelBones;
        private final Method cubes;
        private final Method childBones;
        private final Method quads;
        private final Method vertices;
        private final Method normal;
        private final Method position;
        private final Method prepBone;
        private final Method cubeToPivot;
        private final Method rotateCube;
        private final Method cubeFromPivot;

        private Api(ClassLoader loader) throws ReflectiveOperationException {
            // Looked up without initialization, so resolving the handles runs no static
            // initializers of these classes.
            Class<?> bakedModel = Class.forName(
                "software.bernie.geckolib.cache.object.BakedGeoModel", false, loader);
            Class<?> bone = Class.forName(
                "software.bernie.geckolib.cache.object.GeoBone", false, loader);
            Class<?> cube = Class.forName(
                "software.bernie.geckolib.cache.object.GeoCube", false, loader);
            Class<?> quad = Class.forName(
                "software.bernie.geckolib.cache.object.GeoQuad", false, loader);
            Class<?> vertex = Class.forName(
                "software.bernie.geckolib.cache.object.GeoVertex", false, loader);
            Class<?> renderUtils = Class.forName(
                "software.bernie.geckolib.util.RenderUtils", false, loader);

            topLevelBones = bakedModel.getMethod("topLevelBones");
            cubes = bone.getMethod("getCubes");
            childBones = bone.getMethod("getChildBones");
            quads = cube.getMethod("quads");
            vertices = quad.getMethod("vertices");
            normal = quad.getMethod("normal");
            position = vertex.getMethod("position");
            // Found by scanning rather than by exact signature, so the second parameter may be
            // GeoBone or any supertype of it. The first parameter must be exactly PoseStack.
            prepBone = methodForSecondArgument(renderUtils, "prepMatrixForBone", bone);
            cubeToPivot =
                renderUtils.getMethod("translateToPivotPoint", PoseStack.class, cube);
            rotateCube =
                renderUtils.getMethod("rotateMatrixAroundCube", PoseStack.class, cube);
            cubeFromPivot =
                renderUtils.getMethod("translateAwayFromPivotPoint", PoseStack.class, cube);
        }

        static Api load(EntityRenderer<?> renderer) throws ReflectiveOperationException {
            ClassLoader loader = renderer.getClass().getClassLoader();
            Class<?> rendererClass = Class.forName(GEO_RENDERER, false, loader);
            // isInstance accepts subclasses of the geo renderer. Any other renderer returns null
            // before any model class is resolved.
            return rendererClass.isInstance(renderer) ? new Api(loader) : null;
        }

        List<?> topLevelBones(Object model) throws ReflectiveOperationException {
            return list(topLevelBones.invoke(model));
        }

        List<?> cubes(Object bone) throws ReflectiveOperationException {
            return list(cubes.invoke(bone));
        }

        List<?> childBones(Object bone) throws ReflectiveOperationException {
            return list(childBones.invoke(bone));
        }

        Object[] quads(Object cube) throws ReflectiveOperationException {
            return array(quads.invoke(cube));
        }

        Object[] vertices(Object quad) throws ReflectiveOperationException {
            return array(vertices.invoke(quad));
        }

        Vector3f normal(Object quad) throws ReflectiveOperationException {
            Object value = normal.invoke(quad);
            return value instanceof Vector3f vector ? vector : null;
        }

        Vector3f position(Object vertex) throws ReflectiveOperationException {
            Object value = position.invoke(vertex);
            return value instanceof Vector3f vector ? vector : null;
        }

        void prepMatrixForBone(PoseStack pose, Object bone) throws ReflectiveOperationException {
            // The helper methods are static, hence the null receiver.
            prepBone.invoke(null, pose, bone);
        }

        /**
         * Order matters: the cube is moved to its pivot, rotated, and moved back, so the rotation
         * happens around the pivot instead of the origin.
         */
        void prepMatrixForCube(PoseStack pose, Object cube) throws ReflectiveOperationException {
            cubeToPivot.invoke(null, pose, cube);
            rotateCube.invoke(null, pose, cube);
            cubeFromPivot.invoke(null, pose, cube);
        }

        boolean booleanValue(Object target, String name) throws ReflectiveOperationException {
            Object value = invokeNoArguments(target, name);
            // Only Boolean.TRUE counts, so a null or non-Boolean result reads as false.
            return Boolean.TRUE.equals(value);
        }

        float floatValue(Object target, String name) throws ReflectiveOperationException {
            Object value = invokeNoArguments(target, name);
            if (value instanceof Number number) {
                return number.floatValue();
            }
            throw new CaptureRejected();
        }

        private static Method methodForSecondArgument(
                Class<?> owner, String name, Class<?> argument) throws NoSuchMethodException {
            for (Method method : owner.getMethods()) {
                Class<?>[] parameters = method.getParameterTypes();
                if (method.getName().equals(name)
                        && parameters.length == 2
                        && parameters[0] == PoseStack.class
                        && parameters[1].isAssignableFrom(argument)) {
                    return method;
                }
            }
            throw new NoSuchMethodException(owner.getName() + '#' + name);
        }

        private static List<?> list(Object value) {
            // A null or non-List result becomes an empty list, which ends recursion or iteration
            // at that point.
            return value instanceof List<?> list ? list : List.of();
        }

        private static Object[] array(Object value) {
            // Copies each element through Array.get, so a primitive array would come back as boxed
            // values.
            if (value == null || !value.getClass().isArray()) {
                return new Object[0];
            }
            int length = Array.getLength(value);
            Object[] result = new Object[length];
            for (int index = 0; index < length; index++) {
                result[index] = Array.get(value, index);
            }
            return result;
        }
    }

    /**
     * Used only as a control-flow signal caught by the RuntimeException clause in capture. It has
     * no message or cause, suppression is disabled, and the stack trace is not writable, so
     * throwing it records no trace.
     */
    private static final class CaptureRejected extends RuntimeException {
        private CaptureRejected() {
            super(null, null, false, false);
        }
    }
}
