/*
 * Holds the texture, render type and one part mesh of a captured entity, plus a finite, positive
 * model scale. All fields are final, and withExternalScale returns a new instance rather than
 * changing this one. Subclasses override vertexCount and supportsDetachedHead.
 */
package dev.lanvabex.client.render;

import dev.lanvabex.compat.EntityVisualScaleCompat;

import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class CapturedEntityVisual {

    private final ResourceLocation texture;

    private final RenderType renderType;

    private final ArticulatedPartMesh mesh;
    private final float modelScale;

    CapturedEntityVisual(
        ResourceLocation texture,
        RenderType renderType,
        ArticulatedPartMesh mesh) {
        this(texture, renderType, mesh, 1.0F);
    }

    CapturedEntityVisual(
        ResourceLocation texture,
        RenderType renderType,
        ArticulatedPartMesh mesh,
        float modelScale) {
        this.texture = Objects.requireNonNull(texture, "texture");
        this.renderType = Objects.requireNonNull(renderType, "renderType");
        this.mesh = Objects.requireNonNull(mesh, "mesh");
        // Rejects NaN, infinities, zero and negatives, so modelScale stays a finite positive
        // factor; the shorter constructor passes 1.0F.
        if (!Float.isFinite(modelScale) || modelScale <= 0.0F) {
            throw new IllegalArgumentException("modelScale must be finite and positive");
        }
        this.modelScale = modelScale;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public RenderType renderType() {
        return renderType;
    }

    public int vertexCount() {
        return mesh.vertexCount();
    }

    public float modelScale() {
        return modelScale;
    }

    /**
     * Multiplies the current scale by the sanitized factor, e.g. 2.0 times 0.5 gives 1.0; if the
     * product overflows to infinity or underflows to zero, the constructor throws.
     */
    public CapturedEntityVisual withExternalScale(float scale) {
        return new CapturedEntityVisual(
            texture,
            renderType,
            mesh,
            modelScale * EntityVisualScaleCompat.sanitize(scale));
    }

    public boolean supportsDetachedHead() {
        return false;
    }

    ArticulatedPartMesh mesh() {
        return mesh;
    }
}
