/*
 * Checks that the game's resources load the way the game loads them, and that palette images
 * survive being converted to PNG. The first test loads stages 1 to 5 with LevelLoader. It then
 * loads every animation path, including three boss files, and decodes each named entry of five
 * packs into a PngImage, which is turned into a PNG and then into an Image. The second test builds
 * small palette records by hand. It checks that the transparent index gives a zero alpha wherever
 * it sits in the palette, and also when the stream returns one byte per read.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameScreen;
import unnamed.LevelLoader;
import unnamed.PngImage;

@RunWith(InEmulator.class)
public class ResourcesTest {
    @Test
    public void everyStageAnimationAndPackEntryReadsAsTheGameReadsIt() throws Exception {
        LevelLoader loader = new LevelLoader();
        // Stages 1 to 4 and infinity; each ends with a group that calls a boss.
        for (int stage = 1; stage <= 5; stage++) {
            loader.loadStage(stage);
            // Counts groups with a non-zero bossIndex; any count above zero passes the check
            // below.
            int bosses = 0;
            for (int g = 0; g < loader.waves.length; g++) {
                // Every group must hold at least one member; a count of zero fails the stage.
                assertTrue(loader.waves[g].count > 0);
                bosses += loader.waves[g].bossIndex != 0 ? 1 : 0;
            }
            assertTrue("stage " + stage + " has a boss", bosses > 0);
        }
        GameScreen world = new GameScreen(MainMidlet.engine);
        // The path list is read from the screen's field by name, so the test covers exactly the
        // list the game holds.
        String[] paths = (String[]) Play.get(world, "animationPaths");
        String[] bosses = {"/boss-5_lgt.cif", "/boss-3.cif", "/boss-4.cif"};
        // One index walks both arrays: below paths.length it picks from paths, above it from
        // bosses; with 4 paths, i = 5 gives bosses[1], "/boss-3.cif".
        for (int i = 0; i < paths.length + bosses.length; i++) {
            String path = i < paths.length ? paths[i] : bosses[i - paths.length];
            // Empty entries name no file, so they are skipped rather than loaded.
            if (path.length() == 0) {
                continue;
            }
            loader.loadAnimations(path);
            assertNotNull(path, loader.animations);
            // Mirroring must yield one animation per loaded one.
            assertEquals(path, loader.animations.length, loader.buildMirroredAnimations(null, null).length);
        }
        // Each row holds a pack name and then two field names of name lists; the loop below starts
        // at 1 to skip the pack name, so "iw" reads "/img/iw.res" with entries named from
        // ffIwNames and ffIwEffectNames plus ".bin".
        String[][] packs = {{"mrf", "ffMrfNames", "ffMrfEffectNames"}, {"iw", "ffIwNames", "ffIwEffectNames"},
                {"ht", "ffHtNames", "ffExplosionNames"}, {"thing", "ffThNames", "ffThEffectNames"},
                {"enemy", "enemyNames", "enemyOverlayNames"}};
        for (int p = 0; p < packs.length; p++) {
            for (int list = 1; list < 3; list++) {
                String[] names = (String[]) Play.get(world, packs[p][list]);
                for (int n = 0; n < names.length; n++) {
                    byte[] entry = GameScreen.readPackedEntry("/img/" + packs[p][0] + ".res", names[n] + ".bin");
                    assertNotNull(names[n], entry);
                    PngImage png = new PngImage(new DataInputStream(new ByteArrayInputStream(entry)), 0L);
                    // The width is compared after transform 2, so the decoded PNG must agree with
                    // the width the transform leaves in png.width.
                    png.applyTransform(2);
                    byte[] bytes = png.toPng();
                    Image image = Image.createImage(bytes, 0, bytes.length);
                    assertEquals(names[n], png.width, image.getWidth());
                }
            }
        }
    }

    @Test
    public void transparentIndicesAnywhereInThePaletteAndRecordsReadInPieces() throws Exception {
        // One transparent entry below the last of 16, then one past 127 of 255.
        assertTransparentFirstPixel(new ByteArrayInputStream(record(16, 0)));
        assertTransparentFirstPixel(new ByteArrayInputStream(record(255, 200)));
        // A stream that hands over one byte a read, as large files and sockets may.
        assertTransparentFirstPixel(new FilterInputStream(new ByteArrayInputStream(record(255, 200))) {
            // Caps every bulk read at one byte, so the record only decodes right if the reader
            // keeps reading until each field is filled.
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    /** A 2x1 image at 8 bits: the transparent index, then index 1. */
    private static byte[] record(int paletteSize, int transparent) throws IOException {
        // The layout is width and height as shorts, a bit depth of 8, a palette count byte, count
        // * 3 zero palette bytes, a 1 byte, the transparent index, a pixel length int of 2, and
        // then the pixels.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(8);
        out.writeByte(paletteSize);
        out.write(new byte[paletteSize * 3]);
        out.writeByte(1);
        out.writeByte(transparent);
        out.writeInt(2);
        // The second pixel uses index 1, which differs from both transparent indices tested (0 and
        // 200), so it must come out opaque.
        out.write(new byte[] {(byte) transparent, 1});
        return bytes.toByteArray();
    }

    private static void assertTransparentFirstPixel(InputStream record) throws Exception {
        byte[] bytes = new PngImage(new DataInputStream(record), 0L).toPng();
        int[] pixels = new int[2];
        Image.createImage(bytes, 0, bytes.length).getRGB(pixels, 0, 2, 0, 0, 2, 1);
        // An unsigned shift yields the alpha as 0 to 255; a signed shift would turn an alpha of
        // 0xFF into -1.
        assertEquals("the transparent entry", 0, pixels[0] >>> 24);
        assertEquals("an opaque entry", 0xFF, pixels[1] >>> 24);
    }
}
