/* Stand-in for the game's Gui: holds the open screen. Setting a screen initialises it at the GUI
 * size of the game's default 854x480 window at GUI scale 2, as the game does. */
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    public static final int WIDTH = 427, HEIGHT = 240;

    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(minecraft, WIDTH, HEIGHT);
    }
}
