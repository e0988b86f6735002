/* Stand-in for the game's armour layer: for each worn armour piece it submits the armour model
 * (the inner one for leggings), which the collector poses with the state when it draws it. */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<S extends AvatarRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>>
        extends RenderLayer<S, M> {
    private static final Identifier ARMOUR = Identifier.fromNamespaceAndPath("minecraft", "textures/entity/equipment/humanoid/iron.png");

    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(LivingEntityRenderer<S, M> parent, A innerModel, A outerModel) {
        super(parent);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state) {
        renderArmorPiece(poseStack, collector, state.chestEquipment, EquipmentSlot.CHEST, lightCoords, state);
        renderArmorPiece(poseStack, collector, state.legsEquipment, EquipmentSlot.LEGS, lightCoords, state);
        renderArmorPiece(poseStack, collector, state.feetEquipment, EquipmentSlot.FEET, lightCoords, state);
        renderArmorPiece(poseStack, collector, state.headEquipment, EquipmentSlot.HEAD, lightCoords, state);
    }

    private void renderArmorPiece(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack,
                                  EquipmentSlot slot, int lightCoords, S state) {
        if (stack.isEmpty()) return;
        A model = slot == EquipmentSlot.LEGS ? innerModel : outerModel;
        // Every non-empty stack is drawn with this one fixed iron texture and no slot check here,
        // unlike the game, which takes the texture from the item's equipment asset.
        collector.submitModel(model, state, poseStack, RenderTypes.entityCutout(ARMOUR), lightCoords, 10 << 16, -1);
    }
}
