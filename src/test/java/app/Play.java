package app;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.GameScreen2;
import unnamed.SaveSlot;
import unnamed.Sprite;

/**
 * Drives the running game the way the host does: keys go to GameCanvas's key entry, and the
 * tests wait, frame loop running, until the game shows what they expect. No lambdas: the MIDlet
 * class loader's bytecode tools predate them.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Check {
        boolean done() throws Exception;
    }

    private Play() {
    }

    /** Runs the loop as fast as it goes and waits for the "press OK" screen. */
    static void toPressOk() throws Exception {
        MainMidlet.engine.setDelay(4);
        await("the press OK screen", new Check() {
            public boolean done() {
                return GameCanvas.menuScene.screenMode == 2;
            }
        });
    }

    /**
     * Opens the title, then starts the world as character select and continue do: a new run
     * without a save, a resumed one with it. Waits for play (phase 102).
     */
    static void toWorld(boolean infinity, int hero, SaveSlot save) throws Exception {
        toPressOk();
        press(FIRE);
        MainMidlet.engine.showWorldScene();
        MainMidlet.engine.startRun(infinity, hero, save);
        awaitPhase(102);
    }

    static GameScreen world() {
        return GameCanvas.worldScene;
    }

    static int phase() throws Exception {
        return ((Byte) get(world(), "phase")).intValue();
    }

    static void awaitPhase(final int phase) throws Exception {
        await("world phase " + phase, new Check() {
            public boolean done() throws Exception {
                return GameCanvas.activeScene == world() && phase() == phase;
            }
        });
    }

    static void awaitMode(final int mode) throws Exception {
        await("menu mode " + mode, new Check() {
            public boolean done() {
                return GameCanvas.activeScene == GameCanvas.menuScene && GameCanvas.menuScene.screenMode == mode;
            }
        });
    }

    static Sprite enemy(int index) throws Exception {
        return ((Sprite[]) get(world(), "enemies"))[index];
    }

    static int enemyCount() throws Exception {
        return ((Integer) get(world(), "enemyCount")).intValue();
    }

    /**
     * Puts the enemy just in front of the hero, on the hero's line, turned toward it when it has
     * mirrored animations (bosses have none and keep facing right).
     */
    static void placeInFront(Sprite enemy) {
        Sprite hero = world().player;
        if (enemy.mirroredActionAnims != null) {
            enemy.facingSide = 3;
        }
        // Facing left, posX is the right edge of the image; facing right, its left edge.
        enemy.baseX = enemy.posX = hero.posX + (enemy.facingSide == 3 ? 30 : 20);
        enemy.baseY = enemy.posY = hero.posY;
        enemy.groundY = hero.groundY;
    }

    /** Beats the enemy with the hero's attacks, from one blow away; the hero outlasts it. */
    static void beat(final Sprite enemy) throws Exception {
        final Sprite hero = world().player;
        enemy.lives = 0;
        enemy.life = 1;
        hero.life = 10000;
        await("the enemy beaten", new Check() {
            public boolean done() throws Exception {
                placeInFront(enemy);
                key(FIRE);
                Thread.sleep(50);
                return enemy.life <= 0;
            }
        });
        hero.life = hero.fullLife;
    }

    /** Waits for the boss's intro and reads it with FIRE until the fight is on. */
    static void toBossFight() throws Exception {
        awaitPhase(110);
        await("the fight", new Check() {
            public boolean done() throws Exception {
                key(FIRE);
                Thread.sleep(30);
                return phase() == 102;
            }
        });
    }

    /** Reads the boss's intro, beats the boss, and closes its parting line with one more FIRE. */
    static void beatBoss() throws Exception {
        toBossFight();
        beat(enemy(0));
        awaitPhase(111);
        key(FIRE);
    }

    /** Beats the current wave, then walks right past the GO arrow until the next group is set up. */
    static void clearWave() throws Exception {
        for (int i = 0; i < enemyCount(); i++) {
            beat(enemy(i));
        }
        await("the wave cleared", new Check() {
            public boolean done() throws Exception {
                world().player.life = world().player.fullLife;
                return ((Boolean) get(world(), "battleOver")).booleanValue();
            }
        });
        MainMidlet.engine.keyPressed(RIGHT);
        awaitPhase(120);
        MainMidlet.engine.keyReleased(RIGHT);
    }

    /**
     * Whether the screen shows the image's middle pixel where the world draws the image with its
     * top-left at (left, top) in world coordinates.
     */
    static boolean shows(Image image, int left, int top) throws Exception {
        int x = image.getWidth() / 2;
        int y = image.getHeight() / 2;
        int[] drawn = new int[1];
        int[] seen = new int[1];
        image.getRGB(drawn, 0, 1, x, y, 1, 1);
        Graphics g = MainMidlet.engine.bufferGraphics;
        ((Image) get(MainMidlet.engine, "buffer")).getRGB(seen, 0, 1, left + x + g.getTranslateX(), top + y + g.getTranslateY(), 1, 1);
        return (drawn[0] & 0xffffff) == (seen[0] & 0xffffff);
    }

    /** From play, '*' opens the in-game menu; its fifth item, main menu, asks, and yes quits. */
    static void quitToTitle() throws Exception {
        key('*');
        awaitMode(30);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        awaitMode(35);
        press(FIRE);
        awaitMode(3);
    }

    static void key(int code) {
        MainMidlet.engine.keyPressed(code);
        MainMidlet.engine.keyReleased(code);
    }

    /**
     * Presses a key and waits until the menu scene has taken it: the title menu, character select,
     * help and the in-game menu (modes 3, 4, 6 and 30) poll their key on the next frame, the other
     * screens take it at once.
     */
    static void press(int code) throws Exception {
        key(code);
        await("the key taken", new Check() {
            public boolean done() {
                GameScreen2 menu = GameCanvas.menuScene;
                int mode = menu.screenMode;
                return !menu.keyPending || mode != 3 && mode != 4 && mode != 6 && mode != 30;
            }
        });
    }

    static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                fail("never reached: " + what + " (menu mode " + GameCanvas.menuScene.screenMode + (world() == null ? "" : ", world phase " + phase())
                        + (GameCanvas.activeScene == world() ? ", world shown)" : ", menu shown)"));
            }
            Thread.sleep(5);
        }
    }

    /** Reads a field the class keeps private. */
    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
