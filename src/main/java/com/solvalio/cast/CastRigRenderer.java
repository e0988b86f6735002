/*
 * Turns the animated pose of a vanilla player model into rigid per-bone transforms for an 11-bone
 * custom rig, then draws the rig's body and face meshes as quads. computePose reads the
 * PlayerModel parts, which setupAnim must have filled first. It adds breathing sway, a head nod
 * and elbow and knee bends, writes each bone's rotation q and translation t, then fills the morph
 * slider array and applies a death or hurt override. submitCastRig builds a PoseTransforms and
 * hands a closure to the collector; renderAll later skins body vertices between two bones and
 * moves face vertices with the head bone after slider-weighted shape deltas, and emitQuads writes
 * four vertices per quad. applyForearmToHand repeats the elbow-bend formula for first-person held
 * items.
 */
package com.solvalio.cast;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Rendert CAST-Rigs als Custom-Quads aus Pose- und Morph-Daten. */
public final class CastRigRenderer {
   /**
    * Static utility holder; no instances are created.
    */
   private CastRigRenderer() {
   }

   /** Geposte Knochen-Transformationen, Morph-Werte und Unterarm-Beugung. */
   public static final class PoseTransforms {
      /** Per-Bone accumulated rigid rotation. */
      public final Quaternionf[] q = new Quaternionf[CastRigModel.BONE_COUNT];
      /** Per-Bone rigid translation (t = posedPivot - q*restPivot). */
      public final Vector3f[] t = new Vector3f[CastRigModel.BONE_COUNT];
      /** Slider vector, indexed by ShapeDelta.sliderIndex(); 12/13 are the eye look x/y. */
      public final float[] sliders = new float[CastRigModel.SLIDER_COUNT];
      /** Elbow bend per arm as computed by computePose. */
      public float forearmBendR;
      /**
       * Both bends are radians and never above -0.1, because the base term is at least 0.1 and the
       * raise term only makes them more negative.
       */
      public float forearmBendL;

      /**
       * Every slot is allocated up front so computePose can overwrite rotations and translations
       * in place through identity() and set() without allocating.
       */
      public PoseTransforms() {
         for (int i = 0; i < CastRigModel.BONE_COUNT; ++i) {
            this.q[i] = new Quaternionf();
            this.t[i] = new Vector3f();
         }
      }
   }

   private static final ThreadLocal<PoseTransforms> TL_POSE = ThreadLocal.withInitial(PoseTransforms::new);

   /** Berechnet aus Vanilla-Pose + Sprache + Blick die effektiven Knochen-Transformationen. */
   public static void computePose(CastRigModel rig, AvatarRenderState state, PlayerModel model, PoseTransforms out) {
      // One timestamp is shared by the nod, the glance and the slider evaluation so all three
      // sample the same instant.
      long now = System.nanoTime();
      // At 20 ticks per unit this gives time 1.0 at ageInTicks 20; the sway period is then 2π/1.6,
      // about 3.9 time units.
      float time = state.ageInTicks * 0.05F;
      // Clamped so the lerps and damping factors below stay within their end values.
      float walkAmt = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
      float walkPhase = state.walkAnimationPos;

      // Breathing sway (chest X rotation), damped while walking
      float swayX = (float)Math.toRadians(1.2D * Math.sin(time * 1.6D)) * (1.0F - 0.7F * walkAmt);
      // Head nod from prosody phase
      float nodX = CastVisemeTracker.evaluateProsodyNodRad(rig.name, now);

      // ===== Body pivot offset (model pixels -> blocks) =====
      Vector3f offBody = new Vector3f(model.body.x / 16.0F, model.body.y / 16.0F, model.body.z / 16.0F);

      // ===== CHEST (bone 1) =====
      Quaternionf qChest = out.q[CastRigModel.BONE_CHEST].identity()
            .rotationZYX(model.body.zRot, model.body.yRot, model.body.xRot + swayX);
      // ===== HIPS (bone 0) - damped body rotation =====
      Quaternionf qHips = out.q[CastRigModel.BONE_HIPS].identity()
            .rotationZYX(model.body.zRot * 0.55F, model.body.yRot * 0.55F, model.body.xRot * 0.65F);

      // Hips follow chest sway as a damped rotation about the HIPS pivot (so the spine braces
      // instead of the waist swinging independently). Compute an offset hip pivot in world (block)
      // space: rotate the (hips - chest) pivot delta by qChest, then re-add pivotChest + body off.
      setBoneTransform(rig, CastRigModel.BONE_CHEST, qChest, offBody, out);
      // The hips use a weaker rotation (55% of body yaw and roll, 65% of pitch), but their pivot
      // is placed where the chest rotation carries it. This keeps the waist attached to the torso
      // instead of turning about its own rest point.
      setBoneRigidFromPosedPivot(rig, CastRigModel.BONE_HIPS, qHips, posedHipPivot(rig, qChest, offBody), out);

      // ===== HEAD (bone 2) - same rigid-pivot delta approach as setBoneTransform =====
      Quaternionf qHead = out.q[CastRigModel.BONE_HEAD].identity()
            .rotationZYX(model.head.zRot, model.head.yRot, model.head.xRot + nodX);
      // Part positions are in model pixels, so dividing by 16 converts them to blocks, matching
      // the rig pivots.
      Vector3f offHead = new Vector3f(model.head.x / 16.0F, model.head.y / 16.0F, model.head.z / 16.0F);
      setBoneTransform(rig, CastRigModel.BONE_HEAD, qHead, offHead, out);

      // ===== ARMS - elbow bend grows with walk speed and forward arm raise =====
      float deltaArmR = Mth.lerp(walkAmt, 0.1F, 0.38F);
      // Rest bend is 0.1 and full walk gives 0.38; for example walkAmt 0.5 gives 0.24.
      float deltaArmL = Mth.lerp(walkAmt, 0.1F, 0.38F);
      // Only a forward raise (negative xRot) deepens the bend, by 28% of the raise. For example
      // xRot -1.0 at walkAmt 0 gives -0.1 - 0.28 = -0.38; a backward swing adds nothing because of
      // the max.
      float bendR = -deltaArmR - Math.max(0.0F, -model.rightArm.xRot * 0.28F);
      float bendL = -deltaArmL - Math.max(0.0F, -model.leftArm.xRot * 0.28F);
      // applyForearmToHand recomputes this same formula rather than reading these fields.
      out.forearmBendR = bendR;
      out.forearmBendL = bendL;
      // ===== ARMS / LEGS - two-bone limb chains =====
      setupLimbChain(rig, CastRigModel.BONE_UPPER_ARM_R, CastRigModel.BONE_FOREARM_R,
         (model.rightArm.x + 5.0F) / 16.0F, (model.rightArm.y - 2.0F) / 16.0F, model.rightArm.z / 16.0F,
         model.rightArm.xRot - bendR * 0.3F, model.rightArm.yRot, model.rightArm.zRot, bendR, out);
      // The fixed constants (±5 and 2 pixels for arms, ±1.9 and 12 for legs) are removed from the
      // part position before the block conversion, so only the difference from those values moves
      // the limb pivot. The upper bone also takes 30% of the elbow bend with the opposite sign.
      setupLimbChain(rig, CastRigModel.BONE_UPPER_ARM_L, CastRigModel.BONE_FOREARM_L,
         (model.leftArm.x - 5.0F) / 16.0F, (model.leftArm.y - 2.0F) / 16.0F, model.leftArm.z / 16.0F,
         model.leftArm.xRot - bendL * 0.3F, model.leftArm.yRot, model.leftArm.zRot, bendL, out);
      // Only the positive half of the shifted sine bends the knee, up to 0.62 rad at full walk.
      // The left leg is shifted by π so the knees alternate; for example, when the right sine term
      // is 1 at walkAmt 1, kneeR is 0.62 and kneeL is 0.
      float kneeR = walkAmt * Math.max(0.0F, (float)Math.sin(walkPhase + 1.4F) * 0.62F);
      float kneeL = walkAmt * Math.max(0.0F, (float)Math.sin(walkPhase + 1.4F + Math.PI) * 0.62F);
      setupLimbChain(rig, CastRigModel.BONE_THIGH_R, CastRigModel.BONE_SHIN_R,
         (model.rightLeg.x + 1.9F) / 16.0F, (model.rightLeg.y - 12.0F) / 16.0F, model.rightLeg.z / 16.0F,
         model.rightLeg.xRot - kneeR * 0.35F, model.rightLeg.yRot, model.rightLeg.zRot, kneeR, out);
      setupLimbChain(rig, CastRigModel.BONE_THIGH_L, CastRigModel.BONE_SHIN_L,
         (model.leftLeg.x - 1.9F) / 16.0F, (model.leftLeg.y - 12.0F) / 16.0F, model.leftLeg.z / 16.0F,
         model.leftLeg.xRot - kneeL * 0.35F, model.leftLeg.yRot, model.leftLeg.zRot, kneeL, out);

      // ===== Morph evaluation =====
      // Listener-glance: when another rig is currently speaking, bias the eye look-targets toward
      // their world position so the rigs in a conversation look at each other.
      float[] glance = computeListenerGlance(rig.name, state, now);
      // Only the horizontal glance component is ever nonzero; the vertical one is always 0 from
      // computeListenerGlance.
      CastVisemeTracker.evaluateSliders(rig.name, rig.moodSmile, state.ageInTicks,
         glance[0], glance[1], now, out.sliders);
      // Must run last, because the death branch overwrites bones and sliders that were written
      // above.
      applyDeathAndHurtPose(rig, state, model, offBody, out);
   }

   /** Death/hurt pose override. Only touches sliders/pose when state signals it, so a normal
    * pose is never disturbed. */
   private static void applyDeathAndHurtPose(CastRigModel rig, AvatarRenderState state, PlayerModel model,
         Vector3f offBody, PoseTransforms out) {
      // The death branch replaces the whole pose. The hurt branch below only raises some sliders
      // and never touches bones.
      if (state.deathTime > 0.0F) {
         // Stagger down and fall back, eased over the first 20 ticks.
         float p = Mth.clamp(state.deathTime / 20.0F, 0.0F, 1.0F);
         // Ease-out curve: p 0.5 gives 0.75, so most of the fall happens early.
         float progress = 1.0F - (1.0F - p) * (1.0F - p);
         // offBody is changed in place; computePose does not read it after this call.
         offBody.y += 0.26F * progress;
         // rotateX and rotateZ multiply on the right, so the fall tilt is added in the chest's own
         // frame on top of the living pose.
         out.q[CastRigModel.BONE_CHEST].rotateX(0.45F * progress).rotateZ(0.18F * progress);
         // The translation must be rebuilt after the rotation changes, or the chest pivot would no
         // longer land at its posed position.
         setBoneTransform(rig, CastRigModel.BONE_CHEST, out.q[CastRigModel.BONE_CHEST], offBody, out);
         // The hips keep their rotation, but their pivot follows the lowered, tilted chest.
         setBoneRigidFromPosedPivot(rig, CastRigModel.BONE_HIPS, out.q[CastRigModel.BONE_HIPS],
            posedHipPivot(rig, out.q[CastRigModel.BONE_CHEST], offBody), out);
         out.q[CastRigModel.BONE_HEAD].rotateX(-0.52F * progress).rotateZ(0.35F * progress);
         Vector3f offHead = new Vector3f(model.head.x / 16.0F, model.head.y / 16.0F + 0.24F * progress,
            model.head.z / 16.0F);
         setBoneTransform(rig, CastRigModel.BONE_HEAD, out.q[CastRigModel.BONE_HEAD], offHead, out);
         // In this branch the vanilla arm and leg angles are replaced by fixed angles scaled by
         // progress, with zero yaw. The last argument is the elbow or knee bend; each limb is also
         // lowered by 0.22 to 0.26 blocks.
         setupLimbChain(rig, CastRigModel.BONE_UPPER_ARM_R, CastRigModel.BONE_FOREARM_R,
            (model.rightArm.x + 5.0F) / 16.0F, (model.rightArm.y - 2.0F) / 16.0F + 0.22F * progress,
            model.rightArm.z / 16.0F, -0.55F * progress, 0.0F, 0.68F * progress, -0.95F * progress, out);
         setupLimbChain(rig, CastRigModel.BONE_UPPER_ARM_L, CastRigModel.BONE_FOREARM_L,
            (model.leftArm.x - 5.0F) / 16.0F, (model.leftArm.y - 2.0F) / 16.0F + 0.22F * progress,
            model.leftArm.z / 16.0F, -0.45F * progress, 0.0F, -0.68F * progress, -0.85F * progress, out);
         setupLimbChain(rig, CastRigModel.BONE_THIGH_R, CastRigModel.BONE_SHIN_R,
            (model.rightLeg.x + 1.9F) / 16.0F, (model.rightLeg.y - 12.0F) / 16.0F + 0.26F * progress,
            model.rightLeg.z / 16.0F, -0.65F * progress, 0.0F, 0.12F * progress, 1.3F * progress, out);
         setupLimbChain(rig, CastRigModel.BONE_THIGH_L, CastRigModel.BONE_SHIN_L,
            (model.leftLeg.x - 1.9F) / 16.0F, (model.leftLeg.y - 12.0F) / 16.0F + 0.26F * progress,
            model.leftLeg.z / 16.0F, -0.5F * progress, 0.0F, -0.12F * progress, 1.15F * progress, out);
         // All sliders are cleared first, including the eye look 12 and 13, so speech and glance
         // values cannot leak into the death expression.
         Arrays.fill(out.sliders, 0.0F);
         out.sliders[CastRigModel.SLIDER_BLINK_L] = 1.0F;
         out.sliders[CastRigModel.SLIDER_BLINK_R] = 1.0F;
         out.sliders[CastRigModel.SLIDER_BROW_SAD] = 0.95F;
         out.sliders[CastRigModel.SLIDER_BROW_LOWER] = 0.45F;
         // These two fade by up to 35% as p reaches 1; for example slider 7 ends at 0.65 × 0.65 ≈
         // 0.42.
         out.sliders[CastRigModel.SLIDER_MOUTH_O] = 0.65F * (1.0F - 0.35F * p);
         out.sliders[CastRigModel.SLIDER_MOUTH_A] = 0.30F * (1.0F - 0.35F * p);
         out.sliders[CastRigModel.SLIDER_MOUTH_FROWN] = 0.85F;
      } else if (state.hasRedOverlay) {
         // Hurt flash: brief pained expression.
         out.sliders[CastRigModel.SLIDER_BLINK_L] = Math.max(out.sliders[CastRigModel.SLIDER_BLINK_L], 0.85F);
         // Through max, the hurt flash only sets a floor, so stronger values from speech survive;
         // slider 10 is forced to zero instead.
         out.sliders[CastRigModel.SLIDER_BLINK_R] = Math.max(out.sliders[CastRigModel.SLIDER_BLINK_R], 0.85F);
         out.sliders[CastRigModel.SLIDER_BROW_ANGRY] = Math.max(out.sliders[CastRigModel.SLIDER_BROW_ANGRY], 0.75F);
         out.sliders[CastRigModel.SLIDER_MOUTH_FROWN] = Math.max(out.sliders[CastRigModel.SLIDER_MOUTH_FROWN], 0.65F);
         out.sliders[CastRigModel.SLIDER_MOUTH_SMILE] = 0.0F;
      }
   }

   /** Geposter Hueftpivot in Bloecken. */
   static Vector3f posedHipPivot(CastRigModel rig, Quaternionf qChest, Vector3f offBody) {
      // The hip pivot is expressed relative to the chest pivot so it can swing with the chest
      // rotation.
      Vector3f dPivot = new Vector3f(
            rig.bonePivotX[CastRigModel.BONE_HIPS] - rig.bonePivotX[CastRigModel.BONE_CHEST],
            rig.bonePivotY[CastRigModel.BONE_HIPS] - rig.bonePivotY[CastRigModel.BONE_CHEST],
            rig.bonePivotZ[CastRigModel.BONE_HIPS] - rig.bonePivotZ[CastRigModel.BONE_CHEST]);
      // The vector is rotated by the chest, moved back onto the chest rest pivot and then shifted
      // by the body offset. With an identity qChest the result is simply restHip plus offBody.
      return qChest.transform(dPivot)
            .add(rig.bonePivotX[CastRigModel.BONE_CHEST], rig.bonePivotY[CastRigModel.BONE_CHEST], rig.bonePivotZ[CastRigModel.BONE_CHEST])
            .add(offBody);
   }

   /** Setzt die Transform eines Knochens aus Ruhepivot plus Versatz. */
   private static void setBoneTransform(CastRigModel rig, int boneIdx, Quaternionf q, Vector3f offset, PoseTransforms out) {
      // The posed pivot is the rest pivot moved by the offset in blocks.
      Vector3f posedPivot = new Vector3f(
            rig.bonePivotX[boneIdx] + offset.x,
            rig.bonePivotY[boneIdx] + offset.y,
            rig.bonePivotZ[boneIdx] + offset.z);
      setBoneRigidFromPosedPivot(rig, boneIdx, q, posedPivot, out);
   }

   /** Sets a rigid transform directly from the rest and posed pivot: t = posedPivot - q * restPivot. */
   private static void setBoneRigidFromPosedPivot(CastRigModel rig, int boneIdx, Quaternionf q, Vector3f posedPivot, PoseTransforms out) {
      // For example, rest (0,1,0) with a 90° X rotation maps to (0,0,1). A posed pivot of (0,1,0)
      // then gives t = (0,1,-1), so q*rest + t lands exactly on the posed pivot.
      Vector3f restPivot = new Vector3f(rig.bonePivotX[boneIdx], rig.bonePivotY[boneIdx], rig.bonePivotZ[boneIdx]);
      q.transform(restPivot);
      // out.t is overwritten in place; the caller's q and posedPivot vectors are not changed.
      out.t[boneIdx].set(posedPivot).sub(restPivot);
   }

   /** Poses a two-bone limb. Both bones get their own rigid transform; the lower bone's pivot is
    * placed where the joint sits after the upper rotation, then the lower bone takes lowerBendX
    * on top. */
   private static void setupLimbChain(CastRigModel rig, int upperIdx, int lowerIdx, float dx, float dy, float dz,
         float xRot, float yRot, float zRot, float lowerBendX, PoseTransforms out) {
      // The upper bone's rotation is rebuilt from scratch each call, so nothing from the previous
      // frame accumulates.
      Quaternionf qUp = out.q[upperIdx].identity().rotationZYX(zRot, yRot, xRot);
      Vector3f upPosedPivot = new Vector3f(rig.bonePivotX[upperIdx] + dx, rig.bonePivotY[upperIdx] + dy, rig.bonePivotZ[upperIdx] + dz);
      setBoneRigidFromPosedPivot(rig, upperIdx, qUp, upPosedPivot, out);
      // Joint position: rotate the lower pivot (relative to the upper pivot) by qUp.
      Vector3f jointRel = new Vector3f(
            rig.bonePivotX[lowerIdx] - rig.bonePivotX[upperIdx],
            rig.bonePivotY[lowerIdx] - rig.bonePivotY[upperIdx],
            rig.bonePivotZ[lowerIdx] - rig.bonePivotZ[upperIdx]);
      // jointRel now holds the joint's posed position in blocks, which is the lower bone's posed
      // pivot.
      qUp.transform(jointRel).add(upPosedPivot);
      // set copies qUp into the lower slot, so later changes to one bone do not touch the other.
      // The bend is then added in the limb's local X axis.
      Quaternionf qLo = out.q[lowerIdx].set(qUp).rotateX(lowerBendX);
      setBoneRigidFromPosedPivot(rig, lowerIdx, qLo, jointRel, out);
   }

   /** Computes the eye look-target of a listening rig while another rig speaks. Returns {x, y};
    * {0,0} when no other rig speaks or the speaker is too close or too far away. */
   private static float[] computeListenerGlance(String selfRig, AvatarRenderState selfState, long nowNs) {
      String speaker = CastVisemeTracker.getActiveSpeakerRig(nowNs);
      // No glance when nobody speaks or when this rig is the speaker itself.
      if (speaker == null || speaker.equals(selfRig)) return new float[] { 0f, 0f };
      ClientLevel level = Minecraft.getInstance().level;
      if (level == null) return new float[] { 0f, 0f };
      for (Player p : level.players()) {
         // Players without a configured rig are matched by a generic key derived from their UUID.
         String pRig = CastSettings.getRigForEntity(p.getId());
         if (pRig == null) pRig = CastVisemeTracker.genericKey(p.getUUID());
         // Only the first player whose rig key matches the speaker is used.
         if (speaker.equals(pRig)) {
            double dx = p.getX() - selfState.x;
            double dz = p.getZ() - selfState.z;
            // Only horizontal distance counts; a speaker nearer than 0.2 or farther than 16 blocks
            // gives no glance.
            double horiz = Math.hypot(dx, dz);
            if (horiz < 0.2 || horiz > 16.0) return new float[] { 0f, 0f };
            // For example dx -1, dz 0 gives atan2(1, 0), which is 90°.
            float worldYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // The target is measured against the sum of body yaw and head yaw.
            float headYaw = selfState.bodyRot + selfState.yRot;
            float relYaw = Mth.wrapDegrees(worldYaw - headYaw);
            // 45° maps to 1.0, clamped to ±0.65, so the glance saturates at about 29°; for example
            // a relative yaw of 20° gives about 0.44.
            return new float[] { Mth.clamp(relYaw / 45f, -0.65f, 0.65f), 0f };
         }
      }
      return new float[] { 0f, 0f };
   }

   /* ----------------------------------------------------------------------------------------- */
   /* Render                                                                                      */
   /* ----------------------------------------------------------------------------------------- */

   /** Submits one CAST rig as custom geometry.
    *
    * @return true when the rig was drawn
    */
   public static boolean submitCastRig(
         String rigId,
         AvatarRenderState state,
         PlayerModel model,
         PoseStack poseStack,
         SubmitNodeCollector collector,
         int overlayCoords,
         int tintColor) {

      CastRigModel rig = CastRigModel.get(rigId);
      // An unknown rig id returns false without drawing anything.
      if (rig == null) return false;

      // Drive vanilla model anim to populate the body/head/arm/leg bones
      model.setupAnim(state);

      // A new instance on each call, so every submitted closure keeps its own pose data until it
      // runs.
      PoseTransforms poseData = new PoseTransforms();
      computePose(rig, state, model, poseData);

      // Any alpha below 255 selects the translucent type; full alpha uses cutout.
      boolean translucent = ARGB.alpha(tintColor) < 255;
      RenderType renderType = translucent
            ? RenderTypes.entityTranslucent(rig.skinTexture)
            : RenderTypes.entityCutout(rig.skinTexture);

      // Copied to a local so the closure captures the value, not the state object.
      int light = state.lightCoords;

      // The geometry is drawn later, inside the callback, with the pose that the collector
      // supplies.
      collector.submitCustomGeometry(poseStack, renderType, (lastPose, vc) ->
            renderAll(rig, poseData, lastPose, vc, light, overlayCoords, tintColor));
      return true;
   }

   /** Renders all body and face meshes of one rig with skinning, morphs and rigid head transform. */
   private static void renderAll(
         CastRigModel rig,
         PoseTransforms pt,
         PoseStack.Pose pose,
         VertexConsumer vc,
         int light,
         int overlay,
         int tint) {

      Matrix4f mat = pose.pose();
      Matrix3f normMat = pose.normal();
      // The scratch vectors are reused for every vertex; their values are copied into the arrays
      // before the next vertex is processed.
      Vector3f pTmp = new Vector3f();
      Vector3f nTmp = new Vector3f();

      // ===== BODY MESHES (skinned per vertex from two bones, then pose matrix) =====
      for (CastRigModel.BodyMesh bm : rig.bodyMeshes) {
         // Quads refer to shared vertices by index, so every vertex is transformed once into these
         // arrays before any quad is emitted.
         int vCount = bm.vertexCount();
         float[] sx = new float[vCount];
         float[] sy = new float[vCount];
         float[] sz = new float[vCount];
         float[] snx = new float[vCount];
         float[] sny = new float[vCount];
         float[] snz = new float[vCount];

         for (int i = 0; i < vCount; ++i) {
            skinDualQuat(
                  bm.px()[i], bm.py()[i], bm.pz()[i],
                  bm.nx()[i], bm.ny()[i], bm.nz()[i],
                  pt.q[bm.bone0()[i]], pt.t[bm.bone0()[i]],
                  pt.q[bm.bone1()[i]], pt.t[bm.bone1()[i]],
                  bm.weight0()[i], bm.weight1()[i],
                  pTmp, nTmp);
            // Skinning yields rig space; the pose matrix then moves the point into the stack's
            // space.
            mat.transformPosition(pTmp);
            // Normalised after the normal matrix, which may scale.
            normMat.transform(nTmp).normalize();
            sx[i] = pTmp.x;
            sy[i] = pTmp.y;
            sz[i] = pTmp.z;
            snx[i] = nTmp.x;
            sny[i] = nTmp.y;
            snz[i] = nTmp.z;
         }

         emitQuads(vc, bm.quadCount(), bm.qIdx(), bm.qUv(),
               sx, sy, sz, snx, sny, snz, tint, overlay, light);
      }

      // ===== FACE MESHES (rigid head) =====
      Quaternionf qHead = pt.q[CastRigModel.BONE_HEAD];
      // Face meshes are not skinned: every vertex follows the head bone rigidly.
      Vector3f tHead = pt.t[CastRigModel.BONE_HEAD];
      // Eye look sliders (12 = x, 13 = y)
      float gx = pt.sliders[CastRigModel.SLIDER_EYE_X];
      // Slider 13 stays 0 during normal play, because computePose passes a zero vertical glance.
      float gy = pt.sliders[CastRigModel.SLIDER_EYE_Z];
      for (CastRigModel.FaceMesh fm : rig.faceMeshes) {
         renderFaceMesh(fm, pt.sliders, gx, gy, qHead, tHead, mat, normMat, vc,
               light, overlay, tint, pTmp, nTmp);
      }
   }

   /** Blends two rigid bone transforms for one vertex. The rotation is a normalised quaternion
    * blend; the position mixes that rotation-blended result with the linear blend of both rigid
    * results. A vertex with (almost) no second weight or a single bone is transformed rigidly. */
   private static void skinDualQuat(float px, float py, float pz,
                            float nx, float ny, float nz,
                            Quaternionf q0, Vector3f t0,
                            Quaternionf q1, Vector3f t1,
                            float w0, float w1,
                            Vector3f outP, Vector3f outN) {
      // q0 == q1 compares object identity, which holds when both bone indices are equal. In that
      // case, or when the second weight is about zero, the vertex takes bone0's transform alone,
      // whatever w0 is.
      if (w1 <= 0.0001f || q0 == q1) {
         outP.set(px, py, pz).rotate(q0).add(t0);
         outN.set(nx, ny, nz).rotate(q0);
         return;
      }
      // Antipodal guard: flip q1 into q0's hemisphere so the blend takes the short path.
      float dot = q0.x * q1.x + q0.y * q1.y + q0.z * q1.z + q0.w * q1.w;
      // q and -q describe the same rotation, so flipping q1 keeps the weighted sum from nearly
      // cancelling.
      float sign = dot < 0.0f ? -1.0f : 1.0f;
      float a = w0;
      float b = w1 * sign;
      float rqx = a * q0.x + b * q1.x;
      float rqy = a * q0.y + b * q1.y;
      float rqz = a * q0.z + b * q1.z;
      float rqw = a * q0.w + b * q1.w;
      // The tiny epsilon keeps the square root above zero if the weighted quaternions nearly
      // cancel.
      float inv = (float)(1.0 / Math.sqrt(rqx * rqx + rqy * rqy + rqz * rqz + rqw * rqw + 1.0e-12f));
      rqx *= inv; rqy *= inv; rqz *= inv; rqw *= inv;
      Quaternionf qb = new Quaternionf(rqx, rqy, rqz, rqw);
      // Weight of the linear blend in the final position.
      final float LINEAR_WEIGHT = 0.25f;
      Vector3f p0 = new Vector3f(px, py, pz).rotate(q0).add(t0);
      Vector3f p1 = new Vector3f(px, py, pz).rotate(q1).add(t1);
      // mul changes p0 in place, then fma adds w1 times p1, giving w0·p0 + w1·p1.
      Vector3f lin = p0.mul(w0).fma(w1, p1);
      // The blended rotation is paired with the weight-blended translations.
      Vector3f rot = new Vector3f(px, py, pz).rotate(qb).add(
         w0 * t0.x + w1 * t1.x, w0 * t0.y + w1 * t1.y, w0 * t0.z + w1 * t1.z);
      outP.set(rot).lerp(lin, LINEAR_WEIGHT);
      // The normal uses only the blended rotation; it is normalised later, after the normal
      // matrix.
      outN.set(nx, ny, nz).rotate(qb);
   }

   /** Renders one face sub-mesh with its shape deltas. */
   private static void renderFaceMesh(
         CastRigModel.FaceMesh fm,
         float[] sliders,
         float gx, float gy,
         Quaternionf qHead,
         Vector3f tHead,
         Matrix4f mat,
         Matrix3f normMat,
         VertexConsumer vc,
         int light,
         int overlay,
         int tint,
         Vector3f pTmp,
         Vector3f nTmp) {

      int vCount = fm.vertexCount();
      float[] sx = new float[vCount];
      float[] sy = new float[vCount];
      float[] sz = new float[vCount];
      float[] snx = new float[vCount];
      float[] sny = new float[vCount];
      float[] snz = new float[vCount];

      // Pupils (look sub-mesh) translate slightly with gaze direction
      float lx = fm.isLook() ? gx * fm.lookDx() : 0.0f;
      // Only look sub-meshes move, in x and y only. For example gx 0.5 with lookDx 0.1 shifts
      // every vertex by 0.05 before the shape deltas.
      float ly = fm.isLook() ? gy * fm.lookDy() : 0.0f;

      for (int i = 0; i < vCount; ++i) {
         float x = fm.px()[i] + lx;
         float y = fm.py()[i] + ly;
         float z = fm.pz()[i];

         // Additive shape deltas, skipped for near-zero sliders
         for (CastRigModel.ShapeDelta sd : fm.shapeDeltas()) {
            // Each delta array is indexed by vertex, so it must be at least as long as the mesh's
            // vertex count.
            float w = sliders[sd.sliderIndex()];
            // Negative slider values are applied too; only magnitudes up to 0.0001 are skipped.
            if (Math.abs(w) > 0.0001f) {
               x += sd.dx()[i] * w;
               y += sd.dy()[i] * w;
               z += sd.dz()[i] * w;
            }
         }

         // Rigid head pose transform: p = q*p + t
         pTmp.set(x, y, z).rotate(qHead).add(tHead);
         // Deltas are applied in rest space before the head transform, so expressions move with
         // the head.
         mat.transformPosition(pTmp);

         // Normals ignore the shape deltas; they are only rotated with the head.
         nTmp.set(fm.nx()[i], fm.ny()[i], fm.nz()[i]).rotate(qHead);
         normMat.transform(nTmp).normalize();

         sx[i] = pTmp.x;
         sy[i] = pTmp.y;
         sz[i] = pTmp.z;
         snx[i] = nTmp.x;
         sny[i] = nTmp.y;
         snz[i] = nTmp.z;
      }

      // The caller's tint and the mesh colour are multiplied channel by channel, so a translucent
      // tint also fades the face parts.
      int col = ARGB.multiply(tint, fm.argbColor());
      // Shine meshes render at full brightness.
      int lgt = fm.isShine() ? 0x00F000F0 : light;

      emitQuads(vc, fm.quadCount(), fm.qIdx(), fm.qUv(),
            sx, sy, sz, snx, sny, snz, col, overlay, lgt);
   }

   /** Emits skinned quad vertices (4 vertices per quad) into the vertex consumer. */
   private static void emitQuads(
         VertexConsumer vc,
         int qCount,
         int[] qIdx,
         float[] qUv,
         float[] sx, float[] sy, float[] sz,
         float[] snx, float[] sny, float[] snz,
         int color,
         int overlay,
         int light) {
      // qIdx holds 4 vertex indices per quad and qUv holds 8 floats per quad, so UVs belong to
      // quad corners and a shared vertex can take different UVs in different quads. For example
      // quad 2, corner 3 reads qIdx[11], qUv[22] and qUv[23].
      for (int q = 0; q < qCount; ++q) {
         for (int k = 0; k < 4; ++k) {
            int vi = qIdx[q * 4 + k];
            float u = qUv[q * 8 + k * 2];
            float v = qUv[q * 8 + k * 2 + 1];
            // Colour, overlay and light are the same for every vertex of the call.
            vc.addVertex(sx[vi], sy[vi], sz[vi], color, u, v, overlay, light, snx[vi], sny[vi], snz[vi]);
         }
      }
   }

   /* ----------------------------------------------------------------------------------------- */
   /* Public API (1st-person rigid arm)                                                           */
   /* ----------------------------------------------------------------------------------------- */

   /** Applies a rigid rotation at the elbow joint for held-item rendering.
    *
    * @param state the entity avatar render state
    * @param model the vanilla PlayerModel (post-setupAnim)
    * @param arm the hand to bend (RIGHT/LEFT)
    * @param poseStack the stack to push the rotation into
    */
   public static void applyForearmToHand(AvatarRenderState state, PlayerModel model,
                                          HumanoidArm arm, PoseStack poseStack) {
      // Only entities with a CAST rig bend the forearm.
      String rigId = CastSettings.getRigForEntity(state.id);
      // Entities without a rig leave the stack unchanged.
      if (rigId == null) return;
      float walkAmt = Mth.clamp(state.walkAnimationSpeed, 0.0f, 1.0f);
      float deltaArm = Mth.lerp(walkAmt, 0.1f, 0.38f);
      float baseBend = -deltaArm;
      float armX = arm == HumanoidArm.RIGHT ? model.rightArm.xRot : model.leftArm.xRot;
      // Same formula as computePose; for example walkAmt 1 with armX 0 gives bend -0.38.
      float bend = baseBend - Math.max(0.0f, -armX * 0.28f);

      // Rotate about the elbow point, 0.25 along Y.
      poseStack.translate(0.0f, 0.25f, 0.0f);
      // Only 70% of the bend is applied; -0.38 becomes about -0.27 rad.
      poseStack.mulPose(new Matrix4f().rotationX(bend * 0.7f));
      poseStack.translate(0.0f, -0.25f, 0.0f);
   }
}
