/*
 * Exercises infinity mode end to end: a run is started from the title and saved under infinity_
 * and the hero's index, and its stats show again on character select and in the next run. The
 * first test plays through a boss, the results and the save question; the second quits from the
 * pause menu and resumes. Each test first creates an empty "hardcore" record store, without which
 * the infinity entry stays shut. Private menu tables are read by reflection, and the saved record
 * is decoded with a DataInputStream.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.GameScreen2;

@RunWith(InEmulator.class)
public class InfinityTest {
    private final GameScreen2 menu = GameCanvas.menuScene;

    @Test
    public void infinityRunSavesUnderItsHeroAndCharacterSelectShowsIt() throws Exception {
        // Opening with create set and closing at once is enough; the store only has to exist.
        RecordStore.openRecordStore("hardcore", true).closeRecordStore();
        Play.toPressOk();
        Play.press(Play.FIRE);
        toInfinitySelect();
        // No infinity_<n> save yet: the heroes' default bars.
        assertEquals("[10, 4, 3, 5]", bars(2));
        // Two moves right from the first hero reach hero 2, as the actorKind check confirms.
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.awaitPhase(102);
        GameScreen world = Play.world();
        assertEquals(2, world.player.actorKind);
        assertEquals("infinity mode's stage", 5, world.stage);
        assertEquals(Boolean.TRUE, Play.get(world, "infinityMode"));
        // The slot name joins the infinity_ prefix and the hero index: infinity_2.
        assertEquals("infinity_2", world.saveSlot.name);

        // As an allocation would; then the group before the boss (its trailing index is 2).
        MainMidlet.engine.setStats(12, 5, 3, 6);
        // Field.set takes an Object, so the index is boxed and unboxed into the int field. With
        // the index at the group before the boss, clearWave's walk sets up the boss rather than
        // earlier waves.
        Play.set(world, "waveIndex", Integer.valueOf(2));
        Play.clearWave();
        // Phase 110 is the boss's intro.
        Play.awaitPhase(110);
        // Boss kind 1 speaks infinity's script for it (stage 5 * 10 + kind).
        assertEquals(1, Play.enemy(0).actorKind);
        // Both sides are trimmed, so surrounding whitespace in the resource or the script does not
        // matter.
        assertEquals(text("/bossScript_51.t"), ((String) Play.get(world, "scriptText")).trim());
        Play.beatBoss();
        // Results: the first FIRE shows every row, the next opens the save question.
        Play.awaitMode(42);
        // FIRE is sent only while the results are still up, so no extra FIRE reaches the save
        // question; the 30 ms sleep lets a frame pass between presses.
        Play.await("the save question", new Play.Check() {
            public boolean done() throws Exception {
                if (menu.screenMode == 42) {
                    Play.key(Play.FIRE);
                }
                Thread.sleep(30);
                return menu.screenMode == 32;
            }
        });
        Play.press(Play.FIRE);
        Play.awaitMode(43);
        // Answering the question writes both the hero's infinity_2 store and the sr store.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("infinity_2"));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("sr"));
        // The end-of-run screen plays through and opens the title by itself.
        Play.awaitMode(3);

        toInfinitySelect();
        // Hero 2's bars now hold the stats set during the run, while hero 0 keeps its defaults.
        assertEquals("[12, 5, 3, 6]", bars(2));
        assertEquals("[11, 3, 4, 4]", bars(0));
        // The run is ranked once: the title the end-of-run screen opens saves nothing more.
        menu.loadRankings();
        int[] scores = (int[]) Play.get(menu, "rankScore");
        assertEquals(2, ((int[]) Play.get(menu, "rankCharIndex"))[0]);
        assertEquals(menu.totalScore, scores[0]);
        assertEquals(0, scores[1]);
    }

    @Test
    public void quittingFromThePauseMenuSavesTheHeroAndTheNextRunResumesIt() throws Exception {
        RecordStore.openRecordStore("hardcore", true).closeRecordStore();
        Play.toPressOk();
        Play.press(Play.FIRE);
        toInfinitySelect();
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.awaitPhase(102);
        GameScreen world = Play.world();
        MainMidlet.engine.setStats(9, 4, 6, 7);
        // Kill points and level are set directly so the saved record can be checked for them.
        world.killPoints = 37;
        world.player.level = 3;
        Play.quitToTitle();
        // The record is read in its stored order: two booleans, the score int, the hero int, then
        // the level byte.
        DataInputStream saved = record("infinity_1");
        saved.readBoolean();
        saved.readBoolean();
        int score = saved.readInt();
        // At least 37 rather than equal, since the saved score may hold more than the kill points.
        assertTrue("the run's points are in the saved score", score >= 37);
        assertEquals("the hero", 1, saved.readInt());
        assertEquals("the level", 3, saved.readByte());

        toInfinitySelect();
        assertEquals("[9, 4, 6, 7]", bars(1));
        // One move right selects hero 1.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.awaitPhase(102);
        world = Play.world();
        assertEquals(1, world.player.actorKind);
        assertEquals(5, world.stage);
        assertEquals(Boolean.TRUE, Play.get(world, "infinityMode"));
        assertEquals(3, world.player.level);
        // The resumed kill points equal the whole saved score, not just the 37 set earlier.
        assertEquals(score, world.killPoints);
        assertEquals(6, world.player.defenseStat);
        assertEquals("infinity_1", world.saveSlot.name);
    }

    /** From the title: start, infinity, yes to its intro. */
    private void toInfinitySelect() throws Exception {
        Play.press(Play.FIRE);
        Play.awaitMode(20);
        // DOWN moves to infinity; mode 21 is its intro, and FIRE answers yes into character
        // select, mode 22.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(21, menu.screenMode);
        Play.press(Play.FIRE);
        assertEquals(22, menu.screenMode);
    }

    private String bars(int hero) throws Exception {
        // statTable holds one row of four bars per hero; Arrays.toString renders it as "[a, b, c,
        // d]" for comparison.
        byte[] row = ((byte[][]) Play.get(menu, "statTable"))[hero];
        return Arrays.toString(row);
    }

    private static DataInputStream record(String store) throws Exception {
        // With create false, a missing store makes openRecordStore throw; record IDs start at 1,
        // so this reads the first record.
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] bytes = records.getRecord(1);
        records.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    private static String text(String resource) throws Exception {
        // The resource is found through this class's own loader, the MIDlet's, and read in UTF-8
        // one char at a time.
        Reader in = new InputStreamReader(InfinityTest.class.getResourceAsStream(resource), "UTF-8");
        StringBuffer all = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            all.append((char) c);
        }
        return all.toString().trim();
    }
}
