/*
 * Holds the global rig settings as static state: feature switches, armor visibility per rig, a
 * name-to-rig fallback map and a cache of which rig and owner each entity id is bound to. The
 * fields are volatile and the maps are concurrent, so a value written by one thread is read by the
 * others without locking. applyJsonConfig feeds in settings, resolveRigId picks a player's rig
 * (UUID assignment from CastConfig first, then the name map), and recordEntityBinding stores that
 * result per entity for getRigForEntity to read. Turning off enabled hides every rig through
 * resolveRigId and getRigForEntity without erasing any stored data; reset returns everything to
 * its defaults.
 */
package com.solvalio.cast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * Rig settings: feature toggles, armor visibility (global + per-rig), the legacy name→rig map, and the runtime
 * entity-ID→rig binding table.
 */
public final class CastSettings {

    /**
     * Which armor slots draw on the rig. Slot aliases: "head"→helmet, "chest"→chestplate, "legs"→leggings,
     * "feet"→boots.
     */
    public record ArmorVisibility(boolean helmet, boolean chestplate, boolean leggings, boolean boots) {
        public static final ArmorVisibility ALL_HIDDEN = new ArmorVisibility(false, false, false, false);
        public static final ArmorVisibility ALL_VISIBLE = new ArmorVisibility(true, true, true, true);

        /**
         * Any slot other than the four armor slots, such as the hands, always counts as visible.
         */
        public boolean isVisible(EquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> helmet;
                case CHEST -> chestplate;
                case LEGS -> leggings;
                case FEET -> boots;
                default -> true;
            };
        }

        public ArmorVisibility withSlot(String slot, boolean show) {
            // Matching ignores case and an unknown slot returns this unchanged. "armor_no_helmet"
            // forces the helmet off whatever show is, so withSlot("armor_no_helmet", true) gives
            // (false, true, true, true).
            return switch (slot.toLowerCase(Locale.ROOT)) {
                case "head", "helmet", "hat" -> new ArmorVisibility(show, chestplate, leggings, boots);
                case "chest", "chestplate", "body" -> new ArmorVisibility(helmet, show, leggings, boots);
                case "legs", "leggings", "pants" -> new ArmorVisibility(helmet, chestplate, show, boots);
                case "feet", "boots", "shoes" -> new ArmorVisibility(helmet, chestplate, leggings, show);
                case "all" -> new ArmorVisibility(show, show, show, show);
                case "armor_no_helmet" -> new ArmorVisibility(false, show, show, show);
                default -> this;
            };
        }
    }

    private static volatile boolean enabled = true;
    private static volatile boolean genericMouth = true;
    private static volatile ArmorVisibility defaultArmor = ArmorVisibility.ALL_VISIBLE;
    /**
     * Keys are lowercased rig ids; rigs with no entry fall back to defaultArmor.
     */
    private static final Map<String, ArmorVisibility> perRigArmor = new ConcurrentHashMap<>();
    /** Legacy fallback for players without a UUID assignment: player name → rig id. */
    private static final Map<String, String> customNameMap = new ConcurrentHashMap<>();
    /** Entity id → rig id. */
    private static final Map<Integer, String> entityIdToRig = new ConcurrentHashMap<>();
    /** Entity id → owner UUID. */
    private static final Map<Integer, UUID> entityIdToUuid = new ConcurrentHashMap<>();

    private CastSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isGenericMouthEnabled() {
        return genericMouth;
    }

    public static void setGenericMouthEnabled(boolean on) {
        genericMouth = on;
    }

    /**
     * Decide which rig (if any) a player should wear: UUID assignment first, then the legacy name map.
     *
     * @param uuid       player UUID
     * @param playerName player name; may be {@code null}
     * @return rig id, or {@code null} for a plain player
     */
    public static String resolveRigId(UUID uuid, String playerName) {
        // The switch is checked first, so when it is off no player gets a rig, even with an
        // assignment.
        if (!enabled) {
            return null;
        }
        String byUuid = CastConfig.rigFor(uuid);
        if (byUuid != null) {
            return byUuid;
        }
        if (playerName == null || playerName.isBlank()) {
            return null;
        }
        // Strips section-sign formatting codes and normalises case, so "§aSteve " is looked up as
        // "steve", matching the lowercased keys written by applyJsonConfig.
        String key = playerName.replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
        String mapped = customNameMap.get(key);
        // An empty mapped value counts as no rig.
        return mapped == null || mapped.isEmpty() ? null : mapped;
    }

    /** Binds an entity id to a rig and owner UUID; a {@code null} rig or UUID clears that binding. */
    public static void recordEntityBinding(int entityId, UUID uuid, String rigId) {
        // The two maps change independently, so a null rig with a non-null UUID drops the rig but
        // still records the owner.
        if (rigId == null) {
            entityIdToRig.remove(entityId);
        } else {
            entityIdToRig.put(entityId, rigId);
        }
        if (uuid != null) {
            entityIdToUuid.put(entityId, uuid);
        } else {
            entityIdToUuid.remove(entityId);
        }
    }

    public static String getRigForEntity(int entityId) {
        // Only the rig lookup follows the switch; getUuidForEntity answers either way.
        return enabled ? entityIdToRig.get(entityId) : null;
    }

    public static UUID getUuidForEntity(int entityId) {
        return entityIdToUuid.get(entityId);
    }

    public static ArmorVisibility getArmorVisibility(String rigId) {
        // A player with no rig keeps all armor, whatever the default says.
        if (rigId == null) {
            return ArmorVisibility.ALL_VISIBLE;
        }
        return perRigArmor.getOrDefault(rigId.toLowerCase(Locale.ROOT), defaultArmor);
    }

    /** A blank, "all" or "default" rig id sets the default and drops all per-rig overrides. */
    public static void setArmorVisibility(String rigId, ArmorVisibility vis) {
        // Clearing the overrides makes the new default apply to every rig.
        if (rigId == null || rigId.isBlank() || "all".equalsIgnoreCase(rigId)
                || "default".equalsIgnoreCase(rigId)) {
            defaultArmor = vis;
            perRigArmor.clear();
        } else {
            perRigArmor.put(rigId.toLowerCase(Locale.ROOT), vis);
        }
    }

    public static void setSlotVisibility(String rigId, String slot, boolean show) {
        // A blank id is treated as "default"; "all" passes through lowercased and is caught below.
        String key = rigId == null || rigId.isBlank() ? "default" : rigId.toLowerCase(Locale.ROOT);
        ArmorVisibility base = "default".equals(key) ? defaultArmor : getArmorVisibility(key);
        ArmorVisibility updated = base.withSlot(slot, show);
        if ("default".equals(key) || "all".equals(key)) {
            defaultArmor = updated;
            // The same slot change is also applied to every override, so each rig keeps its other
            // slots. For example, hiding "head" on default turns an override of (true, false,
            // true, true) into (false, false, true, true).
            perRigArmor.replaceAll((k, v) -> v.withSlot(slot, show));
        } else {
            perRigArmor.put(key, updated);
        }
    }

    /** Applies a JSON config payload. */
    public static void applyJsonConfig(JsonObject params) {
        // Keys that are absent leave the current value unchanged, so a payload can update one
        // setting at a time.
        if (params.has("cast_rig_enabled")) {
            enabled = params.get("cast_rig_enabled").getAsBoolean();
        }
        if (params.has("cast_generic_mouth")) {
            genericMouth = params.get("cast_generic_mouth").getAsBoolean();
        }
        if (params.has("armor_visibility") && params.get("armor_visibility").isJsonObject()) {
            JsonObject av = params.getAsJsonObject("armor_visibility");
            String who = av.has("who") ? av.get("who").getAsString() : "default";
            // For "default", the starting values are read from the "emma" rig, which is that rig's
            // override if one exists and the default otherwise.
            ArmorVisibility cur = getArmorVisibility("default".equalsIgnoreCase(who) ? "emma" : who);
            // The full slot name wins over its short alias ("helmet" over "head"); a slot named by
            // neither keeps its starting value.
            boolean h = av.has("helmet") ? av.get("helmet").getAsBoolean()
                    : av.has("head") ? av.get("head").getAsBoolean() : cur.helmet();
            boolean c = av.has("chestplate") ? av.get("chestplate").getAsBoolean()
                    : av.has("chest") ? av.get("chest").getAsBoolean() : cur.chestplate();
            boolean l = av.has("leggings") ? av.get("leggings").getAsBoolean()
                    : av.has("legs") ? av.get("legs").getAsBoolean() : cur.leggings();
            boolean b = av.has("boots") ? av.get("boots").getAsBoolean()
                    : av.has("feet") ? av.get("feet").getAsBoolean() : cur.boots();
            // A who of "default" or "all" replaces the default and clears every per-rig override.
            setArmorVisibility(who, new ArmorVisibility(h, c, l, b));
        }
        if (params.has("cast_players") && params.get("cast_players").isJsonObject()) {
            JsonObject cp = params.getAsJsonObject("cast_players");
            for (Map.Entry<String, JsonElement> e : cp.entrySet()) {
                // Names and rig ids are lowercased and merged into the existing map; entries not
                // in the payload are kept.
                customNameMap.put(e.getKey().toLowerCase(Locale.ROOT),
                        e.getValue().getAsString().toLowerCase(Locale.ROOT));
            }
        }
        // UUID assignments are applied last, after the other settings in the same payload.
        applyUuidConfig(params);
    }

    /** {@code cast_players_uuid}: UUID → rig id pairs, each assigned through CastConfig. */
    static void applyUuidConfig(JsonObject params) {
        if (params.has("cast_players_uuid") && params.get("cast_players_uuid").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : params.getAsJsonObject("cast_players_uuid").entrySet()) {
                UUID uuid = CastConfig.parseUuid(e.getKey());
                // Keys that do not parse as UUIDs are skipped without any error.
                if (uuid != null) {
                    // Stored with an empty name because the payload carries none.
                    CastConfig.assign(uuid, "", e.getValue().getAsString());
                }
            }
        }
    }

    public static JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("enabled", enabled);
        out.addProperty("generic_mouth", genericMouth);
        // Only the armor of the "emma" rig is exported; per-rig overrides and the name map are not
        // written out.
        ArmorVisibility av = getArmorVisibility("emma");
        JsonObject armor = new JsonObject();
        armor.addProperty("helmet", av.helmet());
        armor.addProperty("chestplate", av.chestplate());
        armor.addProperty("leggings", av.leggings());
        armor.addProperty("boots", av.boots());
        out.add("armor_visibility", armor);
        return out;
    }

    /**
     * Clears the entity bindings too, and leaves the CastConfig assignments untouched.
     */
    public static void reset() {
        enabled = true;
        genericMouth = true;
        defaultArmor = ArmorVisibility.ALL_VISIBLE;
        perRigArmor.clear();
        customNameMap.clear();
        entityIdToRig.clear();
        entityIdToUuid.clear();
    }
}
