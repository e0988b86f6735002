/*
 * Keeps the player-to-rig table in memory and mirrors it, together with the two CastSettings
 * switches, into one pretty-printed JSON file. load rebuilds the table from that file; when the
 * file is absent, load seeds the defaults and writes them out. assign rewrites the file after
 * every change. The table is a synchronized map that keeps insertion order and is read through
 * copies, so the saved file lists players in the order they were added.
 */
package com.solvalio.cast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The player-to-rig assignments, persisted to {@code config/emma-cast.json}.
 *  Keys are UUID strings and survive name changes. */
public final class CastConfig {
    public record Assignment(String rig, String name) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Single get, put and remove calls are locked by the wrapper, but iteration is not, which is
     * why assignments takes the map's own lock.
     */
    private static final Map<UUID, Assignment> ASSIGNMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Seeded only when no config file exists; deleting the file restores them. */
    static final Map<UUID, Assignment> DEFAULTS = Map.of(
            UUID.fromString("bfe77f77-85fd-4ae6-a9c4-1c56273d2a13"), new Assignment("emma", "SamplePlayerA"),
            UUID.fromString("8bef19e5-5dbb-4a9d-9e5e-99eaae272086"), new Assignment("elric", "SamplePlayerB"),
            UUID.fromString("94982ee1-7adc-4c8c-bcda-d47987a3e839"), new Assignment("brandon", "SamplePlayerC"));

    /**
     * This field is not final, so useFile can point the class at another path; load and save read
     * it on every call.
     */
    private static Path file = CastMod.configDir().resolve("emma-cast.json");

    private CastConfig() {}

    public static Map<UUID, Assignment> assignments() {
        synchronized (ASSIGNMENTS) {
            // The copy is taken under the map's monitor, because iterating a synchronized map
            // without that lock can throw ConcurrentModificationException during a concurrent put.
            // The copy keeps the insertion order, which save writes the file in.
            return Collections.unmodifiableMap(new LinkedHashMap<>(ASSIGNMENTS));
        }
    }

    /** The assigned rig id for a player, or {@code null} for "leave vanilla". */
    public static String rigFor(UUID uuid) {
        if (uuid == null) return null;
        Assignment a = ASSIGNMENTS.get(uuid);
        return a == null ? null : a.rig();
    }

    /** A {@code null} or blank rig removes the assignment (back to vanilla). */
    public static void assign(UUID uuid, String name, String rig) {
        if (uuid == null) return;
        if (rig == null || rig.isBlank()) {
            ASSIGNMENTS.remove(uuid);
        } else {
            // Lowercasing makes "Emma" and "emma" resolve to the same bundle, and a null name is
            // stored as an empty string so the record always holds a string.
            ASSIGNMENTS.put(uuid, new Assignment(rig.toLowerCase(Locale.ROOT), name == null ? "" : name));
        }
        // Each change rewrites the whole file at once, including the current CastSettings flags.
        save();
    }

    public static synchronized void load() {
        // The table is cleared first so that entries missing from the file do not survive a
        // reload; after a read error it stays empty or only partly filled.
        ASSIGNMENTS.clear();
        if (!Files.isRegularFile(file)) {
            ASSIGNMENTS.putAll(DEFAULTS);
            save();
            return;
        }
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Both settings keys are optional, and a missing key leaves the current CastSettings
            // value unchanged.
            if (root.has("enabled")) CastSettings.setEnabled(root.get("enabled").getAsBoolean());
            if (root.has("generic_mouth")) CastSettings.setGenericMouthEnabled(root.get("generic_mouth").getAsBoolean());
            if (root.has("players") && root.get("players").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("players").entrySet()) {
                    UUID uuid = parseUuid(e.getKey());
                    // Bad UUID keys and non-object values are skipped one at a time instead of
                    // failing the whole load.
                    if (uuid == null || !e.getValue().isJsonObject()) continue;
                    JsonObject p = e.getValue().getAsJsonObject();
                    if (!p.has("rig")) continue;
                    String name = p.has("name") ? p.get("name").getAsString() : "";
                    ASSIGNMENTS.put(uuid, new Assignment(p.get("rig").getAsString().toLowerCase(Locale.ROOT), name));
                }
            }
        } catch (Exception e) {
            // A parse or type error is logged and the file is left as it is. The next save writes
            // only what was read, so a copy beside it keeps the hand-edited entries.
            CastMod.LOGGER.error("[Emma Cast] Could not read {}: {}", file, e.getMessage());
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyError) {
                CastMod.LOGGER.error("[Emma Cast] Could not copy {}: {}", file, copyError.getMessage());
            }
        }
    }

    public static synchronized void save() {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", CastSettings.isEnabled());
        root.addProperty("generic_mouth", CastSettings.isGenericMouthEnabled());
        JsonObject players = new JsonObject();
        // The loop runs over a snapshot, so concurrent assign calls cannot disturb it.
        for (Map.Entry<UUID, Assignment> e : assignments().entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("rig", e.getValue().rig());
            p.addProperty("name", e.getValue().name());
            players.add(e.getKey().toString(), p);
        }
        root.add("players", players);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Writing to a sibling .tmp file and then moving it over the target means a failure
            // mid-write leaves the previous file intact.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            CastMod.LOGGER.error("[Emma Cast] Could not save {}: {}", file, e.getMessage());
        }
    }

    /** Mojang-style stripped UUIDs included (32 hex chars). */
    public static UUID parseUuid(String text) {
        if (text == null) return null;
        String s = text.trim();
        // Example: "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef" before parsing, while dashed input passes through
        // unchanged.
        if (s.length() == 32 && s.matches("[0-9a-fA-F]{32}")) {
            s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16)
                    + "-" + s.substring(16, 20) + "-" + s.substring(20);
        }
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            // Malformed text yields null, which load treats as a key to skip.
            return null;
        }
    }

    static void useFile(Path path) {
        file = path;
    }
}
