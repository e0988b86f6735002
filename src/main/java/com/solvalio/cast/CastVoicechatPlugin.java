/*
 * Bridges Simple Voice Chat client audio events into CastVisemeTracker. Remote entity, static and
 * locational sounds each supply an ID and decoded PCM. The ID is resolved to a player name through
 * the client's player list, and both are passed on. The client's own microphone frames are
 * attributed to the local player's UUID and profile name, so the local player can drive a mouth
 * too. Frames without audio are dropped before reaching the tracker.
 */
package com.solvalio.cast;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Simple Voice Chat plugin — hooks incoming audio data so CastVisemeTracker can
 * feed each cast actor's mouth with PCM-derived lipsync.
 *
 * The {@link ForgeVoicechatPlugin} annotation lets SVC construct it, provide
 * the {@link VoicechatApi}, and dispatch events.
 */
@ForgeVoicechatPlugin
public final class CastVoicechatPlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return CastMod.MOD_ID;
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Only logs the hook. The API handle is not stored.
        CastMod.LOGGER.info("[CastRig] Hooked into Simple Voice Chat for 3D lipsync");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Remote speakers — per-entity, static, and locational.
        // All three carry a speaker UUID + PCM, which CastVisemeTracker uses to
        // look up which cast actor to stamp the mouth shape onto.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class,
                e -> onRemoteFrame(e.getEntityId(), e.getRawAudio()));
        // The event ID is passed as a speaker UUID. When it matches no listed player, the name
        // comes back null and the tracker routes by UUID alone.
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class,
                e -> onRemoteFrame(e.getId(), e.getRawAudio()));
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class,
                e -> onRemoteFrame(e.getId(), e.getRawAudio()));

        // Local player — ClientSoundEvent carries the client's own SVC mic audio,
        // so the local player can also drive a mouth.
        registration.registerEvent(ClientSoundEvent.class, this::onLocalFrame);
    }

    private static void onRemoteFrame(UUID speakerUuid, short[] audio) {
        // Empty frames are also rejected here so the player-list lookup is skipped for them.
        if (speakerUuid == null || audio == null || audio.length == 0) return;
        // Resolve to a player name so CastSettings.resolveRigId can match by name.
        String name = resolvePlayerName(speakerUuid);
        CastVisemeTracker.onPcmFrame(speakerUuid, name, audio);
    }

    private void onLocalFrame(ClientSoundEvent event) {
        short[] audio = event.getRawAudio();
        if (audio == null || audio.length == 0) return;
        // The local player's SVC mic frame — speakerUuid = own player UUID.
        Minecraft mc = Minecraft.getInstance();
        // There is no local player before a world is joined, so frames arriving then are dropped.
        if (mc == null || mc.player == null) return;
        UUID selfUuid = mc.player.getUUID();
        String selfName = mc.player.getGameProfile().name();
        CastVisemeTracker.onPcmFrame(selfUuid, selfName, audio);
    }

    private static String resolvePlayerName(UUID uuid) {
        // Any failure during lookup yields null, so the frame still reaches the tracker and is
        // routed by bound UUID or the generic player key.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getConnection() == null) return null;
            PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
            return (info == null || info.getProfile() == null) ? null : info.getProfile().name();
        } catch (Throwable t) {
            return null;
        }
    }
}
