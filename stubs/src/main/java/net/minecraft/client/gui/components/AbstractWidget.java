/* Stand-in for the game's AbstractWidget: bounds, a message and the active flag. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    /**
     * Position and size are fixed once built here, whereas the game's widgets can be moved and
     * resized later.
     */
    protected final int x, y, width, height;
    protected Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor graphics, Font font);
}
