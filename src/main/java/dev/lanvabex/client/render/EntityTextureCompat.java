/*
 * Resolves the texture an entity model is drawn with, and temporarily sets up EMF model-variant
 * state for a snapshot capture. EMF and ETF classes are looked up by name through reflection, so
 * the code runs whether those mods are loaded or not. Any reflective failure is swallowed and
 * turns into null, false or CaptureScope.NONE. Texture lookup runs resolveRawTopLevel (the EMF
 * root's top-level texture, else the renderer texture) and then resolveVariantOnly (the ETF
 * variant, then VisualHealthCorpseCompat). prepareCaptureContext changes shared state: the root's
 * current variant, EMF's static iteration context and on-shoulder flag. The caller must close the
 * returned scope after capturing, which puts those values back.
 */
package dev.lanvabex.client.render;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Resolves the raw EMF/ETF effective texture of the entity behind a live model.
 */
public final class EntityTextureCompat {

    /**
     * Every class name here is loaded with Class.forName(name, false, loader), which does not run
     * static initializers and uses the loader of the model or entity class.
     */
    private static final String EMF_MODEL
            = "traben.entity_model_features.models.IEMFModel";
    private static final String ETF_API = "traben.entity_texture_features.ETFApi";
    private static final String ETF_ENTITY
            = "traben.entity_texture_features.utils.ETFEntity";
    private static final String ETF_RENDER_STATE
            = "traben.entity_texture_features.features.state.ETFEntityRenderState";
    private static final String EMF_RENDER_STATE
            = "traben.entity_model_features.models.animation.state"
                    + ".EMFEntityRenderState";
    private static final String EMF_ANIMATION_CONTEXT
            = "traben.entity_model_features.models.animation."
                    + "EMFAnimationEntityContext";
    /**
     * The '$' forms the binary name of the nested class, which is the form Class.forName expects.
     */
    private static final String EMF_ITERATION_CONTEXT = EMF_ANIMATION_CONTEXT + "$IterationContext";

    /** Scopes model-local EMF/ETF state to one snapshot capture. */
    public interface CaptureScope extends AutoCloseable {
        /**
         * Does nothing on close. It is returned whenever no shared state was left changed, so
         * callers can close any result without checking it.
         */
        CaptureScope NONE = () -> {};

        /**
         * Redeclared without 'throws Exception' so try-with-resources on a CaptureScope needs no
         * catch.
         */
        @Override
        void close();
    }

    private EntityTextureCompat() {
    }

    /**
     * Returns the raw EMF top-level texture when present, otherwise the active
     * renderer texture, then applies the matching ETF variant. Without ETF,
     * the raw texture is returned unchanged.
     */
    public static ResourceLocation resolve(LivingEntity entity, EntityModel<?> model,
                                           ResourceLocation rendererTexture) {
        // The ETF variant lookup is applied to the texture EMF chose, not to the renderer's
        // texture, whenever EMF supplies one.
        return resolveVariantOnly(entity, resolveRawTopLevel(model, rendererTexture));
    }

    /**
     * Runs EMF's model-variant selection for the supplied entity on the live
     * model and returns a scope that restores the previous shared model state.
     *
     * When the EMF root offers {@code doVariantCheck(EMFEntityRenderState)} it
     * is called directly. Otherwise the EMF iteration context is temporarily
     * populated and then "doVariantCheck()" evaluates it.
     */
    public static CaptureScope prepareCaptureContext(LivingEntity entity,
            EntityModel<?> model) {
        LivingEntity currentEntity = entity;
        EntityModel<?> currentModel = model;
        Object root = emfModelRoot(currentModel);
        // A null entity, or a model that is not an active EMF model, leaves everything untouched.
        if (currentEntity == null || root == null) {
            return CaptureScope.NONE;
        }
        Object iterationContext = null;
        Method restoreIterationContext = null;
        Method restoreVariant = null;
        Method restoreOnShoulder = null;
        // Placeholders for the restore call in the catch block. They only matter once
        // renderContextAssigned is true.
        int previousVariant = 0;
        boolean previousOnShoulder = false;
        boolean renderContextAssigned = false;
        try {
            ClassLoader loader = currentModel.getClass().getClassLoader();
            Class<?> etfEntity = Class.forName(ETF_ENTITY, false, loader);
            // forEntity takes an ETF entity, so any other entity cannot be given a render state.
            if (!etfEntity.isInstance(currentEntity)) {
                return CaptureScope.NONE;
            }
            Class<?> etfState = Class.forName(ETF_RENDER_STATE, false, loader);
            Class<?> emfState = Class.forName(EMF_RENDER_STATE, false, loader);
            Method forEntity = etfState.getMethod("forEntity", etfEntity);
            Object renderState = forEntity.invoke(null, currentEntity);
            // Both variant-check paths need the ETF render state to also be an EMF render state.
            if (!emfState.isInstance(renderState)) {
                return CaptureScope.NONE;
            }

            Method doVariantCheckForState;
            // A missing state-taking overload selects the older path below, which reads EMF's
            // static iteration context instead.
            try {
                doVariantCheckForState = root.getClass().getMethod("doVariantCheck",
                        emfState);
            } catch (NoSuchMethodException oldApi) {
                doVariantCheckForState = null;
            }
            if (doVariantCheckForState != null) {
                Method setVariant = root.getClass().getMethod("setVariantStateTo",
                        int.class);
                Field currentVariant = root.getClass()
                        .getField("currentModelVariant");
                // Saved before the check so the variant the live model had can be put back when
                // the scope closes.
                int previousModernVariant = currentVariant.getInt(root);
                try {
                    doVariantCheckForState.invoke(root, renderState);
                } catch (ReflectiveOperationException
                        | RuntimeException
                        | LinkageError fallback) {
                    // The variant is restored here at once, so NONE is returned rather than a
                    // scope that would restore it a second time.
                    restoreVariant(root, previousModernVariant, setVariant);
                    return CaptureScope.NONE;
                }
                return new VariantCaptureScope(root, previousModernVariant,
                        setVariant);
            }

            Class<?> emfContext = Class.forName(EMF_ANIMATION_CONTEXT, false,
                    loader);
            Class<?> iterationClass = Class.forName(EMF_ITERATION_CONTEXT, false,
                    loader);
            // Every method and field is looked up before anything is changed. If a lookup fails,
            // the catch sees renderContextAssigned false and skips restoring.
            Method getIteration = emfContext.getMethod("getIterationContext");
            restoreIterationContext = emfContext.getMethod("setIterationContext",
                    iterationClass);
            Method setCurrentState = emfContext.getMethod("setCurrentEntityNoIteration", emfState);
            Method isOnShoulder = emfContext.getMethod("isOnShoulder");
            restoreOnShoulder = emfContext.getMethod("setCurrentEntityOnShoulder",
                    boolean.class);
            Field currentVariant = root.getClass().getField("currentModelVariant");
            restoreVariant = root.getClass().getMethod("setVariantStateTo", int.class);
            Method doVariantCheck = root.getClass().getMethod("doVariantCheck");

            // The current iteration context, variant and on-shoulder flag are recorded before any
            // of them can change.
            iterationContext = getIteration.invoke(null);
            previousVariant = currentVariant.getInt(root);
            previousOnShoulder = (Boolean) isOnShoulder.invoke(null);
            // Set just before the first change, so a failure in setCurrentEntityNoIteration or
            // doVariantCheck still restores all three saved values.
            renderContextAssigned = true;
            // Fills the static context that the parameterless doVariantCheck reads the entity
            // from.
            setCurrentState.invoke(null, renderState);
            doVariantCheck.invoke(root);
            return new ReflectiveCaptureScope(root, previousVariant,
                    restoreVariant, iterationContext, restoreIterationContext,
                    previousOnShoulder, restoreOnShoulder);
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError ignored) {
            // Only restores when the saved values were actually read. Otherwise their defaults of
            // 0 and false would overwrite real state.
            if (renderContextAssigned) {
                restore(root, previousVariant, restoreVariant, iterationContext,
                        restoreIterationContext, previousOnShoulder,
                        restoreOnShoulder);
            }
            return CaptureScope.NONE;
        }
    }

    /**
     * Returns EMF's top-level texture when present, otherwise the rendered
     * texture. Returns {@code null} when no rendered texture is given.
     */
    static ResourceLocation resolveRawTopLevel(EntityModel<?> model,
            ResourceLocation rendererTexture) {
        // A null renderer texture returns null even when EMF has a top-level texture.
        if (rendererTexture == null) return null;
        ResourceLocation emfTexture = emfModelTexture(model);
        return emfTexture != null ? emfTexture : rendererTexture;
    }

    /** Applies ETF's variant lookup to an already top-level-aware texture. */
    static ResourceLocation resolveVariantOnly(
            LivingEntity entity, ResourceLocation rawTexture) {
        if (rawTexture == null) return null;
        // A null ETF result, from an absent API or a non-ResourceLocation return, falls back to
        // the raw texture.
        ResourceLocation etf = etfVariant(entity, rawTexture);
        // Every non-null result passes through VisualHealthCorpseCompat.resolve as the final step.
        return VisualHealthCorpseCompat.resolve(
            entity, etf != null ? etf : rawTexture);
    }

    /**
     * Returns the EMF root's custom-model flag, or {@code false} when EMF is
     * absent or the flag cannot be read.
     */
    public static boolean usesCustomEmfModel(EntityModel<?> model) {
        Object root = emfModelRoot(model);
        if (root == null) return false;
        try {
            // getField only finds public fields. A missing or non-public field throws and is
            // reported as false.
            Field flag = root.getClass()
                    .getField("containsCustomModel");
            return flag.getBoolean(root);
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError ignored) {
            return false;
        }
    }

    private static ResourceLocation emfModelTexture(EntityModel<?> model) {
        Object root = emfModelRoot(model);
        if (root == null) return null;
        try {
            Method topLevel = root.getClass()
                    .getMethod("getTopLevelJemTexture");
            Object texture = topLevel.invoke(root);
            // A null or non-ResourceLocation result counts as "no EMF texture", so the caller
            // falls back to the renderer texture.
            return texture instanceof ResourceLocation r ? r : null;
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError ignored) {
            return null;
        }
    }

    /** Returns the active EMF root, or {@code null} when EMF is absent. */
    private static Object emfModelRoot(EntityModel<?> model) {
        if (model == null) return null;
        try {
            ClassLoader loader = model.getClass().getClassLoader();
            Class<?> emfModel = Class.forName(EMF_MODEL, false, loader);
            if (!emfModel.isInstance(model)) return null;
            // Only an explicit false disables EMF for this model.
            Method isEMFModel = emfModel.getMethod("emf$isEMFModel");
            Object flag = isEMFModel.invoke(model);
            // A null or non-Boolean result keeps EMF treated as active.
            if (flag instanceof Boolean b && !b) return null;
            Method getRoot = emfModel.getMethod("emf$getEMFRootModel");
            // May itself be null, and every caller treats that the same as EMF being absent.
            return getRoot.invoke(model);
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError ignored) {
            // EMF absent or incompatible: the renderer texture is the only source.
            return null;
        }
    }

    private static ResourceLocation etfVariant(LivingEntity entity,
                                               ResourceLocation baseTexture) {
        if (entity == null || baseTexture == null) return null;
        try {
            // The entity's own class loader is used, because no model is passed in here.
            ClassLoader loader = entity.getClass().getClassLoader();
            Class<?> api = Class.forName(ETF_API, false, loader);
            Method method = api.getMethod(
                "getCurrentETFVariantTextureOfEntity", Entity.class,
                ResourceLocation.class);
            // Invoked with a null receiver, because the method is looked up as a static API call.
            Object result = method.invoke(null, entity, baseTexture);
            return result instanceof ResourceLocation r ? r : null;
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError ignored) {
            return null;
        }
    }

    private static final class VariantCaptureScope implements CaptureScope {
        /**
         * Not final, so close can clear it and make repeated closes harmless.
         */
        private Object root;
        private final int previousVariant;
        private final Method setter;

        private VariantCaptureScope(Object root, int previousVariant,
                Method setter) {
            this.root = root;
            this.previousVariant = previousVariant;
            this.setter = setter;
        }

        @Override
        public void close() {
            // Clearing root before restoring means a second close passes null, and restoreVariant
            // then does nothing. The variant is restored at most once.
            Object scopedRoot = root;
            root = null;
            restoreVariant(scopedRoot, previousVariant, setter);
        }
    }

    private static final class ReflectiveCaptureScope implements CaptureScope {
        private Object root;
        private final int previousVariant;
        private Method restoreVariant;
        private Object iterationContext;
        private Method restoreIterationContext;
        private final boolean previousOnShoulder;
        private Method restoreOnShoulder;

        private ReflectiveCaptureScope(Object root, int previousVariant,
                Method restoreVariant, Object iterationContext,
                Method restoreIterationContext, boolean previousOnShoulder,
                Method restoreOnShoulder) {
            this.root = root;
            this.previousVariant = previousVariant;
            this.restoreVariant = restoreVariant;
            this.iterationContext = iterationContext;
            this.restoreIterationContext = restoreIterationContext;
            this.previousOnShoulder = previousOnShoulder;
            this.restoreOnShoulder = restoreOnShoulder;
        }

        @Override
        public void close() {
            Object scopedRoot = root;
            // A scope that was already closed returns at once, so the saved state is never written
            // back twice.
            if (scopedRoot == null) return;
            root = null;
            restore(scopedRoot, previousVariant, restoreVariant,
                    iterationContext, restoreIterationContext, previousOnShoulder,
                    restoreOnShoulder);
            // Drops the references to reflective handles and the saved context once they have been
            // used.
            restoreVariant = null;
            iterationContext = null;
            restoreIterationContext = null;
            restoreOnShoulder = null;
        }
    }

    private static void restore(Object root, int previousVariant,
            Method restoreVariant, Object iterationContext,
            Method restoreIterationContext, boolean previousOnShoulder,
            Method restoreOnShoulder) {
        // The variant is restored first and swallows its own failures, so the later steps still
        // run.
        restoreVariant(root, previousVariant, restoreVariant);
        // Each restore step runs even if an earlier one fails.
        try {
            // When the saved context or its setter is null, the current iteration context is left
            // as it is.
            if (iterationContext != null && restoreIterationContext != null) {
                restoreIterationContext.invoke(null, iterationContext);
            }
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError ignored) {
        }
        try {
            // The on-shoulder flag is put back from the value read before
            // setCurrentEntityNoIteration ran.
            if (restoreOnShoulder != null) {
                restoreOnShoulder.invoke(null, previousOnShoulder);
            }
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError ignored) {
        }
    }

    private static void restoreVariant(Object root, int previousVariant,
            Method setVariant) {
        try {
            // A null root or setter makes this a no-op, which closed scopes rely on.
            if (root != null && setVariant != null) {
                setVariant.invoke(root, previousVariant);
            }
        } catch (ReflectiveOperationException
                | RuntimeException
                | LinkageError ignored) {
        }
    }
}
