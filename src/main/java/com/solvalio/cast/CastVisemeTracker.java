/*
 * Turns raw voice PCM into per-rig mouth, brow and head-nod animation values. Each incoming frame
 * is routed to a rig key (a bound UUID, a name lookup or a generic per-player key). It is then
 * reduced to loudness, low- and high-band energy and a zero-crossing rate, and stored in that
 * rig's SpeakerState as four held-then-decaying viseme peaks plus a prosody onset. Renderers read
 * the state through mouthShape, evaluateSliders or evaluateProsodyNodRad, so frame timestamps and
 * query times must come from the same System.nanoTime clock. applyJsonConfig writes emotion and
 * manual slider overrides into the same state.
 */
package com.solvalio.cast;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 4-shape viseme + prosody state derived from Simple Voice Chat PCM frames,
 * kept per speaker rig and turned into face slider values.
 */
public final class CastVisemeTracker {
    /**
     * Mutable per-rig state shared between the audio thread and readers. The four viseme arrays
     * are indexed 0..3 as A, O, E and MBP (closed lips), matching the order used by
     * onVoiceFrameForRig.
     */
    public static final class SpeakerState {
        public final float[] heldVisemePeak = new float[4];
        public final long[] heldVisemeTimeNs = new long[4];
        public volatile float prevRms = 0f;
        public volatile float rollingRms = 0f;
        public volatile float prosodyBrowPeak = 0f;
        public volatile long prosodyOnsetNs = 0L;
        public volatile long lastVoicedNs = 0L;

        public volatile String emotion = "neutral";
        public volatile float emotionIntensity = 1f;
        public volatile long emotionUntilNs = 0L;
        /**
         * One entry per face slider index. After applyJsonConfig fills it, NaN marks a slider that
         * is not overridden.
         */
        public final float[] manualOverrides = new float[CastRigModel.SLIDER_COUNT];
        public volatile long manualOverrideUntilNs = 0L;
    }

    /**
     * Keyed by lowercased rig ID. Entries are created lazily by stateFor and removed only by
     * reset.
     */
    private static final Map<String, SpeakerState> BY_RIG = new ConcurrentHashMap<>();
    // Speaker UUID -> rigId so SVC speaker UUIDs map back to cast actors.
    private static final Map<UUID, String> UUID_TO_RIG = new ConcurrentHashMap<>();
    /**
     * Last rig that produced a voiced frame and when it did. Read by getActiveSpeakerRig.
     */
    private static volatile String activeSpeakerRig = null;
    private static volatile long activeSpeakerNs = 0L;

    /**
     * A viseme peak holds at full value for 100 ms and then decays exponentially with a 60 ms time
     * constant. Frames whose normalized RMS is below 0.008 count as silence.
     */
    private static final double HOLD_SEC = 0.10D;
    private static final double DECAY_TAU_SEC = 0.060D;
    private static final float RMS_THRESHOLD = 0.008f;

    private CastVisemeTracker() {}

    public static SpeakerState stateFor(String rigId) {
        // Lowercasing means differently cased rig IDs share one state. A null rigId throws.
        return BY_RIG.computeIfAbsent(rigId.toLowerCase(Locale.ROOT), k -> new SpeakerState());
    }

    public static void bindUuid(UUID uuid, String rigId) {
        if (uuid == null || rigId == null) {
            return;
        }
        UUID_TO_RIG.put(uuid, rigId.toLowerCase(Locale.ROOT));
    }

    /** Remove a stale UUID→rig mapping (e.g., when an actor despawns). */
    public static void unbindUuid(UUID uuid) {
        if (uuid == null) {
            return;
        }
        UUID_TO_RIG.remove(uuid);
    }

    /**
     * Called by the SVC plugin bridge with 48 kHz PCM frames.
     * Derives rigId from either a previously-bound UUID or the speaker name.
     */
    public static void onPcmFrame(UUID speakerUuid, String speakerName, short[] pcm48k) {
        if (pcm48k == null || pcm48k.length == 0) {
            return;
        }
        // Resolution order is: bound UUID, then a name lookup through CastSettings. A successful
        // name match is cached under the UUID so later frames skip the lookup.
        String rigId = speakerUuid != null ? UUID_TO_RIG.get(speakerUuid) : null;
        if (rigId == null && speakerName != null) {
            rigId = CastSettings.resolveRigId(speakerUuid, speakerName);
            if (rigId != null && speakerUuid != null) {
                UUID_TO_RIG.put(speakerUuid, rigId);
            }
        }
        if (rigId == null) {
            // Unknown speaker — fall back to the generic player-face mouth if that
            // feature is enabled. Player UUID becomes a pseudo rigId.
            if (speakerUuid != null && CastSettings.isEnabled() && CastSettings.isGenericMouthEnabled()) {
                rigId = genericKey(speakerUuid);
            } else {
                return;
            }
        }
        onVoiceFrameForRig(rigId, pcm48k, System.nanoTime());
    }

    /**
     * Builds a stable rigId for any player UUID so each player has their own
     * 4-shape tracker + smoothing state. The prefix avoids clashes with real
     * cast rig names.
     */
    public static String genericKey(UUID uuid) {
        // UUID.toString is lowercase hex, so the lowercasing in stateFor leaves this key
        // unchanged.
        return "player:" + uuid;
    }

    /** Read-only query for external renderers. Fills {@code out4[0..3]} and returns it. */
    public static float[] mouthShape(String key, long nowNs, float[] out4) {
        // Unlike stateFor, an unknown key creates no state and yields all zeros.
        SpeakerState st = BY_RIG.get(key.toLowerCase(Locale.ROOT));
        if (st == null) {
            Arrays.fill(out4, 0.0f);
            return out4;
        }
        topTwoMouth(st, nowNs, out4);
        return out4;
    }

    /**
     * Non-allocating decay-aware top-two mouth readout: keeps the two strongest
     * shapes and scales them so their sum is at most 1.
     */
    private static void topTwoMouth(SpeakerState st, long nowNs, float[] v) {
        // Single pass: decay each channel once, track top-2 indices simultaneously.
        int top1 = -1;
        // Ties keep the earlier index because the comparisons are strict. Example: decayed {0.9,
        // 0.5, 0.3, 0} gives top1=0 and top2=1, zeroes index 2, and the sum of 1.4 scales the
        // result to {0.643, 0.357, 0, 0}.
        int top2 = -1;
        for (int i = 0; i < 4; i++) {
            v[i] = decayedViseme(st, i, nowNs);
            if (top1 == -1 || v[i] > v[top1]) {
                top2 = top1;
                top1 = i;
            } else if (top2 == -1 || v[i] > v[top2]) {
                top2 = i;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (i != top1 && i != top2) {
                v[i] = 0f;
            }
        }
        float sum = v[0] + v[1] + v[2] + v[3];
        // Sums at or below 1 are left unscaled, so quiet speech stays small.
        float scale = sum > 1f ? 1f / sum : 1f;
        for (int i = 0; i < 4; i++) {
            v[i] *= scale;
        }
    }

    /**
     * Ingest one PCM frame for a speaker rig. Computes the 4-shape viseme
     * + prosody features from the frame's raw waveform and stamps them onto
     * the actor's SpeakerState.
     */
    public static void onVoiceFrameForRig(String rigId, short[] pcm48k, long nowNs) {
        if (pcm48k == null || pcm48k.length == 0) return;
        SpeakerState st = stateFor(rigId);

        // A single pass collects total energy, energy of a one-pole low-pass, residual high-pass
        // energy and sign changes. Samples are scaled into [-1, 1).
        double sumSq = 0;
        double lpSq = 0;
        double hpSq = 0;
        float lp = 0f;
        // prev starts at the first sample, so the first iteration never counts a crossing.
        float prev = pcm48k[0] / 32768f;
        int zc = 0;
        for (short s : pcm48k) {
            float x = s / 32768f;
            sumSq += x * x;
            // With coefficient 0.09 at 48 kHz the low-pass corner sits near 720 Hz, so hp carries
            // the brighter, fricative-like content.
            lp += 0.09f * (x - lp);
            float hp = x - lp;
            lpSq += lp * lp;
            hpSq += hp * hp;
            if ((x >= 0 && prev < 0) || (x < 0 && prev >= 0)) zc++;
            prev = x;
        }
        int n = pcm48k.length;
        float rms = (float) Math.sqrt(sumSq / n);
        float lpRms = (float) Math.sqrt(lpSq / n);
        float hpRms = (float) Math.sqrt(hpSq / n);
        float zcr = zc / (float) n;

        // prevRms is updated before the silence check so the next frame always compares against
        // this one. rollingRms is an exponential average that gives each frame a weight of 0.15.
        float pRms = st.prevRms;
        st.prevRms = rms;
        st.rollingRms = st.rollingRms * 0.85f + rms * 0.15f;

        // On a silent frame, a previous frame of at least 0.0128 RMS is read as lip closure, and
        // MBP is held at min(0.65, pRms*6), e.g. 0.3 for pRms 0.05. Silent frames never update
        // lastVoicedNs or the active speaker.
        if (rms < RMS_THRESHOLD) {
            if (pRms >= RMS_THRESHOLD * 1.6f) {
                holdViseme(st, 3, Math.min(0.65f, pRms * 6.0f), nowNs);
            }
            return;
        }
        st.lastVoicedNs = nowNs;
        activeSpeakerRig = rigId.toLowerCase(Locale.ROOT);
        activeSpeakerNs = nowNs;

        // Loudness maps linearly to openness: rms 0.1 gives 0.95, and anything above about 0.105
        // saturates at 1.
        float open = Math.min(1f, rms * 9.5f);
        // Ratio of high-band to low-band RMS. The epsilon avoids dividing by zero on a near-DC
        // frame.
        float bright = hpRms / (lpRms + 1e-5f);
        float vA = 0f, vO = 0f, vE = 0f, vMbp = 0f;
        // MBP: sudden closure after loudness (plosive / final consonant).
        if (pRms > 0.025f && rms < pRms * 0.52f) {
            vMbp = Math.min(0.85f, open * 0.9f);
        } else if (bright > 0.62f || zcr > 0.072f) {
            vE = Math.min(1f, open * 0.95f);
            vA = open * 0.2f;
        } else if (bright < 0.34f && zcr < 0.046f) {
            vO = Math.min(1f, open * 0.92f);
            vA = open * 0.25f;
        } else {
            vA = Math.min(1f, open * 0.95f);
            vO = open * 0.3f;
        }
        // holdViseme ignores values of 0.01 or less, so channels set to zero here are not cleared.
        // They keep decaying from their earlier peak.
        holdViseme(st, 0, vA, nowNs);
        holdViseme(st, 1, vO, nowNs);
        holdViseme(st, 2, vE, nowNs);
        holdViseme(st, 3, vMbp, nowNs);
        // An onset needs rms above 1.35 × the rolling average plus 0.012, and at least 180 ms
        // since the last onset. rollingRms already includes this frame: a rolling value of 0.04
        // sets the bar at 0.066.
        if (rms > st.rollingRms * 1.35f + 0.012f && nowNs - st.prosodyOnsetNs > 180_000_000L) {
            st.prosodyBrowPeak = Math.min(0.75f, 0.30f + open * 0.45f);
            st.prosodyOnsetNs = nowNs;
        }
    }

    private static void holdViseme(SpeakerState st, int idx, float val, long nowNs) {
        if (val <= 0.01f) return;
        float decayedCur = decayedViseme(st, idx, nowNs);
        // A weaker value never cuts short a louder peak's hold and decay. An accepted value
        // restarts the 100 ms hold.
        if (val >= decayedCur) {
            st.heldVisemePeak[idx] = Math.min(1f, val);
            st.heldVisemeTimeNs[idx] = nowNs;
        }
    }

    /**
     * Example: a peak of 0.8 aged 0.16 s decays by exp(-1) to about 0.294. A negative age returns
     * the raw peak, and results under 0.01 snap to 0.
     */
    private static float decayedViseme(SpeakerState st, int idx, long nowNs) {
        float v = st.heldVisemePeak[idx];
        if (v <= 0.01f) return 0f;
        double age = (nowNs - st.heldVisemeTimeNs[idx]) * 1e-9;
        if (age < 0) return v;
        if (age > HOLD_SEC) {
            v = (float) (v * Math.exp(-(age - HOLD_SEC) / DECAY_TAU_SEC));
        }
        return v < 0.01f ? 0f : v;
    }

    /**
     * Compute the 14-slider vector for an actor.
     * Incorporates: blink (0,1), prosody brow peak (2), visemes (6-9),
     * emotion smile/frown (10,11), listener glance (12,13).
     * Writes into the caller-provided {@code outSliders} array.
     */
    public static void evaluateSliders(String rigId, float defaultMoodSmile, float ageInTicks,
                                       float listenerGlanceX, float listenerGlanceZ,
                                       long nowNs, float[] outSliders) {
        Arrays.fill(outSliders, 0f);
        SpeakerState st = stateFor(rigId);

        // ageInTicks × 0.05 converts 20 Hz ticks into seconds. Two rig IDs get fixed phase offsets
        // so they do not blink in unison, and the comparison is case-sensitive on the ID as
        // passed.
        float tSec = ageInTicks * 0.05f + ("elric".equals(rigId) ? 1.3f : "brandon".equals(rigId) ? 2.1f : 0f);
        float blinkCycle = tSec % 3.4f;
        // The blink is a triangular pulse every 3.4 s, spanning 3.18–3.34 s and peaking at 1 at
        // 3.26. A phase of 3.22 gives 0.5.
        float blink = (blinkCycle > 3.18f && blinkCycle < 3.34f)
                ? 1f - Math.abs((blinkCycle - 3.26f) / 0.08f)
                : 0f;
        // sliders 0 and 1 share the blink signal
        outSliders[CastRigModel.SLIDER_BLINK_L] = Math.max(0f, Math.min(1f, blink));
        outSliders[CastRigModel.SLIDER_BLINK_R] = Math.max(0f, Math.min(1f, blink));

        // 4-shape viseme → sliders 6-9.
        float[] v = new float[4];
        topTwoMouth(st, nowNs, v);
        outSliders[CastRigModel.SLIDER_MOUTH_A] = v[0];
        outSliders[CastRigModel.SLIDER_MOUTH_O] = v[1];
        outSliders[CastRigModel.SLIDER_MOUTH_E] = v[2];
        outSliders[CastRigModel.SLIDER_MOUTH_MBP] = v[3];

        // Used only to damp the smile and frown as the mouth opens.
        float mouthOpen = Math.min(1f, v[0] + v[1] + v[2] + v[3]);

        // brow from prosody (slider 2)
        double browAge = (nowNs - st.prosodyOnsetNs) * 1e-9;
        // The brow envelope rises linearly over 60 ms, then decays with a 90 ms time constant, and
        // is cut off at 320 ms. At 0.15 s it is about 0.37 × the peak.
        if (browAge >= 0 && browAge < 0.32) {
            float env = browAge < 0.06 ? (float) (browAge / 0.06)
                    : (float) Math.exp(-(browAge - 0.06) / 0.09);
            outSliders[CastRigModel.SLIDER_BROW_RAISE] = Math.min(1f, st.prosodyBrowPeak * env);
        }

        applyEmotionAndManual(st, defaultMoodSmile, mouthOpen, listenerGlanceX, listenerGlanceZ, nowNs, outSliders);
    }

    private static void applyEmotionAndManual(SpeakerState st, float defaultMoodSmile, float mouthOpen,
                                              float listenerGlanceX, float listenerGlanceZ, long nowNs, float[] out) {
        float smile = defaultMoodSmile;
        float frown = 0f;
        // An emotionUntilNs of 0 means the emotion never expires. Otherwise the emotion reverts to
        // neutral once that time passes.
        String emo = st.emotionUntilNs != 0L && nowNs >= st.emotionUntilNs ? "neutral" : st.emotion;
        float inten = st.emotionIntensity;

        switch (emo.toLowerCase(Locale.ROOT)) {
            case "joy", "happy", "humor", "affection", "excited" -> {
                smile = Math.max(smile, 0.78f * inten);
                // max rather than addition, so a joy brow and a prosody brow do not stack.
                out[CastRigModel.SLIDER_BROW_RAISE] = Math.max(out[CastRigModel.SLIDER_BROW_RAISE], 0.35f * inten);
            }
            case "anger", "angry", "domineering", "defensiveness" -> {
                smile = 0f;
                frown = 0.45f * inten;
                out[CastRigModel.SLIDER_BROW_ANGRY] = 0.85f * inten;
            }
            case "sad", "sadness", "whining" -> {
                smile = 0f;
                frown = 0.5f * inten;
                out[CastRigModel.SLIDER_BROW_SAD] = 0.80f * inten;
            }
            case "surprise", "shock" -> {
                out[CastRigModel.SLIDER_BROW_RAISE] = Math.max(out[CastRigModel.SLIDER_BROW_RAISE], 0.9f * inten);
            }
            case "deadpan", "serious" -> {
                smile = 0f;
            }
            default -> {
                // neutral / unknown — leave defaults.
            }
        }

        // A fully open mouth leaves 35% of the smile and 50% of the frown.
        out[CastRigModel.SLIDER_MOUTH_SMILE] = smile * (1f - 0.65f * mouthOpen);
        out[CastRigModel.SLIDER_MOUTH_FROWN] = frown * (1f - 0.50f * mouthOpen);

        out[CastRigModel.SLIDER_EYE_X] = Math.max(-1f, Math.min(1f, listenerGlanceX));
        out[CastRigModel.SLIDER_EYE_Z] = Math.max(-1f, Math.min(1f, listenerGlanceZ));

        // While the override window is open, every non-NaN manual value replaces the computed one,
        // including blink and visemes.
        if (nowNs < st.manualOverrideUntilNs) {
            for (int i = 0; i < CastRigModel.SLIDER_COUNT; i++) {
                if (!Float.isNaN(st.manualOverrides[i])) {
                    out[i] = st.manualOverrides[i];
                }
            }
        }
    }

    /**
     * Convenience hook for callers that want a single prosody nod value in radians.
     */
    public static float evaluateProsodyNodRad(String rigId, long nowNs) {
        SpeakerState st = stateFor(rigId);
        // Shares the brow's onset and peak but is shorter: a 50 ms rise, a 70 ms decay constant
        // and a cutoff at 240 ms. A peak of 0.75 tips the head up to -2.625 degrees.
        double age = (nowNs - st.prosodyOnsetNs) * 1e-9;
        if (age < 0 || age > 0.24) return 0f;
        float env = age < 0.05 ? (float) (age / 0.05) : (float) Math.exp(-(age - 0.05) / 0.07);
        return (float) Math.toRadians(-3.5 * env * st.prosodyBrowPeak);
    }

    public static String getActiveSpeakerRig(long nowNs) {
        // Reports no speaker once 600 ms have passed since the last voiced frame.
        return (nowNs - activeSpeakerNs) < 600_000_000L ? activeSpeakerRig : null;
    }

    public static void applyJsonConfig(JsonObject params) {
        String who = params.has("who") ? params.get("who").getAsString() : "emma";
        SpeakerState st = stateFor(who);
        long nowNs = System.nanoTime();

        if (params.has("face_emotion")) {
            st.emotion = params.get("face_emotion").getAsString();
            st.emotionIntensity = params.has("emotion_intensity") ? params.get("emotion_intensity").getAsFloat() : 1.0f;
            double dur = params.has("emotion_duration") ? params.get("emotion_duration").getAsDouble() : 8.0;
            // A non-positive duration stores 0, which applyEmotionAndManual treats as no expiry.
            // The default is 8 s.
            st.emotionUntilNs = dur <= 0 ? 0L : nowNs + (long) (dur * 1_000_000_000.0);
        }

        if (params.has("face_sliders") && params.get("face_sliders").isJsonObject()) {
            // Each face_sliders message first releases all earlier overrides. Only sliders named
            // in this message, looked up by CastRigModel.SLIDER_NAMES in index order, get values.
            Arrays.fill(st.manualOverrides, Float.NaN);
            JsonObject sl = params.getAsJsonObject("face_sliders");
            for (int i = 0; i < CastRigModel.SLIDER_COUNT; i++) {
                String k = CastRigModel.SLIDER_NAMES[i];
                if (sl.has(k) && sl.get(k).isJsonPrimitive()) {
                    st.manualOverrides[i] = sl.get(k).getAsFloat();
                }
            }
            double dur = params.has("slider_duration") ? params.get("slider_duration").getAsDouble() : 3.0;
            // The default window is 3 s. A non-positive duration gives a window that is already
            // closed.
            st.manualOverrideUntilNs = nowNs + (long) (dur * 1_000_000_000.0);
        }
    }

    /**
     * Drops all rigs, bindings and the active speaker. The next stateFor call starts from fresh
     * state.
     */
    public static void reset() {
        BY_RIG.clear();
        UUID_TO_RIG.clear();
        activeSpeakerRig = null;
        activeSpeakerNs = 0L;
    }
}
