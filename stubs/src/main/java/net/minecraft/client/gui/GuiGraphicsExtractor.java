/* Stand-in for the game's GuiGraphicsExtractor: keeps each text line it is given, with its
 * position and colour, so the host can show them. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public final class GuiGraphicsExtractor {
    public record Line(String text, int x, int y, int color) {}

    public final List<Line> lines = new ArrayList<>();

    public void text(Font font, String text, int x, int y, int color) {
        lines.add(new Line(text, x, y, color));
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }
}
