// Stand-in for the game's (or its loader's) net.minecraft.client.model.QuadrupedModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

public class QuadrupedModel<T extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.AgeableListModel<T> {
    protected final ModelPart f_103492_;
    protected final ModelPart f_103493_;
    protected final ModelPart f_170852_;
    protected final ModelPart f_170853_;
    protected final ModelPart f_170854_;
    protected final ModelPart f_170855_;

    protected QuadrupedModel(ModelPart root, boolean scaleHead, float babyYHeadOffset, float babyZHeadOffset,
            float babyHeadScale, float babyBodyScale, int bodyYOffset) {
        super(RenderType::m_110458_, scaleHead, babyYHeadOffset, babyZHeadOffset, babyHeadScale, babyBodyScale,
                bodyYOffset);
        f_103492_ = root.m_171324_("head");
        f_103493_ = root.m_171324_("body");
        f_170852_ = root.m_171324_("right_hind_leg");
        f_170853_ = root.m_171324_("left_hind_leg");
        f_170854_ = root.m_171324_("right_front_leg");
        f_170855_ = root.m_171324_("left_front_leg");
    }

    /** A head box, a body box lying along z and four legs of the given height. */
    public static MeshDefinition createBodyMesh(int legHeight, CubeDeformation grow) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -4, -8, 8, 8, 8, grow),
                PartPose.offset(0, 18 - legHeight, -6));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(28, 8).addBox(-5, -10, -7, 10, 16, 8, grow),
                PartPose.offsetAndRotation(0, 17 - legHeight, 2, (float) Math.PI / 2, 0, 0));
        CubeListBuilder leg = CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, legHeight, 4, grow);
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-3, 24 - legHeight, 7));
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(3, 24 - legHeight, 7));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-3, 24 - legHeight, -5));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(3, 24 - legHeight, -5));
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(f_103492_);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(f_103493_, f_170852_, f_170853_, f_170854_, f_170855_);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        float degrees = (float) Math.PI / 180.0F;
        f_103492_.f_104203_ = headPitch * degrees;
        f_103492_.f_104204_ = netHeadYaw * degrees;
        float swing = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        f_170852_.f_104203_ = swing;
        f_170853_.f_104203_ = -swing;
        f_170854_.f_104203_ = -swing;
        f_170855_.f_104203_ = swing;
    }
}
