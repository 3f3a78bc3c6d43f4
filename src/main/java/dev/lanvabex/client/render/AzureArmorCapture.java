/*
 * Builds per-slot armor meshes from an AzureLib armor renderer through reflection alone. capture
 * looks up the renderer registered for the stack's item and reads its config's model location,
 * texture and bone provider. It deep-copies the cached baked model and resets every copied bone to
 * its source bone's initial snapshot. For each bone the slot needs, it replays the ancestors' bone
 * transforms, then walks that bone's subtree and feeds every cube quad into an
 * ArticulatedPartMesh.Recorder, skipping other slot bones so each part becomes its own mesh. A
 * vertex budget shared by all parts caps the work, and any reflective failure or malformed value
 * gives null.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Captures AzureLib armor meshes for an equipment slot by mirroring the
 * renderer's bone traversal on a copy of the model reset to its bind pose.
 */
final class AzureArmorCapture {
    /**
     * Budget shared by all seven captureRoot calls of one capture. It lives in a one-element array
     * handed to each Recorder, and capture only returns a result if the count left in element zero
     * is still above zero.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;
    /**
     * Caps both the ancestor chain walked in captureRoot and the recursion depth in captureBone.
     * Passing either cap throws CaptureRejected, which capture turns into null.
     */
    private static final int MAX_BONE_DEPTH = 128;
    /**
     * Resolved by name so this class loads and runs without AzureLib on the classpath.
     */
    private static final String REGISTRY =
        "mod.azure.azurelib.render.armor.AzArmorRendererRegistry";

    private AzureArmorCapture() {
    }

    /** Whether the stack's item has a registered AzureLib armor renderer. */
    static boolean isApplicable(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        try {
            // Loads through the item class's own loader, so AzureLib classes visible to the mod
            // that defined the item are found. Passing false means no static initializers run just
            // for this check.
            ClassLoader loader = stack.m_41720_().getClass().getClassLoader();
            Class<?> registryType = Class.forName(REGISTRY, false, loader);
            // The static getOrNull lookup is keyed by the item, and any non-null renderer counts
            // as applicable.
            return registryType.getMethod("getOrNull", Item.class)
                .invoke(null, stack.m_41720_()) != null;
        } catch (ClassNotFoundException missingAzure) {
            // AzureLib is not installed, so no item can use its renderer.
            return false;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unexpectedLayout) {
            // AzureLib is present but its layout is unexpected; capture rejects
            // malformed data itself.
            return true;
        }
    }

    /** Returns null unless the renderer exposes the expected rest-pose data. */
    static Captured capture(LivingEntity renderEntity, ItemStack stack, EquipmentSlot slot) {
        // Rejects missing inputs, and any stack whose m_41619_ returns true, before doing any
        // reflection.
        if (renderEntity == null || stack == null || stack.m_41619_() || slot == null) return null;

        try {
            ClassLoader loader = stack.m_41720_().getClass().getClassLoader();
            Class<?> registryType = Class.forName(REGISTRY, false, loader);
            Object renderer = registryType.getMethod("getOrNull", Item.class)
                .invoke(null, stack.m_41720_());
            if (renderer == null) return null;

            // Each link of the renderer, pipeline and config chain is found by public method name,
            // and a null at any step ends the capture.
            Object pipeline = invoke(renderer, "rendererPipeline");
            if (pipeline == null) return null;
            Object config = invoke(pipeline, "config");
            if (config == null) return null;

            // modelLocation is matched by name and by the runtime types of the entity and stack,
            // so an overload taking those types is chosen. Any result that is not a
            // ResourceLocation aborts.
            Object modelLocationValue = invoke(config, "modelLocation", renderEntity, stack);
            if (!(modelLocationValue instanceof ResourceLocation modelLocation)) return null;

            // Api resolves all of its methods up front, and a missing class or method throws here.
            // The catch at the end turns that into null.
            Api api = new Api(loader);
            Object sourceModel = api.cachedModel(modelLocation);
            // cleanCopy returns null when no model is cached for the location, and then no capture
            // is possible.
            CleanModel model = api.cleanCopy(sourceModel);
            if (model == null) return null;

            Object textureValue = invoke(config, "textureLocation", renderEntity, stack);
            if (!(textureValue instanceof ResourceLocation texture)) return null;

            Object boneProvider = invoke(config, "boneProvider");
            if (boneProvider == null) return null;

            // Only the bones the slot needs are requested, and the rest stay null. For example,
            // FEET asks only for the left and right boot bones and stores them in the leg fields,
            // so every other mesh of the result is null.
            Object headBone = slot == EquipmentSlot.HEAD
                ? invoke(boneProvider, "getHeadBone", model.model()) : null;
            Object bodyBone = slot == EquipmentSlot.CHEST
                ? invoke(boneProvider, "getBodyBone", model.model()) : null;
            Object waistBone = slot == EquipmentSlot.LEGS
                ? invoke(boneProvider, "getWaistBone", model.model()) : null;
            Object leftArmBone = slot == EquipmentSlot.CHEST
                ? invoke(boneProvider, "getLeftArmBone", model.model()) : null;
            Object rightArmBone = slot == EquipmentSlot.CHEST
                ? invoke(boneProvider, "getRightArmBone", model.model()) : null;
            Object leftLegBone = switch (slot) {
                case LEGS -> invoke(boneProvider, "getLeftLegBone", model.model());
                case FEET -> invoke(boneProvider, "getLeftBootBone", model.model());
                default -> null;
            };
            Object rightLegBone = switch (slot) {
                case LEGS -> invoke(boneProvider, "getRightLegBone", model.model());
                case FEET -> invoke(boneProvider, "getRightBootBone", model.model());
                default -> null;
            };

            // Compares bones by identity, so the skip test in captureBone matches these exact bone
            // objects whatever their equals does.
            Set<Object> semanticRoots = Collections.newSetFromMap(new IdentityHashMap<>());
            addIfPresent(semanticRoots, headBone);
            addIfPresent(semanticRoots, bodyBone);
            addIfPresent(semanticRoots, waistBone);
            addIfPresent(semanticRoots, leftArmBone);
            addIfPresent(semanticRoots, rightArmBone);
            addIfPresent(semanticRoots, leftLegBone);
            addIfPresent(semanticRoots, rightLegBone);

            // Java evaluates constructor arguments left to right, so the head is captured first
            // and draws on the budget before the parts that follow it.
            int[] remainingVertices = {MAX_CAPTURED_VERTICES};
            Captured captured = new Captured(
                texture,
                captureRoot(api, headBone, semanticRoots, model.parents(), remainingVertices),
                captureRoot(api, bodyBone, semanticRoots, model.parents(), remainingVertices),
                captureRoot(api, waistBone, semanticRoots, model.parents(), remainingVertices),
                captureRoot(api, leftArmBone, semanticRoots, model.parents(), remainingVertices),
                captureRoot(api, rightArmBone, semanticRoots, model.parents(), remainingVertices),
                captureRoot(api, leftLegBone, semanticRoots, model.parents(), remainingVertices),
                captureRoot(api, rightLegBone, semanticRoots, model.parents(), remainingVertices));
            // Needs budget left over and at least one non-empty mesh for the slot. A HEAD capture
            // whose head bone held no cubes therefore gives null.
            return remainingVertices[0] > 0 && captured.supports(slot) ? captured : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unexpectedLayout) {
            // CaptureRejected is a RuntimeException, so every rejection thrown deeper in the walk
            // also ends up here as null.
            return null;
        }
    }

    private static void addIfPresent(Set<Object> roots, Object bone) {
        if (bone != null) roots.add(bone);
    }

    /**
     * Builds one part mesh, or null when the root is null, the recorder overflowed or nothing was
     * recorded. The root's ancestors are walked through the clean parent map, not through the
     * bones' own parent links.
     */
    private static ArticulatedPartMesh captureRoot(Api api, Object root, Set<Object> semanticRoots,
                                                   Map<Object, Object> cleanParents,
                                                   int[] remainingVertices)
        throws ReflectiveOperationException {
        if (root == null) return null;
        // Clears the hidden and children-hidden flags on the root only. Descendants keep whatever
        // flags cleanCopy gave them.
        api.makeRootVisible(root);

        ArticulatedPartMesh.Recorder recorder = new ArticulatedPartMesh.Recorder(remainingVertices);
        PoseStack pose = new PoseStack();
        pose.m_85841_(-1f, -1f, 1f);

        // Apply the ancestors' transforms so the root keeps its place in the
        // full bone hierarchy.
        List<Object> ancestors = new ArrayList<>();
        // Catches a cycle in the parent map. A chain root, P, G, P rejects when P comes up a
        // second time, and a chain longer than MAX_BONE_DEPTH rejects as well.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object parent = cleanParents.get(root); parent != null;
             parent = cleanParents.get(parent)) {
            if (!seen.add(parent) || ancestors.size() >= MAX_BONE_DEPTH) {
                throw new CaptureRejected();
            }
            ancestors.add(parent);
        }
        // The chain is gathered from the nearest parent outward. Reversing it applies the
        // outermost ancestor first, so root, P, G is replayed as G then P.
        Collections.reverse(ancestors);
        // Ancestor transforms are applied straight onto the pose, with no per-bone bracketing, so
        // they stay in effect under the whole captured subtree.
        for (Object ancestor : ancestors) api.prepMatrixForBone(pose, ancestor);

        // Holds every bone visited during this root's walk. Entries are never removed, so a bone
        // reached twice rejects the capture even when it is not on the current path.
        Set<Object> stack = Collections.newSetFromMap(new IdentityHashMap<>());
        captureBone(api, root, root, semanticRoots, pose, recorder, stack, 0);
        // An overflow gives this part null instead of throwing. capture then decides from the
        // remaining budget whether the result as a whole survives.
        if (recorder.overflowed()) return null;
        ArticulatedPartMesh result = recorder.finish();
        return result.isEmpty() ? null : result;
    }

    private static void captureBone(Api api, Object root, Object bone, Set<Object> semanticRoots,
                                    PoseStack pose, ArticulatedPartMesh.Recorder recorder,
                                    Set<Object> stack, int depth)
        throws ReflectiveOperationException {
        if (bone == null) return;
        // Depth 0 is the root, so depths 0 through 128 are allowed, which is 129 levels.
        if (depth > MAX_BONE_DEPTH || !stack.add(bone)) throw new CaptureRejected();

        pose.m_85836_();
        try {
            api.prepMatrixForBone(pose, bone);

            // Hidden or never-rendered bones add no cubes, but their children
            // are still visited.
            if (!api.hidden(bone) && !api.shouldNeverRender(bone)) {
                for (Object cube : api.cubes(bone)) captureCube(api, cube, pose, recorder);
            }

            // Other semantic roots are captured as their own meshes.
            if (!api.hidesChildren(bone)) {
                for (Object child : api.childBones(bone)) {
                    // Children that are slot bones for other parts are skipped here, because they
                    // are captured as their own meshes. A child equal to the current root is still
                    // visited, and the visited set then rejects it as a cycle.
                    if (child == root || !semanticRoots.contains(child)) {
                        captureBone(api, root, child, semanticRoots, pose,
                            recorder, stack, depth + 1);
                    }
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static void captureCube(Api api, Object cube, PoseStack pose,
                                    ArticulatedPartMesh.Recorder recorder)
        throws ReflectiveOperationException {
        if (cube == null) return;
        pose.m_85836_();
        try {
            // Applies the cube's pivot translation, its rotation and the reverse translation, so
            // the cube turns about its own pivot.
            api.prepMatrixForCube(pose, cube);
            for (Object quad : api.quads(cube)) {
                Object[] vertices = api.vertices(quad);
                Vector3f normal = api.normal(quad);
                // Quads with other than four vertices, or with no normal, are skipped without
                // failing the capture.
                if (vertices.length != 4 || normal == null) continue;
                // The copy is what gets transformed and passed to fixInvertedFlatCube, so the
                // quad's own normal vector is never handed to them.
                Vector3f outward = new Vector3f(normal);
                pose.m_85850_().m_252943_().transform(outward);
                api.fixInvertedFlatCube(cube, outward);
                for (Object vertex : vertices) {
                    Vector3f position = api.position(vertex);
                    // A vertex with no position fails the whole capture, unlike a quad without a
                    // normal, which is only skipped.
                    if (position == null) throw new CaptureRejected();
                    // The texture coordinates are read by method name through the general invoke,
                    // and a non-numeric result rejects the capture.
                    recorder.m_252986_(pose.m_85850_().m_252922_(),
                            position.x, position.y, position.z)
                        // Fixed white color, no overlay and no light.
                        .m_85950_(1f, 1f, 1f, 1f)
                        .m_7421_(api.floatValue(vertex, "texU"),
                            api.floatValue(vertex, "texV"))
                        .m_86008_(0)
                        .m_85969_(0)
                        .m_5601_(outward.x, outward.y, outward.z)
                        .m_5752_();
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Looks up the method on the runtime class each time it is called, and nothing is cached.
     */
    private static Object invoke(Object target, String methodName, Object... arguments)
        throws ReflectiveOperationException {
        Method method = findPublicMethod(target.getClass(), methodName, arguments);
        return method.invoke(target, arguments);
    }

    /**
     * Returns the first public method with the given name and argument count whose parameters
     * accept each non-null argument, in the order getMethods gives them. A null argument matches
     * any parameter. Primitive parameter types never pass isInstance, so a primitive parameter
     * matches only a null argument.
     */
    private static Method findPublicMethod(Class<?> type, String methodName, Object[] arguments)
        throws NoSuchMethodException {
        for (Method candidate : type.getMethods()) {
            if (!candidate.getName().equals(methodName)
                || candidate.getParameterCount() != arguments.length
                || !Modifier.isPublic(candidate.getModifiers())) {
                continue;
            }
            Class<?>[] parameters = candidate.getParameterTypes();
            boolean matches = true;
            for (int i = 0; i < parameters.length; i++) {
                Object argument = arguments[i];
                if (argument != null && !parameters[i].isInstance(argument)) {
                    matches = false;
                    break;
                }
            }
            if (matches) return candidate;
        }
        // Caught by capture's handler like any other reflective failure.
        throw new NoSuchMethodException(type.getName() + "#" + methodName);
    }

    /**
     * Holds the deep-copied model and maps each copied bone to its copied parent. A null value
     * marks a top-level bone.
     */
    private record CleanModel(Object model, Map<Object, Object> parents) {}

    /**
     * Any mesh may be null. For FEET the boot meshes sit in leftLeg and rightLeg.
     */
    record Captured(
        ResourceLocation texture,
        ArticulatedPartMesh head,
        ArticulatedPartMesh body,
        ArticulatedPartMesh waist,
        ArticulatedPartMesh leftArm,
        ArticulatedPartMesh rightArm,
        ArticulatedPartMesh leftLeg,
        ArticulatedPartMesh rightLeg
    ) {
        /**
         * True when at least one of the slot's own meshes exists and is non-empty. Slots outside
         * these four never count as supported.
         */
        boolean supports(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> present(head);
                case CHEST -> present(body) || present(leftArm) || present(rightArm);
                case LEGS -> present(waist) || present(leftLeg) || present(rightLeg);
                case FEET -> present(leftLeg) || present(rightLeg);
                default -> false;
            };
        }
    }

    private static boolean present(ArticulatedPartMesh mesh) {
        return mesh != null && !mesh.isEmpty();
    }

    /** Reflective handles on the AzureLib model, bone and render utility APIs. */
    private static final class Api {
        /**
         * All methods are resolved once in the constructor. Any missing one makes construction
         * throw, so a built Api always has every handle.
         */
        private final Method cubes;
        private final Method childBones;
        private final Method parent;
        private final Method hidden;
        private final Method hidesChildren;
        private final Method neverRender;
        private final Method setHidden;
        private final Method setChildrenHidden;
        private final Method setLodHidden;
        private final Method modelDeepCopy;
        private final Method bonesByName;
        private final Method initialSnapshot;
        /**
         * The snapshot's offset getters supply the values for the bones' position setters.
         */
        private final Method snapshotPosX;
        private final Method snapshotPosY;
        private final Method snapshotPosZ;
        private final Method snapshotRotX;
        private final Method snapshotRotY;
        private final Method snapshotRotZ;
        private final Method snapshotScaleX;
        private final Method snapshotScaleY;
        private final Method snapshotScaleZ;
        private final Method setPosX;
        private final Method setPosY;
        private final Method setPosZ;
        private final Method setRotX;
        private final Method setRotY;
        private final Method setRotZ;
        private final Method setScaleX;
        private final Method setScaleY;
        private final Method setScaleZ;
        private final Method resetStateChanges;
        private final Method quads;
        private final Method vertices;
        private final Method normal;
        private final Method position;
        private final Method prepBone;
        private final Method cubeToPivot;
        private final Method rotateCube;
        private final Method cubeFromPivot;
        private final Method fixFlatCube;
        private final Method modelCacheInstance;
        private final Method cachedModel;

        /**
         * Classes are loaded without running their initializers, through the same loader that
         * found the registry.
         */
        private Api(ClassLoader loader) throws ReflectiveOperationException {
            Class<?> azBone = Class.forName("mod.azure.azurelib.model.AzBone", false, loader);
            Class<?> cube = Class.forName("mod.azure.azurelib.cache.object.GeoCube", false, loader);
            Class<?> quad = Class.forName("mod.azure.azurelib.cache.object.GeoQuad", false, loader);
            Class<?> vertex = Class.forName("mod.azure.azurelib.cache.object.GeoVertex", false, loader);
            Class<?> renderUtils = Class.forName("mod.azure.azurelib.util.client.RenderUtils",
                false, loader);
            Class<?> modelCache = Class.forName("mod.azure.azurelib.model.cache.AzBakedModelCache",
                false, loader);
            Class<?> bakedModel = Class.forName("mod.azure.azurelib.model.AzBakedModel",
                false, loader);
            Class<?> snapshot = Class.forName("mod.azure.azurelib.model.AzBoneSnapshot",
                false, loader);

            cubes = azBone.getMethod("getCubes");
            childBones = azBone.getMethod("getChildBones");
            parent = azBone.getMethod("getParent");
            hidden = azBone.getMethod("isHidden");
            hidesChildren = azBone.getMethod("isHidingChildren");
            neverRender = azBone.getMethod("shouldNeverRender");
            setHidden = azBone.getMethod("setHidden", boolean.class);
            setChildrenHidden = azBone.getMethod("setChildrenHidden", boolean.class);
            setLodHidden = azBone.getMethod("setLodHidden", boolean.class);
            modelDeepCopy = bakedModel.getMethod("deepCopy");
            bonesByName = bakedModel.getMethod("getBonesByName");
            initialSnapshot = azBone.getMethod("getInitialAzSnapshot");
            snapshotPosX = snapshot.getMethod("getOffsetX");
            snapshotPosY = snapshot.getMethod("getOffsetY");
            snapshotPosZ = snapshot.getMethod("getOffsetZ");
            snapshotRotX = snapshot.getMethod("getRotX");
            snapshotRotY = snapshot.getMethod("getRotY");
            snapshotRotZ = snapshot.getMethod("getRotZ");
            snapshotScaleX = snapshot.getMethod("getScaleX");
            snapshotScaleY = snapshot.getMethod("getScaleY");
            snapshotScaleZ = snapshot.getMethod("getScaleZ");
            setPosX = azBone.getMethod("setPosX", float.class);
            setPosY = azBone.getMethod("setPosY", float.class);
            setPosZ = azBone.getMethod("setPosZ", float.class);
            setRotX = azBone.getMethod("setRotX", float.class);
            setRotY = azBone.getMethod("setRotY", float.class);
            setRotZ = azBone.getMethod("setRotZ", float.class);
            setScaleX = azBone.getMethod("setScaleX", float.class);
            setScaleY = azBone.getMethod("setScaleY", float.class);
            setScaleZ = azBone.getMethod("setScaleZ", float.class);
            resetStateChanges = azBone.getMethod("resetStateChanges");
            quads = cube.getMethod("quads");
            vertices = quad.getMethod("vertices");
            normal = quad.getMethod("normal");
            position = vertex.getMethod("position");
            prepBone = renderUtils.getMethod("prepMatrixForBone", PoseStack.class, azBone);
            cubeToPivot = renderUtils.getMethod("translateToPivotPoint", PoseStack.class, cube);
            rotateCube = renderUtils.getMethod("rotateMatrixAroundCube", PoseStack.class, cube);
            cubeFromPivot = renderUtils.getMethod("translateAwayFromPivotPoint",
                PoseStack.class, cube);
            fixFlatCube = renderUtils.getMethod("fixInvertedFlatCube", cube, Vector3f.class);
            modelCacheInstance = modelCache.getMethod("getInstance");
            cachedModel = modelCache.getMethod("getNullable", ResourceLocation.class);
        }

        Object cachedModel(ResourceLocation modelLocation) throws ReflectiveOperationException {
            Object cache = modelCacheInstance.invoke(null);
            // A missing cache instance gives null, the same as a model that is not cached.
            return cache == null ? null : cachedModel.invoke(cache, modelLocation);
        }

        /**
         * Source and copy bones are paired by their key in the two bone maps. The bind pose is
         * read from the source bone, and the parent link is rebuilt by searching the source map
         * for the bone identical to the source parent and taking the copy stored under its key.
         * This search is linear for each bone. A bone whose parent is not in the source map gets a
         * null parent.
         */
        CleanModel cleanCopy(Object source) throws ReflectiveOperationException {
            if (source == null) return null;
            Object copyObject = modelDeepCopy.invoke(source);
            if (copyObject == null) return null;

            Object sourceBones = bonesByName.invoke(source);
            Object copyBones = bonesByName.invoke(copyObject);
            if (!(sourceBones instanceof Map<?, ?> rawSourceBones)
                || !(copyBones instanceof Map<?, ?> rawCopyBones)) {
                return null;
            }

            Map<Object, Object> cleanParents = new IdentityHashMap<>();
            for (Map.Entry<?, ?> entry : rawCopyBones.entrySet()) {
                Object copy = entry.getValue();
                Object original = rawSourceBones.get(entry.getKey());
                // Bones present in only one map are skipped and get no parent entry, so an
                // ancestor walk that reaches them simply stops there.
                if (copy == null || original == null) continue;
                Object bindPose = initialSnapshot.invoke(original);
                // A bone without an initial snapshot makes the whole model unusable for capture.
                if (bindPose == null) throw new CaptureRejected();

                // Restore the bind pose from the source bone's initial snapshot.
                setPosX.invoke(copy, number(snapshotPosX.invoke(bindPose)));
                setPosY.invoke(copy, number(snapshotPosY.invoke(bindPose)));
                setPosZ.invoke(copy, number(snapshotPosZ.invoke(bindPose)));
                setRotX.invoke(copy, number(snapshotRotX.invoke(bindPose)));
                setRotY.invoke(copy, number(snapshotRotY.invoke(bindPose)));
                setRotZ.invoke(copy, number(snapshotRotZ.invoke(bindPose)));
                setScaleX.invoke(copy, number(snapshotScaleX.invoke(bindPose)));
                setScaleY.invoke(copy, number(snapshotScaleY.invoke(bindPose)));
                setScaleZ.invoke(copy, number(snapshotScaleZ.invoke(bindPose)));
                // Clears the hidden, children-hidden and LOD-hidden flags on every copied bone, so
                // visibility set during live rendering does not carry into the capture.
                setHidden.invoke(copy, false);
                setChildrenHidden.invoke(copy, false);
                setLodHidden.invoke(copy, false);
                resetStateChanges.invoke(copy);

                Object sourceParent = parent.invoke(original);
                Object cleanParent = null;
                if (sourceParent != null) {
                    for (Map.Entry<?, ?> parentEntry : rawSourceBones.entrySet()) {
                        if (parentEntry.getValue() == sourceParent) {
                            cleanParent = rawCopyBones.get(parentEntry.getKey());
                            break;
                        }
                    }
                }
                cleanParents.put(copy, cleanParent);
            }
            return new CleanModel(copyObject, cleanParents);
        }

        /**
         * A result that is not a List becomes an empty list, so the walk adds nothing from it.
         */
        List<?> cubes(Object bone) throws ReflectiveOperationException {
            return list(cubes.invoke(bone));
        }

        List<?> childBones(Object bone) throws ReflectiveOperationException {
            return list(childBones.invoke(bone));
        }

        Object parent(Object bone) throws ReflectiveOperationException {
            return parent.invoke(bone);
        }

        boolean hidden(Object bone) throws ReflectiveOperationException {
            // A null or non-Boolean result counts as false.
            return Boolean.TRUE.equals(hidden.invoke(bone));
        }

        boolean hidesChildren(Object bone) throws ReflectiveOperationException {
            return Boolean.TRUE.equals(hidesChildren.invoke(bone));
        }

        boolean shouldNeverRender(Object bone) throws ReflectiveOperationException {
            return Boolean.TRUE.equals(neverRender.invoke(bone));
        }

        void makeRootVisible(Object bone) throws ReflectiveOperationException {
            setHidden.invoke(bone, false);
            setChildrenHidden.invoke(bone, false);
        }

        Object[] quads(Object cube) throws ReflectiveOperationException {
            // Copies any array, primitive ones included, into an Object array. Array.get boxes
            // each element as it goes.
            return array(quads.invoke(cube));
        }

        Object[] vertices(Object quad) throws ReflectiveOperationException {
            return array(vertices.invoke(quad));
        }

        Vector3f normal(Object quad) throws ReflectiveOperationException {
            Object value = normal.invoke(quad);
            // Any value that is not a Vector3f becomes null, and captureCube then skips the quad.
            return value instanceof Vector3f vector ? vector : null;
        }

        Vector3f position(Object vertex) throws ReflectiveOperationException {
            Object value = position.invoke(vertex);
            // A null here makes captureCube reject the whole capture.
            return value instanceof Vector3f vector ? vector : null;
        }

        void prepMatrixForBone(PoseStack pose, Object bone)
            throws ReflectiveOperationException {
            // Static utility call, and the null target is ignored for static methods.
            prepBone.invoke(null, pose, bone);
        }

        void prepMatrixForCube(PoseStack pose, Object cube)
            throws ReflectiveOperationException {
            // The order matters: translate to the pivot, rotate, then translate back, matching the
            // three utility calls.
            cubeToPivot.invoke(null, pose, cube);
            rotateCube.invoke(null, pose, cube);
            cubeFromPivot.invoke(null, pose, cube);
        }

        void fixInvertedFlatCube(Object cube, Vector3f normal)
            throws ReflectiveOperationException {
            fixFlatCube.invoke(null, cube, normal);
        }

        /**
         * Unlike the other accessors, this resolves the method by name on each call instead of
         * using a cached handle.
         */
        float floatValue(Object target, String methodName)
            throws ReflectiveOperationException {
            Object value = AzureArmorCapture.invoke(target, methodName);
            if (value instanceof Number number) return number.floatValue();
            throw new CaptureRejected();
        }

        private static float number(Object value) {
            // Null and non-numeric snapshot values reject the capture rather than being treated as
            // zero.
            if (value instanceof Number number) return number.floatValue();
            throw new CaptureRejected();
        }

        private static List<?> list(Object value) {
            return value instanceof List<?> list ? list : List.of();
        }

        private static Object[] array(Object value) {
            // Null or non-array results become an empty array, so the loops over them do nothing.
            if (value == null || !value.getClass().isArray()) return new Object[0];
            int length = Array.getLength(value);
            Object[] result = new Object[length];
            for (int i = 0; i < length; i++) result[i] = Array.get(value, i);
            return result;
        }
    }

    /**
     * Marks malformed model data. Returning this from fillInStackTrace skips recording a stack
     * trace, which keeps throwing it cheap during the walk, and capture catches it as a
     * RuntimeException.
     */
    private static final class CaptureRejected extends RuntimeException {
        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }
}
