/*
 * Drives CastScreen as the client does: open makes it the current screen, buttons and the edit box
 * are found among its children by label prefix, and lines() draws one frame into a
 * GuiGraphicsExtractor to read the text and colour of each line. Actions go through onPress, and
 * results are checked in CastSettings and CastRigModel and in the saved JSON through root and
 * savedRig. Besides the players a test joins, the screen lists three offline entries from the
 * default assignments, which is why an empty screen has three rig buttons.
 */
package com.solvalio.cast;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Line;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J3-J8: the rig assignment screen, driven as the client drives it. */
class ScreenTest {
    private static final Path CONFIG = Path.of("config", "emma-cast.json");
    /**
     * TEXT is normal row text, RED marks an assigned rig that is not available, and WARN colours
     * error status lines.
     */
    private static final int TEXT = 0xFFFFFFFF, RED = 0xFFFF5555, WARN = 0xFFFF7070;
    /**
     * Already among the default assignments, with rig "emma"; joining with this id makes that
     * entry an online row.
     */
    private static final UUID SAMPLE_A = UUID.fromString("bfe77f77-85fd-4ae6-a9c4-1c56273d2a13");

    private final Screen parent = new Screen(Component.literal("Parent")) {};
    private CastScreen screen;

    @BeforeEach
    void setUp() throws IOException {
        TestGame.reset();
    }

    private void open() {
        screen = new CastScreen(parent);
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /**
     * Buttons in the order they were added to the screen, matched by the start of their label.
     */
    private List<Button> buttons(String prefix) {
        return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(b -> b.getMessage().getString().startsWith(prefix)).toList();
    }

    private Button button(String prefix) {
        return buttons(prefix).getFirst();
    }

    private void add(String text) {
        // Types into the first edit box and presses Add, as a user would.
        screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue(text);
        button("Add").onPress();
    }

    private List<Line> lines() {
        // A new extractor each time, so the lines show only the current frame.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0f);
        return graphics.lines;
    }

    private Line line(String prefix) {
        // Throws when no line matches, so a bare line(...) call works as an assertion.
        return lines().stream().filter(l -> l.text().startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError("no line " + prefix));
    }

    private static JsonObject root() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    private static String savedRig(UUID id) throws IOException {
        // Null when the players object has no entry for this id.
        JsonObject player = root().getAsJsonObject("players").getAsJsonObject(id.toString());
        return player == null ? null : player.get("rig").getAsString();
    }

    @Test
    void rowsListOnlinePlayersFirstAndEachClickCyclesTheRigAndSaves() throws IOException {
        GameProfile bob = TestGame.profile("Bob");
        TestGame.join(TestGame.profile("Zed"), bob, new GameProfile(SAMPLE_A, "SamplePlayerA"), TestGame.profile("adam"));
        open();
        List<String> names = List.of("adam", "Bob", "SamplePlayerA", "Zed", "SamplePlayerB", "SamplePlayerC");
        // Online players come first, sorted without regard to case, then the offline default
        // entries; the joined sample id appears once, in normal text.
        assertEquals(names, lines().stream().map(Line::text).filter(names::contains).toList());
        assertEquals(TEXT, line("SamplePlayerA").color());

        // Index 1 is Bob's row, from the sorted order above.
        Button row = buttons("Rig: ").get(1);
        assertEquals("Rig: none", row.getMessage().getString());
        // Each press moves to the next available rig in sorted order and saves at once, along with
        // the player's name.
        for (String rig : List.of("brandon", "elric", "emma")) {
            row.onPress();
            assertEquals("Rig: " + rig, row.getMessage().getString());
            assertEquals(rig, savedRig(bob.id()));
        }
        assertEquals("Bob", root().getAsJsonObject("players").getAsJsonObject(bob.id().toString()).get("name").getAsString());
        // Pressing after the last rig goes back to none and removes the entry from the file.
        row.onPress();
        assertEquals("Rig: none", row.getMessage().getString());
        assertNull(savedRig(bob.id()));
    }

    @Test
    void assignedRigThatIsNotAvailableReadsMissingInRedAndCyclesToTheFirstRig() {
        CastConfig.assign(UUID.randomUUID(), "Aaron", "ghost");
        open();
        Button row = buttons("Rig: ").getFirst();
        // A rig that is not available is labelled "(missing)" in red, and the next press goes to
        // the first available rig.
        assertEquals("Rig: ghost (missing)", row.getMessage().getString());
        assertEquals(RED, line("Rig: ghost").color());
        row.onPress();
        assertEquals("Rig: brandon", row.getMessage().getString());
    }

    @Test
    void togglesFlipSettingsSaveAndRelabel() throws IOException {
        open();
        Button rigs3d = button("3D rigs"), mouths = button("Mouths");
        // Each toggle changes only its own setting; both keys are written on every save.
        mouths.onPress();
        assertFalse(CastSettings.isGenericMouthEnabled());
        assertTrue(CastSettings.isEnabled());
        assertEquals("Mouths: OFF", mouths.getMessage().getString());
        assertFalse(root().get("generic_mouth").getAsBoolean());
        assertTrue(root().get("enabled").getAsBoolean());
        rigs3d.onPress();
        assertFalse(CastSettings.isEnabled());
        assertEquals("3D rigs: OFF", rigs3d.getMessage().getString());
        assertFalse(root().get("enabled").getAsBoolean());
        rigs3d.onPress();
        assertTrue(CastSettings.isEnabled());
        assertEquals("3D rigs: ON", rigs3d.getMessage().getString());
        assertTrue(root().get("enabled").getAsBoolean());
    }

    @Test
    void reloadRigsListsRigsDroppedAfterOpeningAndClearsTheModelCache() throws IOException {
        open();
        // The rig is dropped after the screen opened, so only Reload rigs brings it into the list
        // and makes it loadable.
        assertNull(CastRigModel.get("zoe"));
        TestGame.dropRig("zoe", TestGame.square(CastRigModel.BONE_CHEST), false);
        button("Reload rigs").onPress();
        assertEquals("4 rigs: brandon, elric, emma, zoe", line("4 rigs").text());
        assertNotNull(CastRigModel.get("zoe"));
    }

    @Test
    void rigsFolderCreatesTheFolderAndCopiesItsPath() {
        open();
        button("Rigs folder").onPress();
        Path rigs = Path.of("config", "emma-cast", "rigs");
        String path = rigs.toAbsolutePath().normalize().toString();
        assertTrue(Files.isDirectory(rigs));
        assertEquals(path, Minecraft.getInstance().keyboardHandler.getClipboard());
        // Checked with startsWith because the drawn status line may be shorter than the full path.
        assertTrue(("Copied to clipboard: " + path).startsWith(line("Copied to clipboard: ").text()));
    }

    @Test
    void rigsFolderFailureShowsInRedAndLeavesTheClipboard() throws IOException {
        Files.createDirectories(Path.of("config", "emma-cast"));
        // A plain file where the rigs folder should be makes creating the folder fail.
        Files.writeString(Path.of("config", "emma-cast", "rigs"), "");
        Minecraft.getInstance().keyboardHandler.setClipboard("before");
        open();
        button("Rigs folder").onPress();
        assertEquals(WARN, line("Could not make").color());
        assertEquals("before", Minecraft.getInstance().keyboardHandler.getClipboard());
    }

    @Test
    void addBoxAddsADashedUuidWithTheFirstRig() throws IOException {
        open();
        UUID id = UUID.randomUUID();
        // A new UUID gets the first available rig, a fourth row, a line with its UUID and an
        // "Added" status.
        add(id.toString());
        assertEquals("brandon", savedRig(id));
        assertEquals(4, buttons("Rig: ").size());
        assertTrue(lines().stream().anyMatch(l -> l.text().equals(id.toString())));
        line("Added " + id);
    }

    @Test
    void addBoxTakesHexUuidsAndOnlineNamesIgnoringCaseAndKeepsAnExistingRig() throws IOException {
        GameProfile bob = TestGame.profile("Bob");
        TestGame.join(bob);
        open();
        UUID hex = UUID.randomUUID();
        // Uppercase hex without dashes is accepted as a UUID.
        add(hex.toString().replace("-", "").toUpperCase());
        assertEquals("brandon", savedRig(hex));
        // A name matches an online player regardless of case, and the status shows the name as the
        // game has it.
        add("bOB");
        assertEquals("brandon", savedRig(bob.id()));
        line("Added Bob: ");
        // An id that already has a rig keeps "emma" instead of getting the first rig.
        add(SAMPLE_A.toString());
        assertEquals("emma", savedRig(SAMPLE_A));
        // Four rows before (Bob and three defaults) plus the hex id; adding Bob or the sample id
        // again adds no row.
        assertEquals(5, buttons("Rig: ").size());
    }

    @Test
    void addBoxIgnoresEmptyTextAndRejectsOtherTextInRed() throws IOException {
        open();
        String saved = Files.readString(CONFIG);
        int drawn = lines().size();
        // Blank text draws no status line.
        add("   ");
        assertEquals(drawn, lines().size());
        add("nobody");
        Line status = line("Not a UUID");
        assertEquals("Not a UUID, and no player online called \"nobody\".", status.text());
        assertEquals(WARN, status.color());
        // Rejected text leaves the file and the rows unchanged.
        assertEquals(saved, Files.readString(CONFIG));
        assertEquals(3, buttons("Rig: ").size());
    }

    @Test
    void pagingShowsEightRowsAPageAndDoneReturnsToTheParent() {
        // Six online players plus three defaults make nine rows: eight on page 1 and one on page
        // 2.
        TestGame.join(IntStream.rangeClosed(1, 6).mapToObj(i -> TestGame.profile("P" + i)).toArray(GameProfile[]::new));
        open();
        // The back button starts disabled on the first page and the forward button on the last.
        assertEquals(8, buttons("Rig: ").size());
        assertFalse(button("<").active);
        assertTrue(button(">").active);
        line("Page 1/2");
        button(">").onPress();
        assertEquals(List.of("Rig: brandon"), buttons("Rig: ").stream().map(b -> b.getMessage().getString()).toList());
        line("SamplePlayerC");
        assertTrue(button("<").active);
        assertFalse(button(">").active);
        line("Page 2/2");
        button("<").onPress();
        line("Page 1/2");
        button("Done").onPress();
        assertSame(parent, Minecraft.getInstance().gui.screen());
    }

    @Test
    void pagesStepAfterEightRowsAndThePageClampsWhenRowsShrink() {
        // Five online players plus three defaults fill one page exactly.
        TestGame.join(IntStream.rangeClosed(1, 5).mapToObj(i -> TestGame.profile("P" + i)).toArray(GameProfile[]::new));
        open();
        line("Page 1/1");
        assertFalse(button(">").active);
        UUID extra = UUID.randomUUID();
        CastConfig.assign(extra, "Zz", "emma");
        // Reload rigs rebuilds the rows, so the new ninth entry creates page 2.
        button("Reload rigs").onPress();
        button(">").onPress();
        line("Page 2/2");
        // After the entry is removed and the rows rebuilt, the current page falls back to 1/1 with
        // eight rows.
        CastConfig.assign(extra, "Zz", null);
        button("Reload rigs").onPress();
        line("Page 1/1");
        assertEquals(8, buttons("Rig: ").size());
    }
}
