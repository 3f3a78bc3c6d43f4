// Stand-in for the game's (or its loader's) net.minecraft.client.model.geom.ModelPart, for corpsebound's build and runs.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** A posed node of cubes (in 1/16-block units) with named children. */
public final class ModelPart {
    public float f_104200_, f_104201_, f_104202_;
    public float f_104203_, f_104204_, f_104205_;
    public float f_233553_ = 1.0F, f_233554_ = 1.0F, f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_171308_() {
        return PartPose.offsetAndRotation(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void m_233569_() {
        m_171322_(initialPose);
        f_233553_ = f_233554_ = f_233555_ = 1.0F;
    }

    public void m_171322_(PartPose pose) {
        f_104200_ = pose.x;
        f_104201_ = pose.y;
        f_104202_ = pose.z;
        f_104203_ = pose.xRot;
        f_104204_ = pose.yRot;
        f_104205_ = pose.zRot;
    }

    public boolean m_171326_() {
        return cubes.isEmpty();
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** This part and all its descendants. */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    public void m_104306_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red,
            float green, float blue, float alpha) {
        if (!f_104207_ || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        if (!f_233556_) {
            for (Cube cube : cubes) {
                cube.m_171332_(poseStack.m_85850_(), consumer, light, overlay, red, green, blue, alpha);
            }
        }
        for (ModelPart child : children.values()) {
            child.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    /** Calls the visitor for every cube in the tree (visible or not) with its pose and slash-separated path. */
    public void m_171309_(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.m_85836_();
        m_104299_(poseStack);
        for (int i = 0; i < cubes.size(); i++) {
            visitor.visit(poseStack.m_85850_(), path, i, cubes.get(i));
        }
        children.forEach((name, child) -> child.visit(poseStack, visitor, path + "/" + name));
        poseStack.m_85849_();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube {
        // Corner indices (bit 0: max x, bit 1: max y, bit 2: max z) and normal of each face.
        private static final int[][] FACES = {
                {5, 4, 0, 1}, {3, 2, 6, 7}, {0, 4, 6, 2}, {1, 0, 2, 3}, {5, 1, 3, 7}, {4, 5, 7, 6}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;
        private final Polygon[] polygons = new Polygon[6];

        /** A box with the usual box texture layout at (texU, texV) of a texW by texH texture. */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                float growX, float growY, float growZ, boolean mirror, float texW, float texH) {
            f_104335_ = x;
            f_104336_ = y;
            f_104337_ = z;
            f_104338_ = x + width;
            f_104339_ = y + height;
            f_104340_ = z + depth;
            float x0 = x - growX, x1 = f_104338_ + growX;
            if (mirror) {
                float swap = x0;
                x0 = x1;
                x1 = swap;
            }
            Vector3f[] corners = new Vector3f[8];
            for (int i = 0; i < 8; i++) {
                corners[i] = new Vector3f((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y - growY : f_104339_ + growY,
                        (i & 4) == 0 ? z - growZ : f_104340_ + growZ);
            }
            float u0 = texU, u1 = texU + depth, u2 = u1 + width, u3 = u2 + width, u4 = u2 + depth, u5 = u4 + width;
            float v0 = texV, v1 = texV + depth, v2 = v1 + height;
            // Texture rectangles {uA, vA, uB, vB} of the faces, in FACES order.
            float[][] rects = {{u1, v0, u2, v1}, {u2, v1, u3, v0}, {u0, v1, u1, v2}, {u1, v1, u2, v2},
                    {u2, v1, u4, v2}, {u4, v1, u5, v2}};
            for (int face = 0; face < 6; face++) {
                float[] r = rects[face];
                float[][] uvs = {{r[2], r[1]}, {r[0], r[1]}, {r[0], r[3]}, {r[2], r[3]}};
                Vertex[] vertices = new Vertex[4];
                for (int i = 0; i < 4; i++) {
                    // A mirrored box reverses the winding, so its faces still point outwards.
                    int corner = FACES[face][mirror ? 3 - i : i];
                    float[] uv = uvs[mirror ? 3 - i : i];
                    vertices[i] = new Vertex(corners[corner], uv[0] / texW, uv[1] / texH);
                }
                float[] n = NORMALS[face];
                polygons[face] = new Polygon(vertices, new Vector3f(mirror ? -n[0] : n[0], n[1], n[2]));
            }
        }

        public void m_171332_(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red,
                float green, float blue, float alpha) {
            Matrix4f matrix = pose.m_252922_();
            for (Polygon polygon : polygons) {
                Vector3f normal = pose.m_252943_().transform(new Vector3f(polygon.normal));
                for (Vertex vertex : polygon.vertices) {
                    Vector4f p = matrix.transform(new Vector4f(vertex.pos.x / 16.0F, vertex.pos.y / 16.0F,
                            vertex.pos.z / 16.0F, 1.0F));
                    consumer.m_5954_(p.x, p.y, p.z, red, green, blue, alpha, vertex.u, vertex.v, overlay, light,
                            normal.x, normal.y, normal.z);
                }
            }
        }
    }

    private record Polygon(Vertex[] vertices, Vector3f normal) {
    }

    private record Vertex(Vector3f pos, float u, float v) {
    }
}
