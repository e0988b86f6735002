/*
 * Draws a flat dark quad on a player's face whose size follows the current voice mouth shape.
 * submit checks the global and mouth settings and skips invisible or translucent players. It then
 * asks CastVisemeTracker for the shape, turns that shape into a pixel rectangle with mouthRect,
 * and re-poses the model so the quad is submitted in head space and turns with the head. The
 * colour comes from the vertex colour over one skin texel, so no separate texture is needed.
 */
package com.solvalio.cast;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Generic lip-sync overlay for players, drawn only while the generic mouth
 * setting is enabled. A single dark mouth rectangle is drawn on the front of
 * the head. Its position is fixed on the face (head-local): only the
 * rectangle's dimensions follow the mouth shape.
 */
public final class CastMouthOverlay {
    private static final Identifier WHITE_TEX = Identifier.fromNamespaceAndPath(CastMod.MOD_ID, "textures/cast/emma_skin.png");

    // A single texel of WHITE_TEX used as a solid fill.
    private static final float WHITE_U = 0.9765625f; // 62.5/64
    private static final float WHITE_V = 0.0078125f; //  0.5/64
    private static final int MOUTH_COLOR = 0xFF3A1414; // dark mouth interior

    /** No overlay below this combined mouth shape (rest pose shows no mouth). */
    private static final float MIN_OPEN = 0.04f;
    /** Mouth TOP is FIXED on the face (head-local). */
    private static final float MOUTH_TOP = -2.0f;
    /** Face plane depth in model pixels, just in front of the head's front face. */
    private static final float FACE_Z = -4.02f;

    private CastMouthOverlay() {}

    /** Maps the mouth shape to a face-plane rectangle in model pixels {x0,x1,y0,y1},
     *  or null for no mouth. Only the dimensions depend on the shape; the top stays
     *  pinned at MOUTH_TOP, so changing {a,o,e} grows/shrinks the opening downward
     *  and left/right - never upward. */
    static float[] mouthRect(float[] v) {
        float mouthA = v[0], mouthO = v[1], mouthE = v[2];
        // Only the first three entries (A, O, E) are read, so the array must hold at least three
        // values.
        float open = mouthA + mouthO + mouthE;
        if (open < MIN_OPEN) return null;
        // Half width is the shape-weighted mix of per-vowel widths.
        float halfW = (1.5f * mouthA + 0.9f * mouthO + 1.8f * mouthE) / open;
        // Height ranges from 0.25 to 2.0 pixels; for example, mouthA = 0.5 alone gives a weighted
        // sum of 0.5 and a height of 0.25 + 0.875 = 1.125.
        float height = 0.25f + 1.75f * Math.min(1f, 1.0f * mouthA + 1.1f * mouthO + 0.55f * mouthE);
        float y0 = MOUTH_TOP;
        // Example: MOUTH_TOP of -2 plus the maximum height of 2.0 would reach 0, so the clamp
        // holds the bottom edge at -0.1.
        float y1 = Math.min(MOUTH_TOP + height, -0.1f); // never reach the bottom of the face
        return new float[]{-halfW, halfW, y0, y1};
    }

    public static void submit(AvatarRenderState state, PlayerModel model, PoseStack poseStack,
                              SubmitNodeCollector collector, int overlayCoords, int tintColor) {
        if (!CastSettings.isEnabled() || !CastSettings.isGenericMouthEnabled()) return;
        // Skip invisible and translucent renders.
        if (ARGB.alpha(tintColor) < 255 || state.isInvisible) return;
        UUID uuid = CastSettings.getUuidForEntity(state.id);
        if (uuid == null) return;

        float[] voice = CastVisemeTracker.mouthShape(
                CastVisemeTracker.genericKey(uuid), System.nanoTime(), new float[4]);
        float[] rect = mouthRect(voice);
        if (rect == null) return;

        // Re-pose the model, then move into head space (root * head) so the
        // mouth follows the head.
        model.setupAnim(state);
        // pushPose and popPose bracket the head transform, so the caller's pose stack is unchanged
        // afterwards.
        poseStack.pushPose();
        model.root().translateAndRotate(poseStack);
        model.head.translateAndRotate(poseStack);

        // Multiplying by the render tint keeps the mouth tinted the same way as the rest of the
        // player.
        int color = ARGB.multiply(tintColor, MOUTH_COLOR);
        submitQuad(collector, poseStack, WHITE_TEX, rect, color, overlayCoords, state.lightCoords);

        poseStack.popPose();
    }

    /** Submits a single quad on the face plane from pixel rect {x0,x1,y0,y1}. */
    private static void submitQuad(SubmitNodeCollector collector, PoseStack poseStack, Identifier texture,
                                   float[] r, int color, int overlay, int light) {
        // Model pixels are divided by 16 to convert them to the block units that the part
        // transforms use.
        float x0 = r[0] / 16f, x1 = r[1] / 16f, y0 = r[2] / 16f, y1 = r[3] / 16f, z = FACE_Z / 16f;
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(texture), (pose, vc) -> {
            Matrix4f mat = pose.pose();
            Matrix3f normMat = pose.normal();
            // The normal points toward -Z, out of the front face, and is rotated by the pose's
            // normal matrix so that lighting matches the turned head.
            Vector3f n = normMat.transform(new Vector3f(0f, 0f, -1f)).normalize();
            // The corners run top-left, bottom-left, bottom-right, top-right, because y grows
            // downward in model space.
            vertex(vc, mat, x0, y0, z, color, overlay, light, n);
            vertex(vc, mat, x0, y1, z, color, overlay, light, n);
            vertex(vc, mat, x1, y1, z, color, overlay, light, n);
            vertex(vc, mat, x1, y0, z, color, overlay, light, n);
        });
    }

    private static void vertex(VertexConsumer vc, Matrix4f mat, float x, float y, float z,
                               int color, int overlay, int light, Vector3f n) {
        Vector3f p = mat.transformPosition(x, y, z, new Vector3f());
        // Every vertex uses the same UV, so the whole quad is one flat colour.
        vc.addVertex(p.x, p.y, p.z, color, WHITE_U, WHITE_V, overlay, light, n.x, n.y, n.z);
    }
}
