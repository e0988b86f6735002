/* Stand-in for the game's SubmitNodeStorage: runs each submission at once and records it, with
 * the vertex positions that custom geometry emits, the pose it was drawn at, and for a model whether any
 * part was scaled once posed with its state (setupAnim), as the game poses a model when it draws it. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SubmitNodeStorage implements SubmitNodeCollector {
    public enum Kind { MODEL, GEOMETRY, ITEM }

    public record Submission(Kind kind, RenderType renderType, Object model, List<Vector3f> vertices, Matrix4f pose,
                             boolean scaled, HumanoidArm arm) {}

    public final List<Submission> submissions = new ArrayList<>();

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int tintColor) {
        model.setupAnim(state);
        boolean scaled = model.allParts().stream().anyMatch(p -> p.xScale != 1.0F || p.zScale != 1.0F);
        submissions.add(new Submission(Kind.MODEL, renderType, model, List.of(), pose(poseStack), scaled, null));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vector3f> vertices = new ArrayList<>();
        renderer.render(poseStack.last(), (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> vertices.add(new Vector3f(x, y, z)));
        submissions.add(new Submission(Kind.GEOMETRY, renderType, null, vertices, pose(poseStack), false, null));
    }

    @Override
    public void submitItem(PoseStack poseStack, HumanoidArm arm, int lightCoords) {
        submissions.add(new Submission(Kind.ITEM, null, null, List.of(), pose(poseStack), false, arm));
    }

    private static Matrix4f pose(PoseStack poseStack) {
        return new Matrix4f(poseStack.last().pose());
    }
}
