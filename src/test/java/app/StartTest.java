package app;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;

@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void gameLoopRunsTheMenuScenesIntro() throws Exception {
        // The loop calls onFrame on the active scene every frame; GameScreen2's intro (mode 1)
        // counts its frames and hands over to the "press OK" screen (mode 2).
        Play.toPressOk();
        assertSame(GameCanvas.menuScene, GameCanvas.activeScene);
    }
}
