/*
 * Bundles a captured polar bear as six separate part meshes that share one texture and render
 * type, so each part can be handled on its own. The constructor rejects any null argument and sums
 * the six meshes' vertex counts once, so vertexCount returns a stored total rather than
 * recomputing it on each call. The texture, render type and total are public, while the individual
 * meshes can be reached only from within the package.
 */
package dev.lanvabex.client.render;

import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Captured polar-bear part geometry: head, body and four legs, each stored as
 * its own mesh.
 */
public final class CapturedPolarBearVisual {
    private final ResourceLocation texture;
    private final RenderType renderType;
    private final ArticulatedPartMesh head;
    private final ArticulatedPartMesh body;
    private final ArticulatedPartMesh leftFrontLeg;
    private final ArticulatedPartMesh rightFrontLeg;
    private final ArticulatedPartMesh leftHindLeg;
    private final ArticulatedPartMesh rightHindLeg;
    /**
     * Total vertices across all six parts, fixed at construction; six meshes of 24 vertices each
     * give 144.
     */
    private final int vertexCount;

    CapturedPolarBearVisual(
            final ResourceLocation texture,
            final RenderType renderType,
            final ArticulatedPartMesh head,
            final ArticulatedPartMesh body,
            final ArticulatedPartMesh leftFrontLeg,
            final ArticulatedPartMesh rightFrontLeg,
            final ArticulatedPartMesh leftHindLeg,
            final ArticulatedPartMesh rightHindLeg) {
        // The arguments are checked in parameter order, so the NullPointerException message names
        // the first missing one.
        this.texture = Objects.requireNonNull(texture, "texture");
        this.renderType = Objects.requireNonNull(renderType, "renderType");
        this.head = Objects.requireNonNull(head, "head");
        this.body = Objects.requireNonNull(body, "body");
        this.leftFrontLeg = Objects.requireNonNull(leftFrontLeg, "leftFrontLeg");
        this.rightFrontLeg = Objects.requireNonNull(rightFrontLeg, "rightFrontLeg");
        this.leftHindLeg = Objects.requireNonNull(leftHindLeg, "leftHindLeg");
        this.rightHindLeg = Objects.requireNonNull(rightHindLeg, "rightHindLeg");
        // All six meshes have already passed requireNonNull above, so each vertexCount call here
        // has a mesh to read.
        this.vertexCount = head.vertexCount()
                + body.vertexCount()
                + leftFrontLeg.vertexCount()
                + rightFrontLeg.vertexCount()
                + leftHindLeg.vertexCount()
                + rightHindLeg.vertexCount();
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
}
