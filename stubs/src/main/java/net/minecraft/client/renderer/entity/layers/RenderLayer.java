/* Stand-in for the game's RenderLayer: a part drawn over the parent renderer's model. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Only avatar states and humanoid models, unlike the game's, which takes any entity's.
 */
public abstract class RenderLayer<S extends AvatarRenderState, M extends HumanoidModel<S>> {
    private final LivingEntityRenderer<S, M> parent;

    protected RenderLayer(LivingEntityRenderer<S, M> parent) {
        this.parent = parent;
    }

    public M getParentModel() {
        return parent.getModel();
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state);
}
