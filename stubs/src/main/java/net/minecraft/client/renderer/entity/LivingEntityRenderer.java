/* Stand-in for the game's LivingEntityRenderer: submit poses the model, hands in the body model
 * unless the entity is invisible, then runs the layers. The entity's placement in the world is
 * left out. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public abstract class LivingEntityRenderer<S extends AvatarRenderState, M extends HumanoidModel<S>> {
    private static final Identifier SKIN = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");

    protected final M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    public M getModel() {
        return model;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector) {
        poseStack.pushPose();
        model.setupAnim(state);
        if (!state.isInvisible) {
            // The overlay's v row is 3 while hurt and 10 otherwise, as the game packs it.
            int overlay = (state.hasRedOverlay ? 3 : 10) << 16;
            collector.submitModel(model, state, poseStack, RenderTypes.entityCutout(SKIN), state.lightCoords, overlay, -1);
        }
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state);
        }
        poseStack.popPose();
    }
}
