/*
 * Builds a humanoid visual from seven required part meshes (head, hat, body and four limbs), five
 * optional outer-layer meshes, a texture and render type, and an optional list of material passes.
 * A chain of package-private constructors fills omitted arguments with null, false and 1.0F. The
 * chain ends in one private constructor that checks the required arguments and makes a single base
 * MaterialPass from the same parts when no pass list is given. That constructor then fixes the
 * vertex count by summing across the passes. Per-part and pass accessors are package-private,
 * while texture, render type, vertex count, scale and the proportions flag are public.
 */
package dev.lanvabex.client.render;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class CapturedHumanoidVisual {

    private final ResourceLocation texture;

    private final RenderType renderType;

    private final ArticulatedPartMesh head;

    private final ArticulatedPartMesh hat;

    private final ArticulatedPartMesh body;

    private final ArticulatedPartMesh leftArm;

    private final ArticulatedPartMesh rightArm;

    private final ArticulatedPartMesh leftLeg;

    private final ArticulatedPartMesh rightLeg;

    /**
     * Optional outer layer, like the four fields after it; null when a shorter constructor was
     * used.
     */
    private final ArticulatedPartMesh jacket;

    private final ArticulatedPartMesh leftSleeve;

    private final ArticulatedPartMesh rightSleeve;

    private final ArticulatedPartMesh leftPants;

    private final ArticulatedPartMesh rightPants;

    /**
     * Either the single base pass built from this object's own parts or an unmodifiable copy of
     * the caller's list; it is never empty.
     */
    private final List<MaterialPass> materialPasses;

    /**
     * Sum of every pass's vertex count, fixed at construction; the part fields above are counted
     * only through the passes.
     */
    private final int vertexCount;
    /**
     * Stored as given; every constructor that omits it passes false.
     */
    private final boolean nativeProportions;

    /**
     * Always finite and positive, because the private constructor replaces any other value with
     * 1.0F.
     */
    private final float intrinsicScale;

    /**
     * True only when the hat and all five outer layers exist and have volume; a null jacket alone
     * makes it false, as does any of these meshes whose hasVolume() returns false.
     */
    public boolean hasPlayerOuterSkin() {
        return present(hat)
            && present(jacket)
            && present(leftSleeve)
            && present(rightSleeve)
            && present(leftPants)
            && present(rightPants);
    }

    /**
     * A null mesh counts as absent, so layers left null by the shorter constructors fail this
     * check.
     */
    private static boolean present(ArticulatedPartMesh mesh) {
        return mesh != null && mesh.hasVolume();
    }

    public float intrinsicScale() {
        return intrinsicScale;
    }

    /**
     * Copies every part, the pass list and the proportions flag into a new instance with only the
     * scale replaced; a non-finite or non-positive argument becomes 1.0F, e.g.
     * withIntrinsicScale(0) yields a scale of 1.0F.
     */
    CapturedHumanoidVisual withIntrinsicScale(float scale) {
        return new CapturedHumanoidVisual(
            texture,
            renderType,
            head,
            hat,
            body,
            leftArm,
            rightArm,
            leftLeg,
            rightLeg,
            jacket,
            leftSleeve,
            rightSleeve,
            leftPants,
            rightPants,
            materialPasses,
            nativeProportions,
            scale);
    }

    public boolean nativeProportions() {
        return nativeProportions;
    }

    /**
     * Seven-part form: the five outer layers are null, so hasPlayerOuterSkin() returns false for
     * the result.
     */
    CapturedHumanoidVisual(
        ResourceLocation texture,
        RenderType renderType,
        ArticulatedPartMesh head,
        ArticulatedPartMesh hat,
        ArticulatedPartMesh body,
        ArticulatedPartMesh leftArm,
        ArticulatedPartMesh rightArm,
        ArticulatedPartMesh leftLeg,
        ArticulatedPartMesh rightLeg) {
        this(
            texture,
            renderType,
            head,
            hat,
            body,
            leftArm,
            rightArm,
            leftLeg,
            rightLeg,
            null,
            null,
            null,
            null,
            null);
    }

    /**
     * Twelve-part form without a pass list; the null list makes the private constructor build one
     * base pass from these same parts.
     */
    CapturedHumanoidVisual(
        ResourceLocation texture,
        RenderType renderType,
        ArticulatedPartMesh head,
        ArticulatedPartMesh hat,
        ArticulatedPartMesh body,
        ArticulatedPartMesh leftArm,
        ArticulatedPartMesh rightArm,
        ArticulatedPartMesh leftLeg,
        ArticulatedPartMesh rightLeg,
        ArticulatedPartMesh jacket,
        ArticulatedPartMesh leftSleeve,
        ArticulatedPartMesh rightSleeve,
        ArticulatedPartMesh leftPants,
        ArticulatedPartMesh rightPants) {
        this(
            texture,
            renderType,
            head,
            hat,
            body,
            leftArm,
            rightArm,
            leftLeg,
            rightLeg,
            jacket,
            leftSleeve,
            rightSleeve,
            leftPants,
            rightPants,
            null);
    }

    /**
     * Passes false for nativeProportions.
     */
    CapturedHumanoidVisual(
        ResourceLocation texture,
        RenderType renderType,
        ArticulatedPartMesh head,
        ArticulatedPartMesh hat,
        ArticulatedPartMesh body,
        ArticulatedPartMesh leftArm,
        ArticulatedPartMesh rightArm,
        ArticulatedPartMesh leftLeg,
        ArticulatedPartMesh rightLeg,
        ArticulatedPartMesh jacket,
        ArticulatedPartMesh leftSleeve,
        ArticulatedPartMesh rightSleeve,
        ArticulatedPartMesh leftPants,
        ArticulatedPartMesh rightPants,
        List<MaterialPass> materialPasses) {
        this(
            texture,
            renderType,
            head,
            hat,
            body,
            leftArm,
            rightArm,
            leftLeg,
            rightLeg,
            jacket,
            leftSleeve,
            rightSleeve,
            leftPants,
            rightPants,
            materialPasses,
            false);
    }

    /**
     * Passes 1.0F for intrinsicScale; withIntrinsicScale is the other path into the private
     * constructor.
     */
    CapturedHumanoidVisual(
        ResourceLocation texture,
        RenderType renderType,
        ArticulatedPartMesh head,
        ArticulatedPartMesh hat,
        ArticulatedPartMesh body,
        ArticulatedPartMesh leftArm,
        ArticulatedPartMesh rightArm,
        ArticulatedPartMesh leftLeg,
        ArticulatedPartMesh rightLeg,
        ArticulatedPartMesh jacket,
        ArticulatedPartMesh leftSleeve,
        ArticulatedPartMesh rightSleeve,
        ArticulatedPartMesh leftPants,
        ArticulatedPartMesh rightPants,
        List<MaterialPass> materialPasses,
        boolean nativeProportions) {
        this(
            texture,
            renderType,
            head,
            hat,
            body,
            leftArm,
            rightArm,
            leftLeg,
            rightLeg,
            jacket,
            leftSleeve,
            rightSleeve,
            leftPants,
            rightPants,
            materialPasses,
            nativeProportions,
            1.0F);
    }

    /**
     * Every other constructor and withIntrinsicScale end here, so all validation and vertex
     * counting happen in this one place.
     */
    private CapturedHumanoidVisual(
        ResourceLocation texture,
        RenderType renderType,
        ArticulatedPartMesh head,
        ArticulatedPartMesh hat,
        ArticulatedPartMesh body,
        ArticulatedPartMesh leftArm,
        ArticulatedPartMesh rightArm,
        ArticulatedPartMesh leftLeg,
        ArticulatedPartMesh rightLeg,
        ArticulatedPartMesh jacket,
        ArticulatedPartMesh leftSleeve,
        ArticulatedPartMesh rightSleeve,
        ArticulatedPartMesh leftPants,
        ArticulatedPartMesh rightPants,
        List<MaterialPass> materialPasses,
        boolean nativeProportions,
        float intrinsicScale) {
        // Falls back to 1.0F instead of throwing, unlike the model scale in CapturedEntityVisual;
        // e.g. NaN or -2 both give 1.0F.
        this.intrinsicScale = Float.isFinite(intrinsicScale) && intrinsicScale > 0.0F ? intrinsicScale : 1.0F;
        this.nativeProportions = nativeProportions;
        // Texture, render type, head, hat, body and the four limbs must be non-null; a null one
        // throws NullPointerException naming that argument.
        this.texture = Objects.requireNonNull(texture, "texture");
        this.renderType = Objects.requireNonNull(renderType, "renderType");
        this.head = Objects.requireNonNull(head, "head");
        this.hat = Objects.requireNonNull(hat, "hat");
        this.body = Objects.requireNonNull(body, "body");
        this.leftArm = Objects.requireNonNull(leftArm, "leftArm");
        this.rightArm = Objects.requireNonNull(rightArm, "rightArm");
        this.leftLeg = Objects.requireNonNull(leftLeg, "leftLeg");
        this.rightLeg = Objects.requireNonNull(rightLeg, "rightLeg");
        // The five outer layers are stored unchecked; their accessors may return null and
        // vertices() counts them as zero.
        this.jacket = jacket;
        this.leftSleeve = leftSleeve;
        this.rightSleeve = rightSleeve;
        this.leftPants = leftPants;
        this.rightPants = rightPants;
        // Built on every call but kept only when no pass list is supplied; it reuses arguments
        // already checked above, so its own null checks on texture and render type cannot fail
        // here.
        MaterialPass basePass = new MaterialPass(
            texture,
            renderType,
            head,
            hat,
            body,
            leftArm,
            rightArm,
            leftLeg,
            rightLeg,
            jacket,
            leftSleeve,
            rightSleeve,
            leftPants,
            rightPants);
        // A supplied list replaces the base pass entirely, so the parts given to this constructor
        // add to vertexCount only if a supplied pass holds them; List.copyOf throws on null
        // elements.
        this.materialPasses = materialPasses == null
            ? List.of(basePass)
            : List.copyOf(materialPasses);
        // Reachable only with a supplied empty list, since the base-pass branch always yields one
        // element.
        if (this.materialPasses.isEmpty()) {
            throw new IllegalArgumentException("captured visual requires a material pass");
        }
        int capturedVertices = 0;
        for (MaterialPass pass : this.materialPasses) {
            // addExact throws ArithmeticException instead of wrapping if the running total passes
            // Integer.MAX_VALUE.
            capturedVertices = Math.addExact(
                capturedVertices,
                Objects.requireNonNull(pass, "materialPass").vertexCount());
        }
        vertexCount = capturedVertices;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public RenderType renderType() {
        return renderType;
    }

    public int vertexCount() {
        return vertexCount;
    }

    ArticulatedPartMesh head() {
        return head;
    }

    ArticulatedPartMesh hat() {
        return hat;
    }

    ArticulatedPartMesh body() {
        return body;
    }

    ArticulatedPartMesh leftArm() {
        return leftArm;
    }

    ArticulatedPartMesh rightArm() {
        return rightArm;
    }

    ArticulatedPartMesh leftLeg() {
        return leftLeg;
    }

    ArticulatedPartMesh rightLeg() {
        return rightLeg;
    }

    ArticulatedPartMesh jacket() {
        return jacket;
    }

    ArticulatedPartMesh leftSleeve() {
        return leftSleeve;
    }

    ArticulatedPartMesh rightSleeve() {
        return rightSleeve;
    }

    ArticulatedPartMesh leftPants() {
        return leftPants;
    }

    ArticulatedPartMesh rightPants() {
        return rightPants;
    }

    List<MaterialPass> materialPasses() {
        return materialPasses;
    }

    /**
     * Treats a missing mesh as zero vertices so a pass with absent layers still sums, e.g. seven
     * parts of 24 vertices each and five null layers give 168.
     */
    private static int vertices(ArticulatedPartMesh mesh) {
        return mesh == null ? 0 : mesh.vertexCount();
    }

    /**
     * Groups a texture and render type with up to twelve part meshes; unlike the outer class, any
     * mesh here may be null, and only texture and render type are checked.
     */
    static final class MaterialPass {
        private final ResourceLocation texture;

        private final RenderType renderType;

        private final ArticulatedPartMesh head;

        private final ArticulatedPartMesh hat;

        private final ArticulatedPartMesh body;

        private final ArticulatedPartMesh leftArm;

        private final ArticulatedPartMesh rightArm;

        private final ArticulatedPartMesh leftLeg;

        private final ArticulatedPartMesh rightLeg;

        private final ArticulatedPartMesh jacket;

        private final ArticulatedPartMesh leftSleeve;

        private final ArticulatedPartMesh rightSleeve;

        private final ArticulatedPartMesh leftPants;

        private final ArticulatedPartMesh rightPants;

        MaterialPass(
            ResourceLocation texture,
            RenderType renderType,
            ArticulatedPartMesh head,
            ArticulatedPartMesh hat,
            ArticulatedPartMesh body,
            ArticulatedPartMesh leftArm,
            ArticulatedPartMesh rightArm,
            ArticulatedPartMesh leftLeg,
            ArticulatedPartMesh rightLeg,
            ArticulatedPartMesh jacket,
            ArticulatedPartMesh leftSleeve,
            ArticulatedPartMesh rightSleeve,
            ArticulatedPartMesh leftPants,
            ArticulatedPartMesh rightPants) {
            this.texture = Objects.requireNonNull(texture, "texture");
            this.renderType = Objects.requireNonNull(renderType, "renderType");
            this.head = head;
            this.hat = hat;
            this.body = body;
            this.leftArm = leftArm;
            this.rightArm = rightArm;
            this.leftLeg = leftLeg;
            this.rightLeg = rightLeg;
            this.jacket = jacket;
            this.leftSleeve = leftSleeve;
            this.rightSleeve = rightSleeve;
            this.leftPants = leftPants;
            this.rightPants = rightPants;
        }

        ResourceLocation texture() {
            return texture;
        }

        RenderType renderType() {
            return renderType;
        }

        ArticulatedPartMesh head() {
            return head;
        }

        ArticulatedPartMesh hat() {
            return hat;
        }

        ArticulatedPartMesh body() {
            return body;
        }

        ArticulatedPartMesh leftArm() {
            return leftArm;
        }

        ArticulatedPartMesh rightArm() {
            return rightArm;
        }

        ArticulatedPartMesh leftLeg() {
            return leftLeg;
        }

        ArticulatedPartMesh rightLeg() {
            return rightLeg;
        }

        ArticulatedPartMesh jacket() {
            return jacket;
        }

        ArticulatedPartMesh leftSleeve() {
            return leftSleeve;
        }

        ArticulatedPartMesh rightSleeve() {
            return rightSleeve;
        }

        ArticulatedPartMesh leftPants() {
            return leftPants;
        }

        ArticulatedPartMesh rightPants() {
            return rightPants;
        }

        /**
         * Plain int addition over all twelve slots, with null slots contributing zero through the
         * outer class's vertices helper; the outer constructor then totals the passes with
         * addExact.
         */
        int vertexCount() {
            return vertices(head)
                + vertices(hat)
                + vertices(body)
                + vertices(leftArm)
                + vertices(rightArm)
                + vertices(leftLeg)
                + vertices(rightLeg)
                + vertices(jacket)
                + vertices(leftSleeve)
                + vertices(rightSleeve)
                + vertices(leftPants)
                + vertices(rightPants);
        }
    }
}
