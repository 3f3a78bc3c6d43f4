package dev.lanvabex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * An immutable vertex list captured from a model part, in block units (part pixels / 16) of the
 * space it was recorded in. The binding (centre x, middle y, centre z, height) is the point the
 * mesh is drawn around and the height a bone stretches; it defaults to the mesh's own bounds.
 */
public final class ArticulatedPartMesh {
    /** Floats per vertex: x, y, z, u, v, red, green, blue, alpha, normal x, normal y, normal z. */
    private static final int STRIDE = 12;
    /** Vertex budget of a snapshot that is given none. */
    private static final int DEFAULT_MAX_VERTICES = 50_000;
    /** Same floor as the renderer's part metrics, so length / height stays finite for flat meshes. */
    private static final float MIN_HEIGHT = 0.01F;
    private static final ArticulatedPartMesh EMPTY = new ArticulatedPartMesh(new float[0]);
    /** Keyed by part identity and kept until clearCache(), like the renderer's part metrics. */
    private static final Map<ModelPart, ArticulatedPartMesh> CACHE = new IdentityHashMap<>();

    private final float[] data;
    /** Min x, y, z then max x, y, z of the vertices; all 0 when empty. */
    private final float[] bounds;
    private final float centerX;
    private final float middleY;
    private final float centerZ;
    private final float height;

    private ArticulatedPartMesh(float[] data) {
        this.data = data;
        this.bounds = measure(data);
        this.centerX = (bounds[0] + bounds[3]) * 0.5F;
        this.middleY = (bounds[1] + bounds[4]) * 0.5F;
        this.centerZ = (bounds[2] + bounds[5]) * 0.5F;
        this.height = Math.max(MIN_HEIGHT, bounds[4] - bounds[1]);
    }

    private ArticulatedPartMesh(ArticulatedPartMesh source, float centerX, float middleY,
                                float centerZ, float height) {
        this.data = source.data;
        this.bounds = source.bounds;
        this.centerX = centerX;
        this.middleY = middleY;
        this.centerZ = centerZ;
        this.height = height;
    }

    private static float[] measure(float[] data) {
        if (data.length == 0) {
            return new float[6];
        }
        float[] bounds = {
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY
        };
        for (int i = 0; i < data.length; i += STRIDE) {
            for (int axis = 0; axis < 3; axis++) {
                bounds[axis] = Math.min(bounds[axis], data[i + axis]);
                bounds[axis + 3] = Math.max(bounds[axis + 3], data[i + axis]);
            }
        }
        return bounds;
    }

    /** The part's mesh as it is posed now, cached per part until clearCache(). */
    static ArticulatedPartMesh of(ModelPart part) {
        return of(part, true);
    }

    /** Never null: a part over the vertex budget gives an empty mesh. */
    static ArticulatedPartMesh of(ModelPart part, boolean cacheMesh) {
        ArticulatedPartMesh mesh = cacheMesh ? CACHE.get(part) : null;
        if (mesh == null) {
            mesh = snapshot(part);
            if (mesh == null) {
                mesh = EMPTY;
            }
            if (cacheMesh) {
                CACHE.put(part, mesh);
            }
        }
        return mesh;
    }

    static void clearCache() {
        CACHE.clear();
    }

    /** Records the visible part tree within the default budget; null when it does not fit. */
    static ArticulatedPartMesh snapshot(ModelPart part) {
        return snapshot(part, new int[] {DEFAULT_MAX_VERTICES});
    }

    static ArticulatedPartMesh snapshot(ModelPart part, int[] remainingVertices) {
        return snapshot(part, new PoseStack(), remainingVertices);
    }

    /**
     * Records the visible part tree under the given pose, spending the shared budget. Returns null
     * when the budget runs out.
     */
    static ArticulatedPartMesh snapshot(ModelPart part, PoseStack poseStack, int[] remainingVertices) {
        Recorder recorder = new Recorder(remainingVertices);
        part.m_104306_(poseStack, recorder, 0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        return recorder.overflowed() ? null : recorder.finish();
    }

    /** Records the whole model; null when it has more than maxVertices vertices. */
    static ArticulatedPartMesh snapshot(EntityModel<?> model, int maxVertices) {
        Recorder recorder = new Recorder(maxVertices);
        model.m_7695_(new PoseStack(), recorder, 0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        return recorder.overflowed() ? null : recorder.finish();
    }

    /** Snapshots the part without the subtrees of the other roots nested under it. */
    static ArticulatedPartMesh snapshotIsolated(ModelPart part, Set<ModelPart> roots,
                                                int[] remainingVertices) {
        try (PartMask ignored = isolate(part, roots)) {
            return snapshot(part, remainingVertices);
        }
    }

    /**
     * Splits the first direct child found under the given names (tried in order) from the part.
     * Both halves are recorded under the pose in the part's frame; the pivot is the child's pivot
     * in that space. Null when no child matches or the budget runs out.
     */
    static PartSplit snapshotSeparatingChild(ModelPart part, PoseStack poseStack,
                                             int[] remainingVertices, String... childNames) {
        ModelPart child = null;
        for (String name : childNames) {
            try {
                child = part.m_171324_(name);
                break;
            } catch (RuntimeException ignored) {
                // No child by this name; try the next.
            }
        }
        if (child == null) {
            return null;
        }
        ArticulatedPartMesh separated;
        Vector3f pivot;
        poseStack.m_85836_();
        try {
            part.m_104299_(poseStack);
            pivot = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f(
                    child.f_104200_ / 16.0F, child.f_104201_ / 16.0F, child.f_104202_ / 16.0F));
            separated = snapshot(child, poseStack, remainingVertices);
        } finally {
            poseStack.m_85849_();
        }
        if (separated == null) {
            return null;
        }
        Set<ModelPart> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
        hidden.add(child);
        ArticulatedPartMesh remainder;
        try (PartMask ignored = isolate(part, hidden)) {
            remainder = snapshot(part, poseStack, remainingVertices);
        }
        return remainder == null ? null : new PartSplit(separated, remainder, pivot);
    }

    /** Hides every visible part of roots inside the part's subtree, other than the part itself. */
    static PartMask isolate(ModelPart part, Set<ModelPart> roots) {
        Map<ModelPart, Boolean> hidden = new IdentityHashMap<>();
        part.m_171331_().forEach(descendant -> {
            if (descendant != part && roots.contains(descendant)) {
                hidden.put(descendant, descendant.f_104207_);
                descendant.f_104207_ = false;
            }
        });
        return new PartMask(hidden);
    }

    /** Packed vertices in the layout of STRIDE; an empty array gives an empty mesh. */
    static ArticulatedPartMesh fromPacked(float[] packed) {
        return packed.length == 0 ? EMPTY : new ArticulatedPartMesh(packed.clone());
    }

    /** Joins the meshes' vertices (null ones skipped); the result is bound to its own bounds. */
    static ArticulatedPartMesh concatenate(ArticulatedPartMesh... meshes) {
        int length = 0;
        for (ArticulatedPartMesh mesh : meshes) {
            length += mesh == null ? 0 : mesh.data.length;
        }
        float[] joined = new float[length];
        int offset = 0;
        for (ArticulatedPartMesh mesh : meshes) {
            if (mesh != null) {
                System.arraycopy(mesh.data, 0, joined, offset, mesh.data.length);
                offset += mesh.data.length;
            }
        }
        return new ArticulatedPartMesh(joined);
    }

    boolean isEmpty() {
        return data.length == 0;
    }

    /** True when the vertices span a positive extent on all three axes. */
    boolean hasVolume() {
        return !isEmpty() && width() > 0.0F && bounds[4] > bounds[1] && depth() > 0.0F;
    }

    int vertexCount() {
        return data.length / STRIDE;
    }

    float centerX() {
        return centerX;
    }

    float middleY() {
        return middleY;
    }

    float centerZ() {
        return centerZ;
    }

    float height() {
        return height;
    }

    float width() {
        return bounds[3] - bounds[0];
    }

    float depth() {
        return bounds[5] - bounds[2];
    }

    ArticulatedPartMesh withBinding(float centerX, float middleY, float centerZ, float height) {
        return new ArticulatedPartMesh(this, centerX, middleY, centerZ, height);
    }

    /** Bound to its own bounds again, whatever binding it carried. */
    ArticulatedPartMesh geometricallyCentered() {
        return new ArticulatedPartMesh(this,
                (bounds[0] + bounds[3]) * 0.5F,
                (bounds[1] + bounds[4]) * 0.5F,
                (bounds[2] + bounds[5]) * 0.5F,
                Math.max(MIN_HEIGHT, bounds[4] - bounds[1]));
    }

    /** Multiplies every vertex colour; the binding is kept. */
    ArticulatedPartMesh tinted(float red, float green, float blue) {
        float[] tinted = data.clone();
        for (int i = 0; i < tinted.length; i += STRIDE) {
            tinted[i + 5] *= red;
            tinted[i + 6] *= green;
            tinted[i + 7] *= blue;
        }
        return new ArticulatedPartMesh(new ArticulatedPartMesh(tinted), centerX, middleY, centerZ, height);
    }

    /** Grows min x, y, z / max x, y, z bounds by the vertices as renderRigidCentered places them. */
    void extendRigidBounds(float[] bounds) {
        for (int i = 0; i < data.length; i += STRIDE) {
            float x = data[i] - centerX;
            float y = data[i + 1] - middleY;
            float z = data[i + 2] - centerZ;
            bounds[0] = Math.min(bounds[0], x);
            bounds[1] = Math.min(bounds[1], y);
            bounds[2] = Math.min(bounds[2], z);
            bounds[3] = Math.max(bounds[3], x);
            bounds[4] = Math.max(bounds[4], y);
            bounds[5] = Math.max(bounds[5], z);
        }
    }

    /**
     * Draws the mesh with its binding centre at the pose's origin. The colour multiplies each
     * vertex colour; no overlay is applied.
     */
    void renderRigidCentered(PoseStack poseStack, VertexConsumer consumer, int light,
                             float red, float green, float blue, float alpha) {
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        for (int i = 0; i < data.length; i += STRIDE) {
            consumer.m_252986_(pose, data[i] - centerX, data[i + 1] - middleY, data[i + 2] - centerZ)
                    .m_85950_(data[i + 5] * red, data[i + 6] * green, data[i + 7] * blue, data[i + 8] * alpha)
                    .m_7421_(data[i + 3], data[i + 4])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light)
                    .m_252939_(normal, data[i + 9], data[i + 10], data[i + 11])
                    .m_5752_();
        }
    }

    /**
     * A vertex sink that keeps position, UV, colour and normal of each finished vertex. Each
     * vertex spends one from the budget; once it is spent, further vertices are dropped and the
     * recorder reports overflow.
     */
    static final class Recorder implements VertexConsumer {
        private final int[] budget;
        private float[] data = new float[STRIDE * 64];
        private int size;
        private boolean overflowed;
        private final float[] vertex = new float[STRIDE];
        private boolean defaultColor;
        private final float[] fixedColor = new float[4];

        Recorder(int maxVertices) {
            this(new int[] {maxVertices});
        }

        /** Shares the budget with every other recorder given the same array. */
        Recorder(int[] sharedBudget) {
            this.budget = sharedBudget;
            resetVertex();
        }

        private void resetVertex() {
            Arrays.fill(vertex, 0.0F);
            vertex[5] = vertex[6] = vertex[7] = vertex[8] = 1.0F;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            vertex[0] = (float) x;
            vertex[1] = (float) y;
            vertex[2] = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            vertex[5] = red / 255.0F;
            vertex[6] = green / 255.0F;
            vertex[7] = blue / 255.0F;
            vertex[8] = alpha / 255.0F;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            vertex[3] = u;
            vertex[4] = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            vertex[9] = x;
            vertex[10] = y;
            vertex[11] = z;
            return this;
        }

        @Override
        public void m_5752_() {
            if (defaultColor) {
                System.arraycopy(fixedColor, 0, vertex, 5, 4);
            }
            if (budget[0] <= 0) {
                overflowed = true;
            } else {
                budget[0]--;
                if (size + STRIDE > data.length) {
                    data = Arrays.copyOf(data, data.length * 2);
                }
                System.arraycopy(vertex, 0, data, size, STRIDE);
                size += STRIDE;
            }
            resetVertex();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            fixedColor[0] = red / 255.0F;
            fixedColor[1] = green / 255.0F;
            fixedColor[2] = blue / 255.0F;
            fixedColor[3] = alpha / 255.0F;
            defaultColor = true;
        }

        @Override
        public void m_141991_() {
            defaultColor = false;
        }

        boolean overflowed() {
            return overflowed;
        }

        int vertexCount() {
            return size / STRIDE;
        }

        /** The vertices recorded so far, without any that overflowed. */
        ArticulatedPartMesh finish() {
            return size == 0 ? EMPTY : new ArticulatedPartMesh(Arrays.copyOf(data, size));
        }
    }

    /** A part split into one child subtree and the rest of the part. */
    record PartSplit(ArticulatedPartMesh separated, ArticulatedPartMesh remainder, Vector3f pivot) {
    }

    /** Hidden parts from isolate(); close() gives each its earlier visibility back. */
    static final class PartMask implements AutoCloseable {
        private final Map<ModelPart, Boolean> hidden;

        private PartMask(Map<ModelPart, Boolean> hidden) {
            this.hidden = hidden;
        }

        @Override
        public void close() {
            hidden.forEach((part, visible) -> part.f_104207_ = visible);
        }
    }
}
