package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.GameScreen2;

@RunWith(InEmulator.class)
public class PauseTest {
    @Test
    public void pauseMenuMainMenuAnswerReturnsToTheTitle() throws Exception {
        Play.toWorld(false, 1, null);
        final GameScreen world = Play.world();
        GameScreen2 menu = GameCanvas.menuScene;
        final Image left = (Image) Play.get(world, "leftSoftKeyImage");
        final Image right = (Image) Play.get(world, "rightSoftKeyImage");
        final int bottom = ((Integer) Play.get(world, "screenHeight")).intValue() - left.getHeight();
        assertFalse(Play.shows(left, -MainMidlet.engine.bufferGraphics.getTranslateX(), bottom));
        // The right soft key shows the pause overlay with its soft-key labels; '#' hides it.
        Play.key(Play.RIGHT_SOFT);
        Play.await("the soft-key labels", new Play.Check() {
            public boolean done() throws Exception {
                int cameraX = -MainMidlet.engine.bufferGraphics.getTranslateX();
                return Play.shows(left, cameraX, bottom) && Play.shows(right, cameraX + MainMidlet.engine.width - right.getWidth(), bottom);
            }
        });
        Play.key('#');
        assertFalse(GameScreen.pauseShown);
        Play.key('#');
        assertTrue(GameScreen.pauseShown);
        // The left soft key leaves the overlay for the pause menu.
        Play.key(Play.LEFT_SOFT);
        Play.awaitMode(30);
        assertFalse(GameScreen.pauseShown);
        for (int i = 0; i < 4; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.awaitMode(35);
        // No goes back to the menu on its item; yes leaves for the title.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        assertEquals(30, menu.screenMode);
        assertEquals(4, menu.selectedIndex);
        Play.press(Play.FIRE);
        Play.awaitMode(35);
        Play.press(Play.FIRE);
        Play.awaitMode(3);
        // The hero's record was exported before the world was released.
        assertSame(world.saveSlot, MainMidlet.engine.slot);
        assertEquals(1, MainMidlet.engine.slot.charIndex);
    }
}
