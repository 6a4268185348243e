/*
 * Plays stage endings through Play: clear the waves, beat the boss, wait for mode 42, then confirm
 * with FIRE. The first test checks that the results screen shows the world's own totals, that
 * confirming starts stage 2, and that continue from the title reloads that progress. The second
 * test starts from a save with stage 3 cleared, jumps to the group before the final boss, and
 * checks that the ending creates the "hardcore" record store and returns to the title.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.SaveSlot;

@RunWith(InEmulator.class)
public class StageEndTest {
    /**
     * JUnit builds a new instance for each test, so each test reads menuScene as it stands when
     * that test starts.
     */
    private final GameScreen2 menu = GameCanvas.menuScene;

    @Test
    public void beatenBossLeadsToResultsAndYesSavesAndLoadsTheNextStage() throws Exception {
        Play.toWorld(false, 0, null);
        GameScreen world = Play.world();
        Play.clearWave();
        Play.awaitPhase(102);
        Play.clearWave();
        Play.beatBoss();
        // The results count what the world computed: minions, combo, boss and the grade.
        Play.awaitMode(42);
        // Each score on the menu scene must equal the value the world computed, so any rounding or
        // bonus change has to happen in one place.
        assertEquals(world.killPoints, menu.killScore);
        assertEquals(world.comboBonus, menu.comboScore);
        assertEquals(world.bossBonus, menu.bossScore);
        assertEquals(world.grade, menu.currentGrade);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.awaitMode(32);
        Play.press(Play.FIRE);
        Play.awaitPhase(102);
        assertEquals("the next stage", 2, world.stage);
        // Back on the title through the in-game menu, continue reads what yes stored.
        Play.quitToTitle();
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.awaitPhase(102);
        // The world is fetched again rather than reused, so these checks read whatever screen
        // continue shows.
        assertEquals(2, Play.world().stage);
        // Kind 0 is the hero this test began with, which shows the saved hero was restored too.
        assertEquals(0, Play.world().player.actorKind);
    }

    @Test
    public void lastStageUnlocksInfinityAndPlaysTheEnding() throws Exception {
        SaveSlot save = new SaveSlot("normal");
        save.charIndex = 1;
        save.level = 5;
        save.coins = 9;
        save.lifeStat = 12;
        save.attackStat = 6;
        save.defenseStat = 6;
        save.energyStat = 6;
        save.clearedStage = 3;
        Play.toWorld(false, 1, save);
        // With clearedStage 3 the world opens on stage 4, one past the saved stage.
        assertEquals(4, Play.world().stage);
        // The group before the final boss carries its index.
        Play.set(Play.world(), "waveIndex", Integer.valueOf(5));
        Play.clearWave();
        Play.beatBoss();
        Play.awaitMode(42);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.awaitMode(32);
        Play.press(Play.FIRE);
        Play.awaitMode(43);
        String[] stores = RecordStore.listRecordStores();
        assertTrue(java.util.Arrays.asList(stores).contains("hardcore"));
        Play.await("the title after the ending", new Play.Check() {
            public boolean done() {
                return menu.screenMode == 3;
            }
        });
    }
}
