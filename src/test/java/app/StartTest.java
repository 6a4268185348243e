package app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;

@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void gameLoopRunsTheMenuScenesFirstScene() throws Exception {
        assertTrue(MainMidlet.engine != null);
        // The loop calls onComplete on the active scene every frame; the intro of GameScreen2
        // (mode 1) counts its frames and hands over to the "press OK" screen (mode 2).
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvas.battleScene.screenMode == 1 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(GameCanvas.activeScene == GameCanvas.battleScene);
        assertTrue(GameCanvas.battleScene.screenMode == 2);
    }
}
