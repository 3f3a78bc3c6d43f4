/*
 * Extracts the GeckoLib armor geometry behind a humanoid armor renderer and returns it as one mesh
 * per body part. isApplicable matches the renderer by class name alone. capture resolves the
 * GeckoLib methods through Api, then reads the model, the texture and the root bones for the slot.
 * It passes each root to captureRoot, and all roots share one vertex budget. captureRoot saves
 * every bone it will touch and resets those bones to their initial pose. It records the visible
 * cubes through a Recorder, then restores every saved bone in its finally block. Any reflective
 * failure, rejection or exhausted budget makes capture return null rather than a partial result.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * A static-only helper with a private constructor; Captured is the only value it hands out.
 */
final class GeoArmorCapture {
    /**
     * This is the vertex budget for one whole capture call, shared by all six roots through a
     * one-element array given to each Recorder. If the budget ends at zero or below, capture
     * discards the entire result.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;
    /**
     * This limits both the ancestor chain and the recursion depth in collectSubtree and
     * captureBone, so a cyclic or very deep bone graph ends in CaptureRejected instead of a stack
     * overflow.
     */
    private static final int MAX_BONE_DEPTH = 128;
    /**
     * The class is referred to by name only, so this file can load when GeckoLib is absent; Api
     * resolves the real class later.
     */
    private static final String GEO_ARMOR_RENDERER = "software.bernie.geckolib.renderer.GeoArmorRenderer";

    private GeoArmorCapture() {
    }

    /**
     * Walks the superclass chain comparing names, so a renderer subclass matches even when it was
     * loaded by another class loader. Interfaces are not checked, and null gives false.
     */
    static boolean isApplicable(HumanoidModel<?> renderer) {
        if (renderer == null) return false;
        Class<?> type = renderer.getClass();
        while (type != null) {
            if (GEO_ARMOR_RENDERER.equals(type.getName())) return true;
            type = type.getSuperclass();
        }
        return false;
    }

    static Captured capture(HumanoidModel<?> renderer, ItemStack stack, EquipmentSlot slot) {
        // Null arguments, or a stack failing the first check, return null before any reflection
        // happens.
        if (renderer == null || stack == null || stack.m_41619_() || slot == null) return null;

        try {
            // Api is built anew on every call. It returns null when the renderer is not an
            // instance of the renderer class loaded through the renderer's own loader.
            Api api = Api.load(renderer);
            if (api == null) return null;
            Object geoModel = invoke(renderer, "getGeoModel");
            Object animatable = invoke(renderer, "getAnimatable");
            if (geoModel == null) return null;
            // Without an animatable from the renderer, a value taken from the stack is passed in
            // its place to the model and texture lookups below.
            if (animatable == null) animatable = stack.m_41720_();

            Object modelResource;
            // Tries the two-argument lookup first and falls back to one argument only when no
            // public method of that arity accepts these arguments.
            try {
                modelResource = invoke(geoModel, "getModelResource", animatable, renderer);
            } catch (NoSuchMethodException ignored) {
                modelResource = invoke(geoModel, "getModelResource", animatable);
            }
            // A null or non-ResourceLocation result aborts the whole capture.
            if (!(modelResource instanceof ResourceLocation)) return null;

            // The baked model is fetched and checked for null but not used further; the bones come
            // from the renderer getters below.
            Object model = invoke(geoModel, "getBakedModel", modelResource);
            if (model == null) return null;
            Object textureObject = invoke(renderer, "getTextureLocation", animatable);
            if (!(textureObject instanceof ResourceLocation texture)) {
                return null;
            }

            // Only the roots for the requested slot are fetched: HEAD takes the head bone and
            // CHEST takes the body plus both arms. LEGS takes the two leg bones, and FEET takes
            // the two boot bones stored in the leg fields. Every other root stays null and
            // captureRoot skips it.
            Object headRoot = slot == EquipmentSlot.HEAD ? invoke(renderer, "getHeadBone") : null;
            Object chestRoot = slot == EquipmentSlot.CHEST ? invoke(renderer, "getBodyBone") : null;
            Object leftArmRoot = slot == EquipmentSlot.CHEST ? invoke(renderer, "getLeftArmBone") : null;
            Object rightArmRoot = slot == EquipmentSlot.CHEST ? invoke(renderer, "getRightArmBone") : null;
            Object leftLegRoot = switch (slot) {
                case LEGS -> invoke(renderer, "getLeftLegBone");
                case FEET -> invoke(renderer, "getLeftBootBone");
                default -> null;
            };
            Object rightLegRoot = switch (slot) {
                case LEGS -> invoke(renderer, "getRightLegBone");
                case FEET -> invoke(renderer, "getRightBootBone");
                default -> null;
            };
            // This is an identity set because bones are compared by reference. captureBone uses it
            // to stop at a child that is itself one of these roots, so each such bone lands only
            // in its own part mesh.
            Set<Object> semanticRoots = Collections.newSetFromMap(new IdentityHashMap<>());
            addIfPresent(semanticRoots, headRoot);
            addIfPresent(semanticRoots, chestRoot);
            addIfPresent(semanticRoots, leftArmRoot);
            addIfPresent(semanticRoots, rightArmRoot);
            addIfPresent(semanticRoots, leftLegRoot);
            addIfPresent(semanticRoots, rightLegRoot);

            // A one-element array lets every captureRoot call and its Recorder work on the same
            // remaining count.
            int[] remainingVertices = new int[]{MAX_CAPTURED_VERTICES};
            ArticulatedPartMesh head = captureRoot(api, headRoot, semanticRoots, remainingVertices);
            ArticulatedPartMesh body = captureRoot(api, chestRoot, semanticRoots, remainingVertices);
            ArticulatedPartMesh leftArm = captureRoot(api, leftArmRoot, semanticRoots, remainingVertices);
            ArticulatedPartMesh rightArm = captureRoot(api, rightArmRoot, semanticRoots, remainingVertices);
            ArticulatedPartMesh leftLeg = captureRoot(api, leftLegRoot, semanticRoots, remainingVertices);
            ArticulatedPartMesh rightLeg = captureRoot(api, rightLegRoot, semanticRoots, remainingVertices);
            // Checked after all roots, so a budget that runs out in a later root also discards the
            // earlier meshes.
            if (remainingVertices[0] <= 0) return null;

            Captured captured = new Captured(texture, head, body, leftArm, rightArm, leftLeg, rightLeg);
            // supports requires at least one non-empty mesh for the slot. For example, a CHEST
            // capture with only an empty body mesh and null arms yields null.
            return captured.supports(slot) ? captured : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    private static void addIfPresent(Set<Object> roots, Object bone) {
        if (bone != null) roots.add(bone);
    }

    /**
     * Returns null for an absent root, an overflowed budget or an empty mesh. Structural problems
     * in the bone graph throw CaptureRejected instead.
     */
    private static ArticulatedPartMesh captureRoot(Api api, Object root, Set<Object> semanticRoots,
                                                   int[] remainingVertices) throws ReflectiveOperationException {
        if (root == null) return null;

        List<Object> ancestors = new ArrayList<>();
        Set<Object> ancestorIdentities = Collections.newSetFromMap(new IdentityHashMap<>());
        // Walks from the root's parent upward. A repeated ancestor (a cycle) or a chain longer
        // than MAX_BONE_DEPTH is rejected: with 128 ancestors already listed, a 129th throws.
        for (Object ancestor = api.parent(root); ancestor != null; ancestor = api.parent(ancestor)) {
            if (!ancestorIdentities.add(ancestor) || ancestors.size() >= MAX_BONE_DEPTH) {
                throw new CaptureRejected();
            }
            ancestors.add(ancestor);
        }
        // The list is reversed to topmost-first, because the pose loop below must apply outer bone
        // transforms before inner ones.
        Collections.reverse(ancestors);

        Set<Object> seenAffected = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Object> affected = new ArrayList<>();
        // The ancestors are already unique, so this loop mainly seeds seenAffected. collectSubtree
        // then rejects any subtree bone that is also an ancestor.
        for (Object ancestor : ancestors) {
            if (seenAffected.add(ancestor)) affected.add(ancestor);
        }
        // Everything before this index is an ancestor, which is only reset; everything from it
        // onward belongs to the chosen subtree and is also made visible.
        int selectedSubtreeStart = affected.size();
        collectSubtree(api, root, seenAffected, affected, 0);

        // State is saved before any bone is changed. If a save throws partway, nothing has been
        // changed yet, and the exception leaves before the try block.
        List<BoneState> stateSnapshot = new ArrayList<>(affected.size());
        for (Object bone : affected) stateSnapshot.add(api.saveState(bone));

        try {
            // Resetting ancestors as well as the subtree means the captured mesh reflects the
            // initial pose instead of whatever pose the bones were last left in.
            for (Object bone : affected) api.resetToInitial(bone);
            // Only subtree bones are forced visible. Ancestors keep their hidden flags because
            // only their transforms are applied, never their cubes.
            for (int i = selectedSubtreeStart; i < affected.size(); i++) api.makeVisible(affected.get(i));

            ArticulatedPartMesh.Recorder recorder = new ArticulatedPartMesh.Recorder(remainingVertices);
            PoseStack pose = new PoseStack();
            // Flip X and Y before applying the ancestor bone transforms.
            pose.m_85841_(-1f, -1f, 1f);
            // Applies each ancestor's transform to the pose without recording any of its cubes.
            for (Object ancestor : ancestors) api.prepMatrixForBone(pose, ancestor);
            Set<Object> capturedIdentities = Collections.newSetFromMap(new IdentityHashMap<>());
            // The selected root is passed as both the limit and the starting bone, so captureBone
            // descends into it even though it is in semanticRoots.
            captureBone(api, root, root, semanticRoots, pose, recorder, capturedIdentities, 0);
            // If the recorder overflows, this part is dropped here, and capture later sees the
            // budget at zero or below.
            if (recorder.overflowed()) return null;

            ArticulatedPartMesh mesh = recorder.finish();
            // An empty mesh is reported as null, so Captured never holds an empty part.
            return mesh.isEmpty() ? null : mesh;
        } finally {
            // Restores in reverse order and keeps going past failures, so every saved bone is
            // attempted. Only the first exception of each kind is kept, the reflective one is
            // rethrown first, and any throw here replaces a result or exception from the try
            // block.
            ReflectiveOperationException reflective = null;
            RuntimeException unchecked = null;
            for (int i = stateSnapshot.size() - 1; i >= 0; i--) {
                try {
                    api.restoreState(stateSnapshot.get(i));
                } catch (ReflectiveOperationException e) {
                    if (reflective == null) reflective = e;
                } catch (RuntimeException e) {
                    if (unchecked == null) unchecked = e;
                }
            }
            if (reflective != null) throw reflective;
            if (unchecked != null) throw unchecked;
        }
    }

    /**
     * Collects the subtree in depth-first preorder. The root is depth 0, so up to 129 levels are
     * allowed. A bone reached twice (a cycle, a shared child or an ancestor) rejects the capture.
     */
    private static void collectSubtree(Api api, Object bone, Set<Object> seen, List<Object> affected, int depth)
            throws ReflectiveOperationException {
        if (bone == null) return;
        if (depth > MAX_BONE_DEPTH || !seen.add(bone)) throw new CaptureRejected();
        affected.add(bone);
        for (Object child : api.childBones(bone)) collectSubtree(api, child, seen, affected, depth + 1);
    }

    /**
     * Recursively records the cubes of one bone and then of its children under the pose built so
     * far. Each bone may be visited only once per root, and the captured set enforces this.
     */
    private static void captureBone(Api api, Object selectedRoot, Object bone, Set<Object> semanticRoots,
                                    PoseStack pose, ArticulatedPartMesh.Recorder recorder,
                                    Set<Object> captured, int depth) throws ReflectiveOperationException {
        if (bone == null) return;
        if (depth > MAX_BONE_DEPTH || !captured.add(bone)) throw new CaptureRejected();

        // Paired with the call in finally, so the pose is balanced even when a cube or child
        // throws.
        pose.m_85836_();
        try {
            api.prepMatrixForBone(pose, bone);
            // A hidden or never-render bone skips only its own cubes; its children are still
            // visited unless the bone hides them.
            if (!api.hidden(bone) && !api.shouldNeverRender(bone))
                for (Object cube : api.cubes(bone)) captureCube(api, cube, pose, recorder);
            // A child that is another semantic root is skipped. For example, an arm bone under the
            // body bone is recorded only in the arm mesh, not also in the body mesh.
            if (!api.hidesChildren(bone))
                for (Object child : api.childBones(bone))
                    if (child == selectedRoot || !semanticRoots.contains(child))
                        captureBone(api, selectedRoot, child, semanticRoots, pose, recorder, captured, depth + 1);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Records every four-vertex quad of one cube under the cube's pivot rotation. Position and
     * texture values must be present, or the whole capture is rejected.
     */
    private static void captureCube(Api api, Object cube, PoseStack pose,
                                    ArticulatedPartMesh.Recorder recorder) throws ReflectiveOperationException {
        if (cube == null) return;
        pose.m_85836_();
        try {
            // Moves to the pivot, rotates and moves back, so the cube rotates about its own pivot.
            api.prepMatrixForCube(pose, cube);
            for (Object quad : api.quads(cube)) {
                Object[] vertices = api.vertices(quad);
                org.joml.Vector3f rawNormal = api.normal(quad);
                // Quads without exactly four vertices, or without a normal, are skipped quietly,
                // unlike a missing vertex position, which rejects the capture.
                if (vertices.length != 4 || rawNormal == null) continue;
                // Copied because the transform below changes the vector in place, and the raw
                // normal belongs to the model.
                org.joml.Vector3f worldNormal = new org.joml.Vector3f(rawNormal);
                pose.m_85850_().m_252943_().transform(worldNormal);
                // The GeckoLib helper receives the transformed copy, so any change it makes
                // affects only this capture.
                api.fixInvertedFlatCube(cube, worldNormal);
                for (Object vertex : vertices) {
                    org.joml.Vector3f pos = api.position(vertex);
                    if (pos == null) throw new CaptureRejected();
                    // Each vertex is written with the current pose matrix and its raw position,
                    // constant 1f and 0 arguments, texU and texV read by public-method lookup, and
                    // the adjusted normal.
                    recorder.m_252986_(pose.m_85850_().m_252922_(), pos.x, pos.y, pos.z)
                            .m_85950_(1f, 1f, 1f, 1f)
                            .m_7421_(api.floatValue(vertex, "texU"), api.floatValue(vertex, "texV"))
                            .m_86008_(0)
                            .m_85969_(0)
                            .m_5601_(worldNormal.x, worldNormal.y, worldNormal.z)
                            .m_5752_();
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Any part may be null; the constructor lets a slot's unrelated parts stay null.
     */
    record Captured(
            ResourceLocation texture,
            ArticulatedPartMesh head,
            ArticulatedPartMesh body,
            ArticulatedPartMesh leftArm,
            ArticulatedPartMesh rightArm,
            ArticulatedPartMesh leftLeg,
            ArticulatedPartMesh rightLeg) {

        /**
         * Needs at least one non-empty part relevant to the slot; any slot not listed here is
         * never supported.
         */
        boolean supports(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> present(head);
                case CHEST -> present(body) || present(leftArm) || present(rightArm);
                case LEGS -> present(body) || present(leftLeg) || present(rightLeg);
                case FEET -> present(leftLeg) || present(rightLeg);
                default -> false;
            };
        }
    }

    private static boolean present(ArticulatedPartMesh part) {
        return part != null && !part.isEmpty();
    }

    /**
     * Finds the method at each call from the runtime types of the arguments, with no caching, and
     * rethrows the target's own failures wrapped by reflection.
     */
    private static Object invoke(Object target, String name, Object... arguments)
            throws ReflectiveOperationException {
        Method method = findPublicMethod(target.getClass(), name, arguments);
        return method.invoke(target, arguments);
    }

    /**
     * Takes the first public method whose name, arity and parameter types fit the arguments; a
     * null argument fits any parameter. Class.getMethods guarantees no order, so with two
     * overloads of the same arity the choice is not fixed. A boxed argument never fits a primitive
     * parameter, because the check uses isInstance.
     */
    private static Method findPublicMethod(Class<?> type, String name, Object[] arguments)
            throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)
                    || method.getParameterCount() != arguments.length
                    || !Modifier.isPublic(method.getModifiers())) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < parameters.length; i++) {
                Object argument = arguments[i];
                if (argument != null && !parameters[i].isInstance(argument)) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) return method;
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    /**
     * Holds everything restoreState writes back: the transform, both visibility flags and the
     * three change flags.
     */
    private record BoneState(
            Object bone,
            float posX, float posY, float posZ,
            float rotX, float rotY, float rotZ,
            float scaleX, float scaleY, float scaleZ,
            boolean hidden, boolean hidesChildren,
            boolean positionChanged, boolean rotationChanged, boolean scaleChanged) {
    }

    /**
     * Holds every GeckoLib method this file calls, resolved once per instance. If any one of them
     * is missing, getMethod throws and capture returns null.
     */
    private static final class Api {
        private final Class<?> geoArmorRenderer;
        private final Method cubes, childBones, parent, hidden, hidesChildren, neverRender;
        private final Method posX, posY, posZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ;
        private final Method setPosX, setPosY, setPosZ, setRotX, setRotY, setRotZ;
        private final Method setScaleX, setScaleY, setScaleZ, setHidden, setChildrenHidden;
        private final Method initialSnapshot, snapshotPosX, snapshotPosY, snapshotPosZ;
        private final Method snapshotRotX, snapshotRotY, snapshotRotZ;
        private final Method snapshotScaleX, snapshotScaleY, snapshotScaleZ;
        private final Method positionChanged, rotationChanged, scaleChanged;
        private final Method resetStateChanges, markPositionChanged, markRotationChanged, markScaleChanged;
        private final Method quads, vertices, normal, position;
        private final Method prepBone, cubeToPivot, rotateCube, cubeFromPivot, fixFlatCube;

        private Api(ClassLoader loader) throws ReflectiveOperationException {
            // Passing false loads each class without running its static initializer.
            geoArmorRenderer = Class.forName(GEO_ARMOR_RENDERER, false, loader);
            Class<?> geoBone = Class.forName("software.bernie.geckolib.cache.object.GeoBone", false, loader);
            Class<?> coreBone = Class.forName("software.bernie.geckolib.core.animatable.model.CoreGeoBone", false, loader);
            Class<?> geoCube = Class.forName("software.bernie.geckolib.cache.object.GeoCube", false, loader);
            Class<?> geoQuad = Class.forName("software.bernie.geckolib.cache.object.GeoQuad", false, loader);
            Class<?> geoVertex = Class.forName("software.bernie.geckolib.cache.object.GeoVertex", false, loader);
            Class<?> renderUtils = Class.forName("software.bernie.geckolib.util.RenderUtils", false, loader);
            Class<?> snapshot = Class.forName("software.bernie.geckolib.core.state.BoneSnapshot", false, loader);
            cubes = geoBone.getMethod("getCubes");
            childBones = geoBone.getMethod("getChildBones");
            parent = geoBone.getMethod("getParent");
            hidden = geoBone.getMethod("isHidden");
            hidesChildren = geoBone.getMethod("isHidingChildren");
            neverRender = geoBone.getMethod("shouldNeverRender");
            posX = geoBone.getMethod("getPosX"); posY = geoBone.getMethod("getPosY"); posZ = geoBone.getMethod("getPosZ");
            rotX = geoBone.getMethod("getRotX"); rotY = geoBone.getMethod("getRotY"); rotZ = geoBone.getMethod("getRotZ");
            scaleX = geoBone.getMethod("getScaleX"); scaleY = geoBone.getMethod("getScaleY"); scaleZ = geoBone.getMethod("getScaleZ");
            setPosX = geoBone.getMethod("setPosX", float.class); setPosY = geoBone.getMethod("setPosY", float.class);
            setPosZ = geoBone.getMethod("setPosZ", float.class); setRotX = geoBone.getMethod("setRotX", float.class);
            setRotY = geoBone.getMethod("setRotY", float.class); setRotZ = geoBone.getMethod("setRotZ", float.class);
            setScaleX = geoBone.getMethod("setScaleX", float.class); setScaleY = geoBone.getMethod("setScaleY", float.class);
            setScaleZ = geoBone.getMethod("setScaleZ", float.class);
            setHidden = geoBone.getMethod("setHidden", boolean.class); setChildrenHidden = geoBone.getMethod("setChildrenHidden", boolean.class);
            initialSnapshot = geoBone.getMethod("getInitialSnapshot");
            snapshotPosX = snapshot.getMethod("getOffsetX"); snapshotPosY = snapshot.getMethod("getOffsetY"); snapshotPosZ = snapshot.getMethod("getOffsetZ");
            snapshotRotX = snapshot.getMethod("getRotX"); snapshotRotY = snapshot.getMethod("getRotY"); snapshotRotZ = snapshot.getMethod("getRotZ");
            snapshotScaleX = snapshot.getMethod("getScaleX"); snapshotScaleY = snapshot.getMethod("getScaleY"); snapshotScaleZ = snapshot.getMethod("getScaleZ");
            positionChanged = geoBone.getMethod("hasPositionChanged"); rotationChanged = geoBone.getMethod("hasRotationChanged"); scaleChanged = geoBone.getMethod("hasScaleChanged");
            resetStateChanges = geoBone.getMethod("resetStateChanges"); markPositionChanged = geoBone.getMethod("markPositionAsChanged");
            markRotationChanged = geoBone.getMethod("markRotationAsChanged"); markScaleChanged = geoBone.getMethod("markScaleAsChanged");
            quads = geoCube.getMethod("quads"); vertices = geoQuad.getMethod("vertices"); normal = geoQuad.getMethod("normal");
            position = geoVertex.getMethod("position");
            // Resolved with the base bone type as the parameter, so the call accepts the bone
            // objects that the other getters return.
            prepBone = renderUtils.getMethod("prepMatrixForBone", PoseStack.class, coreBone);
            cubeToPivot = renderUtils.getMethod("translateToPivotPoint", PoseStack.class, geoCube);
            rotateCube = renderUtils.getMethod("rotateMatrixAroundCube", PoseStack.class, geoCube);
            cubeFromPivot = renderUtils.getMethod("translateAwayFromPivotPoint", PoseStack.class, geoCube);
            fixFlatCube = renderUtils.getMethod("fixInvertedFlatCube", geoCube, org.joml.Vector3f.class);
        }

        static Api load(HumanoidModel<?> renderer) throws ReflectiveOperationException {
            ClassLoader loader = renderer.getClass().getClassLoader();
            Api api = new Api(loader);
            // The isInstance check uses the class from the renderer's own loader, which confirms
            // isApplicable's name match with the real type.
            return api.geoArmorRenderer.isInstance(renderer) ? api : null;
        }

        List<?> cubes(Object bone) throws ReflectiveOperationException { return list(cubes.invoke(bone)); }

        List<?> childBones(Object bone) throws ReflectiveOperationException { return list(childBones.invoke(bone)); }

        Object parent(Object bone) throws ReflectiveOperationException { return parent.invoke(bone); }

        /**
         * Boolean.TRUE.equals treats a null result as false; the other flag readers do the same.
         */
        boolean hidden(Object bone) throws ReflectiveOperationException { return Boolean.TRUE.equals(hidden.invoke(bone)); }

        boolean hidesChildren(Object bone) throws ReflectiveOperationException { return Boolean.TRUE.equals(hidesChildren.invoke(bone)); }

        boolean shouldNeverRender(Object bone) throws ReflectiveOperationException { return Boolean.TRUE.equals(neverRender.invoke(bone)); }

        /**
         * Any transform getter that returns something other than a Number rejects the capture
         * through number.
         */
        BoneState saveState(Object bone) throws ReflectiveOperationException {
            return new BoneState(bone,
                    number(posX.invoke(bone)), number(posY.invoke(bone)), number(posZ.invoke(bone)),
                    number(rotX.invoke(bone)), number(rotY.invoke(bone)), number(rotZ.invoke(bone)),
                    number(scaleX.invoke(bone)), number(scaleY.invoke(bone)), number(scaleZ.invoke(bone)),
                    Boolean.TRUE.equals(hidden.invoke(bone)), Boolean.TRUE.equals(hidesChildren.invoke(bone)),
                    Boolean.TRUE.equals(positionChanged.invoke(bone)),
                    Boolean.TRUE.equals(rotationChanged.invoke(bone)),
                    Boolean.TRUE.equals(scaleChanged.invoke(bone)));
        }

        /**
         * Copies the bone's initial snapshot offsets, rotations and scales into its live
         * transform. A bone without a snapshot rejects the capture.
         */
        void resetToInitial(Object bone) throws ReflectiveOperationException {
            Object initial = initialSnapshot.invoke(bone);
            if (initial == null) throw new CaptureRejected();
            setTransform(bone,
                    number(snapshotPosX.invoke(initial)), number(snapshotPosY.invoke(initial)), number(snapshotPosZ.invoke(initial)),
                    number(snapshotRotX.invoke(initial)), number(snapshotRotY.invoke(initial)), number(snapshotRotZ.invoke(initial)),
                    number(snapshotScaleX.invoke(initial)), number(snapshotScaleY.invoke(initial)), number(snapshotScaleZ.invoke(initial)));
        }

        /**
         * Clears both the bone's own hidden flag and its flag for hiding children.
         */
        void makeVisible(Object bone) throws ReflectiveOperationException {
            setHidden.invoke(bone, false); setChildrenHidden.invoke(bone, false);
        }

        /**
         * Writes the transform and then the visibility flags. It then clears all change flags and
         * sets again only those that were set when saved, so they match the saved state whatever
         * the setters above did to them.
         */
        void restoreState(BoneState state) throws ReflectiveOperationException {
            Object bone = state.bone();
            setTransform(bone, state.posX(), state.posY(), state.posZ(), state.rotX(), state.rotY(), state.rotZ(), state.scaleX(), state.scaleY(), state.scaleZ());
            setHidden.invoke(bone, state.hidden()); setChildrenHidden.invoke(bone, state.hidesChildren());
            resetStateChanges.invoke(bone);
            if (state.positionChanged()) markPositionChanged.invoke(bone);
            if (state.rotationChanged()) markRotationChanged.invoke(bone);
            if (state.scaleChanged()) markScaleChanged.invoke(bone);
        }

        private void setTransform(Object bone, float px, float py, float pz, float rx, float ry, float rz,
                                  float sx, float sy, float sz) throws ReflectiveOperationException {
            setPosX.invoke(bone, px); setPosY.invoke(bone, py); setPosZ.invoke(bone, pz);
            setRotX.invoke(bone, rx); setRotY.invoke(bone, ry); setRotZ.invoke(bone, rz);
            setScaleX.invoke(bone, sx); setScaleY.invoke(bone, sy); setScaleZ.invoke(bone, sz);
        }

        /**
         * Narrows any Number to float; null or any other type becomes CaptureRejected.
         */
        private static float number(Object value) {
            if (value instanceof Number number) return number.floatValue();
            throw new CaptureRejected();
        }

        /**
         * Through array, a missing or non-array result yields an empty array, so a cube without
         * quads records nothing.
         */
        Object[] quads(Object cube) throws ReflectiveOperationException {
            return array(quads.invoke(cube));
        }

        Object[] vertices(Object quad) throws ReflectiveOperationException {
            return array(vertices.invoke(quad));
        }

        org.joml.Vector3f normal(Object quad) throws ReflectiveOperationException {
            Object result = normal.invoke(quad);
            return result instanceof org.joml.Vector3f vector ? vector : null;
        }

        org.joml.Vector3f position(Object vertex) throws ReflectiveOperationException {
            Object result = position.invoke(vertex);
            return result instanceof org.joml.Vector3f vector ? vector : null;
        }

        void prepMatrixForBone(PoseStack pose, Object bone) throws ReflectiveOperationException {
            prepBone.invoke(null, pose, bone);
        }

        void prepMatrixForCube(PoseStack pose, Object cube) throws ReflectiveOperationException {
            cubeToPivot.invoke(null, pose, cube);
            rotateCube.invoke(null, pose, cube);
            cubeFromPivot.invoke(null, pose, cube);
        }

        void fixInvertedFlatCube(Object cube, org.joml.Vector3f worldNormal)
                throws ReflectiveOperationException {
            fixFlatCube.invoke(null, cube, worldNormal);
        }

        /**
         * Uses the general by-name lookup for each vertex rather than a cached Method, so a
         * missing or non-numeric value rejects the capture.
         */
        float floatValue(Object target, String method) throws ReflectiveOperationException {
            Object result = GeoArmorCapture.invoke(target, method);
            if (result instanceof Number number) return number.floatValue();
            throw new CaptureRejected();
        }

        /**
         * A null or non-List result becomes an empty list, so a bone with nothing there is treated
         * as having no cubes or children.
         */
        private static List<?> list(Object value) {
            return value instanceof List<?> list ? list : List.of();
        }

        /**
         * Copies element by element through java.lang.reflect.Array, which also works for
         * primitive arrays by boxing each element.
         */
        private static Object[] array(Object value) {
            if (value == null || !value.getClass().isArray()) return new Object[0];
            int size = Array.getLength(value);
            Object[] result = new Object[size];
            for (int i = 0; i < size; i++) result[i] = Array.get(value, i);
            return result;
        }
    }

    /**
     * Used as control flow inside the capture and always caught by capture's RuntimeException
     * handler. Its stack trace is never filled in, which keeps each throw cheap.
     */
    private static final class CaptureRejected extends RuntimeException {
        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

}
