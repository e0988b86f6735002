/*
 * Drives CastSettings and CastVisemeTracker through JSON payloads and direct setters, then checks
 * what they report back: switches, per-rig armour visibility, player-to-rig resolution, the saved
 * config file and face sliders over time. Every test starts from TestGame.reset, so overrides,
 * assignments and timed emotions never carry from one test into the next. Slider checks evaluate
 * at chosen nanoTime instants rather than waiting. They also pass zero for the four float
 * arguments, so only emotion and manual slider values can show.
 */
package com.solvalio.cast;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import com.solvalio.cast.CastSettings.ArmorVisibility;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
    /**
     * Nanoseconds per second, because every time given to the tracker is on the System.nanoTime
     * scale.
     */
    private static final long SECOND = 1_000_000_000L;

    @BeforeEach
    void setUp() throws IOException {
        // Deletes config/, resets settings, tracker and rig cache, and reloads defaults.
        TestGame.reset();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * A fresh array on each call, so no slider value from an earlier read survives into this one.
     */
    private static float[] sliders(String rig, long nowNs) {
        float[] out = new float[CastRigModel.SLIDER_COUNT];
        CastVisemeTracker.evaluateSliders(rig, 0f, 0f, 0f, 0f, nowNs, out);
        return out;
    }

    @Test
    void applyJsonConfigSetsSwitchesAndArmourReportedByToJson() {
        // The payload keys (cast_rig_enabled, cast_generic_mouth) differ from the keys toJson
        // reports (enabled, generic_mouth). Armour slots the payload leaves out come back as
        // visible.
        CastSettings.applyJsonConfig(json("{cast_rig_enabled:false, cast_generic_mouth:false, armor_visibility:{helmet:false}}"));
        assertFalse(CastSettings.isEnabled());
        assertFalse(CastSettings.isGenericMouthEnabled());
        assertEquals(json("{enabled:false, generic_mouth:false,"
                + " armor_visibility:{helmet:false, chestplate:true, leggings:true, boots:true}}"), CastSettings.toJson());
    }

    @Test
    void armourPayloadFullNamesWinOverAliasesAndWhoPicksRigOrDefault() {
        // Where a full slot name and its alias both appear, the full name wins: helmet false beats
        // head true, and chestplate true beats chest false. That yields (false, true, false,
        // true). The who value 'Elric' is matched in lower case, and emma keeps ALL_VISIBLE.
        CastSettings.applyJsonConfig(json("{armor_visibility:{who:'Elric', helmet:false, head:true, chestplate:true,"
                + " chest:false, leggings:false, legs:true, boots:true, feet:false}}"));
        assertEquals(new ArmorVisibility(false, true, false, true), CastSettings.getArmorVisibility("elric"));
        assertEquals(ArmorVisibility.ALL_VISIBLE, CastSettings.getArmorVisibility("emma"));

        // An alias on its own does apply, and it changes only the head slot of elric's existing
        // override.
        CastSettings.applyJsonConfig(json("{armor_visibility:{who:'elric', head:true}}"));
        assertEquals(new ArmorVisibility(true, true, false, true), CastSettings.getArmorVisibility("elric"));

        // With no who, elric reads all visible except feet, so his earlier leggings-off override
        // no longer applies.
        CastSettings.applyJsonConfig(json("{armor_visibility:{feet:false}}"));
        assertEquals(new ArmorVisibility(true, true, true, false), CastSettings.getArmorVisibility("elric"));
    }

    @Test
    void namesResolveStrippedOfCodesAndCaseWhileUuidAssignmentsWinAndAreSaved() throws IOException {
        // The same UUID as the dashless key in cast_players_uuid below, so both spellings are
        // expected to name one player.
        UUID steve = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
        CastSettings.applyJsonConfig(json("{cast_players:{Steve:'Elric', Alex:'Brandon'},"
                + " cast_players_uuid:{'0123456789abcdef0123456789abcdef':'Knight', 'not-a-uuid':'emma'}}"));
        // The random UUID has no assignment, so the name decides: the §a colour code and trailing
        // space are stripped and case is ignored, giving Alex's rig, brandon.
        assertEquals("brandon", CastSettings.resolveRigId(UUID.randomUUID(), "§aALEX "));
        // Steve has both a name entry (Elric) and a UUID entry (Knight); the UUID entry wins.
        assertEquals("knight", CastSettings.resolveRigId(steve, "Steve"));
        assertEquals(4, CastConfig.assignments().size());

        // applyJsonConfig alone writes the file; the UUID assignment is saved under players, keyed
        // by the dashed UUID, with the rig lower-cased.
        JsonObject saved = json(Files.readString(CastMod.configDir().resolve("emma-cast.json")));
        assertEquals("knight", saved.getAsJsonObject("players").getAsJsonObject(steve.toString()).get("rig").getAsString());
    }

    @Test
    void slotVisibilityOnDefaultAlsoChangesRigOverrides() {
        CastSettings.setArmorVisibility("elric", new ArmorVisibility(true, false, true, true));
        // Changing a slot on "default" also changes that slot in elric's override, while his
        // hidden chestplate stays hidden.
        CastSettings.setSlotVisibility("default", "head", false);
        assertEquals(new ArmorVisibility(false, false, true, true), CastSettings.getArmorVisibility("elric"));
        assertEquals(new ArmorVisibility(false, true, true, true), CastSettings.getArmorVisibility("emma"));

        // "Brandon" is matched in lower case and starts from the current default (head hidden).
        // Only legs change, and the default seen by emma is untouched.
        CastSettings.setSlotVisibility("Brandon", "legs", false);
        assertEquals(new ArmorVisibility(false, true, false, true), CastSettings.getArmorVisibility("brandon"));
        assertEquals(new ArmorVisibility(false, true, true, true), CastSettings.getArmorVisibility("emma"));
    }

    @Test
    void withSlotAcceptsAliasesAndArmorNoHelmetForcesTheHelmetOff() {
        ArmorVisibility all = ArmorVisibility.ALL_VISIBLE;
        // Aliases are matched regardless of case.
        assertEquals(new ArmorVisibility(false, true, true, true), all.withSlot("HAT", false));
        assertEquals(new ArmorVisibility(true, false, true, true), all.withSlot("body", false));
        assertEquals(new ArmorVisibility(true, true, false, true), all.withSlot("pants", false));
        assertEquals(new ArmorVisibility(true, true, true, false), all.withSlot("shoes", false));
        assertEquals(ArmorVisibility.ALL_HIDDEN, all.withSlot("all", false));
        // An unknown slot name returns the very same instance, not an equal copy.
        assertSame(all, all.withSlot("cape", false));
        // Turning armor_no_helmet on from ALL_HIDDEN shows every slot but the helmet.
        assertEquals(new ArmorVisibility(false, true, true, true), ArmorVisibility.ALL_HIDDEN.withSlot("armor_no_helmet", true));
    }

    @Test
    void emotionShowsInSlidersUntilItsDurationEnds() {
        // Taken before applying, so start + SECOND falls inside the 2 s duration.
        long start = System.nanoTime();
        CastVisemeTracker.applyJsonConfig(json("{who:'elric', face_emotion:'joy', emotion_duration:2}"));
        // Joy at its default intensity puts 0.78 on the smile slider.
        assertEquals(0.78f, sliders("elric", start + SECOND)[CastRigModel.SLIDER_MOUTH_SMILE], 1e-6f);
        // At least 3 s after the emotion was set, safely past its 2 s.
        float[] expired = sliders("elric", System.nanoTime() + 3 * SECOND);
        assertEquals(0f, expired[CastRigModel.SLIDER_MOUTH_SMILE]);
        assertEquals(0f, expired[CastRigModel.SLIDER_BROW_RAISE]);
    }

    @Test
    void emotionWithNonPositiveDurationNeverExpires() {
        CastVisemeTracker.applyJsonConfig(json("{face_emotion:'anger', emotion_intensity:0.5, emotion_duration:0}"));
        // An hour later, to show a duration of 0 keeps the emotion.
        float[] out = sliders("emma", System.nanoTime() + 3600 * SECOND);
        assertEquals(0.425f, out[CastRigModel.SLIDER_BROW_ANGRY], 1e-6f);
        assertEquals(0.225f, out[CastRigModel.SLIDER_MOUTH_FROWN], 1e-6f);
    }

    @Test
    void manualSlidersReplaceOnlyNamedSlidersDuringTheirDuration() {
        // A joy that never expires, so it is the base the manual sliders override.
        CastVisemeTracker.applyJsonConfig(json("{face_emotion:'joy', emotion_duration:0}"));
        long start = System.nanoTime();
        // eye_z is negative, and the test expects -0.5 back unchanged rather than clamped to zero.
        CastVisemeTracker.applyJsonConfig(json("{face_sliders:{mouth_smile:0.2, blink_L:0.9, eye_z:-0.5}, slider_duration:2}"));
        float[] during = sliders("emma", start + SECOND);
        assertEquals(0.2f, during[CastRigModel.SLIDER_MOUTH_SMILE]);
        assertEquals(0.9f, during[CastRigModel.SLIDER_BLINK_L]);
        assertEquals(-0.5f, during[CastRigModel.SLIDER_EYE_Z]);
        // Sliders left unnamed keep their own value, zero for blink_R and joy's 0.35 for brow
        // raise.
        assertEquals(0f, during[CastRigModel.SLIDER_BLINK_R]);
        assertEquals(0.35f, during[CastRigModel.SLIDER_BROW_RAISE], 1e-6f);

        float[] after = sliders("emma", System.nanoTime() + 3 * SECOND);
        // After the 2 s the manual values are gone and joy's smile returns.
        assertEquals(0.78f, after[CastRigModel.SLIDER_MOUTH_SMILE], 1e-6f);
        assertEquals(0f, after[CastRigModel.SLIDER_BLINK_L]);

        // No slider_duration given; eye_x still reads 0.5 at the next evaluation, while the
        // earlier smile override stays expired.
        CastVisemeTracker.applyJsonConfig(json("{face_sliders:{eye_x:0.5}}"));
        float[] next = sliders("emma", System.nanoTime());
        assertEquals(0.5f, next[CastRigModel.SLIDER_EYE_X]);
        assertEquals(0.78f, next[CastRigModel.SLIDER_MOUTH_SMILE], 1e-6f);
    }
}
