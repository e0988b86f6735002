/*
 * A settings screen that shows every player the client knows about and lets the user pick which
 * rig each one wears, writing each choice to CastConfig as soon as it is clicked. Each call to
 * init() (which rebuildWidgets() reruns) re-reads the available rigs, recollects and sorts the
 * rows, and builds the widgets and text labels for the current page only. The page and status
 * fields are not reset by init, so paging, reloading and adding a player all work by changing them
 * and rebuilding. extractRenderState paints the non-widget text (names, UUIDs, page counter,
 * status) from those fields.
 */
package com.solvalio.cast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/**
 * "Who is who" editor for the rig cast. Assignment is by UUID. Every player the client already knows about - the
 * online tab list plus everyone already in the config - gets a row, and the list pages when there are more
 * players than fit on one page.
 *
 * <p>Each row is a click-to-cycle rig button: each click moves to the next rig, and the click after the last
 * clears the assignment.
 */
public final class CastScreen extends Screen {

    private static final int ROWS_PER_PAGE = 8;
    private static final int ROW = 24;

    /**
     * ARGB colours: white for online names and headings, grey for offline players and notes, red
     * for failures.
     */
    private static final int TEXT = 0xFFFFFFFF, DIM = 0xFFA0A0A0, WARN = 0xFFFF7070;

    private final Screen parent;

    private record Row(UUID uuid, String name, boolean online) {
    }

    /** Known players: the online tab list, then anyone already in the config. */
    private final List<Row> rows = new ArrayList<>();
    /** Non-widget text drawn each frame; rebuilt by {@link #init()}. */
    private final List<RowLabel> labels = new ArrayList<>();
    /**
     * Empty until the first init; nextRig and rigLabel both read this list, so it must be loaded
     * before any button is built.
     */
    private List<String> rigs = List.of();
    /**
     * Zero-based page index; it survives rebuilds and collectRows clamps it back into range.
     */
    private int page;
    private EditBox addBox;
    /**
     * Kept across rebuilds because init never touches it; an empty string means nothing is drawn.
     */
    private String status = "";
    private int statusColor = DIM;

    /** One text line painted in {@link #extractRenderState}. {@code uuid} is empty for headings/notes. */
    private record RowLabel(String name, String uuid, int x, int y, int color) {}

    public CastScreen(Screen parent) {
        super(Component.literal("Emma Cast"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Re-reading on every init is what lets "Reload rigs" pick up new folders, since that
        // button only clears the model cache and rebuilds.
        rigs = CastRigRegistry.available();
        collectRows();
        // init runs again on every rebuild, so without this clear each page change would add a
        // second copy of every label.
        labels.clear();

        // Panel up to 400 wide, centred and capped to the window.
        int left = Math.max(8, width / 2 - 200), right = Math.min(width - 8, width / 2 + 200);

        // Toggle row across the top of the panel.
        int y = 24;
        addRenderableWidget(Button.builder(onOff("3D rigs", CastSettings.isEnabled()), b -> {
                    // Each toggle flips the setting, saves it at once and relabels its own button
                    // in place, with no rebuild.
                    CastSettings.setEnabled(!CastSettings.isEnabled());
                    CastConfig.save();
                    b.setMessage(onOff("3D rigs", CastSettings.isEnabled()));
                }).bounds(left, y, 96, 20)
                .tooltip(Tooltip.create(Component.literal("Draw assigned players with their 3D rig.")))
                .build());
        addRenderableWidget(Button.builder(onOff("Mouths", CastSettings.isGenericMouthEnabled()), b -> {
                    CastSettings.setGenericMouthEnabled(!CastSettings.isGenericMouthEnabled());
                    CastConfig.save();
                    b.setMessage(onOff("Mouths", CastSettings.isGenericMouthEnabled()));
                }).bounds(left + 100, y, 96, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "A mouth that moves with Simple Voice Chat on players without a rig.")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("Reload rigs"), b -> {
                    CastRigModel.clearCache();
                    rebuildWidgets();
                    // Set after the rebuild so the count and names come from the freshly re-read
                    // rig list.
                    setStatus(rigs.size() + " rigs: " + String.join(", ", rigs), DIM);
                }).bounds(left + 200, y, 96, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Pick up rigs added to config/emma-cast/rigs (<id>_rig.bin + <id>_skin.png).")))
                .build());
        // Creates the rigs folder if needed and copies its path to the clipboard.
        addRenderableWidget(Button.builder(Component.literal("Rigs folder"), b -> {
                    try {
                        // Does nothing if the folder already exists, so the button can be pressed
                        // repeatedly.
                        Files.createDirectories(CastMod.rigsDir());
                        String path = CastMod.rigsDir().toAbsolutePath().normalize().toString();
                        if (minecraft != null) {
                            minecraft.keyboardHandler.setClipboard(path);
                        }
                        setStatus("Copied to clipboard: " + path, DIM);
                    } catch (Exception e) {
                        // Any failure, including from createDirectories, is reported in red in the
                        // status line instead of being thrown.
                        setStatus("Could not make " + CastMod.rigsDir() + ": " + e.getMessage(), WARN);
                    }
                }).bounds(left + 300, y, right - left - 300, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Copies the rigs folder's path, so you can paste it into Explorer.")))
                .build());

        // Player rows for the current page.
        int top = 54;
        int start = page * ROWS_PER_PAGE;
        // Only this page's slice is built; with 10 rows and page 1, i runs from 8 to 9.
        for (int i = start; i < Math.min(rows.size(), start + ROWS_PER_PAGE); i++) {
            Row row = rows.get(i);
            int ry = top + (i - start) * ROW;
            String uuid = row.uuid().toString();
            // A player with no known name is shown as "?", and the UUID is drawn on the line below
            // it.
            labels.add(new RowLabel(row.name().isEmpty() ? "?" : row.name(), uuid, left, ry,
                    row.online() ? TEXT : DIM));
            addRenderableWidget(Button.builder(rigLabel(CastConfig.rigFor(row.uuid())), b -> {
                        // Click cycles forward so every rig is reachable; the click after the last clears.
                        String next = nextRig(CastConfig.rigFor(row.uuid()));
                        // The row's name is passed along so the config keeps a readable name for
                        // offline players.
                        CastConfig.assign(row.uuid(), row.name(), next);
                        b.setMessage(rigLabel(next));
                    }).bounds(right - 130, ry, 130, 20)
                    .build());
        }
        if (rows.isEmpty()) {
            labels.add(new RowLabel("Nobody here yet: join a server, or add a UUID below.", "", left, top + 6, DIM));
        }

        // Manual UUID add, bottom.
        int by = height - 54;
        addBox = new EditBox(font, left, by, right - left - 136, 20, Component.literal("UUID or player name"));
        addBox.setMaxLength(64);
        addBox.setHint(Component.literal("UUID, or the name of a player online").withStyle(ChatFormatting.DARK_GRAY));
        addRenderableWidget(addBox);
        addRenderableWidget(Button.builder(Component.literal("Add"), b -> addFromBox())
                .bounds(right - 130, by, 130, 20)
                .build());

        // Paging buttons, active only where there is a page to move to.
        int pages = Math.max(1, (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        Button prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> {
                    page = Math.max(0, page - 1);
                    rebuildWidgets();
                }).bounds(left, height - 28, 30, 20)
                .build());
        prev.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.literal(">"), b -> {
                    // pages is captured from this init; that is sound because any change to the
                    // row count also rebuilds.
                    page = Math.min(pages - 1, page + 1);
                    rebuildWidgets();
                }).bounds(left + 34, height - 28, 30, 20)
                .build());
        next.active = page < pages - 1;
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(right - 130, height - 28, 130, 20)
                .build());
    }

    /** Online tab list first, then everyone already in the config that isn't online. */
    private void collectRows() {
        // Keyed by UUID so nobody appears twice; online players are inserted first, so putIfAbsent
        // keeps their online flag and tab-list name over the config copy.
        Map<UUID, Row> byUuid = new LinkedHashMap<>();
        ClientPacketListener conn = minecraft == null ? null : minecraft.getConnection();
        if (conn != null) {
            for (PlayerInfo info : conn.getOnlinePlayers()) {
                UUID id = info.getProfile().id();
                byUuid.put(id, new Row(id, info.getProfile().name(), true));
            }
        }
        for (Map.Entry<UUID, CastConfig.Assignment> e : CastConfig.assignments().entrySet()) {
            byUuid.putIfAbsent(e.getKey(), new Row(e.getKey(), e.getValue().name(), false));
        }
        rows.clear();
        rows.addAll(byUuid.values());
        // Online first, then alphabetical.
        rows.sort((a, b) -> a.online() != b.online() ? (a.online() ? -1 : 1)
                : a.name().compareToIgnoreCase(b.name()));
        int pages = Math.max(1, (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        // Keeps the page valid when the list shrinks; for example, page 2 with only 5 rows left
        // becomes page 0.
        page = Math.clamp(page, 0, pages - 1);
    }

    private void addFromBox() {
        String text = addBox.getValue().trim();
        if (text.isEmpty()) {
            return;
        }
        // A null result means the text is not a UUID, and it is then tried as the name of an
        // online player.
        UUID uuid = CastConfig.parseUuid(text);
        String name = "";
        ClientPacketListener conn = minecraft == null ? null : minecraft.getConnection();
        if (uuid == null && conn != null) {
            for (PlayerInfo info : conn.getOnlinePlayers()) {
                // The match ignores case and the loop does not stop early, so if several names
                // match, the last one wins.
                if (info.getProfile().name().equalsIgnoreCase(text)) {
                    uuid = info.getProfile().id();
                    name = info.getProfile().name();
                }
            }
        }
        if (uuid == null) {
            setStatus("Not a UUID, and no player online called \"" + text + "\".", WARN);
            return;
        }
        // Only a player with no rig yet is assigned one (the first rig, or null when none are
        // loaded), so re-adding someone keeps their current rig.
        if (CastConfig.rigFor(uuid) == null) {
            CastConfig.assign(uuid, name, rigs.isEmpty() ? null : rigs.getFirst());
        }
        addBox.setValue("");
        // The rebuild makes the new player appear as a row, since the rows come from the config's
        // assignments.
        rebuildWidgets();
        // name stays empty when a UUID was typed, so in that case the status shows the UUID
        // instead.
        setStatus("Added " + (name.isEmpty() ? uuid : name) + ": pick the rig on their row.", DIM);
    }

    /** Unassigned → first rig → next rig → … → last rig → unassigned. */
    private String nextRig(String current) {
        if (rigs.isEmpty()) {
            return null;
        }
        // The current id is lowercased before lookup; an id that is not in the list gives -1, the
        // same as unassigned, so the next click goes to the first rig.
        int i = current == null ? -1 : rigs.indexOf(current.toLowerCase(Locale.ROOT));
        // With rigs [a, b], null gives a, a gives b, and b gives index 2 >= 2, which is null
        // (unassigned).
        return i + 1 >= rigs.size() ? null : rigs.get(i + 1);
    }

    private Component rigLabel(String rig) {
        if (rig == null) {
            return Component.literal("Rig: none").withStyle(ChatFormatting.GRAY);
        }
        // An assigned id with no loaded rig is flagged in red.
        if (!rigs.contains(rig)) {
            return Component.literal("Rig: " + rig + " (missing)").withStyle(ChatFormatting.RED);
        }
        return Component.literal("Rig: " + rig);
    }

    private static Component onOff(String label, boolean on) {
        return Component.literal(label + ": " + (on ? "ON" : "OFF"));
    }

    private void setStatus(String text, int color) {
        status = text;
        statusColor = color;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
        // The widgets come from the superclass first; the text below is added after them.
        super.extractRenderState(gg, mouseX, mouseY, partialTick);
        gg.centeredText(font, "Emma Cast  -  who wears which rig", width / 2, 8, TEXT);
        for (RowLabel l : labels) {
            // Each 24-pixel row holds two text lines, the name at +1 and the UUID at +11.
            gg.text(font, l.name(), l.x(), l.y() + 1, l.color());
            if (!l.uuid().isEmpty()) {
                gg.text(font, l.uuid(), l.x(), l.y() + 11, DIM);
            }
        }

        // Uses the same formula as init so the counter matches the paging buttons.
        int pages = Math.max(1, (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        int left = Math.max(8, width / 2 - 200);
        gg.text(font, "Page " + (page + 1) + "/" + pages + "   grey = not online",
                left + 70, height - 22, DIM);
        if (!status.isEmpty()) {
            // The status is cut to the panel's width rather than wrapped, so long folder paths
            // lose their end.
            gg.text(font, font.plainSubstrByWidth(status, width - 2 * left), left, height - 68, statusColor);
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Goes back to the screen that opened this one instead of closing every screen.
            minecraft.gui.setScreen(parent);
        }
    }
}
