// Stand-in for the game's (or its loader's) net.minecraft.client.model.HorseModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

public class HorseModel<T extends net.minecraft.world.entity.animal.horse.AbstractHorse> extends net.minecraft.client.model.AgeableListModel<T> {
    protected final ModelPart f_102751_;
    protected final ModelPart f_102752_;
    private final ModelPart f_170664_;
    private final ModelPart f_170665_;
    private final ModelPart f_170666_;
    private final ModelPart f_170642_;
    private final ModelPart f_170643_;
    private final ModelPart f_170644_;
    private final ModelPart f_170645_;
    private final ModelPart f_170646_;

    public HorseModel(ModelPart root) {
        super(RenderType::m_110458_, true, 16.2F, 1.36F, 2.7272F, 2.0F, 20.0F);
        f_102751_ = root.m_171324_("body");
        f_102752_ = root.m_171324_("head_parts");
        f_170664_ = root.m_171324_("right_hind_leg");
        f_170665_ = root.m_171324_("left_hind_leg");
        f_170666_ = root.m_171324_("right_front_leg");
        f_170642_ = root.m_171324_("left_front_leg");
        f_170643_ = root.m_171324_("right_hind_baby_leg");
        f_170644_ = root.m_171324_("left_hind_baby_leg");
        f_170645_ = root.m_171324_("right_front_baby_leg");
        f_170646_ = root.m_171324_("left_front_baby_leg");
    }

    /** Body with tail and saddle, the head group with its saddle pieces, and adult and baby legs. */
    public static MeshDefinition m_170669_(CubeDeformation grow) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-5, -8, -17, 10, 10, 22, new CubeDeformation(0.05F)), PartPose.offset(0, 11, 5));
        body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(42, 36).addBox(-1.5F, 0, 0, 3, 14, 4, grow),
                PartPose.offsetAndRotation(0, -5, 2, (float) Math.PI / 6, 0, 0));
        body.addOrReplaceChild("saddle", CubeListBuilder.create().texOffs(26, 0)
                .addBox(-5, -8, -9, 10, 9, 9, new CubeDeformation(0.5F)), PartPose.ZERO);
        PartDefinition head = root.addOrReplaceChild("head_parts", CubeListBuilder.create().texOffs(0, 35)
                .addBox(-2, -11, -2, 4, 12, 7, grow), PartPose.offsetAndRotation(0, 4, -12, (float) Math.PI / 6, 0, 0));
        // The game's head also gets two ear boxes; none are built here.
        head.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 13).addBox(-3, -11, -2, 6, 5, 7, grow),
                PartPose.ZERO);
        head.addOrReplaceChild("mane", CubeListBuilder.create().texOffs(56, 36).addBox(-1, -11, 5.01F, 2, 16, 2, grow),
                PartPose.ZERO);
        head.addOrReplaceChild("upper_mouth", CubeListBuilder.create().texOffs(0, 25)
                .addBox(-2, -11, -7, 4, 5, 5, grow), PartPose.ZERO);
        head.addOrReplaceChild("left_saddle_mouth", CubeListBuilder.create().texOffs(29, 5)
                .addBox(2, -9, -6, 1, 2, 2, grow), PartPose.ZERO);
        head.addOrReplaceChild("right_saddle_mouth", CubeListBuilder.create().texOffs(29, 5)
                .addBox(-3, -9, -6, 1, 2, 2, grow), PartPose.ZERO);
        head.addOrReplaceChild("left_saddle_line", CubeListBuilder.create().texOffs(32, 2)
                .addBox(3.1F, -6, -8, 0, 3, 16, grow), PartPose.ZERO);
        head.addOrReplaceChild("right_saddle_line", CubeListBuilder.create().texOffs(32, 2)
                .addBox(-3.1F, -6, -8, 0, 3, 16, grow), PartPose.ZERO);
        head.addOrReplaceChild("head_saddle", CubeListBuilder.create().texOffs(1, 1)
                .addBox(-3, -11, -1.9F, 6, 5, 6, new CubeDeformation(0.2F)), PartPose.ZERO);
        head.addOrReplaceChild("mouth_saddle_wrap", CubeListBuilder.create().texOffs(19, 0)
                .addBox(-2, -11, -4, 4, 5, 2, new CubeDeformation(0.2F)), PartPose.ZERO);
        CubeListBuilder leg = CubeListBuilder.create().texOffs(48, 21).addBox(-3, -1.01F, -1, 4, 11, 4, grow);
        for (String stage : new String[] {"_leg", "_baby_leg"}) {
            root.addOrReplaceChild("left_hind" + stage, leg, PartPose.offset(4, 14, 7));
            root.addOrReplaceChild("right_hind" + stage, leg, PartPose.offset(-4, 14, 7));
            root.addOrReplaceChild("left_front" + stage, leg, PartPose.offset(4, 14, -12));
            root.addOrReplaceChild("right_front" + stage, leg, PartPose.offset(-4, 14, -12));
        }
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(f_102752_);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(f_102751_, f_170664_, f_170665_, f_170666_, f_170642_, f_170643_, f_170644_, f_170645_,
                f_170646_);
    }

    /** Adult legs show on adults, baby legs on young ones. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Only leg visibility is set here; the game also hides the saddle pieces unless the horse
        // is saddled, shows the reins only while it is ridden and saddled, and animates head, tail
        // and legs.
        for (ModelPart leg : List.of(f_170664_, f_170665_, f_170666_, f_170642_)) {
            leg.f_104207_ = !f_102610_;
        }
        for (ModelPart leg : List.of(f_170643_, f_170644_, f_170645_, f_170646_)) {
            leg.f_104207_ = f_102610_;
        }
    }
}
