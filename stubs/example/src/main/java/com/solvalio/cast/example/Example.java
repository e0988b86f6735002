/*
 * The example: plays the hosts' part for Emma Cast, as Fabric Loader, Mixin, the game and Simple
 * Voice Chat would, and prints what the mod does. The stand-in Fabric Loader (this jar's
 * Launcher-Agent-Class) has woven the mod's mixins before main runs. The working folder is the
 * game's, so config/emma-cast.json and config/emma-cast/rigs/ are read from where it runs.
 */
package com.solvalio.cast.example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.solvalio.cast.CastSettings;
import com.solvalio.cast.CastVisemeTracker;

import de.maxhenkel.voicechat.VoicechatHost;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class Example {
    private Example() {}

    public static void main(String[] args) throws InterruptedException {
        // Fabric Loader starts the mod's client entrypoints; the voice chat mod loads its plugins.
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        VoicechatHost voice = new VoicechatHost();
        voice.loadPlugins();

        // The game joins a world: the three sample players from the default config, and Alex, who
        // has no rig. Everyone wears a helmet and a chestplate.
        List<Player> players = List.of(
                new Player(1, new GameProfile(UUID.fromString("bfe77f77-85fd-4ae6-a9c4-1c56273d2a13"), "SamplePlayerA")),
                new Player(2, new GameProfile(UUID.fromString("8bef19e5-5dbb-4a9d-9e5e-99eaae272086"), "SamplePlayerB")),
                new Player(3, new GameProfile(UUID.fromString("94982ee1-7adc-4c8c-bcda-d47987a3e839"), "SamplePlayerC")),
                new Player(4, new GameProfile(UUID.fromString("0f3c3a52-7e4b-4f9a-9d7e-5a4cbe1b2f10"), "Alex")));
        for (Player p : players) {
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack("iron_helmet"));
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack("iron_chestplate"));
            p.setPos(p.getId() * 1.5, 64, 0);
        }
        Minecraft mc = Minecraft.getInstance();
        mc.player = players.getFirst();
        mc.level = new ClientLevel(players);
        mc.connection = new ClientPacketListener(players.stream().map(p -> new PlayerInfo(p.getGameProfile())).toList());

        // The player presses the menu key (13, the key the mod binds), then the client ticks.
        KeyMapping.click(13);
        mc.tick();
        System.out.println("Screen open: " + mc.gui.screen().getClass().getSimpleName());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        mc.gui.screen().extractRenderState(graphics, 0, 0, 0.0F);
        graphics.lines.forEach(l -> System.out.printf("  %3d,%3d  %s%n", l.x(), l.y(), l.text()));
        mc.gui.setScreen(null);

        // Alex speaks: the voice chat mod hands in a decoded 20 ms frame of his 220 Hz voice every
        // 20 ms, on its own thread, for the rest of the run.
        UUID alex = players.get(3).getUUID();
        ScheduledExecutorService voiceThread = Executors.newSingleThreadScheduledExecutor();
        int[] frames = {0};
        voiceThread.scheduleAtFixedRate(() -> voice.dispatch(new ClientReceiveSoundEvent.EntitySound(alex, tone(frames[0]++))),
                0, 20, TimeUnit.MILLISECONDS);
        Thread.sleep(200);
        float[] mouth = CastVisemeTracker.mouthShape(CastVisemeTracker.genericKey(alex), System.nanoTime(), new float[4]);
        System.out.println("Alex's mouth (A, O, E, MBP): " + Arrays.toString(mouth));

        // One frame: the game extracts each player's render state (the mod's mixin runs at the
        // end), then draws the player: body, armour layer and item-in-hand layer.
        AvatarRenderer renderer = new AvatarRenderer();
        for (Player p : players) {
            AvatarRenderState state = renderer.createRenderState();
            renderer.extractRenderState(p, state, 0.0F);
            System.out.printf("%s: rig %s, armour head=%s chest=%s legs=%s feet=%s%n", p.getGameProfile().name(),
                    Objects.requireNonNullElse(CastSettings.getRigForEntity(state.id), "none"), state.headEquipment, state.chestEquipment,
                    state.legsEquipment, state.feetEquipment);
            SubmitNodeStorage frame = new SubmitNodeStorage();
            renderer.submit(state, new PoseStack(), frame);
            System.out.println("  drew: " + describe(frame, renderer));
        }
        voiceThread.shutdownNow();
    }

    /** What the frame drew, in order: the body (rig quads or the vanilla model), the mouth quad,
     *  armour pieces, and whether each hand's pose was bent away from the vanilla arm. */
    private static String describe(SubmitNodeStorage frame, AvatarRenderer renderer) {
        StringBuilder out = new StringBuilder();
        boolean vanillaBody = false;
        for (SubmitNodeStorage.Submission s : frame.submissions) {
            switch (s.kind()) {
                case MODEL -> {
                    vanillaBody |= s.model() == renderer.getModel();
                    out.append(s.model() == renderer.getModel() ? "vanilla body" : s.scaled() ? "armour (widened)" : "armour");
                }
                case GEOMETRY -> out.append(vanillaBody ? "mouth quad" : "rig " + s.vertices().size() / 4 + " quads");
                case ITEM -> {
                    PoseStack vanilla = new PoseStack();
                    renderer.getModel().translateToHand(s.arm(), vanilla);
                    out.append(s.arm()).append(" hand ").append(vanilla.last().pose().equals(s.pose(), 1.0e-5F) ? "straight" : "bent");
                }
            }
            out.append("; ");
        }
        return out.toString();
    }

    /** The {@code frame}th 20 ms of a 220 Hz tone at 48 kHz. */
    private static short[] tone(int frame) {
        short[] pcm = new short[960];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (Math.sin(2 * Math.PI * 220 * (frame * 960 + i) / 48000.0) * 6000);
        }
        return pcm;
    }
}
