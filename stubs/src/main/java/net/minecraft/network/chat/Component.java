/* Stand-in for the game's chat Component: literal text with one formatting. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Component {
    private final String text;
    private ChatFormatting style;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component withStyle(ChatFormatting formatting) {
        style = formatting;
        return this;
    }

    public String getString() {
        return text;
    }

    /** The colour this text is drawn in: its formatting's, else {@code fallback}. */
    public int color(int fallback) {
        return style == null ? fallback : style.getColor();
    }
}
