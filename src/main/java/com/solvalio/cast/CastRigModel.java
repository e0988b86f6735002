/*
 * Reads a rig bundle from a stream into arrays: bone pivots, skinned body meshes with two bone
 * weights per vertex, and flat-coloured face meshes with per-slider shape deltas. get is the only
 * way in. It caches each successfully parsed rig by id and records failures in a separate set, so
 * a bad or absent bundle is read and logged once until clearCache runs. Values are big-endian as
 * DataInputStream reads them, and the read order in load and the two readers defines the format,
 * so any reordering makes existing bundles unreadable.
 */
package com.solvalio.cast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Loads and caches a mesh bundle ("EMRG" binary) for one rig.
 * Bundles are resolved by id ({@link CastRigRegistry#openRig}): folder drops
 * or built-ins.
 */
public final class CastRigModel {

    /** Bone indices, e.g. into {@link #bonePivotX}. */
    public static final int BONE_HIPS = 0;
    public static final int BONE_CHEST = 1;
    public static final int BONE_HEAD = 2;
    public static final int BONE_UPPER_ARM_R = 3;
    public static final int BONE_FOREARM_R = 4;
    public static final int BONE_UPPER_ARM_L = 5;
    public static final int BONE_FOREARM_L = 6;
    public static final int BONE_THIGH_R = 7;
    public static final int BONE_SHIN_R = 8;
    public static final int BONE_THIGH_L = 9;
    public static final int BONE_SHIN_L = 10;
    /**
     * BONE_COUNT sizes every pivot array and sets how many pivot triples are read from a bundle.
     */
    public static final int BONE_COUNT = 11;

    /** Shape-key slider slots in the bundle. */
    public static final int SLIDER_BLINK_L = 0;
    public static final int SLIDER_BLINK_R = 1;
    public static final int SLIDER_BROW_RAISE = 2;
    public static final int SLIDER_BROW_LOWER = 3;
    public static final int SLIDER_BROW_ANGRY = 4;
    public static final int SLIDER_BROW_SAD = 5;
    public static final int SLIDER_MOUTH_A = 6;
    public static final int SLIDER_MOUTH_O = 7;
    public static final int SLIDER_MOUTH_E = 8;
    public static final int SLIDER_MOUTH_MBP = 9;
    public static final int SLIDER_MOUTH_SMILE = 10;
    public static final int SLIDER_MOUTH_FROWN = 11;
    public static final int SLIDER_EYE_X = 12;
    public static final int SLIDER_EYE_Z = 13;
    public static final int SLIDER_COUNT = 14;
    /**
     * This array is indexed by the slider constants above, so its order must match them.
     */
    public static final String[] SLIDER_NAMES = {"blink_L", "blink_R", "brow_raise", "brow_lower",
            "brow_angry", "brow_sad", "mouth_A", "mouth_O", "mouth_E", "mouth_MBP", "mouth_smile",
            "mouth_frown", "eye_x", "eye_z"};

    /**
     * Per-vertex data is split into parallel arrays of length vertexCount; qIdx holds four vertex
     * indices per quad and qUv holds eight floats, four u,v pairs, per quad.
     */
    public record BodyMesh(int vertexCount, float[] px, float[] py, float[] pz,
            float[] nx, float[] ny, float[] nz, int[] bone0, int[] bone1,
            float[] weight0, float[] weight1, int quadCount, int[] qIdx, float[] qUv) {}

    /** Per-vertex displacement of a face mesh for one shape slider. */
    public record ShapeDelta(int sliderIndex, float[] dx, float[] dy, float[] dz) {}

    /** A flat-coloured face part with look/shine flags, a look offset and
     *  per-slider shape deltas. */
    public record FaceMesh(int argbColor, boolean isLook, boolean isShine,
            float lookDx, float lookDy, int vertexCount,
            float[] px, float[] py, float[] pz,
            float[] nx, float[] ny, float[] nz,
            ShapeDelta[] shapeDeltas, int quadCount, int[] qIdx, float[] qUv) {}

    /**
     * computeIfAbsent never stores a null result from load, so failed ids are tracked separately
     * in MISSING.
     */
    private static final Map<String, CastRigModel> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    public final String name;
    public final boolean slim;
    public final float moodSmile; // smile mood stored in the bundle
    /** Joint pivot positions, indexed by bone. */
    public final float[] bonePivotX = new float[BONE_COUNT];
    public final float[] bonePivotY = new float[BONE_COUNT];
    public final float[] bonePivotZ = new float[BONE_COUNT];
    public final BodyMesh[] bodyMeshes;
    public final FaceMesh[] faceMeshes;
    /** Resolved per rig at load: folder override or bundled built-in. */
    public final Identifier skinTexture;

    private CastRigModel(String name, boolean slim, float moodSmile,
            BodyMesh[] bodyMeshes, FaceMesh[] faceMeshes) {
        this.name = name;
        this.slim = slim;
        this.moodSmile = moodSmile;
        this.bodyMeshes = bodyMeshes;
        this.faceMeshes = faceMeshes;
        // The skin is resolved once, at construction, so a skin file added later is only seen
        // after clearCache forces a reload.
        this.skinTexture = CastRigRegistry.skinFor(name);
    }

    /** Cached bundle by rig id, or null (unknown id or unreadable bundle). */
    public static CastRigModel get(String rigId) {
        // Checking MISSING first avoids reopening a broken bundle and logging it again on every
        // call.
        if (rigId == null || MISSING.contains(rigId)) return null;
        CastRigModel rig = CACHE.computeIfAbsent(rigId, CastRigModel::load);
        // Recording the failure here lets the next call return at the check above.
        if (rig == null) MISSING.add(rigId);
        return rig;
    }

    /**
     * Clearing both maps makes the next get reread bundles and re-resolve skins, which picks up
     * new or fixed folder files.
     */
    public static void clearCache() {
        CACHE.clear();
        MISSING.clear();
    }

    private static CastRigModel load(String id) {
        String resPath = id + "_rig.bin";
        // Closing the raw stream is enough, because the wrappers only read from it.
        try (InputStream raw = CastRigRegistry.openRig(id)) {
            if (raw == null) {
                CastMod.LOGGER.warn("[CastRigModel] Missing resource: {}", resPath);
                return null;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
            // The magic bytes are compared one at a time, and || short-circuits, so reading stops
            // at the first mismatch.
            if (in.readByte() != 'E' || in.readByte() != 'M' || in.readByte() != 'R' || in.readByte() != 'G')
                throw new IOException("Invalid magic header in " + resPath);
            int version = in.readUnsignedByte();
            // Only version 1 is understood; any other value aborts the load, and the id is then
            // marked missing.
            if (version != 1) throw new IOException("Unsupported rig version: " + version);

            // Any non-zero byte counts as true, here and for the face mesh flags.
            boolean slim = in.readUnsignedByte() != 0;
            float moodSmile = in.readFloat();

            float[] bpx = new float[BONE_COUNT];
            float[] bpy = new float[BONE_COUNT];
            float[] bpz = new float[BONE_COUNT];
            for (int i = 0; i < BONE_COUNT; i++) {
                bpx[i] = in.readFloat();
                bpy[i] = in.readFloat();
                bpz[i] = in.readFloat();
            }

            // Mesh counts are single unsigned bytes, so a bundle holds at most 255 body meshes and
            // 255 face meshes.
            int bodyCount = in.readUnsignedByte();
            BodyMesh[] bodies = new BodyMesh[bodyCount];
            for (int i = 0; i < bodyCount; i++) bodies[i] = readBodyMesh(in);

            int faceCount = in.readUnsignedByte();
            FaceMesh[] faces = new FaceMesh[faceCount];
            for (int i = 0; i < faceCount; i++) faces[i] = readFaceMesh(in);

            CastRigModel model = new CastRigModel(id, slim, moodSmile, bodies, faces);
            // The pivots are read before the constructor runs and copied in afterwards, because
            // the pivot arrays are final fields allocated at construction.
            System.arraycopy(bpx, 0, model.bonePivotX, 0, BONE_COUNT);
            System.arraycopy(bpy, 0, model.bonePivotY, 0, BONE_COUNT);
            System.arraycopy(bpz, 0, model.bonePivotZ, 0, BONE_COUNT);
            return model;
        } catch (Exception e) {
            // Catching Exception also turns a truncated stream (EOFException) or a negative count
            // (NegativeArraySizeException) into a logged null.
            CastMod.LOGGER.error("[CastRigModel] Failed to load {}: {}", resPath, e.getMessage());
            return null;
        }
    }

    private static BodyMesh readBodyMesh(DataInputStream in) throws IOException {
        // Each vertex record holds three position floats, three normal floats, two bone bytes and
        // two weight floats, read in that order.
        int vc = in.readInt();
        float[] px = new float[vc], py = new float[vc], pz = new float[vc];
        float[] nx = new float[vc], ny = new float[vc], nz = new float[vc];
        int[] b0 = new int[vc], b1 = new int[vc];
        float[] w0 = new float[vc], w1 = new float[vc];
        for (int i = 0; i < vc; i++) {
            px[i] = in.readFloat(); py[i] = in.readFloat(); pz[i] = in.readFloat();
            nx[i] = in.readFloat(); ny[i] = in.readFloat(); nz[i] = in.readFloat();
            b0[i] = in.readUnsignedByte(); b1[i] = in.readUnsignedByte();
            w0[i] = in.readFloat(); w1[i] = in.readFloat();
        }
        int qc = in.readInt();
        // Example: qc = 2 gives qIdx 8 ints and qUv 16 floats, with quad i at qIdx[4i..4i+3] and
        // qUv[8i..8i+7].
        int[] qIdx = new int[qc * 4];
        float[] qUv = new float[qc * 8];
        for (int i = 0; i < qc; i++) {
            for (int k = 0; k < 4; k++) qIdx[i * 4 + k] = in.readInt();
            for (int k = 0; k < 8; k++) qUv[i * 8 + k] = in.readFloat();
        }
        return new BodyMesh(vc, px, py, pz, nx, ny, nz, b0, b1, w0, w1, qc, qIdx, qUv);
    }

    private static FaceMesh readFaceMesh(DataInputStream in) throws IOException {
        // Each face mesh starts with a header of colour, look and shine flags, and look offset,
        // and only then the vertex count.
        int argb = in.readInt();
        boolean isLook = in.readUnsignedByte() != 0;
        boolean isShine = in.readUnsignedByte() != 0;
        float lookDx = in.readFloat();
        float lookDy = in.readFloat();
        int vc = in.readInt();
        float[] px = new float[vc], py = new float[vc], pz = new float[vc];
        float[] nx = new float[vc], ny = new float[vc], nz = new float[vc];
        for (int i = 0; i < vc; i++) {
            px[i] = in.readFloat(); py[i] = in.readFloat(); pz[i] = in.readFloat();
            nx[i] = in.readFloat(); ny[i] = in.readFloat(); nz[i] = in.readFloat();
        }
        // Each shape delta names its slider with a byte index and carries one displacement per
        // vertex, so its arrays share the mesh's vertex count.
        int skCount = in.readUnsignedByte();
        ShapeDelta[] deltas = new ShapeDelta[skCount];
        for (int s = 0; s < skCount; s++) {
            int sIdx = in.readUnsignedByte();
            float[] dx = new float[vc], dy = new float[vc], dz = new float[vc];
            for (int i = 0; i < vc; i++) {
                dx[i] = in.readFloat(); dy[i] = in.readFloat(); dz[i] = in.readFloat();
            }
            deltas[s] = new ShapeDelta(sIdx, dx, dy, dz);
        }
        // The quad layout matches the body mesh: four indices, then eight UV floats per quad.
        int qc = in.readInt();
        int[] qIdx = new int[qc * 4];
        float[] qUv = new float[qc * 8];
        for (int i = 0; i < qc; i++) {
            for (int k = 0; k < 4; k++) qIdx[i * 4 + k] = in.readInt();
            for (int k = 0; k < 8; k++) qUv[i * 8 + k] = in.readFloat();
        }
        return new FaceMesh(argb, isLook, isShine, lookDx, lookDy, vc,
                px, py, pz, nx, ny, nz, deltas, qc, qIdx, qUv);
    }
}
