/*
 * Starts the mod the way its hosts would: the Fabric client entrypoints run once for the class,
 * then the voice chat host loads its plugins. That start must write the default config itself,
 * because the file reset created is deleted first. The tests then check that default file, the
 * menu key, and which tracker key each kind of voice frame lands under. Screen and tracker are
 * cleared before each test, but settings are not, so a test that changes a setting restores it.
 */
package com.solvalio.cast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import de.maxhenkel.voicechat.VoicechatHost;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J1, J2 and J14: the mod started through its fabric.mod.json entrypoints, as the hosts start it. */
class StartTest {
    /**
     * Static so the host whose plugins registered in start is the one every test dispatches to.
     */
    private static final VoicechatHost VOICE = new VoicechatHost();
    private final Minecraft mc = Minecraft.getInstance();

    @BeforeAll
    static void start() throws Exception {
        TestGame.reset();
        // Files.delete throws when the file is absent, so this also depends on reset having
        // written it.
        Files.delete(CastMod.configDir().resolve("emma-cast.json"));
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        VOICE.loadPlugins();
    }

    @BeforeEach
    void closeScreen() {
        mc.gui.setScreen(null);
        // Clears mouth state left by earlier frames; settings are not reset here.
        CastVisemeTracker.reset();
    }

    @Test
    void startWritesTheDefaultConfigAndOpensTheMenuOnTheKey() throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(CastMod.configDir().resolve("emma-cast.json"))).getAsJsonObject();
        // The default config holds three players, and this UUID is mapped to the emma rig.
        assertEquals(3, config.getAsJsonObject("players").size());
        assertEquals("emma", config.getAsJsonObject("players").getAsJsonObject("bfe77f77-85fd-4ae6-a9c4-1c56273d2a13").get("rig").getAsString());
        assertTrue(config.get("enabled").getAsBoolean() && config.get("generic_mouth").getAsBoolean());
        // Key 13 is the menu key; the screen opens on the following tick, not at the click.
        KeyMapping.click(13);
        mc.tick();
        assertInstanceOf(CastScreen.class, mc.gui.screen());
    }

    @Test
    void pressesWhileAScreenIsOpenAreDropped() {
        KeyMapping.click(13);
        mc.tick();
        Screen open = mc.gui.screen();
        // A second press while the screen is open must leave the same screen in place.
        KeyMapping.click(13);
        mc.tick();
        assertSame(open, mc.gui.screen());
        mc.gui.setScreen(null);
        // Nothing reopens after closing, so the dropped press was not queued for later.
        mc.tick();
        assertNull(mc.gui.screen());
    }

    @Test
    void voiceFramesReachTheTrackerUnderTheSpeakersRigOrGenericKey() {
        // The first profile becomes the local player, so index 1 is SamplePlayerA, whose UUID the
        // default config maps to emma.
        Player sample = TestGame.join(TestGame.profile("Steve"),
                new GameProfile(UUID.fromString("bfe77f77-85fd-4ae6-a9c4-1c56273d2a13"), "SamplePlayerA")).get(1);
        UUID stranger = UUID.randomUUID();
        VOICE.dispatch(new ClientReceiveSoundEvent.EntitySound(sample.getUUID(), tone()));
        VOICE.dispatch(new ClientReceiveSoundEvent.StaticSound(stranger, tone()));
        VOICE.dispatch(new ClientSoundEvent(tone()));
        // An entity frame from a rigged player lands under its rig id. A static frame from an
        // unknown UUID and the local microphone frame land under generic keys.
        for (String key : List.of("emma", CastVisemeTracker.genericKey(stranger), CastVisemeTracker.genericKey(mc.player.getUUID()))) {
            assertTrue(speaking(key), key);
        }
        UUID placed = UUID.randomUUID();
        VOICE.dispatch(new ClientReceiveSoundEvent.LocationalSound(placed, tone()));
        assertTrue(speaking(CastVisemeTracker.genericKey(placed)));
    }

    @Test
    void emptyFramesAndUnriggedSpeakersWithMouthsOffAreDropped() {
        UUID speaker = UUID.randomUUID();
        // Zero-length frames must leave the speaker silent.
        VOICE.dispatch(new ClientReceiveSoundEvent.EntitySound(speaker, new short[0]));
        VOICE.dispatch(new ClientSoundEvent(new short[0]));
        assertFalse(speaking(CastVisemeTracker.genericKey(speaker)));
        CastSettings.setGenericMouthEnabled(false);
        try {
            VOICE.dispatch(new ClientReceiveSoundEvent.EntitySound(speaker, tone()));
            // With generic mouths off, a speaker without a rig gets an all-zero mouth.
            assertArrayEquals(new float[4], CastVisemeTracker.mouthShape(CastVisemeTracker.genericKey(speaker), System.nanoTime(), new float[4]));
        } finally {
            // Restored here because later tests expect generic mouths on, and no per-test step
            // resets settings.
            CastSettings.setGenericMouthEnabled(true);
        }
    }

    static boolean speaking(String key) {
        float[] mouth = CastVisemeTracker.mouthShape(key, System.nanoTime(), new float[4]);
        // Sums the four mouth weights; a total above 0.1 counts as speaking, and a silent mouth
        // sums to 0.
        return mouth[0] + mouth[1] + mouth[2] + mouth[3] > 0.1f;
    }

    /** 20 ms of a loud 220 Hz voice at 48 kHz. */
    static short[] tone() {
        // 960 samples are 20 ms at 48 kHz; an amplitude of 8000 is about a quarter of the 16-bit
        // range.
        short[] pcm = new short[960];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (Math.sin(2 * Math.PI * 220 * i / 48000.0) * 8000);
        return pcm;
    }
}
