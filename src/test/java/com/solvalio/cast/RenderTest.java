/*
 * Renders player frames through AvatarRenderer with the mod's mixins applied, and checks what gets
 * submitted. extract fills an AvatarRenderState from a Player, draw submits it into a fresh
 * SubmitNodeStorage and returns the submissions in order, and the Kind filter separates vanilla
 * models, rig geometry and held items. The setup joins two players, gives both a helmet and a
 * chestplate, and assigns a rig "cube" (one square on the chest bone) to the first player only, so
 * most tests compare the rigged player with the plain one. Pose tests call
 * CastRigRenderer.computePose directly and check bone transforms and face sliders.
 */
package com.solvalio.cast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.SubmitNodeStorage.Kind;
import net.minecraft.client.renderer.SubmitNodeStorage.Submission;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J11, J12, J13, J15 and J16: a frame of the stand-in player renderer, with the mod's mixins
 *  woven in by the stand-in loader, and the rules the rig renderer rests on. */
class RenderTest {
    /**
     * A single renderer for the whole test; its getModel() is the vanilla body model that
     * vanillaBody looks for by identity.
     */
    private final AvatarRenderer renderer = new AvatarRenderer();
    private Player rigged, plain;

    @BeforeEach
    void world() throws Exception {
        TestGame.reset();
        List<Player> players = TestGame.join(TestGame.profile("Riggs"), TestGame.profile("Alex"));
        rigged = players.get(0);
        plain = players.get(1);
        // The true argument also gives the bundle a face mesh (RigModelTest reads one face mesh
        // from such a bundle), so this rig draws 8 vertices: the body square first, then the face
        // square.
        TestGame.dropRig("cube", TestGame.square(CastRigModel.BONE_CHEST), true);
        CastConfig.assign(rigged.getUUID(), "Riggs", "cube");
        for (Player p : players) {
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack("iron_helmet"));
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack("iron_chestplate"));
        }
    }

    private AvatarRenderState extract(Player player) {
        // Partial tick 0, so the state is taken at the current tick with no interpolation.
        AvatarRenderState state = renderer.createRenderState();
        renderer.extractRenderState(player, state, 0.0F);
        return state;
    }

    private List<Submission> draw(AvatarRenderState state) {
        // A new storage on each call keeps submissions from earlier draws out of the returned
        // list.
        SubmitNodeStorage frame = new SubmitNodeStorage();
        renderer.submit(state, new PoseStack(), frame);
        return frame.submissions;
    }

    private List<Submission> of(List<Submission> frame, Kind kind) {
        return frame.stream().filter(s -> s.kind() == kind).toList();
    }

    private boolean vanillaBody(List<Submission> frame) {
        // Compares by reference: only the renderer's own body model counts, so armour models do
        // not.
        return of(frame, Kind.MODEL).stream().anyMatch(s -> s.model() == renderer.getModel());
    }

    @Test
    void extractionResolvesEachPlayersRigAndEmptiesHiddenArmour() {
        // Gives the plain player the "emma" rig through a JSON name mapping, without a CastConfig
        // entry.
        CastSettings.applyJsonConfig(JsonParser.parseString("{\"cast_players\": {\"Alex\": \"emma\"}}").getAsJsonObject());
        // Hiding the head slot applies only to the "cube" rig: the rigged player's helmet is
        // extracted as EMPTY and its chestplate stays, while the plain player, on another rig,
        // keeps its helmet.
        CastSettings.setSlotVisibility("cube", "head", false);
        AvatarRenderState riggs = extract(rigged), alex = extract(plain);
        assertEquals("cube", CastSettings.getRigForEntity(riggs.id));
        assertEquals(rigged.getUUID(), CastSettings.getUuidForEntity(riggs.id));
        assertSame(ItemStack.EMPTY, riggs.headEquipment);
        assertEquals("iron_chestplate", riggs.chestEquipment.toString());
        assertEquals("emma", CastSettings.getRigForEntity(alex.id));
        assertEquals("iron_helmet", alex.headEquipment.toString());
        // The voice binding: a frame by UUID alone now drives the rig.
        CastVisemeTracker.onPcmFrame(rigged.getUUID(), null, StartTest.tone());
        assertTrue(StartTest.speaking("cube"));

        // With rigs switched off, extraction resolves no rig and the hidden helmet comes back.
        CastSettings.setEnabled(false);
        riggs = extract(rigged);
        assertNull(CastSettings.getRigForEntity(riggs.id));
        assertEquals("iron_helmet", riggs.headEquipment.toString());
    }

    @Test
    void aRiggedPlayerIsDrawnWithItsRigAndAFailedRigLeavesTheVanillaBody() {
        List<Submission> frame = draw(extract(rigged));
        // The rig replaces the body, so no vanilla body model is submitted, and the first geometry
        // submission holds the rig's 8 vertices.
        assertFalse(vanillaBody(frame));
        assertEquals(8, of(frame, Kind.GEOMETRY).getFirst().vertices().size());

        // "ghost" has no bundle, so submitCastRig fails and the mixin falls back to submitting the
        // vanilla body, with no rig geometry.
        CastConfig.assign(rigged.getUUID(), "Riggs", "ghost");
        frame = draw(extract(rigged));
        assertTrue(vanillaBody(frame));
        assertTrue(of(frame, Kind.GEOMETRY).isEmpty());
    }

    @Test
    void aSpeakingPlayerWithoutARigGetsAMouthQuadAfterTheVanillaBody() {
        // The state is extracted before the player speaks and reused, so whether a mouth appears
        // depends on the tracker when draw runs, not when the state was extracted.
        AvatarRenderState state = extract(plain);
        assertTrue(of(draw(state), Kind.GEOMETRY).isEmpty());
        CastVisemeTracker.onPcmFrame(plain.getUUID(), "Alex", StartTest.tone());
        List<Submission> frame = draw(state);
        // Order matters: the vanilla body is submission 0 and the 4-vertex mouth quad comes right
        // after it.
        assertSame(renderer.getModel(), frame.get(0).model());
        assertEquals(Kind.GEOMETRY, frame.get(1).kind());
        assertEquals(4, frame.get(1).vertices().size());
    }

    @Test
    void noMouthWhileMouthsOrRigsAreOffOrForAnInvisibleOrTranslucentPlayer() {
        AvatarRenderState state = extract(plain);
        CastVisemeTracker.onPcmFrame(plain.getUUID(), "Alex", StartTest.tone());
        // Each case turns off one condition and leaves the rest on, so each one alone must
        // suppress the mouth.
        CastSettings.setGenericMouthEnabled(false);
        assertTrue(of(draw(state), Kind.GEOMETRY).isEmpty());
        CastSettings.setGenericMouthEnabled(true);
        CastSettings.setEnabled(false);
        assertTrue(of(draw(state), Kind.GEOMETRY).isEmpty());
        CastSettings.setEnabled(true);
        state.isInvisible = true;
        assertTrue(of(draw(state), Kind.GEOMETRY).isEmpty());
        SubmitNodeStorage frame = new SubmitNodeStorage();
        // Calls the overlay directly with a tint whose alpha is 0x80 (half-transparent): first
        // while invisible, then visible but translucent; neither call may submit anything.
        CastMouthOverlay.submit(state, new PlayerModel(), new PoseStack(), frame, 0, 0x80FFFFFF);
        state.isInvisible = false;
        CastMouthOverlay.submit(state, new PlayerModel(), new PoseStack(), frame, 0, 0x80FFFFFF);
        assertTrue(frame.submissions.isEmpty());
    }

    @Test
    void heldItemsBendAtTheElbowOnlyOnARig() {
        for (Player player : List.of(rigged, plain)) {
            for (Submission item : of(draw(extract(player)), Kind.ITEM)) {
                PoseStack vanilla = new PoseStack();
                // The pose translateToHand alone would give for this arm; a rigged player's item
                // must differ from it by more than 1e-5 because of the forearm bend, and a plain
                // player's item must match it.
                renderer.getModel().translateToHand(item.arm(), vanilla);
                assertEquals(player == rigged, !vanilla.last().pose().equals(item.pose(), 1.0e-5F), player + " " + item.arm());
            }
        }
    }

    @Test
    void armourIsWidenedOnlyOnARig() {
        List<Submission> riggedArmour = of(draw(extract(rigged)), Kind.MODEL);
        List<Submission> plainArmour = of(draw(extract(plain)), Kind.MODEL);
        // For the rig, the only models are the helmet and the chestplate, both scaled by
        // CastArmourFit; the plain player submits body, helmet and chestplate, none of them
        // scaled.
        assertTrue(riggedArmour.size() == 2 && riggedArmour.stream().allMatch(Submission::scaled));
        assertEquals(List.of(false, false, false), plainArmour.stream().map(Submission::scaled).toList());
    }

    /** Where bone {@code moved}'s transform puts the rest pivot of bone {@code pivot}. */
    private static Vector3f posed(CastRigModel rig, CastRigRenderer.PoseTransforms pose, int moved, int pivot) {
        Vector3f rest = new Vector3f(rig.bonePivotX[pivot], rig.bonePivotY[pivot], rig.bonePivotZ[pivot]);
        // Rotates the rest pivot by the bone's quaternion and then adds its translation, which is
        // how the test checks where a joint ends up.
        return pose.q[moved].transform(rest).add(pose.t[moved]);
    }

    @Test
    void deathAndHurtPosesOverrideTheFaceAndKeepTheBodyJoined() {
        CastRigModel rig = CastRigModel.get("cube");
        // Changes the cached rig in place, so the head pivot, and the neck the test expects, sit
        // at y = -0.1.
        rig.bonePivotY[CastRigModel.BONE_HEAD] = -0.1F;
        Vector3f neck = new Vector3f(0.0F, -0.1F, 0.0F);
        AvatarRenderState state = extract(rigged);
        CastRigRenderer.PoseTransforms alive = new CastRigRenderer.PoseTransforms(), dead = new CastRigRenderer.PoseTransforms();
        CastRigRenderer.computePose(rig, state, new PlayerModel(), alive);
        // Alive, the head transform leaves its own pivot at the neck.
        assertTrue(posed(rig, alive, CastRigModel.BONE_HEAD, CastRigModel.BONE_HEAD).distance(neck) < 1.0e-4F);
        // deathTime 20 should move the chest about 0.26 along y (within 0.05) and carry the head
        // pivot 0.24 along y; neck.add changes neck in place.
        state.deathTime = 20.0F;
        CastRigRenderer.computePose(rig, state, new PlayerModel(), dead);
        assertEquals(0.26F, dead.t[CastRigModel.BONE_CHEST].y - alive.t[CastRigModel.BONE_CHEST].y, 0.05F);
        assertTrue(posed(rig, dead, CastRigModel.BONE_HEAD, CastRigModel.BONE_HEAD).distance(neck.add(0.0F, 0.24F, 0.0F)) < 1.0e-4F);
        // The hips pivot must land in the same place under the chest's transform and the hips' own
        // transform, so the body stays joined at the waist while dying.
        Vector3f waist = posed(rig, dead, CastRigModel.BONE_CHEST, CastRigModel.BONE_HIPS);
        assertTrue(posed(rig, dead, CastRigModel.BONE_HIPS, CastRigModel.BONE_HIPS).distance(waist) < 1.0e-4F);
        // The death pose sets the face too: left blink fully closed and a frown at 0.85.
        assertEquals(1.0F, dead.sliders[CastRigModel.SLIDER_BLINK_L]);
        assertEquals(0.85F, dead.sliders[CastRigModel.SLIDER_MOUTH_FROWN]);

        state.deathTime = 0.0F;
        // With deathTime back at 0, the red hurt overlay alone has to give an angry brow of at
        // least 0.75 and no smile.
        state.hasRedOverlay = true;
        CastRigRenderer.computePose(rig, state, new PlayerModel(), alive);
        assertTrue(alive.sliders[CastRigModel.SLIDER_BROW_ANGRY] >= 0.75F && alive.sliders[CastRigModel.SLIDER_MOUTH_SMILE] == 0.0F);
    }

    @Test
    void lookAndShapeSlidersMoveTheFaceMesh() {
        AvatarRenderState state = extract(rigged);
        List<Vector3f> rest = face(state);
        // Sets two face sliders for the "cube" rig; after this, each of the four face vertices
        // should have moved 0.1 in x and 0.1 in y from rest.
        CastVisemeTracker.applyJsonConfig(JsonParser.parseString(
                "{\"who\": \"cube\", \"face_sliders\": {\"eye_x\": 1.0, \"mouth_A\": 1.0}}").getAsJsonObject());
        List<Vector3f> moved = face(state);
        for (int i = 0; i < 4; i++) {
            assertEquals(0.1F, moved.get(i).x - rest.get(i).x, 1.0e-4F);
            assertEquals(0.1F, moved.get(i).y - rest.get(i).y, 1.0e-4F);
        }
    }

    private List<Vector3f> face(AvatarRenderState state) {
        List<Vector3f> vertices = of(draw(state), Kind.GEOMETRY).getFirst().vertices();
        // Vertices 4 to 7 of the rig's geometry are the face square; 0 to 3 are the body.
        return vertices.subList(4, 8);
    }

    @Test
    void aVertexOnTwoBonesLiesBetweenItsBonesPoses() throws Exception {
        List<TestGame.Vertex> body = new ArrayList<>();
        // Three groups of four vertices: only on bone 3, only on bone 4, and split between them;
        // w1 is 0 for a single bone (weights 1 and 0) and 0.5 for two.
        for (int[] bones : new int[][] {{3, 3}, {4, 4}, {3, 4}}) {
            float w1 = bones[0] == bones[1] ? 0.0F : 0.5F;
            for (int k = 0; k < 4; k++) body.add(new TestGame.Vertex(-0.3125F, 0.6F + k * 0.01F, 0, bones[0], bones[1], 1 - w1, w1));
        }
        TestGame.dropRig("arm", body, false);
        CastConfig.assign(rigged.getUUID(), "Riggs", "arm");
        AvatarRenderState state = extract(rigged);
        // A walk speed of 1 moves the two bones apart, so the single-bone vertices land in
        // different places.
        state.walkAnimationSpeed = 1.0F;
        List<Vector3f> v = of(draw(state), Kind.GEOMETRY).getFirst().vertices();
        // The first vertex of each group of four.
        Vector3f upper = v.get(0), lower = v.get(4), blended = v.get(8);
        assertNotEquals(upper, lower);
        float apart = upper.distance(lower);
        assertTrue(blended.distance(upper) < apart && blended.distance(lower) < apart, v.toString());
        // The blended vertex must lie nearer the midpoint of the two single-bone positions than
        // half the distance between them.
        assertTrue(blended.distance(new Vector3f(upper).lerp(lower, 0.5F)) < apart / 2);
    }
}
