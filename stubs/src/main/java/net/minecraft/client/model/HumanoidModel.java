/* Stand-in for the game's HumanoidModel: the seven humanoid parts at the game's pivots, posed by
 * setupAnim from the head turn and the walk cycle. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class HumanoidModel<T extends HumanoidRenderState> extends Model<T> {
    public final ModelPart head = new ModelPart(0.0F, 0.0F, 0.0F);
    public final ModelPart hat = new ModelPart(0.0F, 0.0F, 0.0F);
    public final ModelPart body = new ModelPart(0.0F, 0.0F, 0.0F);
    public final ModelPart rightArm = new ModelPart(-5.0F, 2.0F, 0.0F);
    public final ModelPart leftArm = new ModelPart(5.0F, 2.0F, 0.0F);
    public final ModelPart rightLeg = new ModelPart(-1.9F, 12.0F, 0.0F);
    public final ModelPart leftLeg = new ModelPart(1.9F, 12.0F, 0.0F);

    @Override
    public List<ModelPart> allParts() {
        return List.of(root(), head, hat, body, rightArm, leftArm, rightLeg, leftLeg);
    }

    /**
     * Only head yaw and the walking swing are posed here; the game's model also applies head
     * pitch, crouching, riding, attacking and idle arm bobbing.
     */
    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        head.yRot = hat.yRot = (float) Math.toRadians(state.yRot);
        float swing = state.walkAnimationPos * 0.6662F;
        rightArm.xRot = (float) Math.cos(swing + Math.PI) * state.walkAnimationSpeed;
        leftArm.xRot = (float) Math.cos(swing) * state.walkAnimationSpeed;
        rightLeg.xRot = (float) Math.cos(swing) * 1.4F * state.walkAnimationSpeed;
        leftLeg.xRot = (float) Math.cos(swing + Math.PI) * 1.4F * state.walkAnimationSpeed;
    }

    /** Moves the pose stack to the given arm's shoulder. */
    public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
        root().translateAndRotate(poseStack);
        (arm == HumanoidArm.RIGHT ? rightArm : leftArm).translateAndRotate(poseStack);
    }
}
