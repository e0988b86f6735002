/*
 * Adjusts each avatar's render state after it is built. It resolves a rig ID from the entity's
 * UUID and name, records the binding, and keeps the viseme tracker in step. It then empties any
 * armor slots that the rig's settings hide.
 */
package com.solvalio.cast.mixin;

import com.solvalio.cast.CastSettings;
import com.solvalio.cast.CastVisemeTracker;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererCastMixin {

    /**
     * Injecting at RETURN means the equipment fields have already been filled by extraction, so
     * the clears below are not overwritten.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("RETURN"))
    private void emma$extractCastRenderState(final Avatar entity, final AvatarRenderState state, final float partialTick, final CallbackInfo ci) {
        final String playerName = entity.getName().getString();
        final String rigId = CastSettings.resolveRigId(entity.getUUID(), playerName);

        // Record the (renderState.id -> UUID, rigId) binding, then bind UUID -> rigId in the viseme tracker.
        CastSettings.recordEntityBinding(state.id, entity.getUUID(), rigId);

        // With no rig, any earlier tracker binding for this UUID is removed, and the render state
        // keeps its equipment as extracted.
        if (rigId == null) {
            CastVisemeTracker.unbindUuid(entity.getUUID());
            return;
        }
        CastVisemeTracker.bindUuid(entity.getUUID(), rigId);

        // Each slot is cleared on its own. Replacing a render state field only affects what is
        // drawn, not the entity's own items.
        final CastSettings.ArmorVisibility vis = CastSettings.getArmorVisibility(rigId);
        if (!vis.helmet()) {
            state.headEquipment = ItemStack.EMPTY;
        }
        if (!vis.chestplate()) {
            state.chestEquipment = ItemStack.EMPTY;
        }
        if (!vis.leggings()) {
            state.legsEquipment = ItemStack.EMPTY;
        }
        if (!vis.boots()) {
            state.feetEquipment = ItemStack.EMPTY;
        }
    }
}
