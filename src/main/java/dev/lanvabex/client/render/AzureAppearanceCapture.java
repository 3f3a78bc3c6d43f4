/*
 * Builds a static textured mesh of an AzureLib-rendered entity by driving the library through
 * reflection, for renderers that are not LivingEntityRenderer. capture and captureDefault filter
 * their inputs and then share captureInternal. captureInternal loads the Api handles, reads the
 * texture, render type, scale and alpha from the renderer's config, and picks a model: the live
 * animated one when allowed, otherwise a cached copy looked up by model location. It then walks
 * the bone tree recursively, and each cube's quads are written into an
 * ArticulatedPartMesh.Recorder under a shared PoseStack. Any failure along the way yields null
 * rather than a partial mesh.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/** Captures AzureLib entity models through reflection into an articulated mesh. */
public final class AzureAppearanceCapture {
    /**
     * Vertex limit handed to the recorder's constructor for each capture.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;
    /**
     * Renderer class that Api.load tests the renderer against; if the class cannot be loaded, the
     * exception reaches captureInternal's catch and the capture returns null.
     */
    private static final String AZURE_RENDERER =
            "mod.azure.azurelib.render" + ".entity.AzEntityRenderer";

    private AzureAppearanceCapture() {}

    /**
     * Passes true so that the animator state bound to this entity may be used. For that reason the
     * entity must first pass the checks against the client's field and lookups, which
     * captureDefault skips.
     */
    public static CapturedEntityVisual capture(LivingEntity entity, EntityRenderer<?> renderer) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (entity == null || renderer == null
                || renderer instanceof LivingEntityRenderer<?, ?>
                || minecraft.f_91073_ == null
                || entity.m_9236_() != minecraft.f_91073_
                || minecraft.f_91073_.m_6815_(entity.m_19879_()) != entity
                || entity.m_213877_()) {
            return null;
        }
        return captureInternal(entity, renderer, true);
    }

    /**
     * Meant for a probe entity that need not be in any level. Passing false means the model always
     * comes from the cache by model location and never from the renderer's animator.
     */
    public static CapturedEntityVisual captureDefault(
            LivingEntity probe, EntityRenderer<?> renderer) {
        if (probe == null || renderer == null || renderer instanceof LivingEntityRenderer<?, ?>) {
            return null;
        }
        return captureInternal(probe, renderer, false);
    }

    private static CapturedEntityVisual captureInternal(
            LivingEntity entity, EntityRenderer<?> renderer, boolean allowAnimatedModel) {
        try {
            // The Api is rebuilt on every call. It returns null when the renderer is not the
            // AzureLib renderer class; a missing class or method throws instead, and the outer
            // catch turns that into null.
            Api api = Api.load(renderer);
            if (api == null) {
                return null;
            }
            Object config = invokeNoArguments(renderer, "config");
            if (config == null) {
                return null;
            }

            // The config's textureLocation result is used only if it is a ResourceLocation;
            // otherwise the renderer's own texture method is the fallback.
            ResourceLocation texture =
                    resourceLocation(invokeOneArgument(config, "textureLocation", entity));
            if (texture == null) {
                texture = textureLocation(renderer, entity);
            }
            if (texture == null) {
                return null;
            }
            ResourceLocation configuredTexture = texture;
            texture = EntityTextureCompat.resolve(entity, null, texture);

            RenderType renderType =
                    renderType(invokeOneArgument(config, "getRenderType", entity));
            // A render type from the config is kept only while the texture is unchanged. If
            // EntityTextureCompat.resolve swapped the texture, the render type is rebuilt from the
            // resolved one.
            if (renderType == null || !texture.equals(configuredTexture)) {
                renderType = RenderType.m_110458_(texture);
            }

            // A missing method, a non-number or a non-positive value all give NaN or fail the
            // check, so the result falls back to 1; for example 0 becomes 1 and 2.5 stays 2.5.
            float widthScale =
                    positiveOrDefault(optionalFloat(config, "scaleWidth", entity), 1.0F);
            float heightScale =
                    positiveOrDefault(optionalFloat(config, "scaleHeight", entity), 1.0F);
            // Out-of-range alpha is clamped rather than replaced: 1.4 becomes 1.0, -0.2 becomes
            // 0.0, and NaN from a missing method becomes 1.0.
            float alpha =
                    clamp(optionalFloat(config, "alpha", entity), 0.0F, 1.0F, 1.0F);

            // When the animated copy is unavailable, for a different bound entity or for a failed
            // context call, this falls back to the cached model for the config's model location.
            Object model = allowAnimatedModel ? animatedModelCopy(api, renderer, entity) : null;
            if (model == null) {
                Object modelLocation = invokeOneArgument(config, "modelLocation", entity);
                if (!(modelLocation instanceof ResourceLocation resource)) {
                    return null;
                }
                model = api.cachedModelCopy(resource);
            }
            if (model == null) {
                return null;
            }

            ArticulatedPartMesh.Recorder recorder =
                    new ArticulatedPartMesh.Recorder(MAX_CAPTURED_VERTICES);
            PoseStack poseStack = new PoseStack();
            // The first two factors are negated and the third is not, so with default scales the
            // arguments are (-1, -1, 1) and with a width of 2 they are (-2, -1, 2).
            poseStack.m_85841_(-widthScale, -heightScale, widthScale);
            for (Object bone : api.topLevelBones(model)) {
                captureBone(api, bone, poseStack, recorder, alpha);
            }
            // A model whose bones are all hidden, or whose quads were all skipped, records nothing
            // and is reported as no visual.
            if (recorder.vertexCount() == 0) {
                return null;
            }
            ArticulatedPartMesh mesh = recorder.finish();
            return mesh.isEmpty() ? null : new CapturedEntityVisual(texture, renderType, mesh);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    private static Object animatedModelCopy(
            Api api, EntityRenderer<?> renderer, LivingEntity entity)
            throws ReflectiveOperationException {
        // Only an InvocationTargetException from context() is turned into null here, so the caller
        // can fall back to the cached model. Other reflective failures propagate and end the whole
        // capture.
        Object animator = invokeNoArguments(renderer, "getAnimator");
        if (animator == null) {
            return null;
        }
        Object context;
        try {
            context = invokeNoArguments(animator, "context");
        } catch (InvocationTargetException ignored) {
            return null;
        }
        if (context == null) {
            return null;
        }
        Object boundEntity = invokeNoArguments(context, "animatable");
        // Animator state is used only when it is bound to this entity, so another entity's pose is
        // never captured.
        if (!sameEntity(boundEntity, entity)) {
            return null;
        }
        Object cache = invokeNoArguments(context, "boneCache");
        Object model = cache == null ? null : invokeNoArguments(cache, "getBakedModel");
        return model == null ? null : api.deepCopy(model);
    }

    private static boolean sameEntity(Object candidate, LivingEntity entity) {
        if (candidate == entity) {
            return true;
        }
        // Different instances still match when their m_20148_ values are equal.
        return candidate instanceof Entity other && other.m_20148_().equals(entity.m_20148_());
    }

    private static void captureBone(
            Api api,
            Object bone,
            PoseStack poseStack,
            ArticulatedPartMesh.Recorder recorder,
            float alpha)
            throws ReflectiveOperationException {
        if (bone == null) {
            return;
        }
        // The pose-stack call here is paired with the one in finally. Each bone's transforms
        // therefore apply to its cubes and descendants, and are undone even if a nested capture
        // throws.
        poseStack.m_85836_();
        try {
            api.prepMatrixForBone(poseStack, bone);
            // booleanValue treats null or non-Boolean results as false, but a missing method
            // throws and aborts the capture.
            boolean hidden = api.booleanValue(bone, "isHidden")
                    || api.booleanValue(bone, "getLodHidden")
                    || api.booleanValue(bone, "shouldNeverRender");
            // Hiding a bone skips only its own cubes. Its children are still visited unless
            // isHidingChildren is true.
            if (!hidden) {
                for (Object cube : api.cubes(bone)) {
                    captureCube(api, cube, poseStack, recorder, alpha);
                }
            }
            if (!api.booleanValue(bone, "isHidingChildren")) {
                for (Object child : api.childBones(bone)) {
                    captureBone(api, child, poseStack, recorder, alpha);
                }
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    private static void captureCube(
            Api api,
            Object cube,
            PoseStack poseStack,
            ArticulatedPartMesh.Recorder recorder,
            float alpha)
            throws ReflectiveOperationException {
        if (cube == null) {
            return;
        }
        // Same pairing as in captureBone, which keeps cube-level transforms from leaking into
        // sibling cubes.
        poseStack.m_85836_();
        try {
            api.prepMatrixForCube(poseStack, cube);
            for (Object quad : api.quads(cube)) {
                Object[] vertices = api.vertices(quad);
                // Quads that do not have exactly four vertices are skipped silently, as are quads
                // without a Vector3f normal. A vertex without a position instead rejects the whole
                // capture.
                if (vertices.length != 4) {
                    continue;
                }
                Vector3f normal = api.normal(quad);
                if (normal == null) {
                    continue;
                }
                for (Object vertex : vertices) {
                    Vector3f position = api.position(vertex);
                    if (position == null) {
                        throw new CaptureRejected();
                    }
                    // Each vertex gets colour (1, 1, 1, alpha), its own texture coordinates and
                    // zero for both integer fields. It also gets its quad's normal, so all four
                    // corners share one normal.
                    recorder.m_252986_(
                                    poseStack.m_85850_().m_252922_(),
                                    position.x,
                                    position.y,
                                    position.z)
                            .m_85950_(1.0F, 1.0F, 1.0F, alpha)
                            .m_7421_(
                                    api.floatValue(vertex, "texU"),
                                    api.floatValue(vertex, "texV"))
                            .m_86008_(0)
                            .m_85969_(0)
                            .m_252939_(poseStack.m_85850_().m_252943_(), normal.x, normal.y, normal.z)
                            .m_5752_();
                }
            }
        } finally {
            poseStack.m_85849_();
        }
    }

    private static ResourceLocation textureLocation(
            EntityRenderer<?> renderer, LivingEntity entity) {
        // Unchecked cast to call the texture method with the entity. It is reached only when the
        // config gives no ResourceLocation.
        return ((EntityRenderer<LivingEntity>) renderer).m_5478_(entity);
    }

    private static ResourceLocation resourceLocation(Object value) {
        return value instanceof ResourceLocation location ? location : null;
    }

    private static RenderType renderType(Object value) {
        return value instanceof RenderType type ? type : null;
    }

    /**
     * Swallows reflective and runtime failures and turns them into NaN, so optional config values
     * can be absent. Linkage errors are not caught here and still reach captureInternal.
     */
    private static float optionalFloat(Object target, String method, Object argument) {
        try {
            Object value = invokeOneArgument(target, method, argument);
            return value instanceof Number number ? number.floatValue() : Float.NaN;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Float.NaN;
        }
    }

    private static float positiveOrDefault(float value, float fallback) {
        // NaN and infinities fail isFinite and take the fallback, as do zero and negatives.
        return Float.isFinite(value) && value > 0.0F ? value : fallback;
    }

    private static float clamp(
            float value, float minimum, float maximum, float fallback) {
        // Non-finite input takes the fallback instead of being clamped, so NaN means "not
        // provided".
        return Float.isFinite(value)
                ? Math.max(minimum, Math.min(maximum, value))
                : fallback;
    }

    private static Object invokeNoArguments(Object target, String name)
            throws ReflectiveOperationException {
        // Lookup uses the runtime class of the target, so methods are found on whatever subtype
        // the library returns.
        Method method = findPublicMethod(target.getClass(), name, 0);
        return method.invoke(target);
    }

    private static Object invokeOneArgument(Object target, String name, Object argument)
            throws ReflectiveOperationException {
        Method method = findPublicMethod(target.getClass(), name, 1);
        return method.invoke(target, argument);
    }

    private static Method findPublicMethod(
            Class<?> type, String name, int parameterCount) throws NoSuchMethodException {
        // Matches only by name and parameter count, not by parameter types. With overloads of the
        // same count, whichever getMethods lists first is used.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == parameterCount
                    && Modifier.isPublic(method.getModifiers())) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    /**
     * Holds reflective handles into AzureLib, all resolved in the constructor, so a missing class
     * or method fails once and up front rather than halfway through a bone walk.
     */
    private static final class Api {
        private final Class<?> bakedModelClass;
        private final Method deepCopy;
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
        private final Method modelCacheInstance;
        private final Method cachedModel;

        private Api(ClassLoader loader) throws ReflectiveOperationException {
            // Classes are loaded through the renderer's class loader with initialization off.
            Class<?> boneClass =
                    Class.forName("mod.azure.azurelib.model.AzBone", false, loader);
            Class<?> cubeClass =
                    Class.forName(
                            "mod.azure.azurelib.cache.object.GeoCube", false, loader);
            Class<?> quadClass =
                    Class.forName(
                            "mod.azure.azurelib.cache.object.GeoQuad", false, loader);
            Class<?> vertexClass =
                    Class.forName(
                            "mod.azure.azurelib.cache.object.GeoVertex", false, loader);
            bakedModelClass =
                    Class.forName(
                            "mod.azure.azurelib.model.AzBakedModel", false, loader);
            Class<?> cacheClass =
                    Class.forName(
                            "mod.azure.azurelib.model.cache.AzBakedModelCache",
                            false,
                            loader);
            Class<?> renderUtils =
                    Class.forName(
                            "mod.azure.azurelib.util.client.RenderUtils", false, loader);

            deepCopy = bakedModelClass.getMethod("deepCopy");
            topLevelBones = bakedModelClass.getMethod("getTopLevelBones");
            cubes = boneClass.getMethod("getCubes");
            childBones = boneClass.getMethod("getChildBones");
            quads = cubeClass.getMethod("quads");
            vertices = quadClass.getMethod("vertices");
            normal = quadClass.getMethod("normal");
            position = vertexClass.getMethod("position");
            prepBone = renderUtils.getMethod("prepMatrixForBone", PoseStack.class, boneClass);
            cubeToPivot =
                    renderUtils.getMethod(
                            "translateToPivotPoint", PoseStack.class, cubeClass);
            rotateCube =
                    renderUtils.getMethod(
                            "rotateMatrixAroundCube", PoseStack.class, cubeClass);
            cubeFromPivot =
                    renderUtils.getMethod(
                            "translateAwayFromPivotPoint", PoseStack.class, cubeClass);
            modelCacheInstance = cacheClass.getMethod("getInstance");
            cachedModel = cacheClass.getMethod("getNullable", ResourceLocation.class);
        }

        /**
         * Renderers that are not instances of the AZURE_RENDERER class return null, so
         * captureInternal stops before reading any config.
         */
        static Api load(EntityRenderer<?> renderer) throws ReflectiveOperationException {
            ClassLoader loader = renderer.getClass().getClassLoader();
            Class<?> rendererClass =
                    Class.forName(AZURE_RENDERER, false, loader);
            return rendererClass.isInstance(renderer) ? new Api(loader) : null;
        }

        Object cachedModelCopy(ResourceLocation location) throws ReflectiveOperationException {
            // Both cache methods are invoked as static-style calls on a null receiver for the
            // instance. A null lookup result means no cached model for that location.
            Object cache = modelCacheInstance.invoke(null);
            Object model = cachedModel.invoke(cache, location);
            return model == null ? null : deepCopy(model);
        }

        Object deepCopy(Object model) throws ReflectiveOperationException {
            // Models of any other class return null, which callers treat as "no model".
            if (!bakedModelClass.isInstance(model)) {
                return null;
            }
            return deepCopy.invoke(model);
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

        void prepMatrixForBone(PoseStack poseStack, Object bone)
                throws ReflectiveOperationException {
            prepBone.invoke(null, poseStack, bone);
        }

        void prepMatrixForCube(PoseStack poseStack, Object cube)
                throws ReflectiveOperationException {
            // The order matters: the cube is moved to its pivot, rotated and moved back, so the
            // rotation turns about the pivot rather than the origin.
            cubeToPivot.invoke(null, poseStack, cube);
            rotateCube.invoke(null, poseStack, cube);
            cubeFromPivot.invoke(null, poseStack, cube);
        }

        boolean booleanValue(Object target, String name) throws ReflectiveOperationException {
            Object value = invokeNoArguments(target, name);
            // Only Boolean.TRUE counts as true; null or any other value reads as false.
            return Boolean.TRUE.equals(value);
        }

        float floatValue(Object target, String name) throws ReflectiveOperationException {
            Object value = invokeNoArguments(target, name);
            if (value instanceof Number number) {
                return number.floatValue();
            }
            // Texture coordinates are required, so a non-number rejects the whole capture instead
            // of writing a default.
            throw new CaptureRejected();
        }

        private static List<?> list(Object value) {
            // A null or non-List result reads as no elements, so a bone or model without them
            // simply adds nothing.
            return value instanceof List<?> list ? list : List.of();
        }

        private static Object[] array(Object value) {
            // Any array, including a primitive one, is copied element by element into an Object
            // array, boxing if needed. Null or non-array values give an empty array.
            if (value == null || !value.getClass().isArray()) {
                return new Object[0];
            }
            int length = Array.getLength(value);
            Object[] copy = new Object[length];
            for (int index = 0; index < length; index++) {
                copy[index] = Array.get(value, index);
            }
            return copy;
        }
    }

    /**
     * Thrown from inside the capture walk to abandon it, and caught as a RuntimeException in
     * captureInternal.
     */
    private static final class CaptureRejected extends RuntimeException {
        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }
}
