/* Stand-in for the game's AvatarRenderState: what a frame draws of one player. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

/**
 * Holds fields the game splits across entity, living and humanoid states.
 */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public boolean isInvisible;
    public int lightCoords = 0xF000F0;
    public float ageInTicks;
    public float deathTime;
    public boolean hasRedOverlay;
    public double x;
    public double z;
    public float bodyRot;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
