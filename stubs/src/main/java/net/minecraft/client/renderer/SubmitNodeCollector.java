/* Stand-in for the game's SubmitNodeCollector: what a renderer hands in to be drawn. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.HumanoidArm;

public interface SubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                         int lightCoords, int overlayCoords, int tintColor);

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    /** The item held in {@code arm}, drawn at the pose stack's current pose. */
    void submitItem(PoseStack poseStack, HumanoidArm arm, int lightCoords);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
