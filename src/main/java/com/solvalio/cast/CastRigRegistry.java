/*
 * Resolves rig ids to bundle streams and skins, preferring files in the rigs folder over
 * class-path built-ins with the same id. available merges the built-in list with ids scanned from
 * the folder. CastRigModel calls openRig and skinFor when a rig loads. Folder skins are read once
 * into dynamic textures and remembered by id.
 */
package com.solvalio.cast;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Where rig bundles live. Ids must match {@code [a-z0-9_-]{1,48}}.
 * <ul>
 *   <li>built-ins: bundled class-path resources;</li>
 *   <li>folder drops: {@code config/emma-cast/rigs/<id>_rig.bin} plus an
 *       optional {@code <id>_skin.png} used as that rig's skin.</li>
 * </ul>
 */
public final class CastRigRegistry {
    /** Built-ins; folder rigs add to these (same id replaces its file or skin). */
    public static final List<String> BUILT_IN = List.of("emma", "elric", "brandon");

    /**
     * Caches each folder skin's identifier, so its image is read and registered with the texture
     * manager only once per id.
     */
    private static final Map<String, Identifier> FOLDER_SKINS = new ConcurrentHashMap<>();

    private CastRigRegistry() {}

    /** Every id with a loadable bundle - built-ins plus scanned folder drops. */
    public static List<String> available() {
        // The TreeSet removes duplicates where a folder file shadows a built-in, and it returns
        // the ids sorted.
        TreeSet<String> ids = new TreeSet<>(BUILT_IN);
        Path dir = CastMod.rigsDir();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*_rig.bin")) {
                for (Path f : files) {
                    String n = f.getFileName().toString();
                    // Example: "Knight_rig.bin" is listed as "knight".
                    ids.add(n.substring(0, n.length() - "_rig.bin".length()).toLowerCase(Locale.ROOT));
                }
            } catch (IOException e) {
                // If the listing fails, the built-ins are still returned.
                CastMod.LOGGER.warn("[Emma Cast] Could not list {}: {}", dir, e.getMessage());
            }
        }
        return List.copyOf(ids);
    }

    public static boolean validId(String id) {
        return id != null && id.matches("[a-z0-9_\\-]{1,48}");
    }

    private static Path folderFile(String id, String suffix) {
        Path dir = CastMod.rigsDir();
        String name = id + suffix;
        Path f = dir.resolve(name);
        // available lowercases the names it lists, so a file whose name differs only in case
        // ("Knight_rig.bin" for "knight") is found by scanning the folder.
        if (!Files.exists(f) && Files.isDirectory(dir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                for (Path p : files) {
                    if (p.getFileName().toString().equalsIgnoreCase(name)) return p;
                }
            } catch (IOException e) {
                // If the listing fails, the exact name below is used.
            }
        }
        return f;
    }

    /** Opens the bundle stream for an id (folder drop first, built-in fallback), or null. */
    static InputStream openRig(String id) throws IOException {
        // Rejecting invalid ids before building a path stops ids with slashes or dots from naming
        // files outside the rigs folder.
        if (!validId(id)) return null;
        Path f = folderFile(id, "_rig.bin");
        if (Files.isRegularFile(f)) return Files.newInputStream(f);
        // This returns null when no such resource exists, and CastRigModel.load logs that as a
        // missing resource.
        return CastRigModel.class.getResourceAsStream(
                "/data/emma/cast_rigs/" + id + "_rig.bin");
    }

    /** The skin to apply whenever this rig is active: folder drop first, else bundled built-in. */
    static Identifier skinFor(String id) {
        Path f = folderFile(id, "_skin.png");
        // validId is checked before the path is used, so invalid ids fall through to the built-in
        // identifier.
        if (validId(id) && Files.isRegularFile(f)) {
            return FOLDER_SKINS.computeIfAbsent(id, k -> {
                Identifier loc = Identifier.fromNamespaceAndPath(CastMod.MOD_ID, "rigs/" + k + "_skin");
                try (InputStream in = Files.newInputStream(f)) {
                    NativeImage image = NativeImage.read(in);
                    Minecraft.getInstance().getTextureManager()
                            .register(loc, new DynamicTexture(
                                    () -> CastMod.MOD_ID + " " + k, image));
                } catch (Exception e) {
                    CastMod.LOGGER.error("[Emma Cast] Could not load skin {}: {}", f, e.getMessage());
                }
                // The identifier is returned and cached even when reading failed, so the error is
                // logged only once for that id.
                return loc;
            });
        }
        // This class-path texture identifier is built from the id and returned for any id without
        // a folder skin.
        return Identifier.fromNamespaceAndPath(CastMod.MOD_ID, "textures/cast/" + id + "_skin.png");
    }
}
