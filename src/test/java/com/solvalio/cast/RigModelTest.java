/*
 * Checks how CastRigModel and CastRigRegistry find rigs: built-in rigs against bundle files in
 * CastMod.rigsDir(), lowercasing of ids, registration of a skin PNG as a DynamicTexture, caching
 * of loads that fail, and rejection of bad ids. Results are cached until clearCache, so each test
 * that changes files between calls to get clears the cache or checks that the old result is kept.
 */
package com.solvalio.cast;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class RigModelTest {
    @BeforeEach
    void setUp() throws IOException {
        TestGame.reset();
    }

    @Test
    void folderBundleIsPreferredOverTheBuiltInWithTheSameId() throws IOException {
        // The built-in rig has no body meshes and takes its skin from the mod's own texture
        // resources.
        CastRigModel builtIn = CastRigModel.get("emma");
        assertEquals(0, builtIn.bodyMeshes.length);
        assertEquals(Identifier.fromNamespaceAndPath("emma-cast", "textures/cast/emma_skin.png"), builtIn.skinTexture);

        TestGame.dropRig("emma", TestGame.square(CastRigModel.BONE_HEAD), false);
        // Without clearing, get would return the built-in it cached above.
        CastRigModel.clearCache();
        CastRigModel dropped = CastRigModel.get("emma");
        assertEquals(1, dropped.bodyMeshes.length);
        assertEquals(1, dropped.bodyMeshes[0].quadCount());
        // The bundle's bone pivots come from TestGame.PIVOTS, so the shin pivot proves the folder
        // bundle was read.
        assertEquals(TestGame.PIVOTS[CastRigModel.BONE_SHIN_L][1], dropped.bonePivotY[CastRigModel.BONE_SHIN_L]);
    }

    @Test
    void availableListsBuiltInsAndFolderRigsLowercasedAndSortedAndEachLoads() throws IOException {
        TestGame.dropRig("emma", TestGame.square(CastRigModel.BONE_HEAD), false);
        TestGame.dropRig("Knight", TestGame.square(CastRigModel.BONE_HEAD), false);
        TestGame.dropRig("aaron", TestGame.square(CastRigModel.BONE_HEAD), false);
        // The folder rigs are merged with the built-ins, "Knight" is lowercased, "emma" appears
        // once even though it is in both places, and the list is sorted.
        assertEquals(List.of("aaron", "brandon", "elric", "emma", "knight"), CastRigRegistry.available());
        // The skin file is found even with an uppercase name, and its texture id uses the
        // lowercase rig id.
        writePng(CastMod.rigsDir().resolve("KNIGHT_skin.png"), 2);
        assertEquals(Identifier.fromNamespaceAndPath("emma-cast", "rigs/knight_skin"), CastRigModel.get("knight").skinTexture);
    }

    @Test
    void folderSkinIsRegisteredAsDynamicTextureOnce() throws IOException {
        TestGame.dropRig("skinned", TestGame.square(CastRigModel.BONE_HEAD), false);
        writePng(CastMod.rigsDir().resolve("skinned_skin.png"), 2);
        Identifier skin = CastRigModel.get("skinned").skinTexture;
        assertEquals(Identifier.fromNamespaceAndPath("emma-cast", "rigs/skinned_skin"), skin);
        // The texture manager holds a DynamicTexture built from the 2-pixel PNG.
        DynamicTexture texture = (DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(skin);
        assertEquals(2, texture.getPixels().getWidth());

        // A new 4-pixel PNG and a cache clear keep both the identifier and the same texture
        // object, so the skin is registered only once.
        writePng(CastMod.rigsDir().resolve("skinned_skin.png"), 4);
        CastRigModel.clearCache();
        assertEquals(skin, CastRigModel.get("skinned").skinTexture);
        assertSame(texture, Minecraft.getInstance().getTextureManager().getTexture(skin));
    }

    @ParameterizedTest
    @ValueSource(strings = {"magic", "version", "truncated", "absent"})
    void badOrAbsentBundleGivesNullAndIsReadOnceUntilClearCache(String fault) throws IOException {
        Path file = CastMod.rigsDir().resolve("broken_rig.bin");
        TestGame.dropRig("broken", TestGame.square(CastRigModel.BONE_HEAD), true);
        byte[] good = Files.readAllBytes(file);
        byte[] bad = good.clone();
        // Each case breaks the bundle a different way: a changed byte in the magic header, a
        // different version byte, the last 3 bytes removed, or the file deleted.
        switch (fault) {
            case "magic" -> bad[3] = 'X';
            case "version" -> bad[4] = 2;
            case "truncated" -> bad = Arrays.copyOf(good, good.length - 3);
            default -> Files.delete(file);
        }
        if (!fault.equals("absent")) Files.write(file, bad);

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // Two lookups, but only one "[CastRigModel]" message is expected on stderr, so the
            // failure is cached and the file is not read again; split with limit -1 counts
            // occurrences even at the end of the text.
            assertNull(CastRigModel.get("broken"));
            assertNull(CastRigModel.get("broken"));
        } finally {
            System.setErr(err);
        }
        assertEquals(1, captured.toString().split("\\[CastRigModel]", -1).length - 1, captured.toString());

        // Putting the good bytes back changes nothing until clearCache; after that, the bundle
        // loads with its one face mesh.
        Files.write(file, good);
        assertNull(CastRigModel.get("broken"));
        CastRigModel.clearCache();
        assertEquals(1, CastRigModel.get("broken").faceMeshes.length);
    }

    @Test
    void invalidIdsGiveNull() throws IOException {
        TestGame.dropRig("x", TestGame.square(CastRigModel.BONE_HEAD), false);
        // Moves the bundle next to the rigs folder, so it could only be reached through the "../x"
        // id, which must give null.
        Files.move(CastMod.rigsDir().resolve("x_rig.bin"), CastMod.rigsDir().resolve("../x_rig.bin"));
        assertNull(CastRigModel.get("../x"));
        assertNull(CastRigModel.get(null));
    }

    private static void writePng(Path file, int size) throws IOException {
        // A blank ARGB image, size pixels on a side.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }
}
