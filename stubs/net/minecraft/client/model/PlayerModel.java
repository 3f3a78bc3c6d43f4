// Stand-in for the game's (or its loader's) net.minecraft.client.model.PlayerModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.HumanoidModel<T> {
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_;
    public final ModelPart f_103377_;
    public final ModelPart f_103378_;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::m_110473_);
        this.slim = slim;
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    /** The humanoid mesh with the 64x64 skin's own limbs and its outer layers (jacket, sleeves, pants). */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        // No ear or cloak parts are built, unlike the game's player mesh, which adds both to the
        // root.
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0.0F);
        PartDefinition root = mesh.m_171576_();
        CubeDeformation outer = grow.extend(0.25F);
        float armWidth = slim ? 3 : 4, armY = slim ? 2.5F : 2.0F, rightArmX = slim ? -2 : -3;
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48)
                .addBox(-1, -2, -2, armWidth, 12, 4, grow), PartPose.offset(5, armY, 0));
        root.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1, -2, -2, armWidth, 12, 4, outer), PartPose.offset(5, armY, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(rightArmX, -2, -2, armWidth, 12, 4, grow), PartPose.offset(-5, armY, 0));
        root.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32)
                .addBox(rightArmX, -2, -2, armWidth, 12, 4, outer), PartPose.offset(-5, armY, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48)
                .addBox(-2, 0, -2, 4, 12, 4, grow), PartPose.offset(1.9F, 12, 0));
        root.addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48)
                .addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.offset(1.9F, 12, 0));
        root.addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.offset(-1.9F, 12, 0));
        root.addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32)
                .addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        List<ModelPart> parts = new ArrayList<>();
        super.bodyParts().forEach(parts::add);
        parts.addAll(List.of(f_103376_, f_103377_, f_103374_, f_103375_, f_103378_));
        return parts;
    }

    /** The outer layers follow the limbs they cover. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103374_.m_171322_(f_102812_.m_171308_());
        f_103375_.m_171322_(f_102811_.m_171308_());
        f_103376_.m_171322_(f_102814_.m_171308_());
        f_103377_.m_171322_(f_102813_.m_171308_());
        f_103378_.m_171322_(f_102810_.m_171308_());
    }

    @Override
    public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        f_103374_.f_104207_ = visible;
        f_103375_.f_104207_ = visible;
        f_103376_.f_104207_ = visible;
        f_103377_.f_104207_ = visible;
        f_103378_.f_104207_ = visible;
    }
}
