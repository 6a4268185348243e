package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;
import unnamed.GameScreen2;

@RunWith(InEmulator.class)
public class MenuTest {
    private final GameScreen2 menu = GameCanvas.menuScene;


    @Test
    public void settingsFromTitleAndPauseMenuHoldAfterRestart() throws Exception {
        Play.toPressOk();
        Play.press(Play.FIRE);
        open(3, 5);
        // No "option" store yet: initAudio's defaults.
        assertTrue(GameScreen2.soundOn);
        assertEquals(0, menu.sceneSwitchOption);
        assertEquals(2, Play.get(menu, "gameSpeed"));
        Play.press(Play.RIGHT);
        assertFalse(GameScreen2.soundOn);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        assertEquals(1, menu.sceneSwitchOption);
        Play.press(Play.DOWN);
        Play.press(Play.LEFT);
        assertEquals(1, Play.get(menu, "gameSpeed"));
        assertEquals("game speed 1 is 150 ms a frame", 150, Play.get(MainMidlet.engine, "frameDelay"));
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(3, menu.screenMode);
        assertEquals(3, menu.selectedIndex);

        // A restart runs initAudio again, which reads back what leaving the settings stored.
        GameScreen2 restarted = new GameScreen2(MainMidlet.engine);
        assertEquals(1, restarted.sceneSwitchOption);
        assertEquals(1, Play.get(restarted, "gameSpeed"));
        MainMidlet.engine.setDelay(4);

        // The in-game menu (mode 30) keeps the selection, whose fourth item is the settings there
        // too (mode 33); they lead back to it.
        menu.enterMenu();
        assertEquals(3, menu.selectedIndex);
        Play.press(Play.FIRE);
        Play.await("the in-game settings", new Play.Check() {
            public boolean done() {
                return menu.screenMode == 33;
            }
        });
        Play.press(Play.UP);
        Play.press(Play.UP);
        Play.press(Play.RIGHT);
        assertEquals(2, Play.get(menu, "gameSpeed"));
        Play.press(Play.DOWN);
        Play.press(Play.LEFT_SOFT);
        assertEquals(30, menu.screenMode);
        assertEquals(3, menu.selectedIndex);
        // The in-game menu's own ways out need a running world.
        menu.openTitleScreen();
        MainMidlet.engine.setDelay(4);
    }

    @Test
    public void helpAboutAndMovieIntroShowTheirTexts() throws Exception {
        Play.toPressOk();
        Play.press(Play.FIRE);
        open(2, 6);
        assertEquals(section("/helps.t", 0), text());
        // The back hint is right-aligned at the screen's right edge, 33 px above the bottom: white
        // text, smoothed to greys, on the page's black.
        Play.await("the back hint", new Play.Check() {
            public boolean done() throws Exception {
                int[] box = new int[12 * 8];
                ((Image) Play.get(MainMidlet.engine, "buffer")).getRGB(box, 0, 12, MainMidlet.engine.width - 14,
                        MainMidlet.engine.height - 33, 12, 8);
                for (int i = 0; i < box.length; i++) {
                    int pixel = box[i] & 0xFFFFFF;
                    if (pixel != 0 && pixel == (pixel & 0xFF) * 0x010101) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The first topic runs past one page: down and up scroll it line by line.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        assertEquals(2, Play.get(menu, "scrollLine"));
        Play.press(Play.UP);
        assertEquals(1, Play.get(menu, "scrollLine"));
        Play.press(Play.RIGHT);
        assertEquals(section("/helps.t", 1), text());
        assertEquals(0, Play.get(menu, "scrollLine"));
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        assertEquals("left from the first topic wraps to the last", section("/helps.t", 12), text());
        Play.press(Play.FIRE);
        assertEquals(3, menu.screenMode);
        assertEquals(2, menu.selectedIndex);

        open(4, 9);
        assertEquals(section("/question.t", 3), text());
        Play.press(Play.FIRE);
        assertEquals(4, menu.selectedIndex);

        open(5, 7);
        assertEquals(section("/question.t", 1), text());
        Play.press(Play.LEFT_SOFT);
        assertEquals(3, menu.screenMode);
        assertEquals(5, menu.selectedIndex);
    }

    /** Moves the title selection down to item and confirms it, then waits for mode. */
    private void open(int item, final int mode) throws Exception {
        while (menu.selectedIndex < item) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.await("mode " + mode, new Play.Check() {
            public boolean done() {
                return menu.screenMode == mode;
            }
        });
    }

    private String text() throws Exception {
        return (String) Play.get(menu, "currentText");
    }

    /** The text of section n of a resource file, between "n=[" and "]". */
    private String section(String file, int n) throws Exception {
        InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(file), "UTF-8");
        StringBuffer all = new StringBuffer();
        for (int c = reader.read(); c != -1; c = reader.read()) {
            all.append((char) c);
        }
        reader.close();
        String key = "\n" + n + "=[";
        int start = ("\n" + all).indexOf(key);
        return all.substring(start + key.length() - 1, all.indexOf("]", start));
    }
}
