/*
 * Bends a rigged player's held item at the elbow: once the item-in-hand layer has moved the pose
 * stack to the hand, CastRigRenderer.applyForearmToHand applies the rig's forearm bend (it leaves
 * players without a rig alone).
 */
package com.solvalio.cast.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvalio.cast.CastRigRenderer;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerCastMixin {

    @Inject(method = "submitArmWithItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/HumanoidModel;translateToHand(Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;)V", shift = At.Shift.AFTER))
    private void emma$bendForearm(final AvatarRenderState state, final HumanoidArm arm, final PoseStack poseStack,
                                  final SubmitNodeCollector collector, final int lightCoords, final CallbackInfo ci) {
        if (((RenderLayer<?, ?>) (Object) this).getParentModel() instanceof PlayerModel model) {
            CastRigRenderer.applyForearmToHand(state, model, arm, poseStack);
        }
    }
}
