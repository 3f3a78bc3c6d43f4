/*
 * Extends the single-mesh entity visual into a four-legged model: the body mesh becomes the
 * inherited base mesh, and the head and four legs each get a PartBinding, alongside exactly five
 * JointBinding entries. One decoration, itself a quadruped visual without its own decoration, can
 * be attached through withDecoration, and its vertices are added to this one's count.
 * JointBinding.center places a part by rotating its socket with the torso and subtracting its
 * rotated, length-scaled pivot. The overlay render type and decoration are the only fields left
 * unchecked.
 */
package dev.lanvabex.client.render;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CapturedQuadrupedVisual extends CapturedEntityVisual {

    private final ArticulatedPartMesh head;

    private final ArticulatedPartMesh body;

    private final ArticulatedPartMesh leftFrontLeg;

    private final ArticulatedPartMesh rightFrontLeg;

    private final ArticulatedPartMesh leftHindLeg;

    private final ArticulatedPartMesh rightHindLeg;

    /**
     * One binding per part, and all six are required by the constructor.
     */
    private final PartBinding headBinding;

    private final PartBinding bodyBinding;

    private final PartBinding leftFrontBinding;

    private final PartBinding rightFrontBinding;

    private final PartBinding leftHindBinding;

    private final PartBinding rightHindBinding;

    private final RenderType overlayRenderType;

    /**
     * Includes the decoration's vertices, unlike the inherited count, which covers only the body
     * mesh.
     */
    private final int vertexCount;

    private final List<JointBinding> joints;
    /**
     * Null when undecorated; only withDecoration sets it, and it never carries a further
     * decoration.
     */
    private final CapturedQuadrupedVisual decoration;

    CapturedQuadrupedVisual(
        ResourceLocation texture,
        RenderType renderType,
        RenderType overlayRenderType,
        float modelScale,
        ArticulatedPartMesh head,
        ArticulatedPartMesh body,
        ArticulatedPartMesh leftFrontLeg,
        ArticulatedPartMesh rightFrontLeg,
        ArticulatedPartMesh leftHindLeg,
        ArticulatedPartMesh rightHindLeg,
        PartBinding headBinding,
        PartBinding bodyBinding,
        PartBinding leftFrontBinding,
        PartBinding rightFrontBinding,
        PartBinding leftHindBinding,
        PartBinding rightHindBinding,
        List<JointBinding> joints) {
        this(
            texture,
            renderType,
            overlayRenderType,
            modelScale,
            head,
            body,
            leftFrontLeg,
            rightFrontLeg,
            leftHindLeg,
            rightHindLeg,
            headBinding,
            bodyBinding,
            leftFrontBinding,
            rightFrontBinding,
            leftHindBinding,
            rightHindBinding,
            joints,
            null);
    }

    private CapturedQuadrupedVisual(
        ResourceLocation texture,
        RenderType renderType,
        RenderType overlayRenderType,
        float modelScale,
        ArticulatedPartMesh head,
        ArticulatedPartMesh body,
        ArticulatedPartMesh leftFrontLeg,
        ArticulatedPartMesh rightFrontLeg,
        ArticulatedPartMesh leftHindLeg,
        ArticulatedPartMesh rightHindLeg,
        PartBinding headBinding,
        PartBinding bodyBinding,
        PartBinding leftFrontBinding,
        PartBinding rightFrontBinding,
        PartBinding leftHindBinding,
        PartBinding rightHindBinding,
        List<JointBinding> joints,
        CapturedQuadrupedVisual decoration) {
        // The body is checked before the super call uses it as the base mesh; the superclass
        // checks texture and render type and throws for a non-finite or non-positive scale.
        super(texture, renderType, Objects.requireNonNull(body, "body"), modelScale);
        this.head = Objects.requireNonNull(head, "head");
        this.body = body;
        this.leftFrontLeg = Objects.requireNonNull(leftFrontLeg, "leftFrontLeg");
        this.rightFrontLeg = Objects.requireNonNull(rightFrontLeg, "rightFrontLeg");
        this.leftHindLeg = Objects.requireNonNull(leftHindLeg, "leftHindLeg");
        this.rightHindLeg = Objects.requireNonNull(rightHindLeg, "rightHindLeg");
        this.headBinding = Objects.requireNonNull(headBinding, "headBinding");
        this.bodyBinding = Objects.requireNonNull(bodyBinding, "bodyBinding");
        this.leftFrontBinding = Objects.requireNonNull(leftFrontBinding, "leftFrontBinding");
        this.rightFrontBinding = Objects.requireNonNull(rightFrontBinding, "rightFrontBinding");
        this.leftHindBinding = Objects.requireNonNull(leftHindBinding, "leftHindBinding");
        this.rightHindBinding = Objects.requireNonNull(rightHindBinding, "rightHindBinding");
        // List.copyOf rejects a null list or null entries and fixes the order, so joint(index)
        // reads the same five entries for the object's lifetime.
        this.joints = List.copyOf(joints);
        if (this.joints.size() != 5) {
            throw new IllegalArgumentException("Five quadruped joints required");
        }
        // Not checked, so overlayRenderType() may return null.
        this.overlayRenderType = overlayRenderType;
        this.decoration = decoration;
        // Six parts plus one level of decoration, by plain int addition; e.g. six parts of 24
        // vertices (144) plus a 144-vertex decoration give 288.
        this.vertexCount = head.vertexCount()
            + body.vertexCount()
            + leftFrontLeg.vertexCount()
            + rightFrontLeg.vertexCount()
            + leftHindLeg.vertexCount()
            + rightHindLeg.vertexCount()
            + (decoration == null ? 0 : decoration.vertexCount());
    }

    /**
     * Returns this unchanged when the decoration is null, already has its own decoration, or would
     * push the combined count past 50000; e.g. 30000 plus 25000 is refused, while 30000 plus 20000
     * is accepted. The sum is taken in long so it cannot wrap before the comparison.
     */
    CapturedQuadrupedVisual withDecoration(CapturedQuadrupedVisual decoration) {
        if (decoration == null
            || decoration.decoration != null
            || (long) vertexCount + decoration.vertexCount > 50000L) {
            return this;
        }
        // Rebuilds with the same parts, bindings and joints but the new decoration, which replaces
        // any decoration this object already holds.
        return new CapturedQuadrupedVisual(texture(), renderType(),
            overlayRenderType, modelScale(), head, body, leftFrontLeg, rightFrontLeg,
            leftHindLeg, rightHindLeg, headBinding, bodyBinding, leftFrontBinding,
            rightFrontBinding, leftHindBinding, rightHindBinding, joints, decoration);
    }

    CapturedQuadrupedVisual decoration() {
        return decoration;
    }

    @Override
    public int vertexCount() {
        return vertexCount;
    }

    /**
     * True here, while the base class returns false.
     */
    @Override
    public boolean supportsDetachedHead() {
        return true;
    }

    ArticulatedPartMesh head() {
        return head;
    }

    ArticulatedPartMesh body() {
        return body;
    }

    ArticulatedPartMesh leftFrontLeg() {
        return leftFrontLeg;
    }

    ArticulatedPartMesh rightFrontLeg() {
        return rightFrontLeg;
    }

    ArticulatedPartMesh leftHindLeg() {
        return leftHindLeg;
    }

    ArticulatedPartMesh rightHindLeg() {
        return rightHindLeg;
    }

    PartBinding headBinding() {
        return headBinding;
    }

    PartBinding bodyBinding() {
        return bodyBinding;
    }

    PartBinding leftFrontBinding() {
        return leftFrontBinding;
    }

    PartBinding rightFrontBinding() {
        return rightFrontBinding;
    }

    PartBinding leftHindBinding() {
        return leftHindBinding;
    }

    PartBinding rightHindBinding() {
        return rightHindBinding;
    }

    RenderType overlayRenderType() {
        return overlayRenderType;
    }

    /**
     * Valid indexes are 0 to 4; any other index throws IndexOutOfBoundsException from the list.
     */
    JointBinding joint(int index) {
        return joints.get(index);
    }

    /**
     * Socket is a point in the torso's frame and pivot a point in the part's frame, as center()
     * uses them; the compact constructor rejects NaN or infinity in any of the six values.
     */
    record JointBinding(
        float socketX,
        float socketY,
        float socketZ,
        float pivotX,
        float pivotY,
        float pivotZ) {
        JointBinding {
            for (float value : new float[]{socketX, socketY, socketZ, pivotX, pivotY, pivotZ}) {
                if (!Float.isFinite(value)) {
                    throw new IllegalArgumentException("Invalid quadruped socket");
                }
            }
        }

        Vector3f center(
            Vector3f torso,
            Quaternionf torsoRotation,
            Quaternionf partRotation,
            float lengthScale) {
            // Rotates the socket by the torso rotation and adds the torso position, then subtracts
            // the pivot rotated by the part rotation, with only its Y scaled by lengthScale; e.g.
            // socket (0,1,0), pivot (0,2,0), identity rotations, torso at the origin and
            // lengthScale 0.5 give (0,1,0) minus (0,1,0), which is (0,0,0). New vectors carry the
            // math, so the arguments are not modified.
            return new Vector3f(socketX, socketY, socketZ).rotate(torsoRotation).add(torso).sub(
                new Vector3f(pivotX, pivotY * lengthScale, pivotZ).rotate(partRotation));
        }
    }

    /**
     * All offsets must be finite and restLength finite and strictly positive, or construction
     * throws IllegalArgumentException.
     */
    record PartBinding(float offsetX, float offsetY, float offsetZ, float restLength) {
        PartBinding {
            if (!Float.isFinite(offsetX)
                || !Float.isFinite(offsetY)
                || !Float.isFinite(offsetZ)
                || !Float.isFinite(restLength)
                || restLength <= 0.0F) {
                throw new IllegalArgumentException("invalid quadruped part binding");
            }
        }
    }
}
