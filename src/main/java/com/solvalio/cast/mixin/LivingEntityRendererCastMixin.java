/*
 * Replaces the body model that the game submits for a player. A player whose entity has a rig is
 * drawn by CastRigRenderer instead, unless the rig fails to load; a player without a rig is drawn
 * as vanilla and then gets the talking mouth. Other entities are left alone.
 */
package com.solvalio.cast.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.solvalio.cast.CastMouthOverlay;
import com.solvalio.cast.CastRigRenderer;
import com.solvalio.cast.CastSettings;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererCastMixin {

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Redirect(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;III)V"))
    private void emma$submitCastBody(final SubmitNodeCollector collector, final Model model, final Object state,
                                     final PoseStack poseStack, final RenderType renderType, final int lightCoords,
                                     final int overlayCoords, final int tintColor) {
        final AvatarRenderState avatar = state instanceof AvatarRenderState a && model instanceof PlayerModel ? a : null;
        final String rigId = avatar == null ? null : CastSettings.getRigForEntity(avatar.id);
        if (rigId != null && CastRigRenderer.submitCastRig(rigId, avatar, (PlayerModel) model, poseStack, collector, overlayCoords, tintColor)) {
            return;
        }
        collector.submitModel(model, state, poseStack, renderType, lightCoords, overlayCoords, tintColor);
        if (avatar != null && rigId == null) {
            CastMouthOverlay.submit(avatar, (PlayerModel) model, poseStack, collector, overlayCoords, tintColor);
        }
    }
}
