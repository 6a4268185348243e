/*
 * Plays the world screen through Play to check a new game, continuing from a save, combat, wave
 * changes and boss movement. Each test enters the world with toWorld, or through the title for
 * continue, and then waits on a condition with Play.await instead of counting frames. Fields that
 * are not reached directly, such as waveIndex and screenWidth, are read or set by name.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameScreen;
import unnamed.SaveSlot;
import unnamed.Sprite;

@RunWith(InEmulator.class)
public class WorldTest {
    @Test
    public void newGameLoadsTheFirstStageAndPlays() throws Exception {
        Play.toWorld(false, 1, null);
        GameScreen world = Play.world();
        // Hero 1 with its default stats, ten coins, on stage 1 (the first with a backdrop).
        assertEquals(1, world.player.actorKind);
        assertEquals(1, world.player.level);
        // Stats of 8 and 1, each doubled, give a full life of 18.
        assertEquals(8 * 2 + 1 * 2, world.player.life);
        assertEquals(10, world.coins);
        assertEquals(1, world.stage);
        assertEquals("normal", world.saveSlot.name);
        assertNotNull("the border tile", Play.get(world, "borderTile"));
        assertTrue(Play.enemyCount() > 0);
        assertFalse(Play.enemy(0).defeated);
    }

    @Test
    public void continueResumesTheSavedHeroLevelStatsCoinsAndStage() throws Exception {
        SaveSlot save = new SaveSlot("normal");
        save.charIndex = 2;
        save.level = 3;
        save.expPoints = 40;
        save.coins = 4;
        save.lifeStat = 12;
        save.attackStat = 6;
        save.defenseStat = 5;
        save.energyStat = 7;
        save.clearedStage = 2;
        Play.toPressOk();
        // Progress is stored before FIRE leaves the press OK screen; DOWN then FIRE picks the
        // second title item, continue.
        MainMidlet.engine.saveProgress(save);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.awaitPhase(102);
        GameScreen world = Play.world();
        assertEquals(2, world.player.actorKind);
        assertEquals(3, world.player.level);
        assertEquals(40, world.expPoints);
        assertEquals(4, world.coins);
        assertEquals(12, world.player.lifeStat);
        assertEquals(7, world.player.energyStat);
        // With clearedStage 2 the world resumes at stage 3.
        assertEquals("the stage after the saved one", 3, world.stage);
    }

    @Test
    public void heroAndEnemyHitEachOther() throws Exception {
        Play.toWorld(false, 0, null);
        final Sprite hero = Play.world().player;
        final Sprite enemy = Play.enemy(0);
        // The enemy is placed in reach before FIRE, so the first hit does not depend on walking.
        Play.placeInFront(enemy);
        Play.key(Play.FIRE);
        Play.await("the enemy hit", new Play.Check() {
            public boolean done() {
                return enemy.life < enemy.fullLife;
            }
        });
        Play.await("the hero hit", new Play.Check() {
            public boolean done() throws Exception {
                // The enemy is placed in front again on every poll, because it may move away
                // before it strikes back.
                Play.placeInFront(enemy);
                return hero.life < hero.fullLife;
            }
        });
    }

    @Test
    public void clearingAWaveAndWalkingOnBringsTheNextWave() throws Exception {
        Play.toWorld(false, 0, null);
        final GameScreen world = Play.world();
        Play.clearWave();
        Play.awaitPhase(102);
        // The wave index must move from 0 to 1 once the cleared wave is left behind.
        assertEquals(1, Play.get(world, "waveIndex"));
        assertFalse(Play.enemy(0).defeated);
        // The new wave's first enemy must start undefeated and at full life.
        assertEquals(Play.enemy(0).fullLife, Play.enemy(0).life);
    }

    @Test
    public void aBossFarRightOfTheHeroComesBackWithinReach() throws Exception {
        Play.toWorld(true, 0, null);
        final GameScreen world = Play.world();
        // Infinity's group before the boss; its boss is kind 1, whose arena does not wrap.
        Play.set(world, "waveIndex", Integer.valueOf(2));
        Play.clearWave();
        Play.toBossFight();
        final Sprite hero = world.player;
        final Sprite boss = Play.enemy(0);
        assertEquals(1, boss.actorKind);
        final int screenWidth = ((Integer) Play.get(world, "screenWidth")).intValue();
        // Both baseX and posX are moved, so the boss starts far away; with a screen width of 240
        // it sits 340 right of the hero, and the wait ends once the gap drops below 240.
        boss.baseX = boss.posX = hero.posX + screenWidth + 100;
        Play.await("the boss back within a screen width", new Play.Check() {
            public boolean done() {
                return boss.posX - hero.posX < screenWidth;
            }
        });
    }
}
