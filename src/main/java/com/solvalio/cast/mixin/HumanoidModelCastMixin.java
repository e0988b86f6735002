/*
 * Widens the armour model for a player with a rig. The game poses a submitted model with
 * setupAnim when it draws it, and setupAnim resets every part's scale, so CastArmourFit.fit runs
 * at the end of HumanoidModel.setupAnim. The player's own body model and players without a rig
 * keep the model as posed.
 */
package com.solvalio.cast.mixin;

import com.solvalio.cast.CastArmourFit;
import com.solvalio.cast.CastSettings;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelCastMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V", at = @At("TAIL"))
    private void emma$fitArmour(final HumanoidRenderState state, final CallbackInfo ci) {
        final Object model = this;
        if (!(model instanceof PlayerModel) && state instanceof AvatarRenderState avatar
                && CastSettings.getRigForEntity(avatar.id) != null) {
            CastArmourFit.fit((HumanoidModel<?>) model);
        }
    }
}
