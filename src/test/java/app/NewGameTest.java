/*
 * Walks the title's new-game path: the mode menu, the opening scene and character select, once
 * without a story save and once with one. Keys go in through Play.press; the local awaitMode waits
 * on the menu's screenMode alone, unlike Play.awaitMode, which also requires the menu scene to be
 * active. The record-store listing shows that the save is deleted.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;
import unnamed.GameScreen2;
import unnamed.SaveSlot;

@RunWith(InEmulator.class)
public class NewGameTest {
    private final GameScreen2 menu = GameCanvas.menuScene;

    @Test
    public void startGameThroughTheModeMenuOpeningAndCharacterSelect() throws Exception {
        Play.toPressOk();
        Play.press(Play.FIRE);
        // The first FIRE leaves the press OK screen; the second confirms the title's first item
        // and opens the mode menu (20).
        Play.press(Play.FIRE);
        awaitMode(20);
        // Infinity stays greyed and shut while there is no "hardcore" store.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        // FIRE on infinity leaves the mode menu unchanged.
        assertEquals(20, menu.screenMode);
        // A further DOWN reaches the main-menu item.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals("main menu goes back to the title", 3, menu.screenMode);

        // Normal without a save plays the opening; FIRE speeds its text up.
        Play.press(Play.FIRE);
        awaitMode(20);
        // The delay is changed only for the opening and restored to 4, the value Play.toPressOk
        // uses, before character select.
        MainMidlet.engine.setDelay(2);
        Play.press(Play.FIRE);
        assertEquals(41, menu.screenMode);
        Play.await("the first text section", new Play.Check() {
            public boolean done() throws Exception {
                // sceneState is a boxed private field; 3 marks the first text section.
                return ((Integer) Play.get(menu, "sceneState")).intValue() == 3;
            }
        });
        Play.press(Play.FIRE);
        assertEquals(3, Play.get(menu, "speedFactor"));
        MainMidlet.engine.setDelay(4);
        awaitMode(4);
        // LEFT_SOFT goes back from character select to the title (3).
        Play.press(Play.LEFT_SOFT);
        assertEquals(3, menu.screenMode);

        // With a story save the overwrite question comes first; yes deletes the save.
        SaveSlot save = new SaveSlot("normal");
        save.charIndex = 2;
        // saveProgress creates a "normal" store. stores() pads every name with spaces, so " normal
        // " matches only that whole name.
        MainMidlet.engine.saveProgress(save);
        assertTrue(stores().contains(" normal "));
        Play.press(Play.FIRE);
        awaitMode(20);
        Play.press(Play.FIRE);
        // Mode 23 is the overwrite question; RIGHT then LEFT moves off yes and back to it before
        // confirming.
        assertEquals(23, menu.screenMode);
        Play.press(Play.RIGHT);
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);
        assertEquals(41, menu.screenMode);
        assertFalse(stores().contains(" normal "));
        // '#' skips the opening; left and right wrap over the four characters.
        Play.press('#');
        assertEquals(4, menu.screenMode);
        Play.press(Play.RIGHT);
        assertEquals(1, menu.charIndex);
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        // Traced wrap: from 1, LEFT gives 0 and a second LEFT gives 3.
        assertEquals(3, menu.charIndex);
        Play.press(Play.FIRE);
        Play.await("the world", new Play.Check() {
            public boolean done() {
                return GameCanvas.activeScene == GameCanvas.worldScene;
            }
        });
        // The chosen character index is carried into the world scene's selectedIndex.
        assertEquals(3, GameCanvas.worldScene.selectedIndex);
    }

    private void awaitMode(final int mode) throws Exception {
        Play.await("mode " + mode, new Play.Check() {
            public boolean done() {
                return menu.screenMode == mode;
            }
        });
    }

    private static String stores() {
        String[] names = RecordStore.listRecordStores();
        StringBuffer all = new StringBuffer(" ");
        // listRecordStores returns null when the suite has no record stores, which the null test
        // covers.
        for (int i = 0; names != null && i < names.length; i++) {
            all.append(names[i]).append(' ');
        }
        return all.toString();
    }
}
