/*
 * Checks that CastConfig keeps player rig assignments and the two switches in the JSON file and
 * reads them back. Each test starts from TestGame.reset, then calls CastConfig.assign, save and
 * load and the CastSettings setters, and compares the in-memory assignments with the file's
 * "players" object. playersInFile reads that object's keys in the order they were written, so a
 * test can check both which UUIDs were saved and their order.
 */
package com.solvalio.cast;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J9: config/emma-cast.json through CastConfig. */
class ConfigTest {
    private static final Path FILE = Path.of("config", "emma-cast.json");

    @BeforeEach
    void setUp() throws IOException {
        TestGame.reset();
    }

    /**
     * Gson's JsonObject keeps its keys in insertion order, so this list is the order that save
     * wrote.
     */
    private static List<String> playersInFile() throws IOException {
        return List.copyOf(JsonParser.parseString(Files.readString(FILE)).getAsJsonObject().getAsJsonObject("players").keySet());
    }

    @Test
    void roundTripKeepsRigsNamesOrderAndSwitches() throws IOException {
        // Clears each default assignment with a null rig, so that the eight players below are the
        // only entries and the order check at the end can match exactly.
        CastConfig.DEFAULTS.keySet().forEach(id -> CastConfig.assign(id, "SamplePlayer", null));
        List<UUID> ids = IntStream.range(0, 8).mapToObj(i -> TestGame.profile("Player" + i).id()).toList();
        // Even indexes get a mixed-case "Emma" and odd ones "elric"; Player3, for example, gets
        // elric.
        for (int i = 0; i < ids.size(); i++) CastConfig.assign(ids.get(i), "Player" + i, i % 2 == 0 ? "Emma" : "elric");
        // enabled is saved as false and then both switches are changed in memory, so the asserts
        // after load show that load restored enabled=false and mouth=true, the value the mouth
        // switch had when save ran.
        CastSettings.setEnabled(false);
        CastConfig.save();
        CastSettings.setEnabled(true);
        CastSettings.setGenericMouthEnabled(false);
        CastConfig.load();
        assertFalse(CastSettings.isEnabled());
        assertTrue(CastSettings.isGenericMouthEnabled());
        for (int i = 0; i < ids.size(); i++) {
            // Rig ids come back lowercased: "Emma" is stored as "emma", and each name is kept.
            assertEquals(new CastConfig.Assignment(i % 2 == 0 ? "emma" : "elric", "Player" + i), CastConfig.assignments().get(ids.get(i)));
        }
        CastConfig.save();
        assertEquals(ids.stream().map(UUID::toString).toList(), playersInFile());
    }

    @Test
    void loadSkipsBadEntriesAndKeepsGoodOnes() throws IOException {
        UUID dashed = new UUID(1, 1), hex = new UUID(2, 2);
        // From first to last: a key that is not a UUID, a bare string value, an object with no
        // rig, a mixed-case rig with no name, and a hex key with both fields; only the last two
        // are expected to survive load.
        Files.writeString(FILE, """
                {"players": {"not-a-uuid": {"rig": "emma"}, "%s": "emma", "%s": {"name": "NoRig"},
                 "%s": {"rig": "Elric"}, "%s": {"rig": "brandon", "name": "Hex"}}}
                """.formatted(new UUID(3, 3), new UUID(4, 4), dashed, hex.toString().replace("-", "")));
        CastConfig.load();
        // A missing name reads as an empty string, and the rig is lowercased.
        assertEquals(Map.of(dashed, new CastConfig.Assignment("elric", ""), hex, new CastConfig.Assignment("brandon", "Hex")),
                CastConfig.assignments());
    }

    @Test
    void unreadableFileIsLoggedAndKeptWhenTheNextSaveReplacesIt() throws IOException {
        // Truncated JSON, so parsing fails.
        String text = "{\"players\": {\"" + new UUID(1, 1) + "\": {\"rig\": ";
        Files.writeString(FILE, text);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Redirects stderr so the "Could not read" message can be checked, and restores it even if
        // load throws.
        System.setErr(new PrintStream(log, true));
        try {
            CastConfig.load();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Could not read"), log::toString);
        // Load must leave the unreadable file untouched.
        assertEquals(text, Files.readString(FILE));
        // assign saves by itself: the new file holds only the new player, and the unreadable text
        // has moved to emma-cast.json.bak.
        CastConfig.assign(new UUID(2, 2), "New", "emma");
        assertEquals(List.of(new UUID(2, 2).toString()), playersInFile());
        assertEquals(text, Files.readString(FILE.resolveSibling("emma-cast.json.bak")));
    }

    @Test
    void parseUuidAcceptsDashedAndHexAndRejectsJunk() {
        UUID id = UUID.fromString("0123abcd-89ab-cdef-0123-456789abcdef");
        assertEquals(id, CastConfig.parseUuid("0123abcd-89ab-cdef-0123-456789abcdef"));
        // Surrounding spaces are trimmed and 32 uppercase hex digits without dashes are accepted.
        assertEquals(id, CastConfig.parseUuid(" 0123ABCD89ABCDEF0123456789ABCDEF "));
        // Rejected inputs: a name, a hex string with the non-hex letter 'g', an empty string and
        // null.
        for (String junk : new String[] {"steve", "0123abcd89abcdef0123456789abcdeg", "", null}) {
            assertNull(CastConfig.parseUuid(junk), junk);
        }
    }

    @Test
    void assignWithBlankRigRemovesTheAssignment() throws IOException {
        UUID id = new UUID(5, 5);
        CastConfig.assign(id, "Gone", "emma");
        // A rig that is only whitespace counts as no rig; the entry is removed in memory and,
        // because assign saves, in the file too.
        CastConfig.assign(id, "Gone", " ");
        assertNull(CastConfig.rigFor(id));
        assertFalse(playersInFile().contains(id.toString()));
    }
}
