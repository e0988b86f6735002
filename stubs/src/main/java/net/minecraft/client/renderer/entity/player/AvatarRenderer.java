/* Stand-in for the game's player renderer: fills a player's render state from the entity, and
 * draws the player with the armour and item-in-hand layers. */
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;

public class AvatarRenderer extends LivingEntityRenderer<AvatarRenderState, PlayerModel> {
    public AvatarRenderer() {
        super(new PlayerModel());
        layers.add(new HumanoidArmorLayer<>(this, new HumanoidModel<>(), new HumanoidModel<>()));
        layers.add(new ItemInHandLayer<>(this));
    }

    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    /**
     * Only id, x, z, age and armour are copied here, unlike the game, which also fills rotations,
     * invisibility, hurt overlay and light.
     */
    public void extractRenderState(Avatar entity, AvatarRenderState state, float partialTick) {
        state.id = entity.getId();
        state.x = entity.getX();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD);
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST);
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS);
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET);
    }
}
