// Stand-in for the game's (or its loader's) net.minecraft.client.model.LlamaModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class LlamaModel<T extends net.minecraft.world.entity.animal.horse.AbstractChestedHorse> extends net.minecraft.client.model.EntityModel<T> {
    private final ModelPart f_103031_;
    private final ModelPart f_103032_;
    private final ModelPart f_170717_;
    private final ModelPart f_170718_;
    private final ModelPart f_170719_;
    private final ModelPart f_170720_;
    private final ModelPart f_170721_;
    private final ModelPart f_170722_;

    public LlamaModel(ModelPart root) {
        f_103031_ = root.m_171324_("head");
        f_103032_ = root.m_171324_("body");
        f_170717_ = root.m_171324_("right_hind_leg");
        f_170718_ = root.m_171324_("left_hind_leg");
        f_170719_ = root.m_171324_("right_front_leg");
        f_170720_ = root.m_171324_("left_front_leg");
        f_170721_ = root.m_171324_("right_chest");
        f_170722_ = root.m_171324_("left_chest");
    }

    public static LayerDefinition m_170725_(CubeDeformation grow) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The game's head also gets two ear boxes at texture offset 17,0; none are built here.
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-2, -14, -10, 4, 4, 9, grow)
                .texOffs(0, 14).addBox(-4, -16, -6, 8, 18, 6, grow), PartPose.offset(0, 7, -6));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(29, 0).addBox(-6, -10, -7, 12, 18, 10, grow),
                PartPose.offsetAndRotation(0, 5, 2, (float) Math.PI / 2, 0, 0));
        root.addOrReplaceChild("right_chest", CubeListBuilder.create().texOffs(45, 28).addBox(-3, 0, 0, 8, 8, 3, grow),
                PartPose.offsetAndRotation(-8.5F, 3, 3, 0, (float) Math.PI / 2, 0));
        root.addOrReplaceChild("left_chest", CubeListBuilder.create().texOffs(45, 41).addBox(-3, 0, 0, 8, 8, 3, grow),
                PartPose.offsetAndRotation(5.5F, 3, 3, 0, (float) Math.PI / 2, 0));
        CubeListBuilder leg = CubeListBuilder.create().texOffs(29, 29).addBox(-2, 0, -2, 4, 14, 4, grow);
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-3.5F, 10, 6));
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(3.5F, 10, 6));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-3.5F, 10, -5));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(3.5F, 10, -5));
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Only the head turns here; the game also swings the legs and shows the chests only on an
        // adult that carries one.
        float degrees = (float) Math.PI / 180.0F;
        f_103031_.f_104203_ = headPitch * degrees;
        f_103031_.f_104204_ = netHeadYaw * degrees;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green,
            float blue, float alpha) {
        // Every part is drawn at full size; the game shrinks a young llama's head and body and
        // moves them down.
        for (ModelPart part : List.of(f_103031_, f_103032_, f_170717_, f_170718_, f_170719_, f_170720_, f_170721_,
                f_170722_)) {
            part.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha);
        }
    }
}
