/*
 * Checks hero progression in the running game: a continue after defeat, a level-up and its point
 * allocation, and a dropped life potion. Each test starts a world with Play.toWorld, sets hero,
 * world or save fields directly to reach the case quickly, then polls the live frame loop with
 * Play.await until the game shows the result. Private fields are read by reflection through
 * Play.get.
 */
package app;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.SaveSlot;
import unnamed.Sprite;

@RunWith(InEmulator.class)
public class HeroTest {
    /**
     * The menu scene is shared by the world and the menu; coins, points and screenMode are read
     * here after the world hands control to it.
     */
    private final GameScreen2 menu = GameCanvas.menuScene;

    @Test
    public void continueSpendsACoinAndRefillsLife() throws Exception {
        Play.toWorld(false, 0, null);
        GameScreen world = Play.world();
        final Sprite hero = world.player;
        final Sprite enemy = Play.enemy(0);
        // With life 1 a single hit ends the hero; the check re-places the enemy in front before
        // each poll until life falls to 0 or below.
        hero.life = 1;
        Play.await("the hero beaten", new Play.Check() {
            public boolean done() {
                if (hero.life > 0) {
                    Play.placeInFront(enemy);
                }
                return hero.life <= 0;
            }
        });
        // The question shows the world's coins, with yes chosen.
        Play.awaitMode(40);
        assertEquals(10, menu.coins);
        Play.press(Play.FIRE);
        Play.awaitPhase(102);
        // Answering yes spends one coin: 10 shown before, 10 - 1 = 9 left in the world.
        assertEquals(9, world.coins);
        assertEquals(hero.fullLife, hero.life);
        assertEquals("one continue counted, the stage not restarted", 1, Play.get(world, "continuesUsed"));
    }

    @Test
    public void levelUpGrantsPointsThatTheAllocationApplies() throws Exception {
        Play.toWorld(false, 0, null);
        GameScreen world = Play.world();
        Sprite hero = world.player;
        // One short of 100 experience: the next kill raises the level.
        world.expPoints = 99;
        // Play.beat leaves the enemy one life point and keeps the hero alive, so one blow kills it
        // and adds the experience that crosses 100.
        Play.beat(Play.enemy(0));
        Play.awaitMode(24);
        assertEquals(2, hero.level);
        assertEquals("the level-up label bounced three times", 3, Play.get(world, "levelUpBounces"));
        assertEquals("level 2 grants one point", 1, menu.points);
        // Down to attack, right adds the point; FIRE with none left asks, FIRE says yes.
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        assertEquals(0, menu.points);
        Play.press(Play.FIRE);
        assertEquals(25, menu.screenMode);
        // The second FIRE answers yes, and the world resumes play (phase 102).
        Play.press(Play.FIRE);
        Play.awaitPhase(102);
        // Hero 0 starts with life 11, attack 3.
        assertEquals(4, hero.attackStat);
        // The allocation is written to the save slot as well as to the sprite.
        assertEquals(4, world.saveSlot.attackStat);
        // Traced: 11 * 2 + 2 * 2 = 22 + 4 = 26.
        assertEquals("full life from life 11 at level 2", 11 * 2 + 2 * 2, hero.fullLife);
        assertEquals(hero.fullLife, hero.life);
    }

    @Test
    public void beatenEnemyDropsTheLifePotionItsSpawnNamesAndWalkingOverItRestoresLife() throws Exception {
        // A saved hero resumes on stage 3, whose first wave's third spawn carries a life potion.
        SaveSlot save = new SaveSlot("normal");
        save.charIndex = 0;
        save.level = 3;
        save.lifeStat = 11;
        save.attackStat = 3;
        save.defenseStat = 4;
        save.energyStat = 4;
        save.clearedStage = 2;
        Play.toWorld(false, 0, save);
        GameScreen world = Play.world();
        Sprite hero = world.player;
        final Sprite carrier = Play.enemy(2);
        // A dropItem of 1 marks the life potion this spawn carries; it is cleared to 0 once picked
        // up.
        assertEquals(1, carrier.dropItem);
        // Every enemy of the wave is beaten, not only the carrier.
        for (int i = 0; i < Play.enemyCount(); i++) {
            Play.beat(Play.enemy(i));
        }
        final Image potion = (Image) Play.get(world, "lifePotionImage");
        Play.await("the potion where the enemy fell", new Play.Check() {
            public boolean done() throws Exception {
                // The potion is drawn with its bottom on the fallen enemy's ground line, so its
                // top is groundY minus the image height.
                return carrier.defeated && Play.shows(potion, carrier.posX, carrier.groundY - potion.getHeight());
            }
        });
        // Life 2 leaves room below full life, so the amount restored can be measured.
        hero.life = 2;
        // RIGHT is held down so the hero keeps walking until the pickup, and is released only
        // after it.
        MainMidlet.engine.keyPressed(Play.RIGHT);
        Play.await("the potion picked up", new Play.Check() {
            public boolean done() {
                return carrier.dropItem == 0;
            }
        });
        MainMidlet.engine.keyReleased(Play.RIGHT);
        // Integer division rounds down: a full life of 39 would give 2 + 19 = 21.
        assertEquals("half the full life back", 2 + hero.fullLife / 2, hero.life);
    }
}
