// Stand-in for the game's (or its loader's) net.minecraft.client.model.WolfModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

public class WolfModel<T extends net.minecraft.world.entity.animal.Wolf> extends net.minecraft.client.model.AgeableListModel<T> {
    private final ModelPart f_104107_;
    private final ModelPart f_104109_;
    private final ModelPart f_171081_;
    private final ModelPart f_171082_;
    private final ModelPart f_171083_;
    private final ModelPart f_171084_;
    private final ModelPart f_104114_;
    private final ModelPart f_104116_;

    public WolfModel(ModelPart root) {
        super(RenderType::m_110458_, false, 5.0F, 2.0F, 2.0F, 2.0F, 24.0F);
        f_104107_ = root.m_171324_("head");
        f_104109_ = root.m_171324_("body");
        f_104116_ = root.m_171324_("upper_body");
        f_171081_ = root.m_171324_("right_hind_leg");
        f_171082_ = root.m_171324_("left_hind_leg");
        f_171083_ = root.m_171324_("right_front_leg");
        f_171084_ = root.m_171324_("left_front_leg");
        f_104114_ = root.m_171324_("tail");
    }

    /** The head and tail hold their boxes in the children "real_head" and "real_tail". */
    public static LayerDefinition m_171088_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        float halfPi = (float) Math.PI / 2;
        // Here real_head holds only the 6x6x4 skull box, whereas the game's wolf also puts its ear
        // and snout boxes on that child.
        root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(-1, 13.5F, -7))
                .addOrReplaceChild("real_head", CubeListBuilder.create().texOffs(0, 0).addBox(-2, -3, -2, 6, 6, 4),
                        PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(18, 14).addBox(-3, -2, -3, 6, 9, 6),
                PartPose.offsetAndRotation(0, 14, 2, halfPi, 0, 0));
        root.addOrReplaceChild("upper_body", CubeListBuilder.create().texOffs(21, 0).addBox(-3, -3, -3, 8, 6, 7),
                PartPose.offsetAndRotation(-1, 14, -3, halfPi, 0, 0));
        CubeListBuilder leg = CubeListBuilder.create().texOffs(0, 18).addBox(0, 0, -1, 2, 8, 2);
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-2.5F, 16, 7));
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(0.5F, 16, 7));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-2.5F, 16, -4));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(0.5F, 16, -4));
        root.addOrReplaceChild("tail", CubeListBuilder.create(), PartPose.offsetAndRotation(-1, 12, 8, 0.6F, 0, 0))
                .addOrReplaceChild("real_tail", CubeListBuilder.create().texOffs(9, 18).addBox(0, 0, -1, 2, 8, 2),
                        PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(f_104107_);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(f_104109_, f_171081_, f_171082_, f_171083_, f_171084_, f_104114_, f_104116_);
    }

    /**
     * Only the head turns here. The game's wolf also sets the tail's pitch from ageInTicks, which
     * carries the tail angle there, and swings or folds the legs in prepareMobModel; this stub
     * moves neither the tail nor the legs.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        float degrees = (float) Math.PI / 180.0F;
        f_104107_.f_104203_ = headPitch * degrees;
        f_104107_.f_104204_ = netHeadYaw * degrees;
    }
}
