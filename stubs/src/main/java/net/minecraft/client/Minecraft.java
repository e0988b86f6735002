/*
 * Stand-in for the game client: holds the screen (through gui), the clipboard, the connection's
 * online players, the level's players, the local player and the registered textures. tick fires
 * Fabric API's end-of-tick event, as Fabric's own hook into the game's tick does.
 */
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Player;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final TextureManager textureManager = new TextureManager();
    public Player player;
    public ClientLevel level;
    public ClientPacketListener connection;

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
