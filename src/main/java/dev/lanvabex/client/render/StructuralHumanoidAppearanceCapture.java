/*
 * Builds a corpse appearance from a living entity's renderer by finding seven humanoid limbs in
 * its model and turning each limb into a mesh. It gives up if any of the six required limbs is
 * missing, is shared with another limb, or lies inside another limb's part stream. Limbs are
 * looked up first through public ModelPart fields whose names match an alias after normalizing,
 * then through named children of a hierarchical model's root. Before any mesh is taken, every part
 * reachable from the limbs is saved and then passed through m_233569_. The finally block puts
 * every saved part back, so the live model returns to its saved state even when capture fails.
 */
package dev.lanvabex.client.render;

import dev.lanvabex.client.CorpseAppearance;
import dev.lanvabex.network.SpawnCorpsePacket;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Builds the dynamic humanoid corpse only when every required limb is a
 * distinct, independent part of the renderer's model tree. Otherwise no
 * appearance is produced.
 */
public final class StructuralHumanoidAppearanceCapture {
    /**
     * One shared vertex ceiling for all seven snapshots together, not for each limb.
     */
    private static final int MAX_CAPTURED_VERTICES = 50_000;

    /**
     * Field names are compared after normalize, so 'left_arm', 'leftArm' and 'LeftArm' are equal;
     * the hierarchical fallback tries each alias verbatim in array order, which is why several
     * spellings are listed.
     */
    private static final String[] HEAD = {"head"};
    private static final String[] HAT = {"hat", "headwear", "head_layer", "headlayer"};
    private static final String[] BODY = {"body", "torso", "chest"};
    private static final String[] LEFT_ARM = {"leftArm", "left_arm", "arm_left", "leftarm"};
    private static final String[] RIGHT_ARM = {"rightArm", "right_arm", "arm_right", "rightarm"};
    private static final String[] LEFT_LEG = {"leftLeg", "left_leg", "leg_left", "leftleg"};
    private static final String[] RIGHT_LEG = {"rightLeg", "right_leg", "leg_right", "rightleg"};

    private StructuralHumanoidAppearanceCapture() {}

    public static CorpseAppearance capture(
            SpawnCorpsePacket packet, LivingEntity entity, LivingEntityRenderer<?, ?> renderer) {
        if (packet == null || entity == null || renderer == null) return null;
        EntityModel<?> model;
        ResourceLocation texture;
        RenderType renderType;
        // Any runtime failure while getting the model, texture or render type means no appearance
        // rather than a thrown exception.
        try {
            model = renderer.m_7200_();
            texture = HumanoidAppearanceCapture.captureTexture(entity, renderer);
            renderType = texture == null ? null : model.m_103119_(texture);
        } catch (RuntimeException ignored) {
            return null;
        }
        if (model == null || texture == null || renderType == null) return null;

        ModelPart head = findPart(model, HEAD);
        ModelPart hat = findPart(model, HAT);
        ModelPart body = findPart(model, BODY);
        ModelPart leftArm = findPart(model, LEFT_ARM);
        ModelPart rightArm = findPart(model, RIGHT_ARM);
        ModelPart leftLeg = findPart(model, LEFT_LEG);
        ModelPart rightLeg = findPart(model, RIGHT_LEG);
        // The hat is kept out of the required set because it may be absent or may sit in a
        // required part's tree, so it is checked separately below.
        ModelPart[] requiredParts = {head, body, leftArm, rightArm, leftLeg, rightLeg};
        if (!independent(requiredParts)) return null;
        // A hat that is itself a required part, or is found in one of their part streams, would
        // otherwise be snapshotted a second time, so it is dropped.
        if (hat != null && (contains(requiredParts, hat) || containsDescendant(requiredParts, hat))) hat = null;

        // Saved before neutralize so that the finally block can restore the pose, scale and
        // visibility of every part touched; saveTrees dedupes by identity, so a part reached twice
        // is saved once.
        List<PartState> savedState = saveTrees(requiredParts, hat);
        try {
            neutralize(savedState);
            // A one-element array lets all seven snapshot calls share a single budget of 50,000
            // vertices.
            int[] capturedVertices = new int[] {MAX_CAPTURED_VERTICES};
            ArticulatedPartMesh headMesh = ArticulatedPartMesh.snapshot(head, capturedVertices);
            // A missing hat becomes an empty packed mesh instead of null, so the null check below
            // only trips when a snapshot itself returns null.
            ArticulatedPartMesh hatMesh =
                    hat == null ? ArticulatedPartMesh.fromPacked(new float[0]) : ArticulatedPartMesh.snapshot(hat, capturedVertices);
            ArticulatedPartMesh bodyMesh = ArticulatedPartMesh.snapshot(body, capturedVertices);
            ArticulatedPartMesh leftArmMesh = ArticulatedPartMesh.snapshot(leftArm, capturedVertices);
            ArticulatedPartMesh rightArmMesh = ArticulatedPartMesh.snapshot(rightArm, capturedVertices);
            ArticulatedPartMesh leftLegMesh = ArticulatedPartMesh.snapshot(leftLeg, capturedVertices);
            ArticulatedPartMesh rightLegMesh = ArticulatedPartMesh.snapshot(rightLeg, capturedVertices);
            // Any null snapshot aborts the whole capture; the finally block still restores the
            // model.
            if (headMesh == null
                    || hatMesh == null
                    || bodyMesh == null
                    || leftArmMesh == null
                    || rightArmMesh == null
                    || leftLegMesh == null
                    || rightLegMesh == null) return null;
            // When the head has no volume but the hat does, the hat mesh takes the head slot and
            // the hat slot is emptied, so the same geometry is not drawn twice.
            if (!headMesh.hasVolume() && hatMesh.hasVolume()) {
                headMesh = hatMesh;
                hatMesh = ArticulatedPartMesh.fromPacked(new float[0]);
            }
            // The hat is optional; every other part must have volume.
            if (!headMesh.hasVolume()
                    || !bodyMesh.hasVolume()
                    || !leftArmMesh.hasVolume()
                    || !rightArmMesh.hasVolume()
                    || !leftLegMesh.hasVolume()
                    || !rightLegMesh.hasVolume()) return null;
            CapturedHumanoidVisual visual = new CapturedHumanoidVisual(
                            texture,
                            renderType,
                            headMesh,
                            hatMesh,
                            bodyMesh,
                            leftArmMesh,
                            rightArmMesh,
                            leftLegMesh,
                            rightLegMesh)
                    .withIntrinsicScale(LivingRendererScaleCapture.combined(entity, renderer, 1.0F));
            // Main-arm side and all six equipment stacks come from the packet, not from the live
            // entity.
            return new CorpseAppearance(
                    texture,
                    false,
                    packet.mainArmLeft(),
                    true,
                    true,
                    true,
                    true,
                    true,
                    true,
                    entity,
                    packet.headItem(),
                    packet.chestItem(),
                    packet.legsItem(),
                    packet.feetItem(),
                    packet.mainHandItem(),
                    packet.offhandItem(),
                    visual,
                    null,
                    null);
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            // Runs after success, after the early null return and after exceptions, so the
            // renderer's model is not left in its neutralized state.
            restore(savedState);
        }
    }

    /**
     * Returns the first non-null public ModelPart field of the model's runtime class whose name
     * normalizes to an alias; getFields also includes inherited public fields. Failing that, for a
     * HierarchicalModel it returns the first m_171324_ lookup on the root that does not throw,
     * trying the aliases in order.
     */
    private static ModelPart findPart(EntityModel<?> model, String[] aliases) {
        for (Field field : model.getClass().getFields()) {
            if (!Modifier.isPublic(field.getModifiers())
                    || !ModelPart.class.isAssignableFrom(field.getType())
                    || !matches(field.getName(), aliases)) continue;
            try {
                Object value = field.get(model);
                // A null value or a field that cannot be read is skipped, and the search moves to
                // the next field.
                if (value instanceof ModelPart part) return part;
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
        if (model instanceof HierarchicalModel<?> hierarchical) {
            ModelPart root;
            try {
                root = hierarchical.m_142109_();
            } catch (RuntimeException ignored) {
                return null;
            }
            for (String alias : aliases) {
                try {
                    // A lookup that throws moves on to the next alias.
                    return root.m_171324_(alias);
                } catch (RuntimeException ignored) {
                }
            }
        }
        return null;
    }

    private static boolean matches(String candidate, String[] aliases) {
        String normalized = normalize(candidate);
        for (String alias : aliases) if (normalized.equals(normalize(alias))) return true;
        return false;
    }

    /**
     * Removes underscores and hyphens and lower-cases with Locale.ROOT, so 'Left_Arm' becomes
     * 'leftarm' whatever the system locale is.
     */
    private static String normalize(String value) {
        return value.replace("_", "").replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Fails if any part is null or appears twice by identity, or if any part's m_171331_ stream
     * contains another required part; root != other keeps a part from being tested against itself.
     */
    private static boolean independent(ModelPart[] roots) {
        Map<ModelPart, Boolean> distinct = new IdentityHashMap<>();
        for (ModelPart root : roots) {
            if (root == null || distinct.put(root, Boolean.TRUE) != null) return false;
        }
        for (ModelPart root : roots) {
            for (ModelPart other : roots) {
                if (root != other && root.m_171331_().anyMatch(part -> part == other)) return false;
            }
        }
        return true;
    }

    private static boolean contains(ModelPart[] roots, ModelPart candidate) {
        for (ModelPart root : roots) if (root == candidate) return true;
        return false;
    }

    /**
     * Expects non-null roots, which independent has already checked before this runs.
     */
    private static boolean containsDescendant(ModelPart[] roots, ModelPart candidate) {
        for (ModelPart root : roots) if (root.m_171331_().anyMatch(part -> part == candidate)) return true;
        return false;
    }

    /**
     * The identity map saves each part only once even when trees overlap, such as a hat whose
     * stream includes a required part; the optional tree is added last.
     */
    private static List<PartState> saveTrees(ModelPart[] roots, ModelPart optional) {
        Map<ModelPart, Boolean> seen = new IdentityHashMap<>();
        List<PartState> states = new ArrayList<>();
        for (ModelPart root : roots) addTree(root, seen, states);
        if (optional != null) addTree(optional, seen, states);
        return states;
    }

    private static void addTree(ModelPart root, Map<ModelPart, Boolean> seen, List<PartState> states) {
        root.m_171331_().forEach(part -> {
            if (seen.put(part, Boolean.TRUE) == null) states.add(PartState.capture(part));
        });
    }

    /**
     * Calls m_233569_ on each saved part, then writes back the saved scale, visibility and
     * skip-draw values, so only the rest of each part's state stays as m_233569_ left it until
     * restore.
     */
    private static void neutralize(List<PartState> states) {
        for (PartState state : states) {
            state.part.m_233569_();
            state.part.f_233553_ = state.xScale;
            state.part.f_233554_ = state.yScale;
            state.part.f_233555_ = state.zScale;
            state.part.f_104207_ = state.visible;
            state.part.f_233556_ = state.skipDraw;
        }
    }

    /**
     * Each part is restored inside its own try, so one failure does not stop the other parts from
     * getting their saved state back.
     */
    private static void restore(List<PartState> states) {
        for (PartState state : states) {
            try {
                state.restore();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Holds exactly the fields that neutralize can change: the pose from m_171308_, the three
     * scale floats, visibility and skip-draw.
     */
    private record PartState(
            ModelPart part, PartPose pose, float xScale, float yScale, float zScale, boolean visible, boolean skipDraw) {
        private static PartState capture(ModelPart part) {
            return new PartState(
                    part,
                    part.m_171308_(),
                    part.f_233553_,
                    part.f_233554_,
                    part.f_233555_,
                    part.f_104207_,
                    part.f_233556_);
        }

        private void restore() {
            part.m_171322_(pose);
            part.f_233553_ = xScale;
            part.f_233554_ = yScale;
            part.f_233555_ = zScale;
            part.f_104207_ = visible;
            part.f_233556_ = skipDraw;
        }
    }
}
