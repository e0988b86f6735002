/* Stand-in for the game's Avatar entity: an id, a UUID, a name, a position and equipment. */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class Avatar {
    private final int id;
    private final UUID uuid;
    private final String name;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private double x;
    private double z;
    public int tickCount;

    public Avatar(int id, UUID uuid, String name) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    /**
     * y is dropped in this stub, unlike the game's entities, which keep all three coordinates.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.z = z;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }
}
