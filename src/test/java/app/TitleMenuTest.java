package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;
import unnamed.GameScreen2;

@RunWith(InEmulator.class)
public class TitleMenuTest {
    @Test
    public void introLogosThenPressOkThenTheTitleMenu() throws Exception {
        final GameScreen2 menu = GameCanvas.menuScene;
        // The intro (mode 1) loads its logos a pair at a time; the second pair comes last.
        Play.await("the second pair of intro logos", new Play.Check() {
            public boolean done() throws Exception {
                return menu.screenMode == 1 && Play.get(menu, "titleImage3") != null && Play.get(menu, "titleImage4") != null;
            }
        });
        Play.toPressOk();
        Play.press(Play.DOWN);
        assertEquals("only FIRE leaves the press OK screen", 2, menu.screenMode);
        Play.press(Play.FIRE);
        assertEquals(3, menu.screenMode);

        // Seven items: up stops at the first, down at the seventh.
        Play.press(Play.UP);
        assertEquals(0, menu.selectedIndex);
        for (int i = 0; i < 7; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals(6, menu.selectedIndex);
        for (int i = 0; i < 4; i++) {
            Play.press(Play.UP);
        }
        assertEquals(2, menu.selectedIndex);
        // The left soft key confirms like FIRE: item 3 opens help (mode 6) after the blink.
        Play.press(Play.LEFT_SOFT);
        Play.await("help", new Play.Check() {
            public boolean done() {
                return menu.screenMode == 6;
            }
        });
    }
}
