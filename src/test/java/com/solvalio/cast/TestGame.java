package com.solvalio.cast;

import com.mojang.authlib.GameProfile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.Player;

/** Test helpers: a fresh game folder and mod state, players joining, and EMRG rig bundles. */
final class TestGame {
    /** Rest pivots of the placeholder rigs, by bone. */
    static final float[][] PIVOTS = {{0, 0.75f, 0}, {0, 0.375f, 0}, {0, 0, 0}, {-0.3125f, 0.125f, 0},
            {-0.3125f, 0.4375f, 0}, {0.3125f, 0.125f, 0}, {0.3125f, 0.4375f, 0}, {-0.11875f, 0.75f, 0},
            {-0.11875f, 1.125f, 0}, {0.11875f, 0.75f, 0}, {0.11875f, 1.125f, 0}};

    /** One body vertex: position, two bones and their weights. */
    record Vertex(float x, float y, float z, int bone0, int bone1, float weight0, float weight1) {}

    private TestGame() {}

    /** Deletes config/, resets the mod's state and the client, then loads the config (defaults). */
    static void reset() throws IOException {
        Path config = CastMod.configDir();
        if (Files.exists(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
        CastSettings.reset();
        CastVisemeTracker.reset();
        CastRigModel.clearCache();
        CastConfig.load();
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(null);
        mc.connection = null;
        mc.level = null;
        mc.player = null;
    }

    /** Puts the players online and in the level; the first is the local player. */
    static List<Player> join(GameProfile... profiles) {
        List<Player> players = IntStream.range(0, profiles.length).mapToObj(i -> new Player(i + 1, profiles[i])).toList();
        Minecraft mc = Minecraft.getInstance();
        mc.connection = new ClientPacketListener(Stream.of(profiles).map(PlayerInfo::new).toList());
        mc.level = new ClientLevel(players);
        mc.player = players.getFirst();
        return players;
    }

    static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
    }

    /** Writes an EMRG v1 bundle to config/emma-cast/rigs/<id>_rig.bin: the pivots, one body mesh
     *  whose vertices make quads four at a time, and, when {@code lookFace}, one look face quad at
     *  the head whose mouth_A delta lifts it by 0.1. */
    static void dropRig(String id, List<Vertex> body, boolean lookFace) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("EMRG");
        out.writeByte(1);
        out.writeByte(0);
        out.writeFloat(0f);
        for (float[] p : PIVOTS) for (float c : p) out.writeFloat(c);
        out.writeByte(1);
        out.writeInt(body.size());
        for (Vertex v : body) {
            for (float c : new float[] {v.x(), v.y(), v.z(), 0, 0, -1}) out.writeFloat(c);
            out.writeByte(v.bone0());
            out.writeByte(v.bone1());
            out.writeFloat(v.weight0());
            out.writeFloat(v.weight1());
        }
        quads(out, body.size() / 4);
        out.writeByte(lookFace ? 1 : 0);
        if (lookFace) {
            out.writeInt(0xFF202020);
            out.writeByte(1);
            out.writeByte(0);
            out.writeFloat(0.1f);
            out.writeFloat(0.1f);
            out.writeInt(4);
            for (int i = 0; i < 4; i++) for (float c : new float[] {i % 2 * 0.1f, -0.2f - i / 2 * 0.1f, -0.26f, 0, 0, -1}) out.writeFloat(c);
            out.writeByte(1);
            out.writeByte(CastRigModel.SLIDER_MOUTH_A);
            for (int i = 0; i < 4; i++) for (float c : new float[] {0, 0.1f, 0}) out.writeFloat(c);
            quads(out, 1);
        }
        Files.createDirectories(CastMod.rigsDir());
        Files.write(CastMod.rigsDir().resolve(id + "_rig.bin"), bytes.toByteArray());
    }

    /** A box's front face of four vertices on one bone. */
    static List<Vertex> square(int bone) {
        return List.of(new Vertex(-0.1f, 0.2f, -0.1f, bone, bone, 1, 0), new Vertex(-0.1f, 0.4f, -0.1f, bone, bone, 1, 0),
                new Vertex(0.1f, 0.4f, -0.1f, bone, bone, 1, 0), new Vertex(0.1f, 0.2f, -0.1f, bone, bone, 1, 0));
    }

    private static void quads(DataOutputStream out, int count) throws IOException {
        out.writeInt(count);
        for (int q = 0; q < count; q++) {
            for (int k = 0; k < 4; k++) out.writeInt(q * 4 + k);
            for (int k = 0; k < 8; k++) out.writeFloat(0f);
        }
    }
}
