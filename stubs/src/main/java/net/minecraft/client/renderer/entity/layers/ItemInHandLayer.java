/* Stand-in for the game's item-in-hand layer: moves the pose stack to each hand and submits the
 * held item there. In the stand-in every player holds an item in each hand. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class ItemInHandLayer<S extends AvatarRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(LivingEntityRenderer<S, M> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state) {
        submitArmWithItem(state, HumanoidArm.RIGHT, poseStack, collector, lightCoords);
        submitArmWithItem(state, HumanoidArm.LEFT, poseStack, collector, lightCoords);
    }

    protected void submitArmWithItem(S state, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector collector,
                                     int lightCoords) {
        poseStack.pushPose();
        getParentModel().translateToHand(arm, poseStack);
        collector.submitItem(poseStack, arm, lightCoords);
        poseStack.popPose();
    }
}
