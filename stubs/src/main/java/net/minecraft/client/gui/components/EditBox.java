/* Stand-in for the game's EditBox: a text value cut to its maximum length, drawn as the value or,
 * while empty, as the hint. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public String getValue() {
        return value;
    }

    /**
     * No filter is checked here, unlike the game's EditBox, which leaves its value unchanged when
     * its filter rejects the text.
     */
    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        if (!value.isEmpty()) {
            graphics.text(font, value, x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
        } else if (hint != null) {
            graphics.text(font, hint.getString(), x + 4, y + (height - 8) / 2, hint.color(0xFF707070));
        }
    }
}
