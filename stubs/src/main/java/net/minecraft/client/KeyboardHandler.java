/* Stand-in for the game's KeyboardHandler: holds the clipboard. */
package net.minecraft.client;

public final class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
