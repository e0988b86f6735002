/* Stand-in for the game's PlayerModel. */
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {}
