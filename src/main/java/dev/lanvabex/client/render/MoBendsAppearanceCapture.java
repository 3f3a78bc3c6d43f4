/*
 * Captures a corpse appearance from MoBends's own part tree when that library is loaded and
 * animating the entity. The six biped role parts come reflectively from the entity's mutator.
 * Every part reachable from them has its rotation reset and its child list recorded, the role
 * parts are detached from their parents, and each role is rendered alone into a mesh under one
 * shared vertex budget. A finally block puts every rotation and child list back, so the live model
 * is left as found whether capture succeeds or fails.
 */
package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.lanvabex.LanvaBex;
import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Optional direct-topology capture for MoBends's native role models. */
public final class MoBendsAppearanceCapture {
    /**
     * Set once a MoBends class lookup fails and never cleared, so every later call returns null
     * before any reflection.
     */
    private static boolean missing;

    private MoBendsAppearanceCapture() {
    }

    public static CorpseAppearance capture(SpawnCorpsePacket packet, LivingEntity entity,
            LivingEntityRenderer<?, ?> renderer) {
        if (missing || entity == null || renderer == null) {
            return null;
        }
        // Declared outside the try so the finally block can undo whatever changed before a
        // failure; rotationField stays null if the failure came before its lookup, which skips the
        // rotation restore.
        IdentityHashMap<Object, Object> rotations = new IdentityHashMap<>();
        IdentityHashMap<List<Object>, List<Object>> childLists = new IdentityHashMap<>();
        Field rotationField = null;
        try {
            String base = "goblinbob.mobends.";
            Class<?> api = Class.forName(base + "api.skeleton.MoBendsAPI");
            if (!Boolean.TRUE.equals(api.getMethod("isAnimated", LivingEntity.class)
                    .invoke(null, entity))) {
                return null;
            }
            Class<?> registryClass = Class.forName(base + "core.bender.EntityBenderRegistry");
            Object registry = registryClass.getField("instance").get(null);
            Object bender = registryClass.getMethod("getForEntity", LivingEntity.class)
                    .invoke(registry, entity);
            if (bender == null) {
                return null;
            }
            Object mutator = bender.getClass().getMethod("getMutator", LivingEntityRenderer.class)
                    .invoke(bender, renderer);
            if (mutator == null) {
                return null;
            }
            // Only biped mutators are handled, because the six role getters are looked up on the
            // mutator by name.
            if (!Class.forName(base + "standard.mutators.BipedMutator").isInstance(mutator)) {
                return null;
            }
            // The order matters: meshes 0 to 5 follow it, and the visual takes 0 as the head and 1
            // to 5 as body, left arm, right arm, left leg and right leg.
            String[] names = {"Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg"};
            Object[] parts = new Object[names.length];
            for (int index = 0; index < names.length; index++) {
                parts[index] = mutator.getClass().getMethod("get" + names[index]).invoke(mutator);
                if (parts[index] == null) {
                    return null;
                }
            }
            Class<?> partClass = Class.forName(base + "core.client.model.BendsModelPart");
            rotationField = partClass.getField("rotation");
            Method getChildren = partClass.getMethod("getChildren");
            ArrayDeque<Object> stack = new ArrayDeque<>();
            Collections.addAll(stack, parts);
            // Without an identity-based visited set, a part reached twice would be reset again and
            // its saved rotation overwritten with the fresh default.
            Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            // Reset every reachable part's rotation, remembering the old values and child lists.
            while (!stack.isEmpty()) {
                Object part = stack.removeFirst();
                if (!visited.add(part)) {
                    continue;
                }
                Object oldRotation = rotationField.get(part);
                rotations.put(part, oldRotation);
                // The replacement rotation comes from the rotation type's public no-argument
                // constructor.
                rotationField.set(part, rotationField.getType().getConstructor().newInstance());
                @SuppressWarnings("unchecked")
                List<Object> children = (List<Object>) getChildren.invoke(part);
                // Keyed by the identity of the live list, with a copy as the value to restore
                // from.
                childLists.put(children, new ArrayList<>(children));
                stack.addAll(children);
            }
            // Detach role parts from their parents so each role is recorded on its own.
            Set<Object> exportedRoots = Collections.newSetFromMap(new IdentityHashMap<>());
            Collections.addAll(exportedRoots, parts);
            for (List<Object> children : childLists.keySet()) {
                children.removeIf(exportedRoots::contains);
            }
            Method render = partClass.getMethod("render", PoseStack.class, VertexConsumer.class,
                    int.class, int.class, int.class);
            ArticulatedPartMesh[] meshes = new ArticulatedPartMesh[6];
            // The same one-element array goes to every recorder, so all six roles draw on one
            // 50,000 budget rather than one each.
            int[] remainingVertices = {50_000};
            for (int index = 0; index < parts.length; index++) {
                ArticulatedPartMesh.Recorder recorder =
                        new ArticulatedPartMesh.Recorder(remainingVertices);
                render.invoke(parts[index], new PoseStack(), recorder, 0, 0, -1);
                // Overflow, or a role with no volume, abandons the whole capture; the empty-role
                // warning is logged only when the corpsebound.clientQa system property is true.
                if (recorder.overflowed()) {
                    return null;
                }
                meshes[index] = recorder.finish();
                if (!meshes[index].hasVolume()) {
                    if (Boolean.getBoolean("corpsebound.clientQa")) {
                        LanvaBex.LOGGER.warn("Empty native Bends role {}", names[index]);
                    }
                    return null;
                }
            }
            ResourceLocation texture = HumanoidAppearanceCapture.captureTexture(entity, renderer);
            if (texture == null) {
                return null;
            }
            // The hat slot gets an empty mesh from a zero-length packed array, since none of the
            // six roles is a hat; the intrinsic scale comes from
            // LivingRendererScaleCapture.combined with factor 1.
            CapturedHumanoidVisual visual = new CapturedHumanoidVisual(
                    texture, renderer.m_7200_().m_103119_(texture), meshes[0],
                    ArticulatedPartMesh.fromPacked(new float[0]), meshes[1], meshes[2],
                    meshes[3], meshes[4], meshes[5])
                    .withIntrinsicScale(LivingRendererScaleCapture.combined(entity, renderer, 1F));
            return new CorpseAppearance(texture, false, packet.mainArmLeft(),
                    true, true, true, true, true, true, entity, packet.headItem(),
                    packet.chestItem(), packet.legsItem(), packet.feetItem(),
                    packet.mainHandItem(), packet.offhandItem(), visual, null, null);
        } catch (ClassNotFoundException absent) {
            // A missing MoBends class disables this capture for the life of the class.
            missing = true;
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            if (Boolean.getBoolean("corpsebound.clientQa")) {
                LanvaBex.LOGGER.warn("Native Bends capture failed", exception);
            }
            return null;
        } finally {
            // Clearing and refilling each child list from its copy also returns the detached role
            // parts to their parents.
            for (Map.Entry<List<Object>, List<Object>> entry : childLists.entrySet()) {
                entry.getKey().clear();
                entry.getKey().addAll(entry.getValue());
            }
            if (rotationField != null) {
                for (Map.Entry<Object, Object> entry : rotations.entrySet()) {
                    // An access failure on one part is swallowed so the remaining rotations are
                    // still restored.
                    try {
                        rotationField.set(entry.getKey(), entry.getValue());
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
    }
}
