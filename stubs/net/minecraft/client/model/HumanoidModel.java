// Stand-in for the game's (or its loader's) net.minecraft.client.model.HumanoidModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.client.model.AgeableListModel<T> {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::m_110458_);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType, true, 16.0F, 0.0F, 2.0F, 2.0F, 24.0F);
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    /** Head 8x8x8, body 8x12x4, arms and legs 4x12x4 in the usual 64-wide skin layout. */
    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0)
                .addBox(-4, -8, -4, 8, 8, 8, grow.extend(0.5F)), PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, grow),
                PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(-3, -2, -2, 4, 12, 4, grow), PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror()
                .addBox(-1, -2, -2, 4, 12, 4, grow), PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16)
                .addBox(-2, 0, -2, 4, 12, 4, grow), PartPose.offset(-1.9F, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror()
                .addBox(-2, 0, -2, 4, 12, 4, grow), PartPose.offset(1.9F, 12 + yOffset, 0));
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> headParts() {
        return List.of(f_102808_);
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
    }

    /** Head follows yaw and pitch, limbs swing, then the arm poses apply; the hat copies the head. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        float degrees = (float) Math.PI / 180.0F;
        f_102808_.f_104204_ = netHeadYaw * degrees;
        f_102808_.f_104203_ = headPitch * degrees;
        // Each limb swings with the opposite sign to the game's, where the right arm takes minus
        // cos times the amount and the right leg plus 1.4 times cos.
        float swing = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount;
        f_102811_.f_104203_ = swing;
        f_102812_.f_104203_ = -swing;
        f_102813_.f_104203_ = -1.4F * swing;
        f_102814_.f_104203_ = 1.4F * swing;
        f_102811_.f_104204_ = f_102811_.f_104205_ = f_102812_.f_104204_ = f_102812_.f_104205_ = 0.0F;
        // The game also bends the limbs for crouching, swimming, attacking, riding and idle
        // bobbing, and picks which arm to pose first from the main arm; none of that happens here.
        f_102816_.applyTransform(this, entity, HumanoidArm.RIGHT);
        f_102815_.applyTransform(this, entity, HumanoidArm.LEFT);
        f_102809_.m_171322_(f_102808_.m_171308_());
    }

    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = visible;
        f_102809_.f_104207_ = visible;
        f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = visible;
        f_102812_.f_104207_ = visible;
        f_102813_.f_104207_ = visible;
        f_102814_.f_104207_ = visible;
    }

    /** A class rather than an enum, so that {@link #create} can add poses at run time. */
    public static final class ArmPose {
        public static final ArmPose EMPTY = new ArmPose("EMPTY", false, null);
        private final String name;
        private final boolean twoHanded;
        private final IArmPoseTransformer transformer;

        private ArmPose(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            this.name = name;
            this.twoHanded = twoHanded;
            this.transformer = transformer;
        }

        public static ArmPose create(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            return new ArmPose(name, twoHanded, transformer);
        }

        public void applyTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
            if (transformer != null) {
                transformer.applyTransform(model, entity, arm);
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
