/* Stand-in for the game's ChatFormatting: the text colours the mod uses. */
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0xFF555555), GRAY(0xFFAAAAAA), RED(0xFFFF5555);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
