/* Stand-in for the game's ItemStack: only an item's name. */
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air");

    private final String item;

    public ItemStack(String item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    @Override
    public String toString() {
        return item;
    }
}
