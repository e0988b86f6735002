/* Stand-in for the game's KeyMapping: counts presses for consumeClick. Only mappings in the
 * options (OPTIONS, which Fabric API's helper fills) receive key presses. */
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping {
    public static final List<KeyMapping> OPTIONS = new CopyOnWriteArrayList<>();

    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
    }

    /** A press of {@code key}, as the keyboard handler reports it. */
    public static void click(int key) {
        for (KeyMapping mapping : OPTIONS) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public record Category(String id) {
        public static final Category MISC = new Category("misc");
    }
}
