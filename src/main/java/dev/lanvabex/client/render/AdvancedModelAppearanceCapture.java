/*
 * Builds a corpse appearance from a renderer whose model exposes its parts as public fields, using
 * reflection throughout. It walks every part reachable from the model's fields through
 * childModels, saving each part's settable float and boolean fields and each child list. It then
 * resets the pose, unhooks the six roots from every child list and renders each root into its own
 * mesh under one shared vertex budget. The meshes, texture and packet items go into a
 * CapturedHumanoidVisual and CorpseAppearance, and the finally block puts child lists and saved
 * field values back whichever way the capture ends.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Captures articulated humanoid models that expose their parts through
 * public fields.
 *
 * <p>The model is reset to its default pose, the six root parts are detached
 * from their parents' child lists and each is recorded into its own mesh.
 * Afterwards all recorded animation fields and child lists are restored.
 * Any reflection failure makes the capture return null.
 */
public final class AdvancedModelAppearanceCapture {
    private AdvancedModelAppearanceCapture() {
    }

    public static CorpseAppearance capture(
            SpawnCorpsePacket packet, LivingEntity entity,
            LivingEntityRenderer<?, ?> renderer) {
        if (packet == null || entity == null || renderer == null) return null;
        Object model = renderer.m_7200_();
        // Maps each visited part, by identity, to the values its fields held before the reset, so
        // the finally block can write them back.
        IdentityHashMap<Object, Map<Field, Object>> values =
                new IdentityHashMap<>();
        // Maps each live childModels list to a copy of its original contents, so the root removals
        // below can be undone.
        IdentityHashMap<List<Object>, List<Object>> children =
                new IdentityHashMap<>();
        try {
            // Looked up before any state is saved or changed, so a model without
            // resetToDefaultPose returns null with nothing to restore.
            Method reset = model.getClass().getMethod("resetToDefaultPose");
            // Each row lists candidate field names for one root slot, tried left to right; the
            // slot index becomes the index of that root's mesh below.
            String[][] names = {
                    {"headJoint", "head"}, {"waist", "body", "chest"},
                    {"armLeftJoint", "shoulderLeftJoint", "leftArm",
                            "armLeft1", "armLeft"},
                    {"armRightJoint", "shoulderRightJoint", "rightArm",
                            "armRight1", "armRight"},
                    {"legLeftJoint", "thighLeftJoint", "leftLeg",
                            "legLeft1", "legLeft"},
                    {"legRightJoint", "thighRightJoint", "rightLeg",
                            "legRight1", "legRight"}};
            Object[] roots = new Object[names.length];
            for (int index = 0; index < names.length; index++) {
                // A missing field is skipped, and a field holding null leaves the slot null so the
                // next name is tried; for example, if armLeftJoint is absent and shoulderLeftJoint
                // holds a part, that part fills slot 2.
                for (String name : names[index]) {
                    try {
                        roots[index] = model.getClass().getField(name)
                                .get(model);
                    } catch (NoSuchFieldException ignored) {
                        continue;
                    }
                    if (roots[index] != null) break;
                }
                if (roots[index] == null) return null;
            }
            Set<Object> rootSet =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            Collections.addAll(rootSet, roots);
            // The identity set shrinks below six if two slots resolved to the same object, so
            // every slot must hold a distinct part.
            if (rootSet.size() != roots.length) return null;
            ArrayDeque<Object> queue = new ArrayDeque<>();
            // Seeds a breadth-first walk with every non-static public model field whose value
            // passes hasPartContract.
            for (Field field : model.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object value = field.get(model);
                if (value != null && hasPartContract(value)) queue.add(value);
            }
            while (!queue.isEmpty()) {
                Object part = queue.removeFirst();
                // Identity check means parts shared by several lists, or reachable through a
                // cycle, are saved only once.
                if (values.containsKey(part)) continue;
                LinkedHashMap<Field, Object> fields = new LinkedHashMap<>();
                values.put(part, fields);
                for (Field field : part.getClass().getFields()) {
                    Class<?> type = field.getType();
                    // Only non-static, non-final float and boolean fields are recorded, so fields
                    // of any other type are neither saved nor restored.
                    if (Modifier.isStatic(field.getModifiers())
                            || Modifier.isFinal(field.getModifiers())
                            || (type != Float.TYPE && type != Boolean.TYPE)) {
                        continue;
                    }
                    fields.put(field, field.get(part));
                }
                // Children are not checked with hasPartContract, so a child without a public
                // childModels field throws here and ends the capture with null.
                Object child = part.getClass().getField("childModels")
                        .get(part);
                if (child != null) {
                    List<Object> list = (List<Object>) child;
                    // The snapshot is taken before any removal, so it holds the order the list had
                    // before capture.
                    children.put(list, new ArrayList<>(list));
                    queue.addAll(list);
                }
            }
            // Runs after every snapshot, so the restore returns parts to their pre-capture values
            // rather than the default pose.
            reset.invoke(model);
            for (List<Object> list : children.keySet()) {
                // Removes each root from every child list, so while one root renders, no other
                // root remains in any childModels list beneath it.
                list.removeIf(rootSet::contains);
            }
            ArticulatedPartMesh[] meshes =
                    new ArticulatedPartMesh[roots.length];
            // One array is handed to all six recorders, so the 50,000 count is shared across the
            // meshes rather than set per part.
            int[] vertexBudget = {50_000};
            for (int index = 0; index < roots.length; index++) {
                Object part = roots[index];
                // A fresh pose per root; when the root has a parent, the parent's getMatrixStack
                // is applied to it before rendering.
                PoseStack pose = new PoseStack();
                Object parent = part.getClass()
                        .getMethod("getParent").invoke(part);
                if (parent != null) {
                    parent.getClass().getMethod(
                            "getMatrixStack", PoseStack.class)
                            .invoke(parent, pose);
                }
                ArticulatedPartMesh.Recorder recorder =
                        new ArticulatedPartMesh.Recorder(vertexBudget);
                // Tries the render taking two ints and four floats, all colour floats 1.0, and
                // falls back to the one taking three ints, the last being -1 with every bit set.
                try {
                    part.getClass().getMethod("render", PoseStack.class,
                                    VertexConsumer.class, int.class,
                                    int.class, float.class, float.class,
                                    float.class, float.class)
                            .invoke(part, pose, recorder, 0, 0,
                                    1.0F, 1.0F, 1.0F, 1.0F);
                } catch (NoSuchMethodException ignored) {
                    part.getClass().getMethod("render", PoseStack.class,
                                    VertexConsumer.class, int.class,
                                    int.class, int.class)
                            .invoke(part, pose, recorder, 0, 0, -1);
                }
                // Running past the shared budget, or a mesh without volume, abandons the whole
                // capture.
                if (recorder.overflowed()) return null;
                meshes[index] = recorder.finish();
                if (!meshes[index].hasVolume()) return null;
            }
            ResourceLocation texture =
                    HumanoidAppearanceCapture.captureTexture(entity, renderer);
            if (texture == null) return null;
            // Slot 0's mesh comes first, a mesh built from an empty array fills the next position,
            // then slots 1 to 5 follow; the scale passed is the combined renderer scale for a base
            // of 1.0.
            CapturedHumanoidVisual visual = new CapturedHumanoidVisual(
                    texture, renderer.m_7200_().m_103119_(texture),
                    meshes[0], ArticulatedPartMesh.fromPacked(new float[0]),
                    meshes[1], meshes[2], meshes[3], meshes[4],
                    meshes[5]).withIntrinsicScale(
                    LivingRendererScaleCapture.combined(
                            entity, renderer, 1.0F));
            return new CorpseAppearance(
                    texture, false, packet.mainArmLeft(), true, true, true,
                    true, true, true, entity, packet.headItem(),
                    packet.chestItem(), packet.legsItem(),
                    packet.feetItem(), packet.mainHandItem(),
                    packet.offhandItem(), visual, null, null);
        } catch (ReflectiveOperationException | RuntimeException
                 | LinkageError unsupported) {
            // Reflection, runtime and linkage failures all become null; the finally block still
            // runs afterwards.
            return null;
        } finally {
            // Child lists are cleared and refilled from their snapshots, which puts detached roots
            // back in their original positions.
            for (Map.Entry<List<Object>, List<Object>> entry
                    : children.entrySet()) {
                entry.getKey().clear();
                entry.getKey().addAll(entry.getValue());
            }
            for (Map.Entry<Object, Map<Field, Object>> entry
                    : values.entrySet()) {
                for (Map.Entry<Field, Object> field
                        : entry.getValue().entrySet()) {
                    try {
                        // Writes each saved value back, undoing the reset; a field that cannot be
                        // set is skipped so the others are still restored.
                        field.getKey().set(entry.getKey(), field.getValue());
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
    }

    /**
     * A value counts as a part when its class has public childModels and rotateAngleX fields;
     * getField also finds public fields that are inherited.
     */
    private static boolean hasPartContract(Object part) {
        try {
            part.getClass().getField("childModels");
            part.getClass().getField("rotateAngleX");
            return true;
        } catch (NoSuchFieldException ignored) {
            return false;
        }
    }
}
