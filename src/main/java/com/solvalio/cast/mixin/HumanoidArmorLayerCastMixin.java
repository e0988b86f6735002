/*
 * Widens the armour model for a player with a rig: after the armour layer has posed the model and
 * before it is submitted, CastArmourFit.fit scales it to fit around the rig's wider body. Players
 * without a rig keep the armour as posed.
 */
package com.solvalio.cast.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvalio.cast.CastArmourFit;
import com.solvalio.cast.CastSettings;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerCastMixin {

    @ModifyArg(method = "renderArmorPiece", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;III)V"), index = 0)
    private Model<?> emma$fitArmour(final Model<?> model, final Object state, final PoseStack poseStack,
                                    final RenderType renderType, final int lightCoords, final int overlayCoords,
                                    final int tintColor) {
        if (state instanceof AvatarRenderState avatar && model instanceof HumanoidModel<?> humanoid
                && CastSettings.getRigForEntity(avatar.id) != null) {
            CastArmourFit.fit(humanoid);
        }
        return model;
    }
}
