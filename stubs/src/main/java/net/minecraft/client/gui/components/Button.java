/* Stand-in for the game's Button: runs its press action; draws its message centred, grey while
 * inactive. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;
    private final Tooltip tooltip;

    private Button(int x, int y, int width, int height, Component message, OnPress onPress, Tooltip tooltip) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.tooltip = tooltip;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** A click: inactive buttons ignore it, as the game's do. */
    public void onPress() {
        if (active) onPress.onPress(this);
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    /**
     * Only the message text is recorded, with its text top 6 pixels down in a 20-high button; the
     * game's button also draws its sprite background.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        graphics.centeredText(font, message.getString(), x + width / 2, y + (height - 8) / 2,
                active ? message.color(0xFFFFFFFF) : 0xFFA0A0A0);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress, tooltip);
        }
    }
}
