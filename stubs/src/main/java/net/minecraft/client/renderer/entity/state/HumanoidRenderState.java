/* Stand-in for the game's HumanoidRenderState: what HumanoidModel poses a humanoid from. */
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState {
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float yRot;
}
