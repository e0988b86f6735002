/* Stand-in for the game's Screen: init(minecraft, width, height) sets the fields and runs init(),
 * rebuildWidgets clears the widgets and runs init() again, and extractRenderState draws the
 * widgets. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        renderables.clear();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    /**
     * Returns a copy, so adding to it changes nothing, whereas the game's Screen hands back its
     * own child list.
     */
    public List<AbstractWidget> children() {
        return List.copyOf(renderables);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : renderables) widget.extractRenderState(graphics, font);
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }
}
