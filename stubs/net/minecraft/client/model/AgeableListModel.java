// Stand-in for the game's (or its loader's) net.minecraft.client.model.AgeableListModel, for corpsebound's build and runs.
package net.minecraft.client.model;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Renders head and body parts; a young model shrinks them by its baby scales and offsets (in 1/16 blocks). */
public abstract class AgeableListModel<E extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.EntityModel<E> {
    private final boolean f_102007_;
    private final float f_170338_;
    private final float f_170339_;
    private final float f_102010_;
    private final float f_102011_;
    private final float f_102012_;

    protected AgeableListModel(Function<ResourceLocation, RenderType> renderType, boolean scaleHead,
            float babyYHeadOffset, float babyZHeadOffset, float babyHeadScale, float babyBodyScale, float bodyYOffset) {
        super(renderType);
        this.f_102007_ = scaleHead;
        this.f_170338_ = babyYHeadOffset;
        this.f_170339_ = babyZHeadOffset;
        this.f_102010_ = babyHeadScale;
        this.f_102011_ = babyBodyScale;
        this.f_102012_ = bodyYOffset;
    }

    protected abstract Iterable<ModelPart> headParts();

    protected abstract Iterable<ModelPart> bodyParts();

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float red, float green,
            float blue, float alpha) {
        poseStack.m_85836_();
        if (f_102610_) {
            if (f_102007_) {
                float scale = 1.5F / f_102010_;
                poseStack.m_85841_(scale, scale, scale);
            }
            poseStack.m_252880_(0.0F, f_170338_ / 16.0F, f_170339_ / 16.0F);
        }
        headParts().forEach(part -> part.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha));
        poseStack.m_85849_();
        poseStack.m_85836_();
        if (f_102610_) {
            float scale = 1.0F / f_102011_;
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_252880_(0.0F, f_102012_ / 16.0F, 0.0F);
        }
        bodyParts().forEach(part -> part.m_104306_(poseStack, consumer, light, overlay, red, green, blue, alpha));
        poseStack.m_85849_();
    }
}
