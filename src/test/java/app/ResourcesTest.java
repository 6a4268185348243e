package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
            int bosses = 0;
            for (int g = 0; g < loader.groups.length; g++) {
                assertTrue(loader.groups[g].count > 0);
                bosses += loader.groups[g].index != 0 ? 1 : 0;
            }
            assertTrue("stage " + stage + " has a boss", bosses > 0);
        }
        GameScreen world = new GameScreen(MainMidlet.engine);
        String[] paths = (String[]) Play.get(world, "levelTexturePaths");
        String[] bosses = {"/boss-5_lgt.cif", "/boss-3.cif", "/boss-4.cif"};
        for (int i = 0; i < paths.length + bosses.length; i++) {
            String path = i < paths.length ? paths[i] : bosses[i - paths.length];
            if (path.length() == 0) {
                continue;
            }
            loader.loadLevel(path);
            assertNotNull(path, loader.levels);
            assertEquals(path, loader.levels.length, loader.buildLevels(null, null).length);
        }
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
                    png.applyTransform(2);
                    byte[] bytes = png.toPng();
                    Image image = Image.createImage(bytes, 0, bytes.length);
                    assertEquals(names[n], png.width, image.getWidth());
                }
            }
        }
    }
}
