/* Stand-in for the game's ModelPart: a pose (offset in model pixels, rotation in radians, scale)
 * with no cubes. translateAndRotate moves a pose stack into the part, as the game's does. */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

public final class ModelPart {
    private final float initialX, initialY, initialZ;
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;

    public ModelPart(float x, float y, float z) {
        this.initialX = x;
        this.initialY = y;
        this.initialZ = z;
        resetPose();
    }

    public void resetPose() {
        x = initialX;
        y = initialY;
        z = initialZ;
        xRot = yRot = zRot = 0.0F;
        xScale = yScale = zScale = 1.0F;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.mulPose(new Matrix4f().translation(x / 16.0F, y / 16.0F, z / 16.0F)
                .rotateZYX(zRot, yRot, xRot).scale(xScale, yScale, zScale));
    }
}
