/*
 * Runs the play screen of a side-scrolling game in which the player fights groups of enemies and
 * bosses. onFrame switches on the byte phase to run loading, the stage name slide, play, boss
 * dialogue, group setup, the boss exit, the fade and the stage end, and onKeyPress and
 * onKeyRelease route input by the same phase. Loading and group setup are step counters that do
 * one step per frame, filling the player, the enemies, images, sounds and the draw order arrays.
 * During play drawScene sorts actors by groundY and updates each one, and checkAttack, attack and
 * applyHit resolve hits, which feed gainExperience and updateScore. The translation of the shared
 * Graphics doubles as the camera, so cameraX is always read back as minus the x translation, and
 * writeRecord copies the run into a SaveSlot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen-level state machine: phase holds the current phase, and each private step method sets
 * the next phase code.
 */
public final class GameScreen implements Callback
{
    /**
     * Phase codes are assigned to the byte field phase, so every code, including the literals
     * 101 and 123 used below, must stay within -128..127.
     */
    private static final int STATE_LOAD_SCREEN = 98;

    /**
     * While phase holds this code, onFrame runs one loadStep per frame. The last step sets phase
     * 100, which draws the empty scene and starts the stage name slide.
     */
    private static final int STATE_LOADING = 99;

    /**
     * Main play phase. onFrame draws the scene, or the pause overlay while pauseShown is set, and
     * onKeyPress sends keys on to handleKeyPress.
     */
    private static final int STATE_PLAYING = 102;

    /**
     * Entered through startFadeOut. drawFadeOut covers the play area over six frames and then
     * hands over to the stat screen or the results screen.
     */
    private static final int STATE_FADE_OUT = 103;

    /**
     * Entered through startStageEnd. drawStageEnd shows the end text and, once its closeTimer
     * count passes 10, releases assets and returns to the title.
     */
    private static final int STATE_STAGE_END = 104;

    /**
     * Entered through startBossIntro. drawIntroDialogue shows script lines, and nextIntroLine
     * returns to STATE_PLAYING once the stage's line count is reached.
     */
    private static final int STATE_BOSS_INTRO = 110;

    /**
     * Entered through showDialogue after the boss's life reaches 0. A FIRE press dismisses the
     * panel, which leads to startFadeOut.
     */
    private static final int STATE_BOSS_OUTRO = 111;

    /**
     * Entered through startWaveSetup. runSetupStep prepares the next group over eleven frames,
     * steps 0 to 10, and the last step sets STATE_PLAYING.
     */
    private static final int STATE_WAVE_SETUP = 120;

    /**
     * Speaker names for the dialogue header, indexed by enemies[0].actorKind, so there must be an
     * entry for each boss kind 0 to 4.
     */
    private String[] villainNames = { "\u7eff\u9f99", "\u675c\u59c6\u535a\u58eb", "\u8150\u8680\u4e4b\u738b", "\u6bc1\u706d\u8005",
            "\u675c\u59c6\u535a\u58eb" };

    /**
     * Speaker names for the dialogue header, indexed by player.actorKind, with one entry for each
     * playable kind 0 to 3.
     */
    private String[] heroNames = { "\u795e\u5947\u5148\u751f", "\u9690\u8eab\u5973\u4fa0", "\u9739\u96f3\u706b",
            "\u5ca9\u77f3\u5de8\u4eba" };

    /**
     * Drawn by drawStageTransition and indexed by stage 0 to 5, in step with the stageNameWidths
     * table there.
     */
    private String[] stageNames = { "\u7b2c\u4e00\u5173  \u57ce\u5e02", "\u7b2c\u4e00\u5173  \u4e1b\u6797",
            "\u7b2c\u4e8c\u5173  \u5730\u4e0b", "\u7b2c\u4e09\u5173  \u592a\u7a7a\u8239",
            "\u7b2c\u56db\u5173  \u5de5\u5382", "\u65e0\u9650\u6a21\u5f0f" };

    /**
     * The canvas's back-buffer Graphics. Its x translation is the camera, so any translate call
     * here changes what cameraX reads back as -getTranslateX().
     */
    private Graphics graphics;

    /**
     * Copied from the canvas once in the constructor. All layout, clipping and camera maths use
     * it.
     */
    private int screenWidth;

    /**
     * Copied from the canvas once. The play band is 146 pixels tall, and any height beyond that
     * becomes top and bottom border.
     */
    private int screenHeight;

    /**
     * Static, so the canvas of the most recently built GameScreen serves sound, text drawing and
     * menu calls for every instance.
     */
    public static GameCanvas game;

    /**
     * Indexed by stage in nextIntroLine for any stage other than 4 and 5, so it
     * needs one entry for each stage 0..3.
     */
    private byte[] introLineCounts = { 4, 6, 2, 6 };

    /**
     * Used only at stage 4 and indexed by the 0..3 slot that nextIntroLine derives from
     * enemies[0].actorKind, so it must keep at least four entries.
     */
    private byte[] stage4IntroLineCounts = { 2, 2, 3, 6 };

    /**
     * Same 0..3 slot indexing as stage4IntroLineCounts, but used only at stage 5.
     */
    private byte[] stage5IntroLineCounts = { 2, 2, 2, 4 };

    /**
     * -1 when idle. drawStageEnd counts it up from its start value, and handleDeath counts it up
     * from 0 after a continue is refused.
     */
    private int closeTimer;

    /**
     * Frame counter for drawFadeOut. The cover reaches its full height at 5.
     */
    private int fadeStep;

    /**
     * Dialogue panel height. resetBattle sets it, only when bossWave is on, from three font lines
     * plus padding.
     */
    private int panelHeight;

    /**
     * Top y of the dialogue panel. During a boss wave the player and the boss are placed so that
     * their bottom edges sit on it.
     */
    private int panelTop;

    /**
     * Below 5 the dialogue panel is still growing. From 5 on the text is drawn, and the value
     * keeps counting drawn frames.
     */
    private int panelStep;

    /**
     * Current script line. Both dialogue draw methods use its parity to pick the speaker name.
     */
    private int scriptLine;

    /**
     * Vertical offset of the dialogue text. It only decreases while scrolling and is reset to 0
     * for each new line.
     */
    private int textScroll;

    /**
     * Step counter for loadStep. It is raised before each step, so the steps run 1 to 10.
     */
    private int loadingStep;

    /**
     * Chosen by newGame or loadRecord. It changes the boss scripts, experience gain, the level
     * limit and how a boss fight ends.
     */
    private boolean infinityMode;

    /**
     * Step counter for runSetupStep. It is raised after each step, so the steps run 0 to 10.
     */
    private int setupStep;

    /**
     * Player kind 0 to 3. initPlayer builds the player from it, and loadStep overwrites it from an
     * existing saveSlot.
     */
    public int selectedIndex;

    /**
     * Built by initPlayer during loadStep step 3. Most per-frame code reads it without a null
     * check, so it must exist before play starts.
     */
    public Sprite player;

    /**
     * Enemies of the current group, or only the boss in slot 0 during a boss wave. The array is
     * reused between groups and is only reallocated when a group needs more slots.
     */
    private Sprite[] enemies;

    /**
     * Number of slots of enemies in use. It can be lower than enemies.length when a smaller group
     * reuses a larger array.
     */
    private int enemyCount;

    /**
     * Width of the scrollable area in pixels: two and a half screen widths normally, and one
     * screen width for boss kind 0.
     */
    private int arenaWidth;

    /**
     * Animation file for each actor kind, indexed by actorKind. Kinds 0 to 3 are the player kinds,
     * and enemy kinds start at 4.
     */
    private String[] animationPaths = { "/mrf_lgt.cif", "/iw_lgt.cif", "/ht_lgt.cif", "/thing_lgt.cif", "",
            "/bomb.cif", "/en_01.cif", "/en_02.cif", "/en_03.cif", "/en_04.cif", "/en_05.cif", "/en_06.cif", "/en_07.cif", "/en_08.cif",
            "/en_09.cif" };

    /**
     * Sort keys for sortDrawOrder. Slot 0 is the player and slot n + 1 is enemies[n], each taken
     * from groundY.
     */
    private int[] drawKeys;

    /**
     * After sortDrawOrder, the actor numbers in draw order: 0 is the player and n stands for
     * enemies[n - 1].
     */
    private int[] drawOrder;

    /**
     * Loaded for each stage in loadStep step 1 and tiled across the road by drawRoadSurface.
     */
    private Image stageBackground;

    /**
     * Loaded only when the screen is taller than 146 pixels, then tiled at 43 x 16 into the top
     * and bottom borders.
     */
    private Image borderTile;

    /**
     * Half of the screen height beyond 146, or 0 on a screen of 146 pixels or less.
     */
    private int borderHeight;

    /**
     * Charge points from 0 to 80. energyBars is kept at energy / 10 wherever the two are changed.
     */
    private int energy;

    /**
     * Credits. A new game starts with 10, and handleDeath restarts the stage instead of offering a
     * continue when fewer than 1 remain.
     */
    public int coins;

    /**
     * Tactic counts for enemy kinds 6 and 12, with one row for each level 1 to 10. The four
     * columns give how many of the ten tactic slots get tactics 0, 1, 2 and 5.
     */
    private byte[][] actionMixKind6;

    /**
     * Same layout as actionMixKind6, used for enemy kinds 7, 8, 9, 10 and 13.
     */
    private byte[][] actionMixKind7;

    /**
     * Same layout as actionMixKind6, used for enemy kinds 11 and 14.
     */
    private byte[][] actionMixKind11;

    /**
     * Enemy groups of the current stage, taken from loader.waves in loadStep step 6 and nulled
     * again by releaseWaves.
     */
    private Group[] waves;

    /**
     * Points at the next group to set up. runSetupStep reads the group there and then advances it.
     */
    private int waveIndex;

    /**
     * Base life, attack and defense stats for each enemy kind, row kind - 4. attack also reads
     * column 2 as the defense term of a frozen hit.
     */
    private byte[][] enemyBaseStats;

    /**
     * Set when the player levels up. drawFadeOut then opens the stat screen instead of the results
     * screen.
     */
    public boolean levelUpEndsStage;

    /**
     * Stays 0 until updateStageClear starts the boss's exit action, then counts up. Above 5 the
     * outcome of the stage is decided.
     */
    private int bossExitStep;

    /**
     * Turned on when the intro dialogue ends. drawScene draws the boss life bar only while it is
     * set.
     */
    private boolean bossBarVisible;

    /**
     * Bottom y of the wrapped dialogue text from the last draw. It is compared with screenHeight -
     * 6 to decide whether to offer scrolling.
     */
    private int textBottom;

    /**
     * Reads animations and stage groups. It is created in loadStep step 2, or on first use in
     * initEnemies.
     */
    private LevelLoader loader;

    /**
     * True while the current group is a boss. It changes the hit rules, the AI, camera locking and
     * many draw paths.
     */
    private boolean bossWave;

    /**
     * Drawn where a defeated enemy with dropItem 1 lies until it is collected.
     */
    private Image lifePotionImage;

    /**
     * Drawn where a defeated enemy with dropItem 2 lies until it is collected.
     */
    private Image energyPotionImage;

    private Image leftSoftKeyImage;

    private Image rightSoftKeyImage;

    /**
     * Frames since the last landed hit. More than 10 frames without a hit clears comboHits.
     */
    private byte comboTimer;

    private String comboText;

    /**
     * Drawn over the energy segments by drawStatusBars.
     */
    private Image energyBarImage;

    private Image goMarkImage;

    /**
     * Frame 0 to 3 of the go mark's slide. Its square gives the x offset.
     */
    private int goMarkFrame;

    /**
     * Frame counter of the stage name slide. Frames 1 to 10 slide the view, frames 11 to 20 lower
     * the band, and then play starts.
     */
    private int slideTimer;

    /**
     * x translation applied on each of the first ten slide frames. It is negative, or zero when
     * the arena is one screen wide.
     */
    private int slideStep;

    /**
     * Horizontal distance the boss covers in its current move. It is taken off posX in fixed
     * fractions per tick.
     */
    private int bossMoveX;

    /**
     * Vertical distance of the current boss move. It is taken off posY and groundY in the same
     * fractions as bossMoveX.
     */
    private int bossMoveY;

    /**
     * Ticks the boss has spent hurt or pushed since it was last in another action. It drives the
     * chance of an escape.
     */
    private int bossHurtTicks;

    /**
     * newGame and loadRecord set it to 1 to 4, or to 5 in infinity mode. It indexes stageNames,
     * introLineCounts, stageNameWidths and the stage switches.
     */
    public byte stage;

    /**
     * Left edge of the view in arena pixels. It is always read back as -graphics.getTranslateX()
     * after a translate.
     */
    private int cameraX;

    /**
     * Ticks of the current super move. At 1 every enemy is hit, and the move ends once the count
     * reaches superMoveLengths for the player's kind.
     */
    private int superMoveTicks;

    private int[] superMoveLengths;

    /**
     * While set, drawActor keeps each actor's frame and actionTick, so the scene holds still and
     * only the super move advances.
     */
    private boolean worldFrozen;

    /**
     * Set by key '9' with full energy. updateActor turns the idle player into specialAction, and
     * updateSuperMove clears the flag.
     */
    private boolean superRequested;

    /**
     * Continues taken in this stage. updateScore grades the boss fight by it, and writeRecord
     * saves it.
     */
    private int continuesUsed;

    /**
     * Selects followCameraLookAhead when true and followCameraDeadZone when false.
     */
    public boolean lookAheadCamera;

    /**
     * Static pause switch, toggled by '#' and the -7 key. onFrame draws the pause overlay instead
     * of the scene while it is set.
     */
    public static boolean pauseShown;

    /**
     * Set by handleDeath when every enemy is defeated. drawScene then draws the go mark, which
     * leads to the next group.
     */
    private boolean battleOver;

    /**
     * When set during a boss wave, drawScene shifts the player and the boss by the scroll range at
     * either end of the arena.
     */
    private boolean arenaWraps;

    /**
     * Index of the enemy whose small life bar is drawn, or -1. drawScene sets it to the enemies
     * hit this frame.
     */
    private int focusedEnemy;

    /**
     * Hits in the current combo, capped at 99 when drawn. The counter is shown once it is above 1.
     */
    private int comboHits;

    /**
     * While set, handleKeyPress ignores every key and drawScene skips the wave enemy AI, for
     * example during the pan-in to a boss.
     */
    private boolean controlsLocked;

    /**
     * Text of the current dialogue line, filled by loadScriptLine or by showDialogue.
     */
    private String dialogueText;

    /**
     * Whole boss script read by loadBossScript. loadScriptLine cuts single lines out of it.
     */
    private String scriptText;

    /**
     * Passed to initPlayer once saveSlot exists. True takes the player from the save, and false
     * uses the defaults.
     */
    private boolean restoreFromSave;

    /**
     * Set by newGame and loadRecord so that loadStep step 3 builds the player exactly once.
     */
    private boolean playerInitPending;

    /**
     * Save record for this run. loadStep step 3 creates or renames it, and writeRecord fills it.
     */
    public SaveSlot saveSlot;

    /**
     * Score from kills, stored as saveSlot.score.
     */
    public int killPoints;

    /**
     * Bonus from combos: 2 at five hits and 4 at ten hits. A full battle reset clears it.
     */
    public int comboBonus;

    /**
     * Bonus for the beaten boss's kind, taken from updateScore's table.
     */
    public int bossBonus;

    /**
     * Grade S, A, B, C or D from updateScore, chosen by the continues used and the life left.
     */
    public String grade;

    public int gradeBonus;

    public int expPoints;

    /**
     * -1 while no level-up label is showing, otherwise frame 0 to 7 of one bounce.
     */
    private int levelUpTicks;

    /**
     * Pixel offset of the level-up label, reset after each bounce.
     */
    private int levelUpOffset;

    /**
     * Completed bounces of the level-up label. Three bounces end the display and open the stat
     * screen.
     */
    private int levelUpBounces;

    /**
     * Makes drawActor skip every third draw of the player while the level-up is shown.
     */
    private boolean levelUpBlink;

    /**
     * While set, updateAgainstTargets does not let enemies hit the player.
     */
    private boolean levelUpInvulnerable;

    /**
     * While set, drawScene holds back the go mark, and drawActor still clamps the player at the
     * right edge after battleOver.
     */
    private boolean levelUpShowing;

    /**
     * Counts player draws during the blink. Draws where it is a multiple of 3 are skipped.
     */
    private byte blinkCounter;

    /**
     * Charge shown as eight segments. Key '1' spends one bar, and key '9' needs all eight.
     */
    public byte energyBars;

    /**
     * Attack reach for each wave enemy kind, row kind - 5 and one column per tactic 0, 1 and 2.
     * updateAi compares horizontal gaps with it.
     */
    private int[][] attackRange;

    /**
     * Row 0 holds the hit reactions caused by wave enemies, by attack offset. Rows 1 to 4 are for
     * bosses, row kind + 1, with kinds 1 and 4 both using row 2.
     */
    private byte[][] enemyHitReactions;

    /**
     * Hit reaction caused by the player's attacks, with one row per player kind and one column per
     * attack slot 0 to 8 as numbered in attack.
     */
    private byte[][] heroHitReactions;

    /**
     * Set when a super move starts while the boss is off the ground. The freeze then waits until
     * the boss is idle or walking.
     */
    private boolean freezePending;

    /**
     * Shared generator. Many callers apply >>> 1 to get a non-negative value before taking %.
     */
    private Random random;

    /**
     * Set when the player lands a hit. drawScene counts it into comboHits and clears it.
     */
    private boolean attackHit;

    /**
     * True from the start of a player attack until the attack lands, and also set when an enemy
     * hits the player. changeAction copies it into comboReset when an attack ends.
     */
    private boolean attackMissed;

    /**
     * Set when an attack ends without landing. drawScene then clears comboHits.
     */
    private boolean comboReset;

    /**
     * Set by FIRE during the outro. drawOutroDialogue acts on it only once the panel has fully
     * grown.
     */
    private boolean outroDismissed;

    /**
     * Set by DOWN or '8' in either dialogue. The draw methods scroll the text by up to 2 pixels
     * while text still runs below the panel.
     */
    private boolean scrollRequested;

    /**
     * Set by FIRE during the intro. drawIntroDialogue then calls nextIntroLine and clears the
     * flag.
     */
    private boolean nextLineRequested;

    /**
     * Last key code from onKeyPress or onKeyRelease. The key handlers read it instead of taking a
     * parameter.
     */
    private int lastKeyCode;

    /**
     * Game action of lastKeyCode from the canvas, compared with the MIDP Canvas values UP 1, LEFT
     * 2, RIGHT 5, DOWN 6 and FIRE 8.
     */
    private int lastGameAction;

    /**
     * Set by '*' or the -6 key. The next draw method that checks it closes the menu scene and
     * opens the pause menu.
     */
    private boolean pauseMenuRequested;

    /**
     * Body image names for player kind 0, loaded from mrf/ and mrf/reverse/. The order matters,
     * because frames refer to images by index.
     */
    private String[] ffMrfNames;

    /**
     * Overlay image names for player kind 0, loaded for both facings.
     */
    private String[] ffMrfEffectNames;

    /**
     * Body image names for player kind 3, loaded from thing/ and thing/reverse/.
     */
    private String[] ffThNames;

    /**
     * Overlay image names for player kind 3, loaded for both facings.
     */
    private String[] ffThEffectNames;

    /**
     * Body image names for player kind 2, loaded from ht/ and ht/reverse/.
     */
    private String[] ffHtNames;

    /**
     * Overlay images for player kind 2. Each one is loaded once and serves both facings.
     */
    private String[] ffExplosionNames;

    /**
     * Body image names for player kind 1, loaded from iw/ and iw/reverse/.
     */
    private String[] ffIwNames;

    /**
     * Overlay image names for player kind 1, loaded for both facings.
     */
    private String[] ffIwEffectNames;

    /**
     * Body image names of every enemy kind in one run. A kind's images start at its
     * firstImageIndex.
     */
    private String[] enemyNames;

    /**
     * Overlay image names shared by all enemy kinds. loadEnemySprites loads only the ones that a
     * kind's frames use.
     */
    private String[] enemyOverlayNames;

    /**
     * Scratch buffer shared by the image loaders. Each call clears it first, so its contents are
     * only valid until the next load.
     */
    private StringBuffer pathBuffer;

    /**
     * Drawn at an actor's hitSparkX and hitSparkY while its target marker is set.
     */
    private Image hitSparkImage;

    /**
     * Number of body images for each enemy kind, index kind - 4. The eleven counts add up to the
     * forty entries of enemyNames.
     */
    private int[] enemyImageCounts;

    /**
     * Current phase code. onFrame, onKeyPress and onKeyRelease all switch on it.
     */
    private byte phase;

    /**
     * MIDP Graphics.TOP | Graphics.LEFT (16 + 4), the default anchor for images and text here.
     */
    public static int anchor = 20;

    private boolean stateFlag;

    private boolean battleFlag;

    /**
     * Fills the fixed tables and links the canvas. Stage assets, the player and the enemies come
     * later through loadStep.
     */
    public GameScreen(GameCanvas canvas)
    {
        // Each row sums to ten. rollEnemyPattern places exactly that many tactics, so every one of
        // the ten slots gets filled.
        this.actionMixKind6 = new byte[][]
        { 
          {7,0,0,3},
          { 7, 0, 0, 3 },
          { 7, 0, 0, 3 }, 
          { 6, 1, 0, 3 },
          { 5, 1, 1, 3 }, 
          { 5, 1, 2, 2 },
          { 4, 1, 4, 1 }, 
          { 2, 1, 5, 2 }, 
          { 0, 1, 7, 2 }, 
          { 0, 0, 9, 1 }
        };
        // Every row sums to ten here as well, and the higher levels shift from tactic 0 toward
        // tactic 2.
        this.actionMixKind7 = new byte[][] 
        {
          {7,0,0,3},
          { 7, 0, 0, 3 }, 
          { 5, 2, 0, 3 }, 
          { 5, 2, 0, 3 }, 
          { 4, 2, 2, 2 }, 
          { 2, 2, 4, 2 }, 
          { 0, 3, 5, 2 }, 
          { 0, 3, 6, 1 },
          { 0, 2, 7, 1 }, 
          { 0, 0, 9, 1 } 
         };
        // Same rule as the other two tables: every row sums to ten.
        this.actionMixKind11 = new byte[][] 
        {
          {7,0,0,3},
          { 7, 0, 0, 3 },
          { 7, 0, 0, 3 },
          { 7, 0, 0, 3 },
          { 6, 2, 0, 2 },
          { 6, 2, 0, 2 }, 
          { 6, 2, 0, 2 }, 
          { 0, 3, 5, 2 }, 
          { 0, 2, 6, 2 }, 
          { 0, 0, 8, 2 }
        };
        // The first group is at index 0. loadStep and nextStage reset the index there.
        this.waveIndex = 0;

        // Eleven rows of three values, matching the eleven entries of enemyImageCounts.
        this.enemyBaseStats = new byte[][] 
        {
          {1,20,1},
          { 1, 10, 1 }, 
          { 2, 2, 1 }, 
          { 5, 3, 2 }, 
          { 6, 2, 3 }, 
          { 7, 3, 2 }, 
          { 7, 3, 3 }, 
          { 6, 2, 3 }, 
          { 5, 3, 2 }, 
          { 4, 2, 1 }, 
          { 10, 4, 3 }
        };
        // Label drawn after the hit count in drawComboCounter.
        this.comboText = "\u8fde\u51fb";

        // Ticks that each player kind's super move lasts. All four kinds use 3.
        this.superMoveLengths = new int[]
        {
          3,
          3,
          3,
          3
        };

        // Ten rows for kinds 5 to 14. The row for kind 5 is all zeros, so that kind only counts as
        // in range when the reaches overlap or the gap is exactly 0.
        this.attackRange = new int[][]
        {   new int[]{0,0,0},
            new int[] { 13, 0, 38 }, 
            new int[] { 10, 11, 37 }, 
            new int[] { 7, 8, 28 }, 
            new int[] { 8, 28, 53 }, 
            new int[] { 17, 22, 44 }, 
            new int[] { 60, 15, 60 }, 
            new int[]{31,0,57},
            new int[] { 5, 16, 38 }, 
            new int[] { 70, 0, 60 } 
        };

        // Used in attack when an enemy or a boss hits the player. Each value is a hitReaction
        // code.
        this.enemyHitReactions = new byte[][]
        {
            new byte[] { 0, 1, 1, 1, 5 }, 
            new byte[] { 1, 1, 5, 6 }, 
            new byte[] { 1, 1, 5, 0, 6, 6 }, 
            new byte[] { 0, 6, 0, 1 }, 
            new byte[] { 0, 0, 6, 5, 5, 0 }
        };
         // Used in attack when the player hits, with one row per player kind and nine columns for
         // attack slots 0 to 8.
         this.heroHitReactions = new byte[][] 
         {
            new byte[] { 0, 0, 4, 1, 1, 3, 3, 2, 4 }, 
            new byte[] { 0, 0, 4, 3, 4, 3, 3, 3, 4 },
            new byte[] { 0, 0, 4, 1, 1, 3, 3, 3, 4 }, 
            new byte[] { 0, 1, 4, 1, 1, 2, 4, 3, 4 }
         };
        // Starts clear. Only updateActor sets it, when a super move begins against an airborne
        // boss.
        this.freezePending = false;

        // Kept in this order, because the animation frames of this kind refer to the loaded images
        // by their index.
        this.ffMrfNames = new String[]
        {
            "ff_mrf_sp", 
            "ff_mrf_sp_2",
            "ff_mrf_walk", 
            "ff_mrf_walk_2", 
            "ff_mrf_walk_3",
            "ff_mrf_walk_4", 
            "ff_mrf_dash",
            "ff_mrf_dash_at", 
            "ff_mrf_at1", 
            "ff_mrf_at2_1", 
            "ff_mrf_at2_2",
            "ff_mrf_at4_1_1", 
            "ff_mrf_at4_1_2", 
            "ff_mrf_at4_1_3",
            "ff_mrf_at4_2",
            "ff_mrf_hit",
            "ff_mrf_down"
        };
        this.ffMrfEffectNames = new String[]
        {
            "ff_eff_mrf_at4_1_1",
            "ff_eff_mrf_at4_1_2", 
            "ff_eff_mrf_at4_2", 
            "ff_eff_mrf_dash_at_1", 
            "ff_eff_mrf_dash_at_2"
        };
        this.ffThNames = new String[]
        {
            "ff_th_sp", 
            "ff_th_walk_1", 
            "ff_th_walk_2", 
            "ff_th_walk_3", 
            "ff_th_dash", 
            "ff_th_dash_at", 
            "ff_th_at1_1", 
            "ff_th_at1_3",
            "ff_th_at2_1", 
            "ff_th_at2_2", 
            "ff_th_at2_3", 
            "ff_th_at3_1_1", 
            "ff_th_at3_1_3",
            "ff_th_hit", 
            "ff_th_down" 
        };
        this.ffThEffectNames = new String[] 
        {
            "ff_eff_th_act1", 
            "ff_eff_th_act2_2", 
            "ff_eff_th_act3_a",
            "ff_eff_th_act3_b",  
            "ff_eff_th_act4_2_2" 
        };
        this.ffHtNames = new String[] 
        {
            "ff_ht_sp",
            "ff_ht_sp_2",  
            "ff_ht_walk",
            "ff_ht_walk_2",
            "ff_ht_dash",
            "ff_ht_dash_at",
            "ff_ht_at1_1",
            "ff_ht_at1_2",
            "ff_ht_at2_1",
            "ff_ht_at2_2",  
            "ff_ht_at4_1_1",
            "ff_ht_at4_1_2", 
            "ff_ht_at4_2_1",
            "ff_ht_at4_2_2",
            "ff_ht_hit",
            "ff_ht_down" 
        };
        this.ffExplosionNames = new String[] 
        {
            "ff_eff_explosion1", 
            "ff_eff_explosion1_2", 
            "ff_eff_explosion1_3", 
            "ff_eff_explosion1_big", 
            "ff_eff_explosion1_big2"
        };
        this.ffIwNames = new String[]
        {
            "ff_iw_sp", 
            "ff_iw_sp_2",
            "ff_iw_walk", 
            "ff_iw_walk_2", 
            "ff_iw_walk_3",
            "ff_iw_walk_4", 
            "ff_iw_dash",
            "ff_iw_special_at", 
            "ff_iw_at1", 
            "ff_iw_at2_1", 
            "ff_iw_at2_2",
            "ff_iw_at3_1_1",
            "ff_iw_at3_1_2", 
            "ff_iw_at3_1_3",
            "ff_iw_at4_1_1", 
            "ff_iw_at4_2_1",
            "ff_iw_at4_2_2", 
            "ff_iw_hit", 
            "ff_iw_down"
        };
        this.ffIwEffectNames = new String[] 
        {
            "ff_eff_iw_at3_1_1", 
            "ff_eff_iw_at3_1_2", 
            "ff_eff_iw_at3_3",
            "ff_eff_iw_at4_1_2",  
            "ff_eff_iw_at4_1_3", 
            "ff_eff_iw_at4_2_1",
            "ff_eff_iw_at2" 
        };
        // Listed kind by kind in the order of enemyImageCounts. initEnemies rebases each frame's
        // image index by the kind's offset into this list.
        this.enemyNames = new String[] 
        {
            "ff_bomb_01",
            "ff_bomb_02",
            "ff_en_01",
            "ff_en_01_walk",
            "ff_en_01_at",
            "ff_en_01_hit",
            "ff_en_01_down",
            "ff_en_02",
            "ff_en_02_walk", 
            "ff_en_02_at_1",
            "ff_en_02_at_2", 
            "ff_en_02_hit",
            "ff_en_02_down",
            "ff_en_03", 
            "ff_en_03_walk", 
            "ff_en_03_at_1", 
            "ff_en_03_at_2",
            "ff_en_03_hit", 
            "ff_en_03_down",
            "ff_en_04",
            "ff_en_04_walk",
            "ff_en_04_at",
            "ff_en_04_hit", 
            "ff_en_04_down", 
            "ff_en_05", 
            "ff_en_05_walk",
            "ff_en_05_at_1", 
            "ff_en_05_at_2", 
            "ff_en_05_hit",
            "ff_en_05_down", 
            "ff_en_06",
            "ff_en_06_walk",
            "ff_en_06_at", 
            "ff_en_06_hit", 
            "ff_en_06_down", 
            "ff_en_07", 
            "ff_en_08", 
            "ff_en_08_walk",
            "ff_en_09", 
            "ff_en_09_hit" 
        };
        // Positions in this list matter, because loadEnemySprites decides by index which entries
        // get a mirrored copy.
        this.enemyOverlayNames = new String[] 
        {
            "ff_eff_bomb_at", 
            "ff_eff_en_02_at_2", 
            "ff_eff_en_03_at_2", 
            "ff_eff_en_05_at", 
            "ff_eff_en_06_at_1", 
            "ff_eff_en_07_at", 
            "ff_eff_en_08_at",
            "ff_eff_en_08_at_2", 
            "ff_eff_en_09_walk", 
            "ff_eff_en_09_at_1", 
            "ff_eff_en_09_at_2", 
            "ff_eff_en_7_9_down", 
            "ff_eff_en_07_at_2", 
            "ff_eff_en_07_at_3", 
            "ff_eff_explosion1", 
            "ff_eff_explosion1_2", 
            "ff_eff_explosion1_3", 
            "ff_eff_explosion1_big", 
            "ff_eff_explosion1_big2"
        };
        this.pathBuffer = new StringBuffer();
        // Indexed by kind - 4. For example, kinds 4 and 5 have one image each and kind 6 has five.
        this.enemyImageCounts = new int[] { 1, 1, 5, 6, 6, 5, 6, 5, 1, 2, 2 };
        // A static assignment, so the last screen built decides which canvas every instance uses.
        game = canvas;
        this.screenWidth = canvas.width;
        this.screenHeight = canvas.height;
        lookAheadCamera = true;
        this.pauseMenuRequested = false;
        // Drawing goes to the canvas's back buffer, and the camera is this object's translation.
        this.graphics = canvas.bufferGraphics;
        this.random = new Random();
    }

    // Advances the intro frame; once the stage's frame count is reached the intro pauses.
    private final void nextIntroLine()
    {
        // Maps enemies[0].actorKind to a table slot: 0 goes to 0, 2 to 1, 3 to 2, and any other value,
        // including 1, goes to 3.
        int slot = 0;
        // The counter is incremented before the comparison, so after a reset to 0 the first call
        // checks 1. For example, stage 4 with enemy index 3 gives slot 2 and stage4IntroLineCounts[2] =
        // 3, so the pause comes on the third call.
        ++this.scriptLine;
        // The value 5 skips the panel's grow-in, so the new line is drawn at once.
        this.panelStep = 5;
        // Each line starts unscrolled.
        this.textScroll = 0;
        this.scrollRequested = false;
        // Stages 4 and 5 have several bosses, so their line count depends on the boss kind. The
        // other stages use one count each.
        if (this.stage == 4)
        {
            if (this.enemies[0].actorKind == 0)
            {
                slot = 0;
            }
            else if (this.enemies[0].actorKind == 2)
            {
                slot = 1;
            }
            else if (this.enemies[0].actorKind == 3)
            {
                slot = 2;
            }
            else
            {
                slot = 3;
            }
            // The test is ==, so if scriptLine ever starts above the limit, the pause is never
            // reached and loadScriptLine keeps receiving larger indexes.
            if (this.scriptLine == this.stage4IntroLineCounts[slot])
            {
                // Line count reached: play resumes with the controls unlocked and the boss life
                // bar showing.
                this.phase = STATE_PLAYING;
                
                this.controlsLocked = false;
                this.bossBarVisible = true;
                // On stages 4 and 5, only boss kind 0 gets a wrapping arena.
                this.arenaWraps = (this.enemies[0].actorKind == 0);
            }
            else
            {
                    // Otherwise the next line is cut out of scriptText.
                    this.loadScriptLine(this.scriptLine);
            }
        }
        else if (this.stage == 5)
        {
            if (this.enemies[0].actorKind == 0)
            {
                slot = 0;
            }
            else if (this.enemies[0].actorKind == 2)
            {
                slot = 1;
            }
            else if (this.enemies[0].actorKind == 3)
            {
                slot = 2;
            }
            else
            {
                slot = 3;
            }
            if (this.scriptLine == this.stage5IntroLineCounts[slot])
            {
                this.phase = STATE_PLAYING;
                this.controlsLocked = false;
                this.bossBarVisible = true;
                this.arenaWraps = (this.enemies[0].actorKind == 0);
            }
            else
            {
                this.loadScriptLine(this.scriptLine);
            }
        }
        else if (this.scriptLine == this.introLineCounts[this.stage])
        {
            // Same exit as on stages 4 and 5.
            this.phase = STATE_PLAYING;
            this.controlsLocked = false;
            this.bossBarVisible = true;
            // On the other stages it is the other way round: every boss kind except 0 gets a
            // wrapping arena.
            if (this.enemies[0].actorKind == 0)
            {
                this.arenaWraps = false;
            }
            else
            {
                this.arenaWraps = true;
            }
        
        }
        else
        {
            
            loadScriptLine(this.scriptLine);
        
        }
    
    }

    /**
     * Starting from -1, drawStageEnd's test sees -1 up to 11, so the exit comes on the thirteenth
     * frame.
     */
    private final void startStageEnd()
    {
        this.phase = STATE_STAGE_END;
        closeTimer = -1;
    }

    public final void nextStage()
    {
        // The battle is reset before the stage images and waves are released. Objects are
        // dropped and System.gc is requested before stage advances and the next stage loads.
        resetBattle( true);
        
        // The enemy, background and group data are freed before the stage number changes and the
        // loader refills them.
        releaseEnemyImages();
        releaseStageBackground();
        releaseWaves();
        // Not capped here. Values above 5 reach the introLineCounts lookup in nextIntroLine, and a
        // byte wraps after 127.
        this.stage++;
        // Each stage starts again from its first group, with no boss.
        this.waveIndex = 0;
        this.bossWave = false;
        System.gc();
        // Cancels both accumulated offsets, because startSlide and startWaveSetup leave the shared
        // Graphics translated.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        // Phase 98 draws the loading screen on the next frame and restarts loadStep from step 1.
        setStateRunning();
    }

    private final void restartStage()
    {
        // nextStage advances stage, so stepping it back first reloads the same stage.
        this.stage--;
        nextStage();
    }

    private final void startFadeOut()
    {
        // The cover grows again from zero.
        fadeStep = 0;
        this.phase = STATE_FADE_OUT;
    
    }

    private final void startBossExit()
    {
        bossExitStep = 0;
        // Phase 123 runs updateStageClear each frame, and key presses only move the player there.
        this.phase = 123;
        // A walking player is stopped, so that it does not keep walking through the boss exit.
        if (this.player.currentAction == (this.player.walkAction))
        {
            this.setIdle(this.player);
        }
    
    }

    /**
     * Opens the outro after a boss falls. It resets the panel counters and picks dialogueText by
     * mode, stage and boss kind.
     */
    private final void showDialogue()
    {
     // The panel starts growing from height 0.
     this.panelStep = 0;
        scriptLine = 0;
        textScroll = 0;
        this.scrollRequested = false;
        // This is set before the branch below, so the call to startBossExit at stage 4 can
        // override it with 123.
        this.phase = STATE_BOSS_OUTRO;
        // If no case matches, dialogueText keeps whatever value it already held.
        if (infinityMode)
        {
            switch (enemies[0].actorKind)
            {
            case 0:
                dialogueText = "\u55f7\u55f7\u55f7......";
                break;
            case 1:
                dialogueText = "\u5514\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\uff01\u504f\u89c1\u7684\u5bb6\u4f19\u4eec\uff01";
                break;
            case 2:
                dialogueText = "\u55f7\u55f7\u55f7......";
                break;
            case 3:
                dialogueText = "\u6211\u7684\u88c5\u7f6e\u73b0\u5728\u51fa\u4e86\u70b9\u95ee\u9898\u3002\u4eca\u5929\u6211\u5148\u8d70\u4e86\uff0c\u4e0b\u6b21\u4f60\u4e0d\u4f1a\u8fd9\u4e48\u8d70\u8fd0\u4e86\uff01";
                break;
            }
        
        }
        else if (stage == 4)
        {
            // At stage 4 only kind 4 speaks. Every other kind goes straight to the boss exit.
            if (enemies[0].actorKind == 4)
            {
                dialogueText = "\u5514\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\uff01\u72c2\u5984\u7684\u5bb6\u4f19\u4eec\uff0c\u4f60\u4eec\u8d62\u4e0d\u4e86\u6211\u7684\u3002\u5bfc\u5f39\u5c06\u6467\u6bc1\u4f60\u4eec\u7684\u57ce\u5e02\u3002\u867d\u7136\u4e4b\u524d\u6211\u5c06\u4eb2\u624b\u6467\u6bc1\u4f60\u4eec\uff01";
            }
            else
            {
            
                startBossExit();
            }
        }
        else
        {
            switch (stage)
            {
            case 1:
                dialogueText = "\u6211\u7684\u88c5\u7f6e\u73b0\u5728\u51fa\u4e86\u70b9\u95ee\u9898\u3002\u4eca\u5929\u6211\u5148\u8d70\u4e86\uff0c\u4e0b\u6b21\u4f60\u4e0d\u4f1a\u8fd9\u4e48\u8d70\u8fd0\u4e86\uff01";
                break;
            case 2:
                dialogueText = "\u55f7\u55f7\u55f7......";
                break;
            case 3:
                dialogueText = "\u4e0d\u8981\u8ba4\u4e3a\u8fd9\u4e48\u8f7b\u6613\u5c31\u80fd\u591f\u6253\u5012\u6211\uff01\u6211\u4f1a\u53d8\u5f97\u66f4\u52a0\u5f3a\u5927\uff01\u540e\u4f1a\u6709\u671f\u3002";
                break;
            }
        
        }
    
    }


    private final void startBossIntro()
    {
        // The player is stopped before the dialogue takes over.
        setIdle(this.player);
        // Enemy index 0 makes the arena exactly one screen wide, so the later scroll offset
        // arenaWidth - screenWidth becomes 0.
        if (this.enemies[0].actorKind == 0)
        {
            arenaWidth = screenWidth;
        }
        this.panelStep = 0;
        this.scriptLine = 0;
        this.textScroll = 0;
        this.scrollRequested = false;
        // The script key combines stage and enemy. For example, stage 4 with enemy index 2
        // gives 42. Plain stage keys stay below 10, so they cannot collide with combined keys
        // while stage is 1..9.
        if (this.infinityMode)
        {
           loadBossScript(this.stage * 10 + enemies[0].actorKind);
        }
        else if (this.stage == 4)
        {
            loadBossScript(this.stage * 10 + enemies[0].actorKind);
        }
        else
        {
            this.loadBossScript(this.stage);
        }
        loadScriptLine(scriptLine);
        // Cleared again after loadScriptLine, so the flag is always false on entering STATE_BOSS_INTRO.
        scrollRequested = false;
       this.phase = STATE_BOSS_INTRO;
    }

    private final void startLoading()
    {
        // loadStep raises this before each step, so step 1 runs first.
        loadingStep = 0;
        phase = STATE_LOADING;
    }

    public final void setStateRunning()
    {
        // The next frame draws the loading screen once and then moves to STATE_LOADING.
        phase = STATE_LOAD_SCREEN;
    }

    private final void startSlide()
    {
        slideTimer = 0;
        // Phase 101 is the stage name slide, drawn by drawStageTransition.
        phase = 101;
        // Shifts the drawing origin by arenaWidth - screenWidth, so cameraX starts negative. The
        // slide, and then drawRoadSurface, bring it back to 0.
        graphics.translate(arenaWidth - screenWidth, 0);
        // Integer division truncates toward zero. For example, an arena of 400 on a 176-wide clip
        // gives an offset of 224 and a step of -22, so ten steps cover 220 and leave 4 pixels.
        // When arenaWidth equals screenWidth the step is 0.
        slideStep = (arenaWidth - screenWidth) / -10;
    }

    private final void startWaveSetup()
    {
        // Steps in runSetupStep start at 0.
        this.setupStep = 0;
        // The first translate cancels the current x origin while keeping y, so the second one
        // lands on the absolute offset arenaWidth - screenWidth whatever shift came before.
        this.graphics.translate(-this.graphics.getTranslateX(), 0);
        this.graphics.translate(this.arenaWidth - screenWidth, 0);
        // Clears the condition that draws the go mark, for the next group.
        battleOver = false;
        this.phase = STATE_WAVE_SETUP;
    
    }


    /**
     * Fills attackBonuses by actor index. Indices 0 to 3 get nine bytes, the last being the actor's
     * fullLife cast to byte, so scores above 127 wrap. Indices 6 to 14 get three bytes, and every
     * other index, 4 and 5 included, gets an empty array.
     */
    private final void initAttackBonuses(Sprite actor) {
        switch (actor.actorKind) {
            case 0:
                // Nine entries, matching the player's attack slots 0 to 8 in attack: attack1Action
                // to attack7Action, the dash attack, and then the special or any other action.
                actor.attackBonuses = new byte[9];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 0;
                actor.attackBonuses[2] = 1;
                actor.attackBonuses[3] = 1;
                actor.attackBonuses[4] = 1;
                actor.attackBonuses[5] = 2;
                actor.attackBonuses[6] = 3;
                actor.attackBonuses[7] = 1;
                // Takes fullLife as it stands at this call. initPlayer calls this before
                // resetBattle recomputes fullLife.
                actor.attackBonuses[8] = (byte) actor.fullLife;
                break;
            case 1:
                actor.attackBonuses = new byte[9];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 0;
                actor.attackBonuses[2] = 1;
                actor.attackBonuses[3] = 2;
                actor.attackBonuses[4] = 1;
                actor.attackBonuses[5] = 1;
                actor.attackBonuses[6] = 2;
                actor.attackBonuses[7] = 0;
                actor.attackBonuses[8] = (byte) actor.fullLife;
                break;
            case 2:
                actor.attackBonuses = new byte[9];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 0;
                actor.attackBonuses[2] = 2;
                actor.attackBonuses[3] = 1;
                actor.attackBonuses[4] = 1;
                actor.attackBonuses[5] = 3;
                actor.attackBonuses[6] = 2;
                actor.attackBonuses[7] = 1;
                actor.attackBonuses[8] = (byte) actor.fullLife;
                break;
            case 3:
                actor.attackBonuses = new byte[9];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 0;
                actor.attackBonuses[2] = 2;
                actor.attackBonuses[3] = 1;
                actor.attackBonuses[4] = 1;
                actor.attackBonuses[5] = 3;
                actor.attackBonuses[6] = 2;
                actor.attackBonuses[7] = 1;
                actor.attackBonuses[8] = (byte) actor.fullLife;
                break;
            case 6:
                // Three entries for enemy kinds, indexed in attack by the action's offset from
                // attack1Action, 0 to 2.
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 0;
                actor.attackBonuses[2] = 1;
                break;
            case 7:
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 1;
                actor.attackBonuses[2] = 2;
                break;
            case 8:
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 1;
                actor.attackBonuses[2] = 3;
                break;
            case 9:
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 1;
                actor.attackBonuses[2] = 3;
                break;
            case 10:
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 1;
                actor.attackBonuses[2] = 2;
                break;
            case 11:
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 0;
                actor.attackBonuses[2] = 1;
                break;
            case 12:
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 0;
                actor.attackBonuses[2] = 2;
                break;
            case 13:
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 1;
                actor.attackBonuses[2] = 2;
                break;
            case 14:
                actor.attackBonuses = new byte[3];
                actor.attackBonuses[0] = 0;
                actor.attackBonuses[1] = 0;
                actor.attackBonuses[2] = 2;
                break;
            default:
                actor.attackBonuses = new byte[0];
                break;
        }
    }

    /**
     * Maps each action field to an animation number for this actor's kind. Indices 0 to 3
     * differ only in attack5Action, attack7Action, hurtAction and knockdownAction. Indices 5 to 14 share one smaller layout.
     * Index 4 and any unlisted index get no assignments. The negative values are the fixed markers
     * -1, -2 and -3.
     */
    private final void assignActionSlots(Sprite actor) {
        switch (actor.actorKind) {
            case 0:
                actor.idleAction = 2;
                actor.walkAction = 0;
                actor.dashAction = 1;
                actor.dashAttackAction = 3;
                actor.attack1Action = 5;
                actor.attack2Action = 4;
                actor.attack5Action = 6;
                actor.attack7Action = 9;
                actor.hurtAction = 7;
                // The values -1, -2 and -3 mark states with no animation of their own. drawActor
                // shows hurtAction for hurtSlideAction, knockdownAction for lyingAction, and
                // knockdownAction for a player's deathAction.
                actor.hurtSlideAction = -1;
                actor.knockdownAction = 8;
                actor.lyingAction = -2;
                // 13 is the super move's animation index for all four player kinds.
                actor.specialAction = 13;
                actor.deathAction = -3;
                break;
            case 1:
                actor.idleAction = 2;
                actor.walkAction = 0;
                actor.dashAction = 1;
                actor.dashAttackAction = 3;
                actor.attack1Action = 5;
                actor.attack2Action = 4;
                actor.attack5Action = 6;
                actor.attack7Action = 9;
                actor.hurtAction = 7;
                actor.hurtSlideAction = -1;
                actor.knockdownAction = 8;
                actor.lyingAction = -2;
                actor.specialAction = 13;
                actor.deathAction = -3;
                break;
            case 2:
                actor.idleAction = 2;
                actor.walkAction = 0;
                actor.dashAction = 1;
                actor.dashAttackAction = 3;
                actor.attack1Action = 5;
                actor.attack2Action = 4;
                actor.attack5Action = 9;
                actor.attack7Action = 6;
                actor.hurtAction = 7;
                actor.hurtSlideAction = -1;
                actor.knockdownAction = 8;
                actor.lyingAction = -2;
                actor.specialAction = 13;
                actor.deathAction = -3;
                break;
            case 3:
                actor.idleAction = 2;
                actor.walkAction = 0;
                actor.dashAction = 1;
                actor.dashAttackAction = 3;
                actor.attack1Action = 5;
                actor.attack2Action = 4;
                actor.attack5Action = 7;
                actor.attack7Action = 6;
                actor.hurtAction = 8;
                actor.hurtSlideAction = -1;
                actor.knockdownAction = 9;
                actor.lyingAction = -2;
                actor.specialAction = 13;
                actor.deathAction = -3;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Enemy animation files share one order: idle, walk, three attacks, hurt,
                // knockdown and death at indices 0 to 7.
                actor.idleAction = 0;
                actor.walkAction = 1;
                actor.attack1Action = 2;
                actor.attack2Action = 3;
                actor.attack3Action = 4;
                actor.hurtAction = 5;
                actor.hurtSlideAction = -1;
                actor.knockdownAction = 6;
                actor.lyingAction = -2;
                actor.deathAction = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Puts the player back at the start of a round. fullReset also restores position, life,
     * energyBars, energy and continuesUsed. player.actionAnims must already be loaded, because the
     * starting frame is read from actionAnims[currentAction].
     */
    private final void resetBattle(boolean fullReset) {
        this.levelUpBlink = false;
        this.blinkCounter = 0;
        this.levelUpInvulnerable = false;
        this.levelUpShowing = false;
        this.battleFlag = false;
        // Every round starts 10 pixels from the arena's left edge.
        player.baseX = 10;
        if (fullReset) {
            player.baseY = borderHeight + 73;
        }
        // Runs after the fullReset position, so a boss wave always overrides baseY.
        if (this.bossWave) {
            // Reserves three font lines plus padding. For example, a font height of 12 gives (12 +
            // 4) * 3 + 6 = 54, and panelTop becomes screenHeight - 54.
            this.panelHeight = ((graphics.getFont().getHeight() + 4) * 3) + 6;
            this.panelTop = screenHeight - this.panelHeight;
            player.baseY = this.panelTop - player.height;
        }
        // Kind 2 stands 5 pixels higher than the other kinds, so its rest height is -5.
        if (player.actorKind == 2) {
            player.restY = -5;
        } else {
            player.restY = 0;
        }
        player.y = player.restY;
        // Standing still, facing 4, toward larger x.
        player.moveDirection = 0;
        player.facingSide = 4;
        // Number of frames doubleTapTimer counts before it returns to -1.
        player.doubleTapWindow = 2;
        player.posX = player.baseX;
        player.posY = player.baseY;
        player.actionTick = 0;
        player.currentAction = player.idleAction;
        // For example, a fresh index 0 player (lifeStat 11, level 1) gets 11 * 2 + 1 * 2 = 24.
        player.fullLife = player.lifeStat * 2 + player.level * 2;
        if (fullReset) {
            // Must come after fullLife is recomputed, because life takes the new value.
            player.life = player.fullLife;
            this.energyBars = 8;
            energy = 80;
        }
        // -1 makes the next left or right press start a walk, not a dash, in startMove.
        player.doubleTapTimer = -1;
        this.stateFlag = false;
        this.worldFrozen = false;
        player.frame = player.actionAnims[player.currentAction].frames[0];
        // Uses posY, which holds baseY from a few lines above, plus the start frame's footOffset.
        player.groundY = player.posY + player.frame.footOffset;
        // -1 means no hit marker, so no hit spark is drawn for the player.
        player.target = -1;
        player.aiState = -1;
        if (fullReset) {
            this.continuesUsed = 0;
            this.comboBonus = 0;
        }
        // -1 makes handleDeath offer a continue or a restart at once.
        this.closeTimer = -1;
        // No level-up label is showing.
        levelUpTicks = -1;
    }

    /**
     * Builds the sound codes for the actor and the frame offsets at which they play. The first
     * table applies outside a boss wave or the actor is the player, and the second
     * table otherwise. Every first-table case sets codes. In the second table, indices other than
     * 1, 2, 3 and 4 leave codes null, so nothing is sent.
     */
    private final void loadActionSounds(Sprite actor) {
        byte[] codes = null;
        if (!this.bossWave || actor.isPlayer) {
            switch (actor.actorKind) {
                case 0:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 13;
                    codes[2] = 14;
                    // The arguments are actor, action, frame index, sound code and priority.
                    // drawActor plays the code when that frame is shown.
                    setFrameSound(actor, actor.attack5Action, 0, (byte) 1, (byte) 3);
                    setFrameSound(actor, actor.attack7Action, 0, (byte) 13, (byte) 3);
                    setFrameSound(actor, actor.dashAttackAction, 0, (byte) 1, (byte) 3);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 14, (byte) 0);
                    break;
                case 1:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 9;
                    codes[2] = 14;
                    setFrameSound(actor, actor.attack5Action, 0, (byte) 1, (byte) 3);
                    setFrameSound(actor, actor.attack7Action, 0, (byte) 1, (byte) 3);
                    setFrameSound(actor, actor.dashAttackAction, 0, (byte) 9, (byte) 3);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 14, (byte) 0);
                    break;
                case 2:
                    codes = new byte[4];
                    codes[0] = 5;
                    codes[1] = 6;
                    codes[2] = 14;
                    codes[3] = 17;
                    setFrameSound(actor, actor.attack5Action, 0, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.attack7Action, 0, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.attack7Action, 1, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.attack7Action, 1, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.dashAction, 3, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.dashAttackAction, 0, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.dashAttackAction, 1, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 14, (byte) 0);
                    break;
                case 3:
                    codes = new byte[3];
                    codes[0] = 13;
                    codes[1] = 14;
                    codes[2] = 18;
                    setFrameSound(actor, actor.attack7Action, 0, (byte) 14, (byte) 3);
                    setFrameSound(actor, actor.attack7Action, 1, (byte) 13, (byte) 3);
                    setFrameSound(actor, actor.dashAttackAction, 0, (byte) 18, (byte) 3);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 14, (byte) 0);
                    break;
                case 5:
                case 12:
                case 13:
                    codes = new byte[2];
                    codes[0] = 2;
                    codes[1] = 17;
                    // Enemy cues use priority 1 or 2, while the player's hurt cue above uses 0.
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 2, (byte) 1);
                    setFrameSound(actor, actor.deathAction, 7, (byte) 17, (byte) 2);
                    break;
                case 11:
                    codes = new byte[3];
                    codes[0] = 3;
                    codes[1] = 5;
                    codes[2] = 14;
                    setFrameSound(actor, actor.attack1Action, 0, (byte) 3, (byte) 2);
                    setFrameSound(actor, actor.attack2Action, 0, (byte) 5, (byte) 2);
                    setFrameSound(actor, actor.attack2Action, 1, (byte) 5, (byte) 2);
                    setFrameSound(actor, actor.attack2Action, 2, (byte) 5, (byte) 2);
                    setFrameSound(actor, actor.attack3Action, 0, (byte) 3, (byte) 2);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 14, (byte) 1);
                    break;
                case 14:
                    codes = new byte[4];
                    codes[0] = 1;
                    codes[1] = 2;
                    codes[2] = 4;
                    codes[3] = 17;
                    setFrameSound(actor, actor.attack1Action, 0, (byte) 4, (byte) 2);
                    setFrameSound(actor, actor.attack3Action, 0, (byte) 1, (byte) 2);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 2, (byte) 1);
                    setFrameSound(actor, actor.deathAction, 7, (byte) 17, (byte) 2);
                    break;
                default:
                    codes = new byte[1];
                    codes[0] = 14;
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 14, (byte) 1);
                    break;
            }
        } else {
            switch (actor.actorKind) {
                case 1:
                case 4:
                    codes = new byte[3];
                    codes[0] = 2;
                    codes[1] = 7;
                    codes[2] = 8;
                    // Marks every frame of each level from attack1Action up to, but not including, attack6Action.
                    for (int i = actor.attack1Action; i < actor.attack6Action; i++) {
                        for (int j = 0; j < actor.actionAnims[i].count; j++) {
                            setFrameSound(actor, (byte) i, j, (byte) 7, (byte) 2);
                        }
                    }
                    setFrameSound(actor, actor.runAction, 0, (byte) 8, (byte) 2);
                    setFrameSound(actor, actor.escapeAction, 1, (byte) 8, (byte) 2);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 2, (byte) 1);
                    setFrameSound(actor, actor.pushedAction, 0, (byte) 2, (byte) 1);
                    break;
                case 2:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 14;
                    codes[2] = 19;
                    setFrameSound(actor, actor.attack3Action, 4, (byte) 19, (byte) 2);
                    setFrameSound(actor, actor.attack4Action, 4, (byte) 1, (byte) 2);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 14, (byte) 1);
                    setFrameSound(actor, actor.deathAction, 2, (byte) 19, (byte) 2);
                    break;
                case 3:
                    codes = new byte[4];
                    codes[0] = 1;
                    codes[1] = 6;
                    codes[2] = 13;
                    codes[3] = 14;
                    setFrameSound(actor, actor.attack1Action, 0, (byte) 1, (byte) 2);
                    setFrameSound(actor, actor.attack2Action, 0, (byte) 1, (byte) 2);
                    setFrameSound(actor, actor.attack3Action, 2, (byte) 13, (byte) 2);
                    setFrameSound(actor, actor.attack4Action, 3, (byte) 6, (byte) 2);
                    setFrameSound(actor, actor.attack4Action, 6, (byte) 13, (byte) 2);
                    setFrameSound(actor, actor.attack5Action, 2, (byte) 6, (byte) 2);
                    setFrameSound(actor, actor.attack5Action, 4, (byte) 13, (byte) 2);
                    setFrameSound(actor, actor.attack5Action, 6, (byte) 6, (byte) 2);
                    setFrameSound(actor, actor.attack5Action, 8, (byte) 13, (byte) 2);
                    setFrameSound(actor, actor.attack6Action, 2, (byte) 6, (byte) 2);
                    setFrameSound(actor, actor.hurtAction, 0, (byte) 14, (byte) 1);
                    break;
                default:
                    break;
            }
        }
        if (codes != null) {
            // loadStep and runSetupStep call soundPlayer.releaseAll before loading the player's
            // codes, and load each enemy's codes in a later step.
            game.soundPlayer.loadAll(codes);
        }
    }

    /**
     * Creates the player actor. With restore, it takes the index and stats from the saved profile.
     * Without it, it uses per-index defaults and passes them to writeRecord.
     */
    private final void initPlayer(boolean restore) {
        if (restore) {
            // This must run before the Sprite is built, because the Sprite's index comes from
            // selectedIndex.
            this.selectedIndex = this.saveSlot.charIndex;
        }
        // The Sprite's kind comes from selectedIndex, which is set above when restoring.
        player = new Sprite(this.selectedIndex);
        if (restore) {
            player.level = this.saveSlot.level;
            this.expPoints = this.saveSlot.expPoints;
            this.killPoints = this.saveSlot.score;
            this.coins = this.saveSlot.coins;
            this.continuesUsed = this.saveSlot.continuesUsed;
            player.lifeStat = this.saveSlot.lifeStat;
            player.attackStat = this.saveSlot.attackStat;
            player.defenseStat = this.saveSlot.defenseStat;
            player.energyStat = this.saveSlot.energyStat;
        } else {
            // A new game starts at level 1 with no experience, no score and 10 coins.
            player.level = 1;
            this.expPoints = 0;
            this.killPoints = 0;
            this.coins = 10;
            this.continuesUsed = 0;
            // Only indices 0 to 3 have default stats. Any other index keeps whatever the Sprite
            // constructor set.
            switch (player.actorKind) {
                case 0:
                    player.lifeStat = 11;
                    player.attackStat = 3;
                    player.defenseStat = 4;
                    player.energyStat = 4;
                    break;
                case 1:
                    player.lifeStat = 8;
                    player.attackStat = 3;
                    player.defenseStat = 5;
                    player.energyStat = 6;
                    break;
                case 2:
                    player.lifeStat = 10;
                    player.attackStat = 4;
                    player.defenseStat = 3;
                    player.energyStat = 5;
                    break;
                case 3:
                    player.lifeStat = 15;
                    player.attackStat = 5;
                    player.defenseStat = 2;
                    player.energyStat = 2;
                    break;
                default:
                    break;
            }
            // Writes the fresh values into saveSlot. loadStep step 3 creates saveSlot before it
            // calls here.
            writeRecord(this.saveSlot);
        }
        // For kinds 0 to 3, the full resetBattle below raises this to 80.
        energy = 0;
        levelUpTicks = -1;
        this.comboBonus = 0;
        // Slots must be assigned before resetBattle, which takes currentAction from idleAction.
        assignActionSlots(player);
        initAttackBonuses(player);
        // The player moves 4 pixels on both axes. Enemies later take half of that.
        player.speedY = player.speedX = 4;
        player.isPlayer = true;
        // A knockback of 2 pixels per step and a hurt state of 3 ticks.
        player.knockbackStep = 2;
        player.hurtDuration = 3;
        try {
            // Indices 4 and above load no sprites or animations and skip resetBattle, so their animations
            // and frame stay unset.
            if (player.actorKind >= 4) {
                return;
            }
            loadSpritesByType(player);
            // Loads the animation file for this kind and keeps the loader's result.
            loader.loadAnimations(this.animationPaths[player.actorKind]);
            player.actionAnims = loader.animations;
            // The mirrored animations are built from the images just loaded, so loadSpritesByType
            // must run first.
            player.mirroredActionAnims = loader.buildMirroredAnimations(player.bodyImages, player.overlayImages);
            // Must follow the animation load, because resetBattle reads actionAnims and sets the frame that
            // the next two lines index into bodyWidths and bodyHeights.
            resetBattle(true);
            // Size of the start frame's body image.
            player.bodyWidth = player.bodyWidths[player.frame.imageIndex];
            player.height = player.bodyHeights[player.frame.imageIndex];
        } catch (Exception e) {
        }
    }

    /** Puts the effect into {@code count} randomly chosen free slots of the actor's ten effect slots. */
    private final void scatterActions(int count, byte action, Sprite actor) {
        int placed = 0;
        // count must not exceed the free slots, or the loop never ends. Every caller here stays
        // within ten in total.
        while (placed < count) {
            // The unsigned shift clears the sign bit, so the slot is 0 to 9.
            int slot = (random.nextInt() >>> 1) % 10;
            // An occupied slot is skipped and another one is drawn.
            if (actor.tactics[slot] == -1) {
                actor.tactics[slot] = action;
                placed++;
            }
        }
    }

    /**
     * Fills the first enemy's ten tactic slots by kind. Every listed case places exactly ten
     * tactics, for example 6 + 2 + 2, 7 + 3 or 9 + 1, so all slots end up used. Unlisted indices
     * leave all slots at -1.
     */
    private final void rollBossPattern() {

        // Allocated once and reused on later rolls.
        if (this.enemies[0].tactics == null) {
            this.enemies[0].tactics = new byte[10];
        }
        // Clearing to -1 is required, because scatterActions only writes into -1 slots, and a reused
        // array would otherwise keep old tactics.
        for (int i = 0; i < 10; i++) {
            this.enemies[0].tactics[i] = -1;
        }
        switch (this.enemies[0].actorKind) {
            // Kind 1 gets six of tactic 0, two of tactic 1 and two of tactic 5.
            case 1:
                scatterActions(6, (byte) 0, this.enemies[0]);
                scatterActions(2, (byte) 1, this.enemies[0]);
                scatterActions(2, (byte) 5, this.enemies[0]);
                break;
            case 2:
                // Stage 4 moves two slots from tactic 2 to tactic 5, giving 7 and 3 instead
                // of 9 and 1.
                if (this.stage == 4) {
                    scatterActions(7, (byte) 2, this.enemies[0]);
                    scatterActions(3, (byte) 5, this.enemies[0]);
                    break;
                } else {
                    scatterActions(9, (byte) 2, this.enemies[0]);
                    scatterActions(1, (byte) 5, this.enemies[0]);
                    break;
                }
            case 3:
                if (this.stage == 4) {
                    scatterActions(7, (byte) 1, this.enemies[0]);
                    scatterActions(3, (byte) 5, this.enemies[0]);
                    break;
                } else {
                    scatterActions(9, (byte) 1, this.enemies[0]);
                    scatterActions(1, (byte) 5, this.enemies[0]);
                    break;
                }
            case 4:
                scatterActions(6, (byte) 0, this.enemies[0]);
                scatterActions(3, (byte) 1, this.enemies[0]);
                scatterActions(1, (byte) 5, this.enemies[0]);
                break;
            default:
                break;
        }
        // Restarts at the first slot. The boss AI rolls again when tacticIndex reaches 10.
        this.enemies[0].tacticIndex = 0;
        this.enemies[0].tacticTicks = 0;
    }

    /**
     * Fills an actor's ten tactic slots from its tacticCounts for tactics 0, 1, 2 and 5. The
     * four counts together must not exceed ten. Kind 5 instead gets tactic 0 in every slot.
     */
    private final void rollEnemyPattern(Sprite actor) {
        if (actor.tactics == null) {
            actor.tactics = new byte[10];
        }
        // Reset to -1 so scatterActions sees every slot as free.
        for (int i = 0; i < 10; i++) {
            actor.tactics[i] = -1;
        }
        // Overwrites the -1 reset directly, so index 5 never goes through scatterActions.
        if (actor.actorKind == 5) {
            for (int i = 0; i < 10; i++) {
                actor.tactics[i] = 0;
            }
        } else {
            // tacticCounts is a row of the actionMix tables, chosen in initEnemies by kind and
            // level.
            scatterActions(actor.tacticCounts[0], (byte) 0, actor);
            scatterActions(actor.tacticCounts[1], (byte) 1, actor);
            scatterActions(actor.tacticCounts[2], (byte) 2, actor);
            scatterActions(actor.tacticCounts[3], (byte) 5, actor);
        }

        actor.tacticIndex = 0;
        actor.tacticTicks = 0;
    }

    /**
     * Sets up the boss in slot 0 from the previous wave's index. Any failure during setup, such
     * as a missing image or file, ends the method silently and leaves the boss only partly set up.
     */
    private final void initBoss() {
        // A fresh boss has no hurt streak.
        bossHurtTicks = 0;
        // Only slot 0 is used in a boss wave.
        enemyCount = 1;
        // An existing array is kept, even when it is longer.
        if (enemies == null) {
            enemies = new Sprite[enemyCount];
        }
        try {
            // index values 1 to 4 map to kinds 0 to 3. Any other value leaves kind at -1, which
            // no branch below handles.
            int kind = -1;
            // runSetupStep has already advanced waveIndex past the boss group, hence waveIndex -
            // 1.
            if (waves[waveIndex - 1].bossIndex == 1) {
                kind = 0;
            } else if (waves[waveIndex - 1].bossIndex == 2) {
                kind = 1;
            } else if (waves[waveIndex - 1].bossIndex == 3) {
                kind = 2;
            } else if (waves[waveIndex - 1].bossIndex == 4) {
                kind = 3;
            }
            // Kind 4 is the stage 4 form of kind 1. It shares kind 1's stats, animations and assets in
            // every switch below.
            if (kind == 1 && stage == 4) {
                kind = 4;
            }
            // The arena starts without wrapping. nextIntroLine decides it when the intro ends.
            arenaWraps = false;
            focusedEnemy = -1;
            comboHits = 0;
            if (enemies[0] == null) {
                enemies[0] = new Sprite(kind);
            } else {
                // A reused Sprite is reset before its kind changes.
                enemies[0].reset();
                enemies[0].actorKind = kind;
            }
            switch (enemies[0].actorKind) {
                case 0:
                    enemies[0].lifeStat = 30;
                    enemies[0].attackStat = 5;
                    enemies[0].defenseStat = 5;
                    break;
                case 1:
                case 4:
                    enemies[0].lifeStat = 24;
                    enemies[0].attackStat = 5;
                    enemies[0].defenseStat = 5;
                    break;
                case 2:
                    enemies[0].lifeStat = 40;
                    enemies[0].attackStat = 4;
                    enemies[0].defenseStat = 4;
                    break;
                case 3:
                    enemies[0].lifeStat = 24;
                    enemies[0].attackStat = 5;
                    enemies[0].defenseStat = 4;
                    break;
                default:
                    break;
            }
            enemies[0].lives = 0;
            // Hard mode raises the level to 12, or to 13 or 14 on stage 4.
            switch (stage) {
                case 1:
                    if (!saveSlot.hardMode) {
                        enemies[0].level = 4;
                        break;
                    }
                    enemies[0].level = 12;
                    break;
                case 2:
                    if (!saveSlot.hardMode) {
                        enemies[0].level = 6;
                        break;
                    }
                    enemies[0].level = 12;
                    break;
                case 3:
                    if (!saveSlot.hardMode) {
                        enemies[0].level = 7;
                        break;
                    }
                    enemies[0].level = 12;
                    break;
                case 4:
                    if (!saveSlot.hardMode) {
                        switch (enemies[0].actorKind) {
                            case 1:
                            case 4:
                                enemies[0].level = 12;
                                break;
                            case 2:
                                enemies[0].level = 10;
                                break;
                            case 3:
                                enemies[0].level = 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (enemies[0].actorKind != 1 && enemies[0].actorKind != 4) {
                        enemies[0].level = 13;
                        break;
                    }
                    enemies[0].level = 14;
                    break;
                case 5:
                    // Bosses in infinity mode are level 9 in either difficulty.
                    enemies[0].level = 9;
                    break;
                default:
                    break;
            }
            enemies[0].dropItem = 1;
            enemies[0].defeated = false;
            // Must follow the level assignment, because raiseStats runs one round for each level
            // above 1.
            raiseStats(enemies[0]);
            enemies[0].team = 1;
            // Kind 0 starts at x = screenWidth, and the other kinds at 100.
            if (enemies[0].actorKind == 0) {
                enemies[0].baseX = screenWidth;
            } else {
                enemies[0].baseX = 100;
            }
            enemies[0].restY = 0;
            enemies[0].y = enemies[0].restY;
            // Half the player's speed: a player speed of 4 gives 2.
            enemies[0].speedX = player.speedX >> 1;
            enemies[0].speedY = player.speedY >> 1;
            enemies[0].moveDirection = 0;
            enemies[0].facingSide = 4;
            enemies[0].doubleTapWindow = 2;
            enemies[0].posX = enemies[0].baseX;
            enemies[0].posY = enemies[0].baseY;
            enemies[0].actionTick = 0;
            enemies[0].isPlayer = false;
            // fullLife = 2 * lifeStat + 2 * level. For kind 0 on stage 1 in normal mode this is 2 * 30
            // + 2 * 4 = 68.
            enemies[0].fullLife = (enemies[0].lifeStat << 1) + (enemies[0].level << 1);
            enemies[0].life = enemies[0].fullLife;
            enemies[0].target = -1;
            enemies[0].firstImageIndex = 0;
            // The boss stays hurt for 5 ticks, against 3 ticks for wave enemies.
            enemies[0].hurtDuration = 5;
            enemies[0].knockbackStep = 2;
            // Unlike wave enemies, every boss gives a fixed experience reward of 8.
            enemies[0].expReward = 8;
            switch (enemies[0].actorKind) {
                case 1:
                case 4:
                    {
                        // Body images of kinds 1 and 4, loaded from the boss folder.
                        String[] names = {"ff_boss_5-1", "ff_boss_5-2", "ff_boss_5-3"};
                        enemies[0].bodyImages = new Image[3];
                        for (int n = 0; n < 3; n++) {
                            enemies[0].bodyImages[n] = loadImagePath("boss/", names[n]);
                        }
                        String[] effectNames = {"ff_boss_5a", "ff_boss_5b", "ff_boss_5c", "ff_boss_5d", "ff_boss_5e",
                                "ff_boss_5-hit", "ff_eff_boss_5-at1", "ff_eff_boss_5-at3", "ff_eff_boss_5-hit",
                                "ff_boss_5-2", "ff_boss_5-3"};
                        enemies[0].overlayImages = new Image[11];
                        for (int n = 0; n < 11; n++) {
                            // Overlay slots 9 and 10 reuse body images 1 and 2 instead of loading
                            // them again.
                            if (n == 9) {
                                enemies[0].overlayImages[n] = enemies[0].bodyImages[1];
                            } else if (n == 10) {
                                enemies[0].overlayImages[n] = enemies[0].bodyImages[2];
                            } else {
                                enemies[0].overlayImages[n] = loadImagePath("boss/", effectNames[n]);
                            }
                        }
                        // Kinds 1 and 4 share one animation file.
                        loader.loadAnimations("/boss-5_lgt.cif");
                        enemies[0].actionAnims = loader.animations;
                        enemies[0].idleAction = 0;
                        enemies[0].walkAction = 1;
                        enemies[0].attack1Action = 2;
                        enemies[0].attack2Action = 3;
                        enemies[0].runAction = 4;
                        enemies[0].escapeAction = 5;
                        enemies[0].hurtAction = 6;
                        enemies[0].pushedAction = 7;
                        enemies[0].attackBonuses = new byte[2];
                        enemies[0].attackBonuses[0] = 2;
                        enemies[0].attackBonuses[1] = 1;
                        // Attack ranges before the anchor shift further down. A new array is built
                        // on each call.
                        int[] ranges = {20, 80};
                        enemies[0].attackRanges = ranges;
                        // Fills the ten tactic slots for this kind and stage.
                        rollBossPattern();
                        break;
                    }
                case 2:
                    {
                        String[] names = {"ff_boss_3-1", "ff_boss_3-at-2", "ff_boss_3-at-3"};
                        enemies[0].bodyImages = new Image[3];
                        for (int n = 0; n < 3; n++) {
                            enemies[0].bodyImages[n] = loadImagePath("boss/", names[n]);
                        }
                        String[] effectNames = {"ff_boss_3-1a", "ff_boss_3-at", "ff_boss_3-at-1", "ff_boss_3-hit",
                                "ff_eff_boss_3-at", "ff_eff_boss_3-at-1", "ff_eff_boss_3-at-4", "ff_boss_3-at-2",
                                "ff_boss_3-at-3", "ff_eff_boss_3-down", "ff_eff_boss_3-down2"};
                        enemies[0].overlayImages = new Image[11];
                        for (int n = 0; n < 11; n++) {
                            // Overlay slots 7 and 8 reuse body images 1 and 2. Slot 6 is left null
                            // and gets width 0 further down.
                            if (n == 7) {
                                enemies[0].overlayImages[n] = enemies[0].bodyImages[1];
                            } else if (n == 8) {
                                enemies[0].overlayImages[n] = enemies[0].bodyImages[2];
                            } else if (n != 6) {
                                enemies[0].overlayImages[n] = loadImagePath("boss/", effectNames[n]);
                            }
                        }
                        loader.loadAnimations("/boss-3.cif");
                        enemies[0].actionAnims = loader.animations;
                        enemies[0].idleAction = 0;
                        enemies[0].attack1Action = 1;
                        enemies[0].attack2Action = 2;
                        enemies[0].attack3Action = 3;
                        enemies[0].attack4Action = 4;
                        enemies[0].hurtAction = 5;
                        enemies[0].deathAction = 6;
                        enemies[0].attackBonuses = new byte[4];
                        enemies[0].attackBonuses[0] = 0;
                        enemies[0].attackBonuses[1] = 2;
                        enemies[0].attackBonuses[2] = 3;
                        enemies[0].attackBonuses[3] = 2;
                        int[] ranges = {50, 40};
                        enemies[0].attackRanges = ranges;
                        rollBossPattern();
                        break;
                    }
                case 3:
                    {
                        String[] names = {"ff_boss_4-1", "ff_boss_4-2a", "ff_boss_4-2b", "ff_boss_4-3", "ff_boss_4-4",
                                "ff_boss_4-hit", "ff_eff_boss_4-2b_2"};
                        enemies[0].bodyImages = new Image[7];
                        for (int n = 0; n < 7; n++) {
                            // Body slot 3 is left null, so its width and height stay 0.
                            if (n != 3) {
                                enemies[0].bodyImages[n] = loadImagePath("boss/", names[n]);
                            }
                        }
                        String[] effectNames = {"ff_eff_boss_4-1a", "ff_eff_boss_4-1b", "ff_eff_boss_4-1c", "ff_eff_boss_4-1d",
                                "ff_eff_boss_4-2b_1", "ff_eff_boss_4-2b_2", "ff_eff_boss_4-3b", "ff_boss_4-2b",
                                "ff_boss_4-4", "ff_eff_boss_4-3a", "ff_eff_boss_4-5a", "ff_eff_boss_4-5b"};
                        enemies[0].overlayImages = new Image[12];
                        for (int n = 0; n < 12; n++) {
                            // Only overlay slots 0 to 5 and 8 are filled. Slot 5 reuses body image
                            // 6 and slot 8 reuses body image 4.
                            if (n != 6 && n != 7 && n != 9 && n != 10 && n != 11) {
                                if (n == 5) {
                                    enemies[0].overlayImages[n] = enemies[0].bodyImages[6];
                                } else if (n == 7) {
                                    enemies[0].overlayImages[n] = enemies[0].bodyImages[2];
                                } else if (n == 8) {
                                    enemies[0].overlayImages[n] = enemies[0].bodyImages[4];
                                } else {
                                    enemies[0].overlayImages[n] = loadImagePath("boss/", effectNames[n]);
                                }
                            }
                        }
                        loader.loadAnimations("/boss-4.cif");
                        enemies[0].actionAnims = loader.animations;
                        enemies[0].idleAction = 0;
                        enemies[0].attack1Action = 1;
                        enemies[0].attack2Action = 2;
                        enemies[0].attack3Action = 3;
                        enemies[0].attack4Action = 4;
                        enemies[0].attack5Action = 5;
                        enemies[0].attack6Action = 6;
                        enemies[0].hurtAction = 7;
                        enemies[0].attackBonuses = new byte[6];
                        enemies[0].attackBonuses[0] = 0;
                        enemies[0].attackBonuses[1] = 0;
                        enemies[0].attackBonuses[2] = 3;
                        enemies[0].attackBonuses[3] = 2;
                        enemies[0].attackBonuses[4] = 1;
                        enemies[0].attackBonuses[5] = 1;
                        // Adds 17 to the duration of the last frame of this boss's attack2Action.
                        enemies[0].actionAnims[enemies[0].attack2Action].frames[enemies[0].actionAnims[enemies[0].attack2Action].count - 1].duration += 17;
                        int[] ranges = {80, 40, 50, 20};
                        enemies[0].attackRanges = ranges;
                        rollBossPattern();
                        break;
                    }
                default:
                    break;
            }
            // The boss starts in its idle action, on the first frame of the unmirrored set.
            enemies[0].currentAction = enemies[0].idleAction;
            enemies[0].frame = enemies[0].actionAnims[enemies[0].currentAction].frames[0];
            // Each non-zero range is shifted by the idle frame's anchorX, and zero entries stay
            // zero. For example, {20, 80} with anchorX 10 becomes {30, 90}. The ranges arrays are
            // new literals on each call, so the shift does not build up across calls.
            for (int n = 0; n < enemies[0].attackRanges.length; n++) {
                if (enemies[0].attackRanges[n] != 0) {
                    enemies[0].attackRanges[n] += enemies[0].frame.anchorX;
                }
            }
            // The width and height tables follow the image arrays, and null slots keep 0.
            int imageCount = enemies[0].bodyImages.length;
            enemies[0].bodyWidths = new int[imageCount];
            enemies[0].bodyHeights = new int[imageCount];
            for (int n = 0; n < imageCount; n++) {
                if (enemies[0].bodyImages[n] != null) {
                    enemies[0].bodyWidths[n] = enemies[0].bodyImages[n].getWidth();
                    enemies[0].bodyHeights[n] = enemies[0].bodyImages[n].getHeight();
                }
            }
            int effectCount = enemies[0].overlayImages.length;
            enemies[0].overlayWidths = new int[effectCount];
            enemies[0].overlayHeights = new int[effectCount];
            for (int n = 0; n < effectCount; n++) {
                if (enemies[0].overlayImages[n] != null) {
                    enemies[0].overlayWidths[n] = enemies[0].overlayImages[n].getWidth();
                    enemies[0].overlayHeights[n] = enemies[0].overlayImages[n].getHeight();
                }
            }
            // Size of the idle frame's body image, used for the placement below.
            enemies[0].bodyWidth = enemies[0].bodyWidths[enemies[0].frame.imageIndex];
            enemies[0].height = enemies[0].bodyHeights[enemies[0].frame.imageIndex];
            // The boss is placed so that its bottom edge sits on panelTop.
            enemies[0].baseY = panelTop - enemies[0].height;
            enemies[0].posY = panelTop - enemies[0].height;
            // groundY is posY plus the frame's footOffset, the same relation that setIdle keeps.
            enemies[0].groundY = enemies[0].posY + enemies[0].frame.footOffset;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /** 每升一级随机提升两项属性，每项上限为 20 */
    private final void raiseStats(Sprite sprite) {
        int raised = 0;
        // Level 1 gets no rounds, and each higher level adds one.
        for (int lv = 1; lv < sprite.level; lv++) {
            // skipped picks the stat that misses this round: 0 skips life, 1 skips attack and 2
            // skips defense. For example, level 4 runs three rounds with six raises, fewer where a
            // stat is already at 20.
            int skipped = (random.nextInt() >>> 1) % 3;
            if (skipped != 0 && sprite.lifeStat < 20) {
                sprite.lifeStat++;
            }
            if (skipped != 1 && sprite.attackStat < 20) {
                sprite.attackStat++;
            }
            if (skipped != 2 && sprite.defenseStat < 20) {
                sprite.defenseStat++;
            }
        }
    }

    /**
     * Builds the enemies of group waveIndex. Per-cell stats, tactics and action slots come first,
     * then the images and animations, which enemies of one kind share.
     */
    private final void initEnemies() {
        // One kind for each cell of the group.
        int[] kinds = new int[waves[waveIndex].count];
        for (int n = 0; n < kinds.length; n++) {
            // Enemy kinds start at 4, so enemyBaseStats and enemyImageCounts are indexed by kind - 4.
            kinds[n] = waves[waveIndex].cells[n].kind + 4;
        }
        // The array only grows. A smaller group reuses it, and enemyCount marks the part in use.
        if (enemies == null) {
            enemies = new Sprite[kinds.length];
        } else if (kinds.length > enemyCount) {
            enemies = new Sprite[kinds.length];
        }
        enemyCount = kinds.length;
        focusedEnemy = -1;
        comboHits = 0;
        for (int n = 0; n < enemyCount; n++) {
            if (enemies[n] == null) {
                enemies[n] = new Sprite(kinds[n]);
            } else {
                enemies[n].reset();
                enemies[n].actorKind = kinds[n];
            }
            // spawnIndex ties the enemy to its cell, and handleDeath reads that cell for the
            // respawn y.
            enemies[n].spawnIndex = n;
            // A cell's lifeCount of 3 gives lives 2, so handleDeath respawns the enemy twice.
            enemies[n].lives = (byte) (waves[waveIndex].cells[n].lifeCount - 1);
            if (saveSlot.hardMode) {
                // Hard mode sets every wave enemy to level 10.
                enemies[n].level = 10;
            } else {
                enemies[n].level = waves[waveIndex].cells[n].level;
            }
            enemies[n].dropItem = waves[waveIndex].cells[n].dropItem;
            enemies[n].spawnDelay = waves[waveIndex].cells[n].spawnDelay;
            enemies[n].defeated = false;
            enemies[n].lifeStat = enemyBaseStats[enemies[n].actorKind - 4][0];
            enemies[n].attackStat = enemyBaseStats[enemies[n].actorKind - 4][1];
            enemies[n].defenseStat = enemyBaseStats[enemies[n].actorKind - 4][2];
            raiseStats(enemies[n]);
            // Picks aiState 0 or 1 at random.
            chooseBehavior(enemies[n]);
            switch (kinds[n]) {
                case 6:
                case 12:
                    // The row follows the cell's level, even in hard mode. Levels above 10 use the
                    // last row, and level n uses row n - 1.
                    if (waves[waveIndex].cells[n].level > 10) {
                        enemies[n].tacticCounts = actionMixKind6[9];
                        break;
                    }
                    enemies[n].tacticCounts = actionMixKind6[waves[waveIndex].cells[n].level - 1];
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                    if (waves[waveIndex].cells[n].level > 10) {
                        enemies[n].tacticCounts = actionMixKind7[9];
                        break;
                    }
                    enemies[n].tacticCounts = actionMixKind7[waves[waveIndex].cells[n].level - 1];
                    break;
                case 11:
                case 14:
                    if (waves[waveIndex].cells[n].level > 10) {
                        enemies[n].tacticCounts = actionMixKind11[9];
                        break;
                    }
                    enemies[n].tacticCounts = actionMixKind11[waves[waveIndex].cells[n].level - 1];
                    break;
                default:
                    break;
            }
            // Bonuses, tactics and action slots depend only on the kind and on the row chosen
            // above.
            initAttackBonuses(enemies[n]);
            rollEnemyPattern(enemies[n]);
            assignActionSlots(enemies[n]);
            enemies[n].baseX = waves[waveIndex].cells[n].x;
            enemies[n].baseY = waves[waveIndex].cells[n].y;
            // Kinds 14, 12 and 5 hover above the ground line. Other kinds keep their current
            // restY.
            if (enemies[n].actorKind == 14) {
                enemies[n].restY = -10;
            } else if (enemies[n].actorKind == 12 || enemies[n].actorKind == 5) {
                enemies[n].restY = -20;
            }
            enemies[n].y = enemies[n].restY;
            enemies[n].speedX = player.speedX >> 1;
            enemies[n].speedY = player.speedY >> 1;
            enemies[n].moveDirection = 0;
            // Wave enemies start facing 3, toward smaller x, so their frames come from the
            // mirrored set.
            enemies[n].facingSide = 3;
            enemies[n].doubleTapWindow = 2;
            enemies[n].posX = enemies[n].baseX;
            enemies[n].posY = enemies[n].baseY;
            enemies[n].actionTick = 0;
            enemies[n].currentAction = enemies[n].idleAction;
            enemies[n].isPlayer = false;
            // Same formula as for the boss: lifeStat 5 at level 3, for example, gives 16.
            enemies[n].fullLife = (enemies[n].lifeStat << 1) + (enemies[n].level << 1);
            // Kind 5 has 1 life, so any single hit brings it down.
            if (enemies[n].actorKind == 5) {
                enemies[n].fullLife = 1;
            }
            enemies[n].life = enemies[n].fullLife;
            enemies[n].target = -1;
            enemies[n].firstImageIndex = 0;
            // firstImageIndex is the number of images that belong to all lower kinds. For kind 6 it is
            // enemyImageCounts[0] + enemyImageCounts[1].
            for (int k = 0; k < enemies[n].actorKind - 4; k++) {
                enemies[n].firstImageIndex += enemyImageCounts[k];
            }
            enemies[n].hurtDuration = 3;
            enemies[n].knockbackStep = 2;
            // -1 lets the enemy attack as soon as it is in position.
            enemies[n].attackCooldown = -1;
            enemies[n].invulnerableTicks = -1;
            // Experience reward and drop level for each kind. Kinds without a case get drop level
            // 0.
            switch (enemies[n].actorKind) {
                case 6:
                    enemies[n].expReward = 6;
                    enemies[n].dropLevel = 2;
                    break;
                case 7:
                    enemies[n].expReward = 4;
                    enemies[n].dropLevel = 1;
                    break;
                case 8:
                    enemies[n].expReward = 4;
                    enemies[n].dropLevel = 2;
                    break;
                case 9:
                    enemies[n].expReward = 6;
                    enemies[n].dropLevel = 1;
                    break;
                case 10:
                    enemies[n].expReward = 9;
                    enemies[n].dropLevel = 3;
                    break;
                case 11:
                    enemies[n].expReward = 12;
                    enemies[n].dropLevel = 3;
                    break;
                case 12:
                    enemies[n].expReward = 20;
                    enemies[n].dropLevel = 3;
                    break;
                case 13:
                    enemies[n].expReward = 8;
                    enemies[n].dropLevel = 2;
                    break;
                case 14:
                    enemies[n].expReward = 10;
                    enemies[n].dropLevel = 2;
                    break;
                default:
                    enemies[n].dropLevel = 0;
                    break;
            }
        }
        try {
            int loaded = 0;
            int shared = 0;
            for (int n = 0; n < enemyCount; n++) {
                int found = 0;
                int sourceIndex = -1;
                // Enemies of the same kind share the loaded animation data
                for (int m = 0; m < n; m++) {
                    if (enemies[n].actorKind == enemies[m].actorKind) {
                        found = 1;
                        sourceIndex = m;
                        break;
                    }
                }
                // Body images are loaded first, so the mirrored animations below can be built from
                // them.
                loadEnemyImages(enemies[n]);
                if (found == 0) {
                    if (loader == null) {
                        loader = new LevelLoader();
                    }
                    // Loaded once for each kind. The rest of the group reuses the result in the
                    // else branch.
                    loader.loadAnimations(animationPaths[enemies[n].actorKind]);
                    enemies[n].actionAnims = loader.animations;
                    enemies[n].mirroredActionAnims = loader.buildMirroredAnimations(enemies[n].bodyImages, enemies[n].overlayImages);
                    // Frame image indices are rebased by firstImageIndex so that they index this
                    // kind's own image array. This happens only for the first sprite of a kind.
                    // Sprites that share these arrays must not subtract again.
                    for (int a = 0; a < enemies[n].actionAnims.length; a++) {
                        for (int fr = 0; fr < enemies[n].actionAnims[a].count; fr++) {
                            enemies[n].actionAnims[a].frames[fr].imageIndex -= enemies[n].firstImageIndex;
                            enemies[n].mirroredActionAnims[a].frames[fr].imageIndex -= enemies[n].firstImageIndex;
                        }
                    }
                } else {
                    // Same arrays as the first enemy of this kind, already rebased.
                    enemies[n].actionAnims = enemies[sourceIndex].actionAnims;
                    enemies[n].mirroredActionAnims = enemies[sourceIndex].mirroredActionAnims;
                }
                // Needs actionAnims, because it scans the frames for the overlay images they use.
                loadEnemySprites(enemies[n]);
                // The start frame comes from the mirrored set when facing 3.
                if (enemies[n].facingSide == 3) {
                    enemies[n].frame = enemies[n].mirroredActionAnims[enemies[n].currentAction].frames[0];
                } else {
                    enemies[n].frame = enemies[n].actionAnims[enemies[n].currentAction].frames[0];
                }
                // frame.image is already rebased, so it indexes this sprite's own width and
                // height tables.
                enemies[n].bodyWidth = enemies[n].bodyWidths[enemies[n].frame.imageIndex];
                enemies[n].height = enemies[n].bodyHeights[enemies[n].frame.imageIndex];
                enemies[n].groundY = enemies[n].posY + enemies[n].frame.footOffset;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws a 40 x 22 black box holding the level-up text, with its top 7 pixels above y.
     */
    private final void drawLevelUp(int x, int y) {
        int left = x;
        int top = y - 7;
        graphics.setColor(0);
        graphics.fillRect(left, top, 40, 22);
        game.drawAlignedText(graphics, "升级", left + 1, top + 1, 0, 16777215, anchor);
        graphics.setClip(cameraX, borderHeight << 2, screenWidth, 146);
        // The wide clip set last is the one that later drawing gets.
        graphics.setClip(0, 0, 1000, 1000);
    }

    private final void drawStageEnd() {
        graphics.setColor(0);
        // Blanks a 176-pixel band that starts 30 pixels above twice borderHeight.
        graphics.setClip(cameraX, 2 * borderHeight - 30, screenWidth, 176);
        graphics.fillRect(cameraX, 2 * borderHeight - 30, screenWidth, 176);
        // The player stays visible over the black band.
        drawActor(player);
        graphics.setColor(16777215);
        // Anchor 33 is HCENTER | BOTTOM, which centres the text on the view.
        graphics.drawString("本关结束", cameraX + (screenWidth >> 1), 2 * borderHeight + 73, 33);
        // With closeTimer starting at 0, the exit happens on the twelfth call, when the value
        // tested is 11.
        if (closeTimer++ > 10) {
            if (stage == 5) {
                // At stage 5 the record is handed to the canvas before the assets are released.
                game.slot = saveSlot;
            }
            // Drops all images and stage data before returning to the title.
            releaseAll();
            game.showMenuScene(false);
            game.returnToTitle();
        }
    }

    private final void drawFadeOut() {
        // Grows by a fifth of 146 per step: heights 0, 29, 58, 87, 116 and 146.
        int fadeHeight = 146 * fadeStep / 5;
        graphics.setColor(0);
        graphics.fillRect(cameraX, screenHeight - fadeHeight, screenWidth, fadeHeight);
        if (++fadeStep >= 6) {
            // Both paths save first. A level-up leads to the stat screen, and otherwise the
            // results screen opens.
            if (levelUpEndsStage) {
                writeRecord(saveSlot);
                game.openStatAllocation(player);
                game.showMenuScene(true);
            } else {
                writeRecord(saveSlot);
                // Clears the camera translation before the results screen draws.
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                game.showMenuScene(true);
                game.openStageResults(saveSlot);
            }
            // Set back to 5, so any further call draws the full cover.
            fadeStep = 5;
        }
    }

    /**
     * Phase 123 frame. It draws the player and the boss in depth order and plays the boss's exit,
     * and once bossExitStep passes 5 it chooses between the fade out and the go mark.
     */
    private final void updateStageClear() {
        drawBackground();
        sortDrawOrder();
        // Two entries in a boss wave: the player and the boss.
        for (int n = 0; n < enemyCount + 1; n++) {
            if (drawOrder[n] == 0) {
                updateActor(player);
                if (levelUpTicks > -1) {
                    // The label moves by 4 - levelUpTicks each frame: up 4, 3, 2, 1, 0, then down
                    // 1, 2, 3. After eight frames it sits 4 px higher, and then the offset resets.
                    levelUpOffset -= 3 - (levelUpTicks - 1);
                    if (player.facingSide == 4) {
                        drawLevelUp(player.baseX, player.baseY + player.y + levelUpOffset);
                    } else {
                        drawLevelUp(player.baseX - player.bodyWidth, player.baseY + player.y + levelUpOffset);
                    }
                    if (++levelUpTicks == 8) {
                        levelUpTicks = 0;
                        levelUpOffset = 0;
                        // On stages 4 and 5 against boss kinds 0, 2 or 3, three bounces end the
                        // label and open the stat screen.
                        if ((stage == 4 || stage == 5)
                                && (enemies[0].actorKind == 0 || enemies[0].actorKind == 2 || enemies[0].actorKind == 3)
                                && ++levelUpBounces >= 3) {
                            levelUpTicks = -1;
                            levelUpBlink = false;
                            blinkCounter = 0;
                            levelUpInvulnerable = false;
                            levelUpShowing = false;
                            game.openStatAllocation(player);
                            game.showMenuScene(false);
                            return;
                        }
                    }
                }
            } else {
                // The boss leaves the screen with its own exit animation
                switch (enemies[0].actorKind) {
                    case 1:
                    case 4:
                        if (bossExitStep == 0) {
                            setIdle(enemies[0]);
                            // Kinds 1 and 4 loop their escape action.
                            changeAction(enemies[0], enemies[0].escapeAction);
                            enemies[0].currentAction = enemies[0].escapeAction;
                            enemies[0].actionTick = 0;
                            bossExitStep = 1;
                        }
                        drawActor(enemies[0]);
                        if (enemies[0].actionTick >= enemies[0].actionAnims[enemies[0].currentAction].count) {
                            enemies[0].actionTick = 0;
                        }
                        // Counting starts once the boss is past the view's right edge.
                        if (enemies[0].posX > cameraX + screenWidth) {
                            bossExitStep++;
                        }
                        break;
                    case 2:
                        if (bossExitStep == 0) {
                            setIdle(enemies[0]);
                            // Kind 2 plays its death action once and holds the last frame.
                            changeAction(enemies[0], enemies[0].deathAction);
                            enemies[0].currentAction = enemies[0].deathAction;
                            enemies[0].actionTick = 0;
                            bossExitStep = 1;
                        }
                        if (enemies[0].actionTick >= enemies[0].actionAnims[enemies[0].currentAction].count) {
                            enemies[0].actionTick = enemies[0].actionAnims[enemies[0].currentAction].count - 1;
                            bossExitStep++;
                        }
                        drawActor(enemies[0]);
                        break;
                    case 3:
                        if (bossExitStep == 0) {
                            setIdle(enemies[0]);
                            // Kind 3 reuses attack2Action and moves 8 pixels to the right per
                            // frame.
                            changeAction(enemies[0], enemies[0].attack2Action);
                            enemies[0].currentAction = enemies[0].attack2Action;
                            enemies[0].actionTick = 0;
                            bossExitStep = 1;
                        }
                        enemies[0].posX += 8;
                        // Held at frame 7 after eight ticks, and the step count advances.
                        if (enemies[0].actionTick >= 8) {
                            enemies[0].actionTick = 7;
                            bossExitStep++;
                        }
                        drawActor(enemies[0]);
                        break;
                    default:
                        break;
                }
            }
        }
        // bossExitStep starts at 1, so the boss stays five more frames after its exit condition before
        // the stage is resolved.
        if (bossExitStep > 5) {
            // In story mode only kind 1 ends the stage directly. Otherwise, stage 4 ends directly
            // only for kind 4, and other stages always end. All remaining cases set battleOver
            // instead.
            if (infinityMode) {
                if (enemies[0].actorKind == 1) {
                    startFadeOut();
                } else {
                    battleOver = true;
                }
            } else if (stage != 4) {
                startFadeOut();
            } else if (enemies[0].actorKind == 4) {
                startFadeOut();
            } else {
                battleOver = true;
            }
        }
        if (battleOver && !levelUpShowing) {
            drawGoMark();
        }
    }

    private final void drawOutroDialogue() {
        // While panelStep is below 5 the panel grows. From 5 on, the text is drawn or a pending
        // dismissal is handled.
        int preBottomY = panelStep;
        if (preBottomY < 5) { // 黑底由下方展開
            graphics.setColor(0);
            // For five frames the panel grows by a fifth of panelHeight each: panelHeight 60 gives
            // heights 0, 12, 24, 36 and 48.
            graphics.fillRect(cameraX, screenHeight -
                              (panelHeight * preBottomY / 5),
                              screenWidth,
                              panelHeight * preBottomY / 5);
            panelStep++;
        } else if (outroDismissed) {
            outroDismissed = false;
            startFadeOut();
            return;
        } else {
            // The header strip starts 15 above panelTop; the text clip starts at panelTop + 7 so
            // scrolled lines never cover the header.
            graphics.setClip(cameraX, panelTop - 15, screenWidth, panelHeight + 15);
            graphics.setColor(0);
            graphics.fillRect(cameraX, panelTop - 15, screenWidth, panelHeight + 15);
            graphics.setClip(cameraX, panelTop + 7, screenWidth, panelHeight - 13);
            // textScroll is the scroll offset; the value drawWrappedText returns is kept in
            // textBottom and checked against the bottom margin.
            textBottom = GameScreen.game.
                        drawWrappedText(graphics, dialogueText, cameraX + 5,
                                        panelTop + 8 + textScroll, 0xFFFFFF,
                                        anchor, false, graphics.getFont());
            // Even scriptLine shows the name for enemies[0], odd the name for player.
            if ((scriptLine & 1) == 0)
                GameScreen.game.
                drawAlignedText(graphics, villainNames[enemies[0].actorKind],
                                cameraX + 5, panelTop + 1 - 15, 0, 0xFF, anchor);
            else
                GameScreen.game.
                drawAlignedText(graphics, heroNames[player.actorKind], cameraX + 5,
                                panelTop + 1 - 15, 0, 0xFF, anchor);
            // Counts drawn frames. A scroll frame takes the increment back.
            panelStep++;
            if (textBottom > screenHeight - 6) {
                GameScreen.game.
                drawAlignedText(graphics, "\u6309\u4e0b\u952e", cameraX + (screenWidth >> 1),
                                screenHeight - 1, 0, 0xFF, 33);
                if (scrollRequested) {
                    // Scrolls 1 pixel when only 1 is left, else 2, and undoes this frame's panelStep
                    // increment.
                    if (textBottom - (screenHeight - 6) < 2)
                        textScroll--;
                    else
                        textScroll -= 2;
                    panelStep--;
                }
            } else
                GameScreen.game.
                drawAlignedText(graphics, "\u6309\u786e\u5b9a\u952e", cameraX + (screenWidth >> 1),
                                screenHeight - 1, 0, 0xFF, 33);
        }
        // A pause request closes the menu scene and opens the pause menu, whatever state the panel
        // is in.
        if (pauseMenuRequested) {
            GameScreen.game.showMenuScene(false);
            GameScreen.game.openPauseMenu(player);
            pauseMenuRequested = false;
        }
    }

    private final void drawIntroDialogue() {
        int preBottomY = panelStep;
        if (preBottomY < 5) { // 黑底由下方展開
            // On the first grow-in frame, bosses of kinds 1 and 4 play sound 8 at priority 2.
            if (((preBottomY == 0) && (enemies[0].actorKind == 1 || enemies[0].actorKind == 4)) &&
                    GameScreen.game.soundPlayer.trySelect((byte) 8, (byte) 2))
                GameScreen.game.soundPlayer.playCurrent();
            graphics.setColor(0);
            graphics.fillRect(cameraX, screenHeight -
                              (panelHeight * preBottomY / 5),
                              screenWidth,
                              panelHeight * preBottomY / 5);
            panelStep++;
        } else {
            // An empty line is skipped at once, without drawing.
            if (dialogueText.length() < 1) {
                nextIntroLine();
                return;
            }
            graphics.setClip(cameraX, panelTop - 15, screenWidth, panelHeight + 15);
            graphics.setColor(0);
            graphics.fillRect(cameraX, panelTop - 15, screenWidth, panelHeight + 15);
            graphics.setClip(cameraX, panelTop + 7, screenWidth, panelHeight - 13);
            textBottom = GameScreen.game.
                        drawWrappedText(graphics, dialogueText, cameraX + 5,
                                        panelTop + 8 + textScroll, 0xFFFFFF,
                                        anchor, false, graphics.getFont());
            if ((scriptLine & 1) == 0)
                GameScreen.game.
                drawAlignedText(graphics, villainNames[enemies[0].actorKind],
                                cameraX + 5, panelTop + 1 - 15, 0, 0xFF, anchor);
            else
                GameScreen.game.
                drawAlignedText(graphics, heroNames[player.actorKind], cameraX + 5,
                                panelTop + 1 - 15, 0, 0xFF, anchor);
            panelStep++;
            if (textBottom > screenHeight - 6) {
                GameScreen.game.
                drawAlignedText(graphics, "\u6309\u4e0b\u952e", cameraX + (screenWidth >> 1),
                                screenHeight - 1, 0, 0xFF, 33);
                if (scrollRequested) {
                    if (textBottom - (screenHeight - 6) < 2)
                        textScroll--;
                    else
                        textScroll -= 2;
                    panelStep--;
                }
            } else
                GameScreen.game.
                drawAlignedText(graphics, "\u6309\u786e\u5b9a\u952e", cameraX + (screenWidth >> 1),
                                screenHeight - 1, 0, 0xFF, 33);
            // FIRE moves on to the next line only after the current line has been drawn at least
            // once.
            if (nextLineRequested) {
                nextIntroLine();
                nextLineRequested = false;
                return;
            }
        }
        if (pauseMenuRequested) {
            GameScreen.game.showMenuScene(false);
            GameScreen.game.openPauseMenu(player);
            pauseMenuRequested = false;
        }
    }

    // 分步載入關卡資源，每次呼叫處理一步
    private final void loadStep() throws Exception {
        System.gc();
        // loadingStep is raised before the switch, so the first call runs step 1 and the gauge grows
        // a tenth per call; step 4 has no case and only advances the gauge.
        drawGauge(++loadingStep, 0, screenHeight - 5);
        switch (loadingStep) {
        case 1:
            // Two and a half screens: a 176-pixel screen gives 440.
            arenaWidth = screenWidth * 5 >> 1;
            arenaWraps = false;
            bossWave = false;
            // Each load starts at the first group, with no boss.
            waveIndex = 0;
            // Stage 0 matches no case and leaves stageBackground as it was.
            switch (stage) {
            case 1:
                stageBackground = loadPngImage("bg/stage_02_1");
                break;
            case 2:
                stageBackground = loadPngImage("bg/stage_03_1");
                break;
            case 3:
                stageBackground = loadPngImage("bg/stage_04_1");
                break;
            case 4:
            case 5:
                stageBackground = loadPngImage("bg/stage_05_1");
                break;
            }
            break;
        case 2:
            // Screens taller than the 146-pixel play area get a tiled border of half the extra
            // height: 176 tall gives borderHeight 15.
            if (screenHeight > 146) {
                borderTile = loadPngImage("bg/bg");
                borderHeight = (screenHeight - 146) >> 1;
            }
            // The go mark, drawn once a group is cleared.
            goMarkImage = loadPngImage("bg/goMark");
            goMarkFrame = 0;
            if (loader == null)
                loader = new LevelLoader();
            break;
        case 3:
            // A missing record is created and named by mode. In infinity mode the name includes
            // selectedIndex.
            if (saveSlot == null)
                if (stage == 5)
                    saveSlot = new SaveSlot("infinity_" + selectedIndex);
                else
                    saveSlot = new SaveSlot("normal");
            else {
                // An existing saveSlot supplies selectedIndex before the name is built, so the infinity
                // slot is named after its saved last stage.
                selectedIndex = saveSlot.charIndex;
                if (stage == 5)
                    saveSlot.name = "infinity_" + selectedIndex;
                else
                    saveSlot.name = "normal";
            }
            // Runs only once saveSlot exists, in the same step.
            if (playerInitPending) {
                // Built here rather than earlier, because initPlayer writes the default stats into
                // saveSlot.
                initPlayer(restoreFromSave);
                playerInitPending = false;
            }
            break;
        case 5:
            // Drops all sounds, then loads the player's sounds.
            GameScreen.game.soundPlayer.releaseAll();
            loadActionSounds(player);
            break;
        case 6:
            // Reads the stage's groups, then builds the enemies of group 0.
            loader.loadStage(stage);
            waves = loader.waves;
            initEnemies();
            break;
        case 7:
            // Enemy sounds come after their animations exist, because loadActionSounds marks
            // animation frames.
            for (int idx = 0; idx < enemyCount; idx++)
                loadActionSounds(enemies[idx]);
            break;
        case 8:
            hitSparkImage = loadPngImage("hitToEnemy_01");
            lifePotionImage = loadPngImage("potion");
            energyPotionImage = loadPngImage("potion_sp");
            energyBarImage = loadPngImage("energy_bar");
            leftSoftKeyImage = loadPngImage("soft_l");
            rightSoftKeyImage = loadPngImage("soft_r1");
            break;
        case 9:
            // One key per actor with the player first, matching sortDrawOrder.
            drawKeys = new int[enemyCount + 1];
            drawKeys[0] = player.groundY;
            for (int idx = 0; idx < enemyCount; idx++)
                drawKeys[idx + 1] = enemies[idx].groundY;
            drawOrder = new int[enemyCount + 1];
            for (int idx = 0; idx < enemyCount + 1; idx++)
                drawOrder[idx] = idx;
            // No group has been cleared yet.
            battleOver = false;
            break;
        case 10:
            System.gc();
            // Step 10 is the last one and sets phase to 100.
            phase = 100;
            break;
        }
    }

    private final void drawComboCounter() {
        // Capped so the count stays at two digits.
        if (comboHits > 99) comboHits = 99;
        // A 57 x 22 box, 66 pixels in from the view's right edge and 37 pixels above the bottom.
        graphics.setClip(cameraX + screenWidth - 66, screenHeight - 37, 57, 22);
        graphics.setColor(0);
        graphics.fillRect(cameraX + screenWidth - 66, screenHeight - 37, 57, 22);
        graphics.setColor(0xffffff);
        graphics.drawString(comboHits + " " + comboText,
                            cameraX + screenWidth - 9, screenHeight - 37 + 1,
                            Graphics.TOP | Graphics.RIGHT);
        // Restores a clip that covers the whole view.
        graphics.setClip(cameraX, 0, screenWidth, screenHeight);
    }

    private final void drawStatusBars() {
        graphics.setClip(0, 350, 1000, 200);
        int barX = cameraX + 2;
        // Every row below hangs from this y. Sums such as 150 + 1 + 20 - 5 + 2 + 10 + 10 + 5 add
        // 193.
        int barY = 2 * borderHeight + 2;
        graphics.setColor(0x1F1F7F);
        graphics.drawRect(barX + 11 + 100 - 10, barY + 150 + 1 + 20 - 5 + 2 + 10 + 10 + 5, 70, 5);
        graphics.fillRect(barX + 82 + 100 - 10, barY + 150 + 2 + 20 - 5 + 2 + 10 + 10 + 5, 1, 4);
        graphics.drawRect(barX + 11 + 100 - 10, barY + 150 + 1 + 20 - 5 + 2 + 10 + 10 + 5, 58, 7);
        // The frame colour comes first, then the filled parts, then the life and energy contents.
        graphics.setColor(0x1F7FFF);
        graphics.fillRect(barX + 12 + 100 - 10, barY + 2 + 150 + 20 - 5 + 2 + 10 + 10 + 5, 69, 4);
        graphics.fillRect(barX + 81 + 100 - 10, barY + 3 + 150 + 20 - 5 + 2 + 10 + 10 + 5, 1, 2);
        graphics.fillRect(barX + 12 + 100 - 10, barY + 6 + 150 + 20 - 5 + 2 + 10 + 10 + 5, 57, 2);

        barX += 13;
        barY += 3;
        // The bar is life as a share of fullLife, scaled to 67 pixels.
        int barLength = player.life * (67) / (player.fullLife);
        // A living player never shows an empty bar: life 1 of fullLife 100 rounds to 0 and is
        // drawn 2 wide.
        if ((barLength == 0) && (player.life > 0)) barLength = 2;
        graphics.setColor(0);
        // The black 67-pixel track is drawn first, then the white life part over it.
        graphics.fillRect(barX + 100 - 10, barY + 150 + 20 - 5 + 2 + 10 + 10 + 5, 67, 2);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(barX + 100 - 10, barY + 150 + 20 - 5 + 2 + 10 + 10 + 5, barLength, 2);

        barY += 3;
        // Eight segments 7 pixels apart, lit green up to energyBars.
        for (int idx = 0; idx < 8; idx++) {
            if (idx < energyBars)
                graphics.setColor(0x00FF00);
            else
                graphics.setColor(0);
            graphics.drawLine(barX + 100 - 10, barY + 150 + 20 - 5 + 2 + 10 + 10 + 5,
                              barX + 5 + 100 - 10, barY + 150 + 20 - 5 + 2 + 10 + 10 + 5);
            // Each segment is 6 pixels long, with a 1-pixel gap.
            barX += 7;
        }

        barX = cameraX + 2;
        barY = 2 * borderHeight + 2;
        // The image is drawn last, over the segments.
        graphics.drawImage(energyBarImage, barX + 100 - 10,
                           barY + 150 + 20 - 5 + 2 + 10 + 10 + 5, anchor);
    }

    /**
     * Draws a frame, a black track and the share of life left in yellow, filled from the right
     * edge.
     */
    private final void drawHealthBar(Sprite character, int x, int y,
                                     int width, int height) {
        graphics.setColor(0x1F81FF);
        graphics.fillRect(x, y + 1, width - 2, height - 2);
        graphics.drawRect(x + 1, y, width - 4 - 1, height - 1);
        // Inset by 1 on the left and top, so the track is 4 pixels narrower and 2 pixels shorter
        // than the frame.
        x += 1;
        y += 1;
        width -= 4;
        height -= 2;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        // Width 50 leaves 46 inside; life 30 of fullLife 60 fills 23, and a living sprite that
        // rounds to 0 gets 2.
        int newWidth = (character.life * width) / character.fullLife;
        if (newWidth == 0)
            if (character.life > 0)
                newWidth = 2;
        graphics.setColor(0xFFFF00); // 血量圖寬 填充色=yellow
        // Anchored at the right end, so the bar shrinks toward the right.
        graphics.fillRect(x + width - newWidth, y, newWidth, height);
    }

    /**
     * Value is in tenths of screenWidth and the line is two pixels thick: 3 on a 240-wide screen
     * draws 72.
     */
    private final void drawGauge(int tenths, int x, int y) {
        graphics.setColor(0xFF);
        for (int idx = 0; idx < 2; idx++) {
            int lineY = y + idx;
            graphics.drawLine(x, lineY,
                              x + screenWidth * tenths / 10, lineY);
        }
    }

    private final void drawLoadingScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The text sits at a fixed x of 5 and y of 293.
        GameScreen.game.drawAlignedText(graphics, "\u8f7d\u5165\u4e2d", 5,
                                        293, 0, 0xFFFFFF, anchor);
    }

    // 分步準備下一組敵人，每次呼叫處理一步
    private final void runSetupStep() {
        System.gc();
        // setupStep is the step counter here: it is raised after the switch, so the first call runs
        // case 0 and step n draws a gauge of n tenths; steps with no case only move the gauge.
        switch (setupStep) {
        case 0:
            // The camera is read back from the translation that startWaveSetup set.
            cameraX = -graphics.getTranslateX();
            graphics.setColor(0);
            graphics.fillRect(cameraX, screenHeight - 9, screenWidth, 9);
            GameScreen.game.drawAlignedText(graphics, "\u8f7d\u5165\u4e2d", cameraX + 5,
                                            295, 0, 0xFFFFFF, anchor);
            // Limits drawing to the 146-pixel play band for the rest of the setup.
            graphics.setClip(cameraX, borderHeight << 1, screenWidth, 146);
            // The group's index chooses which setup runs at step 5; waveIndex then points at the
            // next group.
            bossWave = (waves[waveIndex].bossIndex != 0);
            waveIndex++;
            break;
        case 2:
            // A partial reset: position and state go back, while life and energy stay.
            resetBattle(false);
            GameScreen.game.soundPlayer.releaseAll();
            loadActionSounds(player);
            break;
        case 4:
            // The old group's images go before the new group loads.
            releaseEnemyImages();
            break;
        case 5:
            if (bossWave) initBoss();
            else initEnemies();
            break;
        case 6:
            // Sounds need the animation frames that step 5 loaded.
            for (int idx = 0; idx < enemyCount; idx++)
                loadActionSounds(enemies[idx]);
            break;
        case 7:
            drawKeys = new int[enemyCount + 1];
            drawKeys[0] = player.groundY;
            for (int idx = 0; idx < enemyCount; idx++)
                drawKeys[idx + 1] = enemies[idx].groundY;
            drawOrder = new int[enemyCount + 1];
            for (int idx = 0; idx < enemyCount + 1; idx++)
                drawOrder[idx] = idx;
            break;
        case 10:
            //用来初始化游戏边界值
            arenaWidth = screenWidth * 5 / 2;
            arenaWraps = false;
            System.gc();
            // The player starts the new group standing.
            setIdle(player);
            // Ends setup with the same phase the stage transition ends with.
            phase = STATE_PLAYING;
            break;
        }
        drawGauge(setupStep, cameraX, screenHeight - 2);
        setupStep++;
    }

    private final void drawGoMark() {
        // Player x relative to the view's left edge.
        int beginX = player.posX - cameraX;
        // Walking past the right edge of the view starts the setup of the next group.
        if (beginX > screenWidth) {
            startWaveSetup();
            return;
        }
        // x moves out by goMarkFrame squared, 0, 1, 4, 9, repeating every four frames; anchor 24
        // is TOP|RIGHT.
        graphics.drawImage(goMarkImage,
                           cameraX + screenWidth - 10 +
                           goMarkFrame * goMarkFrame,
                           (borderHeight << 1) + 10, 24);
        goMarkFrame++;
        if (goMarkFrame > 3) goMarkFrame = 0;
    }

    private final void drawStageTransition() {
        drawBackground();
        sortDrawOrder();
        // Actors keep being updated during the slide: the player through updateActor and a boss
        // through updateBoss.
        for (int idx = 0; idx < enemyCount + 1; idx++)
            if (drawOrder[idx] == 0)
                updateActor(player);
            else if (bossWave)
                updateBoss();
            else
                updateActor(enemies[drawOrder[idx] - 1]);
        // Pixel widths of the stage names, indexed by stage 0..5; the band starts 4 pixels
        // left of that width from the right edge.
        int[] stageNameWidths = {82, 89, 113, 101, 91, 63};
        // Start of the stripes. For example, screenWidth 176 at stage 1 gives 176 - 93 = 83.
        int bandStartX = screenWidth - (stageNameWidths[stage] + 4);
        // Frames 1 to 10 slide the view, frames 11 to 20 lower the band, and then play starts.
        slideTimer++;
        if (slideTimer <= 10) { // from timer= 0-10
            // Moves the view back by slideStep on each of the first ten frames.
            graphics.translate(slideStep, 0);
            graphics.setColor(0);
            int bandTop = (borderHeight << 1) + 50;
            int oldTransX = graphics.getTranslateX();
            // Covers the 96-pixel band at the view's current left edge.
            graphics.fillRect(-oldTransX, bandTop,
                              screenWidth, 96);
            // The stripes and the stage name appear from frame 5.
            if (slideTimer >= 5) {
                graphics.setColor(0x2A1FAA);
                for (int idx = 0; idx < 18; idx++)
                    graphics.drawLine(-oldTransX +
                                      bandStartX - idx,
                                      (bandTop + 5) +
                                      idx, -oldTransX + screenWidth,
                                      (bandTop + 5) +
                                      idx);
                // Anchor 24 is TOP | RIGHT, so the name ends 8 pixels before the view's right
                // edge.
                GameScreen.game.
                drawAlignedText(graphics, stageNames[stage],
                                screenWidth - oldTransX - 8,
                                bandTop + 6, 0,
                                0xFFFFFF, 24);
            }
        } else {
            if (slideTimer <= 10 + 10) { // from timer= 10-20
                int oldTransX = graphics.getTranslateX();
                int bandTop =
                    (borderHeight << 1) + 50 + 96 * (slideTimer - 10) / 10;
                int bandHeight = 96 - 96 * (slideTimer - 10) / 10;
                // Any translation left over from the slide is cancelled.
                if (oldTransX != 0) graphics.translate(-oldTransX, 0);
                graphics.setColor(0);
                graphics.fillRect(0, bandTop,
                                  screenWidth, bandHeight);
                graphics.setColor(0x2A1FAA);
                for (int idx = 0; idx < 15; idx++)
                    graphics.drawLine(bandStartX - 15 - idx,
                                      (bandTop + 5) +
                                      idx, screenWidth,
                                      (bandTop + 5) +
                                      idx);
                GameScreen.game.
                drawAlignedText(graphics, stageNames[stage],
                                bandStartX -
                                15, bandTop +
                                6, 0, 0xFFFFFF, anchor);
                graphics.setClip(0, screenHeight - 1, screenWidth,
                                 borderHeight + 1);
                if (screenHeight > 146) {
                    // Tiles are 43 pixels wide, so this count covers the width plus one spare
                    // tile.
                    int columns = screenWidth / 43 + 1;
                    int rows = (borderHeight >> 4) + 1;
                    for (int column = 0; column < columns; column++)
                        for (int row = 0; row < rows; row++)
                            graphics.drawImage(borderTile, column * 43,
                                               borderHeight + screenHeight -
                                               (row << 4), 36);
                }
                // Restores the 146-pixel play area clip, which starts at twice borderHeight.
                graphics.setClip(0, borderHeight << 1, screenWidth, 146);
            } else
                phase = STATE_PLAYING;
        }
    }

    /**
     * AI of boss kind 3. It backs off when the player comes close, attacks by tactic when on the
     * same row, and otherwise moves toward the player with attack1Action or attack2Action.
     */
    private final void updateBoss3Ai() {
        int bossX = 0;
        int gapX = 0;
        int heroX = 0;
        // Both positions use the frame's anchorX rather than the raw posX.
        bossX = enemies[0].posX + enemies[0].frame.anchorX;
        int enemyLeftEdge;
        heroX = player.posX + player.frame.anchorX;
        // While the player's facingSide is 4, its edge is pushed out by its speedX.
        if (player.facingSide == 4) heroX += player.speedX;
        if (enemies[0].currentAction == enemies[0].idleAction) {
            // Within a quarter of speedX of the player the enemy backs off with attack2Action;
            // bossMoveX is the distance the attack2Action move later takes off posX in eleventh
            // parts.
            if ((gapX = bossX - heroX) <=
                (enemies[0].speedX) >> 2) {
                bossMoveX = bossX -
                            (heroX + (enemies[0].speedX << 1));
                bossMoveY = enemies[0].groundY - player.groundY;
                bossMoveY += random.nextInt() % 5;
                changeAction(enemies[0], enemies[0].attack2Action);
                enemies[0].currentAction = enemies[0].attack2Action;
                enemies[0].actionTick = 0;
                enemies[0].attackCooldown = -2;
            } else if (abs(enemies[0].groundY -
                                player.groundY) < 4) {
                // An tactics entry of 5 picks an attack at random; any other entry names the
                // attack, reading attackRanges one below it and starting the action two above it.
                if (enemies[0].tactics[enemies[0].tacticIndex] == 5) {
                    // Shifting out the sign bit first keeps the remainder in 0..3, so actId is
                    // 1..4 and attackRanges[i] stays within its first four entries.
                    byte i = (byte)((random.nextInt() >>> 1) % 4);
                    int j = enemies[0].attackRanges[i]; // max distance
                    byte actId = (byte)(1 + i);
                    if (abs(gapX) <= j && enemies[0].attackCooldown == -1 &&
                            (enemies[0].currentAction == enemies[0].idleAction)) {
                        changeAction(enemies[0], actId);
                        enemies[0].currentAction = actId;
                        enemies[0].actionTick = 0;
                        enemies[0].attackCooldown = -2;
                    }
                } else {
                    int j = enemies[0].attackRanges[enemies[0].tactics[enemies[0].
                             tacticIndex] - 1];
                    if (abs(gapX) <= j && enemies[0].attackCooldown == -1 &&
                            (enemies[0].currentAction == enemies[0].idleAction)) {
                        byte action = (byte)(enemies[0].tactics[enemies[0].
                                tacticIndex] + 2);
                        changeAction(enemies[0], action);
                        enemies[0].currentAction = action;
                        enemies[0].actionTick = 0;
                        enemies[0].attackCooldown = -2;
                    }
                }
            }
        }
        // A new action starts only when attackCooldown is -1 and the sprite is in idleAction; every start
        // resets actionTick to 0 and attackCooldown to -2.
        if ((enemies[0].attackCooldown == -1) &&
                (enemies[0].currentAction == enemies[0].idleAction)) {
            byte actionCode;
            if (enemies[0].tactics[enemies[0].tacticIndex] == 5) {
                // Tactic 5 makes a random move of 20 to 39 pixels on each axis, with either sign.
                bossMoveX = random.nextInt() % 20;
                bossMoveX += bossMoveX >= 0 ? 20 : -20;
                bossMoveY = random.nextInt() % 20;
                bossMoveY += bossMoveY >= 0 ? 20 : -20;
                actionCode = enemies[0].attack2Action;
            } else {
                // The target stops speedX short of the player.
                bossMoveX = bossX - enemies[0].speedX - heroX;
                bossMoveY = enemies[0].groundY - player.groundY;
                // Within two screen widths across and 292 of groundY difference the enemy
                // uses attack1Action; beyond that it uses attack2Action.
                if (bossMoveX <= screenWidth * 2 && bossMoveY <= 146 * 2) {
                    actionCode = enemies[0].attack1Action;
                    bossMoveX += random.nextInt() % 5;
                    bossMoveY += random.nextInt() % 5;
                } else {
                    actionCode = enemies[0].attack2Action;
                    int jitterX = 0, jitterY = 0;
                    // The horizontal jitter is 5 to 10 pixels.
                    jitterX = 5 + (random.nextInt() >>> 1) % 6;
                    jitterY = random.nextInt() % 2 == 0 ?
                                       5 + (random.nextInt() >>> 1) % 6 :
                                       -5 - (random.nextInt() >>> 1) % 6;
                    bossMoveX += jitterX;
                    bossMoveY += jitterY;
                }
            }
            changeAction(enemies[0], actionCode);
            enemies[0].currentAction = actionCode;
            enemies[0].actionTick = 0;
            enemies[0].attackCooldown = -2;
        }
        if (enemies[0].currentAction == enemies[0].attack1Action) {
            // attack1Action spreads the move over actionTick 1..5 in fifths; integer division drops the
            // remainder, so bossMoveX 23 moves 4 per frame, 20 in all.
            if (enemies[0].actionTick > 0 && enemies[0].actionTick < 6) {
                enemies[0].posX -= bossMoveX / 5;
                // posY and groundY take the same step so the two stay in step.
                enemies[0].posY -= bossMoveY / 5;
                enemies[0].groundY -= bossMoveY / 5;
            }
        } else if (enemies[0].currentAction == enemies[0].attack2Action) {
            if (enemies[0].actionTick > 0 && enemies[0].actionTick < 12) {
                // attack2Action spreads the move over ticks 1 to 11 in elevenths.
                enemies[0].posX -= bossMoveX / 11;
                enemies[0].posY -= bossMoveY / 11;
                enemies[0].groundY -= bossMoveY / 11;
            }
        }
        // From 0 it counts up to attackCooldownTicks, then returns to -1 so the next action may start.
        if (enemies[0].attackCooldown > -1)
            if (++enemies[0].attackCooldown >= enemies[0].attackCooldownTicks)
                enemies[0].attackCooldown = -1;
        //AI 動作控制變換
        if (++enemies[0].tacticTicks >= 30) {
            // After all ten tactics have run, the pattern is rolled again.
            enemies[0].tacticIndex++;
            enemies[0].tacticTicks = 0;
            if (enemies[0].tacticIndex == 10)rollBossPattern();
        }
    }

    /**
     * AI of boss kind 2. It has the same shape as updateBoss3Ai, with a shorter reach and moves
     * taken in quarters and eighths.
     */
    private final void updateBoss2Ai() {
        int bossX = 0;
        int gapX = 0;
        int heroX = 0;
        bossX = enemies[0].posX + enemies[0].frame.anchorX;
        int enemyLeftEdge;
        heroX = player.posX + player.frame.anchorX;
        if (player.facingSide == 4) heroX += player.speedX;
        if (enemies[0].currentAction == enemies[0].idleAction) {
            if ((gapX = bossX - heroX) <=
                (enemies[0].speedX) >> 2) {
                bossMoveX = bossX -
                            (heroX + (enemies[0].speedX << 1));
                bossMoveY = enemies[0].groundY - player.groundY;
                bossMoveY += random.nextInt() % 5;
                changeAction(enemies[0], enemies[0].attack2Action);
                enemies[0].currentAction = enemies[0].attack2Action;
                enemies[0].actionTick = 0;
                enemies[0].attackCooldown = -2;
            } else if (abs(enemies[0].groundY -
                                player.groundY) < 4) {
                // Here a 5 always uses attackRanges[0] and action 2; other entries read attackRanges two
                // below and add attack1Action to form the action.
                if (enemies[0].tactics[enemies[0].tacticIndex] == 5) {
                    int i = 0;
                    int j = enemies[0].attackRanges[i]; // max distance
                    // Here tactic 5 always means action 2, within attackRanges[0].
                    int actId = i + 2;
                    if (abs(gapX) <= j && enemies[0].attackCooldown == -1 &&
                            (enemies[0].currentAction == enemies[0].idleAction)) {
                        changeAction(enemies[0], (byte)actId);
                        enemies[0].currentAction = (byte)actId;
                        enemies[0].actionTick = 0;
                        enemies[0].attackCooldown = -2;
                    }
                } else {
                    int j = enemies[0].attackRanges[enemies[0].tactics[enemies[0].
                             tacticIndex] - 2];
                    if (abs(gapX) <= j && enemies[0].attackCooldown == -1 &&
                            (enemies[0].currentAction == enemies[0].idleAction)) {
                        byte action = (byte)(enemies[0].tactics[enemies[0].
                                tacticIndex] + enemies[0].attack1Action);
                        changeAction(enemies[0], action);
                        enemies[0].currentAction = action;
                        enemies[0].actionTick = 0;
                        enemies[0].attackCooldown = -2;
                    }
                }
            }
        }
        if ((enemies[0].attackCooldown == -1) &&
                (enemies[0].currentAction == enemies[0].idleAction)) {
            byte actionCode;
            if (enemies[0].tactics[enemies[0].tacticIndex] == 5) {
                bossMoveX = random.nextInt() % 20;
                bossMoveX += bossMoveX >= 0 ? 20 : -20;
                bossMoveY = random.nextInt() % 20;
                bossMoveY += bossMoveY >= 0 ? 20 : -20;
                actionCode = enemies[0].attack2Action;
            } else {
                // No speedX margin here, unlike updateBoss3Ai.
                bossMoveX = bossX - heroX;
                bossMoveY = enemies[0].groundY - player.groundY;
                // This routine closes in only within half a screen width and 73 of groundY
                // difference, a quarter of the other routine's range.
                if (bossMoveX <= screenWidth >> 1 && bossMoveY <= 146 / 2) {
                    actionCode = enemies[0].attack1Action;
                    bossMoveX += random.nextInt() % 5;
                    bossMoveY += random.nextInt() % 5;
                } else {
                    actionCode = enemies[0].attack2Action;
                    int jitterX = 0, jitterY = 0;
                    // Each axis gets 5 to 10 pixels of jitter with a random sign.
                    if (random.nextInt() % 2 == 0)
                        jitterX = 5 + (random.nextInt() >>> 1) % 6;
                    else
                        jitterX = -5 - (random.nextInt() >>> 1) % 6;
                    if (random.nextInt() % 2 == 0)
                        jitterY = 5 + (random.nextInt() >>> 1) % 6;
                    else
                        jitterY = -5 - (random.nextInt() >>> 1) % 6;
                    bossMoveX += jitterX;
                    bossMoveY += jitterY;
                }
            }
            changeAction(enemies[0], actionCode);
            enemies[0].currentAction = actionCode;
            enemies[0].actionTick = 0;
            enemies[0].attackCooldown = -2;
        }
        if (enemies[0].currentAction == enemies[0].attack1Action) {
            // attack1Action moves over actionTick 1..3 in quarters; shifts round toward negative infinity, so
            // bossMoveX -5 moves -2 per frame, not -1.
            if (enemies[0].actionTick > 0 && enemies[0].actionTick <  4) {
                enemies[0].posX -= bossMoveX >> 2;
                enemies[0].posY -= bossMoveY >> 2;
                enemies[0].groundY -= bossMoveY >> 2;
            }
        } else if (enemies[0].currentAction == enemies[0].attack2Action) {
            // attack2Action moves over actionTick 1..7 in eighths, with the same rounding.
            if (enemies[0].actionTick > 0 && enemies[0].actionTick < 8) {
                enemies[0].posX -= bossMoveX >> 3;
                enemies[0].posY -= bossMoveY >> 3;
                enemies[0].groundY -= bossMoveY >> 3;
            }
        }
        if (enemies[0].attackCooldown > -1)
            if (++enemies[0].attackCooldown >= enemies[0].attackCooldownTicks)
                enemies[0].attackCooldown = -1;
        //AI 動作控制變換
        if (++enemies[0].tacticTicks >= 30) {
            enemies[0].tacticIndex++;
            enemies[0].tacticTicks = 0;
            if (enemies[0].tacticIndex == 10)rollBossPattern();
        }
    }

   /**
    * The parameter is ignored and the gap is recomputed. A gap within one speedY counts as aligned,
    * since another step could overshoot.
    */
   private final void steerTowardTarget(int unused) {
      int gap = this.enemies[0].groundY - this.player.groundY;
      if (this.abs(gap) > this.enemies[0].speedY) {
         if (gap > 0) {
            // moveDirection 1 lowers groundY and 2 raises it (see updateBoss).
            if (this.enemies[0].moveDirection != 1) {
               this.startWalk(this.enemies[0], (byte) 1);
               return;
            }
         } else if (gap < 0) {
            if (this.enemies[0].moveDirection != 2) {
               this.startWalk(this.enemies[0], (byte) 2);
               return;
            }
         }
      } else {
         // A matched row lets updateBoss1Ai go on to the horizontal check or to an attack.
         this.enemies[0].inRow = true;
         if (this.enemies[0].currentAction != this.enemies[0].idleAction) {
            this.setIdle(this.enemies[0]);
         }
      }
   }

   /**
    * Horizontal part of the AI for boss kinds 1 and 4. The current tactic's range decides whether
    * the boss escapes, stops, runs or walks, and delta is the boss x minus the player x.
    */
   private final void adjustApproach(int delta) {
      int trigger;
      // A tactic past the end of the range table leaves the boss idle.
      if (this.enemies[0].tactics[this.enemies[0].tacticIndex] < this.enemies[0].attackRanges.length) {
         if ((trigger = this.enemies[0].attackRanges[this.enemies[0].tactics[this.enemies[0].tacticIndex]]) > 0) {
            // The boss is at or to the left of the player's edge, so it plays escapeAction.
            if (delta <= 0) {
               if (this.enemies[0].currentAction != this.enemies[0].escapeAction) {
                  this.changeAction(this.enemies[0], this.enemies[0].escapeAction);
                  this.enemies[0].currentAction = this.enemies[0].escapeAction;
                  this.enemies[0].actionTick = 0;
               }
            } else if (this.abs(delta) < trigger) {
               this.enemies[0].inRangeX = true;
               if (this.enemies[0].currentAction != this.enemies[0].idleAction) {
                  this.setIdle(this.enemies[0]);
               }
            } else if (this.abs(delta) > this.screenWidth) {
               if (this.enemies[0].currentAction != this.enemies[0].runAction) {
                  this.changeAction(this.enemies[0], this.enemies[0].runAction);
                  this.enemies[0].currentAction = this.enemies[0].runAction;
                  this.enemies[0].actionTick = 0;
               }
            } else if (this.enemies[0].moveDirection != 3) {
               this.startWalk(this.enemies[0], (byte) 3);
            }
         } else {
            // A range of 0 counts as in range at once.
            this.enemies[0].inRangeX = true;
            if (this.enemies[0].moveDirection == 3) {
               this.setIdle(this.enemies[0]);
            }
         }
      } else if (this.enemies[0].currentAction != this.enemies[0].idleAction) {
         this.setIdle(this.enemies[0]);
      }
   }

   /**
    * AI of boss kinds 1 and 4. Tactic 5 waits for the current action to end and then escapes,
    * while the other tactics line up the row and the distance before attacking.
    */
   private final void updateBoss1Ai() {
      int enemyX = this.enemies[0].posX + this.enemies[0].frame.anchorX;
      int playerX = this.player.posX + this.player.frame.anchorX;
      if (this.player.facingSide == 4) {
         // When the player faces 4 the distance is measured from the player's far edge, adding
         // bodyWidth.
         playerX += this.player.bodyWidth;
      }
      // Tactic 5 only waits for the current animation to finish. Both in-range flags are then set,
      // so the escape below can start.
      if (this.enemies[0].tactics[this.enemies[0].tacticIndex] == 5) {
         if (this.enemies[0].actionTick >= this.enemies[0].actionAnims[this.enemies[0].currentAction].count) {
            if (this.enemies[0].currentAction != this.enemies[0].idleAction) {
               this.setIdle(this.enemies[0]);
            }
            this.enemies[0].inRangeX = true;
            this.enemies[0].inRow = true;
            // Starts the cooldown count after an attack.
            if (this.enemies[0].attackCooldown == -2) {
               this.enemies[0].attackCooldown = 0;
            }
         }
      } else if (this.enemies[0].currentAction == this.enemies[0].idleAction || this.enemies[0].currentAction == this.enemies[0].walkAction) {
         // Both flags are worked out again on every tick while the boss is idle or walking.
         this.enemies[0].inRangeX = false;
         this.enemies[0].inRow = false;
         // aiState 1 closes the horizontal gap first. Other modes match depth first. Each
         // second axis is only checked once the first is aligned.
         if (this.enemies[0].aiState == 1) {
            this.adjustApproach(enemyX - playerX);
            if (this.enemies[0].inRangeX) {
               this.steerTowardTarget(this.enemies[0].groundY - this.player.groundY);
            }
         } else {
            this.steerTowardTarget(this.enemies[0].groundY - this.player.groundY);
            if (this.enemies[0].inRow) {
               this.adjustApproach(enemyX - playerX);
            }
         }
      }
      if (this.enemies[0].inRangeX && this.enemies[0].inRow && this.enemies[0].attackCooldown == -1 && this.enemies[0].currentAction == this.enemies[0].idleAction) {
         // Tactics 0 and 1 map to attack1Action and attack2Action by offset.
         byte attackAction = (byte) (this.enemies[0].tactics[this.enemies[0].tacticIndex] + this.enemies[0].attack1Action);
         if (this.enemies[0].tactics[this.enemies[0].tacticIndex] == 5) {
            attackAction = this.enemies[0].escapeAction;
         }
         this.changeAction(this.enemies[0], attackAction);
         this.enemies[0].currentAction = attackAction;
         this.enemies[0].actionTick = 0;
         this.enemies[0].attackCooldown = -2;
      }
      // attackCooldown has three states. -1 means ready, -2 means an attack is playing, and 0 and up
      // counts toward attackCooldownTicks. This line only advances the counting state, and returns it
      // to ready when the count reaches attackCooldownTicks.
      if (this.enemies[0].attackCooldown > -1 && ++this.enemies[0].attackCooldown >= this.enemies[0].attackCooldownTicks) {
         this.enemies[0].attackCooldown = -1;
      }
      // The pattern advances every 30 ticks. Reaching index 10 calls rollBossPattern.
      if (++this.enemies[0].tacticTicks >= 30) {
         this.enemies[0].tacticIndex++;
         this.enemies[0].tacticTicks = 0;
         if (this.enemies[0].tacticIndex == 10) {
            this.rollBossPattern();
         }
      }
   }

   /**
    * Per-frame update of the boss in slot 0. It moves the boss, ends actions and applies hurt
    * pushes and death, then draws the boss, checks its hits and draws edge arrows.
    */
   private final void updateBoss() {
      // A frozen frame only redraws enemy 0. The AI, hitSparkY and hit checks all wait.
      if (this.worldFrozen) {
         this.drawActor(this.enemies[0]);
         return;
      }
      // Kind 0 skips this block and is only drawn and checked.
      switch (this.enemies[0].actorKind) {
case 1:
case 2:
case 3:
case 4:
         // Any action other than hurt or pushed clears the hurt streak.
         if (this.enemies[0].currentAction != this.enemies[0].hurtAction && this.enemies[0].currentAction != this.enemies[0].pushedAction) {
            this.bossHurtTicks = 0;
            // A waiting freeze starts once the boss is idle or walking.
            if (this.freezePending && (this.enemies[0].currentAction == this.enemies[0].idleAction || this.enemies[0].currentAction == this.enemies[0].walkAction)) {
               this.freezePending = false;
               this.worldFrozen = true;
            }
            if (this.enemies[0].currentAction == this.enemies[0].walkAction) {
               // Same walk moves as in updateActor.
               switch (this.enemies[0].moveDirection) {
case 1:
                  this.enemies[0].baseY -= this.enemies[0].speedY;
                  this.enemies[0].posY -= this.enemies[0].speedY;
                  this.enemies[0].groundY -= this.enemies[0].speedY;
                  break;
case 2:
                  this.enemies[0].baseY += this.enemies[0].speedY;
                  this.enemies[0].posY += this.enemies[0].speedY;
                  this.enemies[0].groundY += this.enemies[0].speedY;
                  break;
case 3:
                  this.enemies[0].baseX -= this.enemies[0].speedX;
                  this.enemies[0].posX -= this.enemies[0].speedX;
                  this.enemies[0].walkOffsetX -= this.enemies[0].speedX;
                  break;
case 4:
                  this.enemies[0].baseX += this.enemies[0].speedX;
                  this.enemies[0].posX += this.enemies[0].speedX;
                  this.enemies[0].walkOffsetX += this.enemies[0].speedX;
                  break;
                  
               }
            }
            // When an action ends: idle loops, walking picks a new behavior, and anything else
            // returns to idle and starts the cooldown.
            if (this.enemies[0].actionTick >= this.enemies[0].actionAnims[this.enemies[0].currentAction].count) {
               if (this.enemies[0].currentAction == this.enemies[0].idleAction) {
                  this.changeAction(this.enemies[0], this.enemies[0].currentAction);
                  this.enemies[0].actionTick = 0;
               } else if (this.enemies[0].currentAction == this.enemies[0].walkAction) {
                  this.chooseBehavior(this.enemies[0]);
               } else {
                  this.setIdle(this.enemies[0]);
                  if (this.enemies[0].attackCooldown == -2) {
                     this.enemies[0].attackCooldown = 0;
                  }
               }
            }
            break;
         }
         if (this.enemies[0].currentAction == this.enemies[0].hurtAction) {
            int offset = 0;
            // hitReaction 0 pushes twice knockbackStep only within the first 2 * hurtDuration ticks.
            // Levels 1-2 push knockbackStep and levels 3-4 push double. Other levels give no push.
            switch (this.enemies[0].hitReaction) {
case 0:
               if (this.enemies[0].actionTick <= this.enemies[0].hurtDuration << 1) {
                  offset = this.enemies[0].knockbackStep << 1;
               }
               break;
case 1:
case 2:
               offset = this.enemies[0].knockbackStep;
               break;
case 3:
case 4:
               offset = this.enemies[0].knockbackStep << 1;
               break;
               
            }
            this.enemies[0].baseX += offset;
            this.enemies[0].posX += offset;
         } else if (this.enemies[0].currentAction == this.enemies[0].pushedAction) {
            // pushedAction slides the boss by knockbackStep on each tick.
            this.enemies[0].baseX += this.enemies[0].knockbackStep;
            this.enemies[0].posX += this.enemies[0].knockbackStep;
         }
         // A beaten boss gives experience, score and the grade, and then the outro opens.
         if (this.enemies[0].life <= 0) {
            this.gainExperience(this.enemies[0].level);
            this.updateScore(true, this.enemies[0]);
            this.updateScore(false, this.enemies[0]);
            this.showDialogue();
         } else if (this.enemies[0].actionTick >= this.enemies[0].hurtDuration) {
            this.setIdle(this.enemies[0]);
            if (this.enemies[0].attackCooldown == -2) {
               this.enemies[0].attackCooldown = 0;
            }
         }
         // bossHurtTicks counts ticks spent hurt or pushed, since normal states reset it. From the 5th
         // such tick, every 5th tick has a 30% escape chance. The >>> 1 makes the random value
         // non-negative, so % 100 falls in 0..99.
         if (++this.bossHurtTicks >= 5 && this.bossHurtTicks % 5 == 0 && (this.random.nextInt() >>> 1) % 100 < 30) {
            switch (this.enemies[0].actorKind) {
case 1:
            case 4:
               if (this.enemies[0].currentAction != this.enemies[0].escapeAction) {
                  this.changeAction(this.enemies[0], this.enemies[0].escapeAction);
                  this.enemies[0].currentAction = this.enemies[0].escapeAction;
                  this.enemies[0].actionTick = 0;
               }
               break;
case 2:
case 3:
               // Kinds 2 and 3 escape with attack2Action toward a point half a screen to the right
               // of the player.
               this.bossMoveX = this.player.posX + (this.screenWidth >> 1);
               // nextInt() % n can be negative, so the offset spans both sides of bossMoveX.
               // With screenWidth 176 it falls in -87..87.
               this.bossMoveY = this.random.nextInt() % (this.screenWidth >> 1);
               this.changeAction(this.enemies[0], this.enemies[0].attack2Action);
               this.enemies[0].currentAction = this.enemies[0].attack2Action;
               this.enemies[0].actionTick = 0;
               break;
               
            }
         }
         break;
         
      }
      this.drawActor(this.enemies[0]);
      this.updateAgainstTargets(this.enemies[0]);
      // Edge arrows are drawn only for a living boss of a kind other than 0, and only while it
      // faces 4.
      if (this.enemies[0].actorKind != 0 && this.enemies[0].life > 0) {
         if (this.enemies[0].facingSide == 4) {
            int rightEdge;
            if (this.enemies[0].frame.imageIndex < 0) {
               rightEdge = this.enemies[0].posX + this.enemies[0].bodyWidth;
            } else {
               rightEdge = this.enemies[0].posX + this.enemies[0].bodyWidths[this.enemies[0].frame.imageIndex];
            }
            if (rightEdge < this.cameraX) {
               game.drawArrowLeft(this.graphics, this.cameraX, this.enemies[0].groundY - (this.enemies[0].height >> 1) - 3, 16776960);
            }
            if (this.enemies[0].posX > this.cameraX + this.screenWidth) {
               game.drawArrowRight(this.graphics, this.cameraX + this.screenWidth - 5, this.enemies[0].groundY - (this.enemies[0].height >> 1) - 3, 16776960);
            }
         }
      }
      // target is cleared once the enemy has left the hurt action and played at least one tick.
      if (this.enemies[0].currentAction != this.enemies[0].hurtAction && this.enemies[0].actionTick > 0) {
         this.enemies[0].target = -1;
      }
   }

   /**
    * Repaints the borders and the play band: border tiles at the top and bottom, then the black
    * 146-pixel band.
    */
   public final void drawBackdrop() {
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (this.screenHeight > 146) {
         // Tiles are 43 x 16. For example, screenWidth 176 needs 5 columns.
         final int columns = this.screenWidth / 43 + 1;
         final int rows = (this.borderHeight >> 4) + 1;
         for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
               // Top rows use the TOP | LEFT anchor.
               this.graphics.drawImage(this.borderTile, i * 43, j << 4, GameScreen.anchor);
               // Bottom rows use anchor 36, BOTTOM | LEFT, counted up from screenHeight.
               this.graphics.drawImage(this.borderTile, i * 43, this.screenHeight - (j << 4), 36);
            }
         }
      }
      this.graphics.setColor(0);
      this.graphics.fillRect(0, this.borderHeight, this.screenWidth, 146);
   }

   /**
    * Used for phase 100, just before startSlide.
    */
   private final void drawScrolledScene() {
      this.drawBackdrop();
      // translate is cumulative, so everything drawn after this is shifted up by borderHeight.
      this.graphics.translate(0, -this.borderHeight);
   }

   /**
    * Draws only when the image overlaps the view horizontally. The test assumes a left anchor.
    */
   private final void drawImageInView(final Image image, final int x, final int y, final int anchor) {
      if (this.cameraX <= x + image.getWidth() && this.cameraX + this.screenWidth >= x) {
         this.graphics.drawImage(image, x, y, anchor);
      }
   }

   /**
    * Camera that moves only when the player leaves the middle half of the view.
    */
   private final void followCameraDeadZone() {
      int offset = 0;
      int shift = 0;
      // offset is the player's position within the view. The camera moves only when the player
      // leaves the middle half. With screenWidth 176 that is outside 44..132. Near either arena end,
      // the shift instead pins the view to that end.
      if ((offset = this.player.frame.anchorX + this.player.posX - this.cameraX) > this.screenWidth * 3 >> 2) {
         if (this.player.frame.anchorX + this.player.posX > this.arenaWidth - (this.screenWidth >> 2)) {
            // Pins the view to the arena's right end.
            shift = (this.arenaWidth - this.screenWidth - this.cameraX) * -1;
         } else {
            shift = (offset - (this.screenWidth * 3 >> 2)) * -1;
         }
      } else if (offset < this.screenWidth >> 2) {
         if (this.player.frame.anchorX + this.player.posX < this.screenWidth >> 2) {
            // Pins the view to the arena's left end.
            shift = this.cameraX;
         } else {
            shift = (this.screenWidth >> 2) - offset;
         }
      }
      if (shift != 0) {
         // A shift above 3 is cut to a third per frame, which eases the camera: a gap of 30 moves
         // 10.
         if (this.abs(shift) > 3) {
            shift /= 3;
         }
         this.graphics.translate(shift, 0);
      }
   }

   private final void followCameraLookAhead() {
      int shift = 0;
      final int playerX = this.player.frame.anchorX + this.player.posX;
      // Facing 4 places the player at a quarter of the view, leaving room ahead on the right.
      // Other facings place the player at three quarters. Unlike followCameraDeadZone, this method
      // always translates, even by 0.
      if (this.player.facingSide == 4) {
         if (playerX < this.screenWidth >> 2) {
            shift = this.cameraX;
         } else if (playerX > this.arenaWidth - (this.screenWidth * 3 >> 2)) {
            shift = (this.arenaWidth - this.screenWidth - this.cameraX) * -1;
         } else {
            shift = (playerX - this.cameraX - (this.screenWidth >> 2)) * -1;
         }
      } else if (playerX < this.screenWidth * 3 >> 2) {
         shift = this.cameraX;
      } else if (playerX > this.arenaWidth - (this.screenWidth >> 2)) {
         shift = (this.arenaWidth - this.screenWidth - this.cameraX) * -1;
      } else {
         shift = (playerX - this.cameraX - (this.screenWidth * 3 >> 2)) * -1;
      }
      // Same easing as followCameraDeadZone: a shift of 30 moves 10.
      if (this.abs(shift) > 3) {
         shift /= 3;
      }
      this.graphics.translate(shift, 0);
   }

   /**
    * Updates the camera, then paints the road colour and tiles stageBackground with parallax.
    */
   private final void drawRoadSurface() {
      // cameraX is read from the current translation before anything moves it.
      this.cameraX = -this.graphics.getTranslateX();
      this.graphics.setClip(this.cameraX, this.borderHeight << 1, this.screenWidth, 146);
      // The camera only moves during normal play.
      if (this.phase == STATE_PLAYING) {
         // A negative cameraX is left over from the stage slide, so the view pans in while the
         // controls stay locked.
         if (this.cameraX < 0) {
            this.controlsLocked = true;
            if (this.abs(this.cameraX) > 3) {
               // Pans a third of the way each frame, and the last 3 pixels or fewer at once.
               this.graphics.translate(this.cameraX / 3, 0);
            } else {
               this.graphics.translate(this.cameraX, 0);
            }
            this.cameraX = -this.graphics.getTranslateX();
            // Once the pan is done, a boss wave opens its intro and other groups unlock the
            // controls.
            if (this.cameraX >= 0) {
               if (this.bossWave) {
                  this.startBossIntro();
               } else {
                  this.controlsLocked = false;
               }
            }
         } else {
            // Outside boss waves, the controls are unlocked here on every frame.
            if (!this.bossWave) {
               this.controlsLocked = false;
            }
            if (this.lookAheadCamera) {
               this.followCameraLookAhead();
            } else {
               this.followCameraDeadZone();
            }
            this.cameraX = -this.graphics.getTranslateX();
         }
      }
      // Any other stage leaves the previous colour in effect.
      switch (this.stage) {
case 1:
         this.graphics.setColor(2047807);
         break;
case 2:
         this.graphics.setColor(7167802);
         break;
case 3:
         this.graphics.setColor(2039615);
         break;
case 4:
      case 5:
         this.graphics.setColor(8331071);
         break;
         
      }
      // The road band is 171 pixels tall: the 146 play rows plus 25 rows above them.
      this.graphics.setClip(this.cameraX, (this.borderHeight << 1) - 25, this.screenWidth, 171);
      this.graphics.fillRect(this.cameraX, (this.borderHeight << 1) - 25, this.screenWidth, 171);
      final int width = this.stageBackground.getWidth();
      int backgroundX = this.cameraX;
      // The backdrop scrolls slower than the camera (parallax)
      if (this.arenaWidth != this.screenWidth) {
         // Over the full scroll range (0 to arenaWidth - screenWidth) the backdrop lags the camera
         // by exactly one image width. With width 64, range 320 and cameraX 160, the lag is 32.
         // The guard avoids dividing by zero when the arena is as wide as the screen.
         backgroundX -= this.cameraX * width / (this.arenaWidth - this.screenWidth);
      }
      int lag;
      // Drawing starts one image before the one under the view's left edge. Drawing screenWidth /
      // width + 3 copies leaves a spare tile on both sides.
      int first = (lag = this.cameraX - backgroundX) / width;
      first--;
      int last = first + this.screenWidth / width + 3;
      // The background is tiled in a 171-pixel strip at the bottom of the screen.
      this.graphics.setClip(0, this.screenHeight - 171, 1000, 171);
      for (int i = first; i < last; ++i) {
         this.drawImageInView(this.stageBackground, backgroundX + i * width, (this.borderHeight << 1) - 25, GameScreen.anchor);
      }
   }

   /**
    * Runs the player's super move. It freezes the world, hits every enemy once at tick 1 and ends
    * after superMoveLengths ticks.
    */
   private final void updateSuperMove() {
      if (this.superRequested) {
         // When the boss is airborne, the freeze waits for updateBoss.
         if (!this.freezePending) {
            this.worldFrozen = true;
         }
         // Every player kind starts the move the same way: the count restarts and the animation
         // moves on one tick.
         switch (this.player.actorKind) {
case 0:
            this.superMoveTicks = 0;
            this.player.actionTick++;
            break;
case 1:
            this.superMoveTicks = 0;
            this.player.actionTick++;
            break;
case 2:
            this.superMoveTicks = 0;
            this.player.actionTick++;
            break;
case 3:
            this.superMoveTicks = 0;
            this.player.actionTick++;
            break;
            
         }
         this.superRequested = false;
      }
      if (this.superMoveTicks == 1) {
         for (int i = 0; i < this.enemyCount; ++i) {
            // The spark goes near the enemy's centre, jittered by -4 to 4 on each axis.
            this.enemies[i].hitSparkX = this.enemies[i].posX + (this.enemies[i].bodyWidth >> 1) + this.random.nextInt() % 5;
            this.enemies[i].hitSparkY = this.enemies[i].posY + this.enemies[i].y + (this.enemies[i].height >> 1) + this.random.nextInt() % 5;
            // Because the world is frozen, attack takes the damage from defense and energyStat
            // instead of the usual formula.
            this.attack(this.player, this.enemies[i]);
         }
      }
      // The count holds while a freeze is still pending.
      if (!this.freezePending) {
         ++this.superMoveTicks;
      }
      // superMoveLengths needs an entry for every player kind.
      if (this.superMoveTicks >= this.superMoveLengths[this.player.actorKind]) {
         this.setIdle(this.player);
         this.worldFrozen = false;
         this.comboReset = false;
         // The super move counts as a landed hit for the combo.
         this.attackHit = true;
      }
   }

   private final void drawHitSpark(final Sprite sprite) {
      // The image is placed 12 pixels up and to the left of the recorded point.
      this.graphics.drawImage(this.hitSparkImage, sprite.hitSparkX - 12, sprite.hitSparkY - 12, GameScreen.anchor);
   }

   /**
    * Draws a flat black ellipse, built from nested lines and rectangles, under the actor's feet.
    */
   private final void drawFootShadow(final Sprite sprite) {
      int left = sprite.posX;
      int barWidth = 0;
      if (sprite.frame.imageIndex >= 0) {
         barWidth = sprite.bodyWidths[sprite.frame.imageIndex];
      }
      // At least 20 pixels wide, so small frames still get a shadow.
      if (barWidth < 20) {
         barWidth = 20;
      }
      // When facing 3, posX is the right edge.
      if (sprite.facingSide == 3) {
         left -= barWidth;
      }
      // The shadow spans groundY - 4 to groundY + 3.
      final int top = sprite.groundY - 4;
      this.graphics.setColor(0);
      this.graphics.drawLine(left + 2, top + 3, left + barWidth - 3, top + 3);
      this.graphics.drawRect(left + 3, top + 2, barWidth - 7, 2);
      this.graphics.drawRect(left + 5, top + 1, barWidth - 11, 4);
      this.graphics.drawRect(left + 9, top, barWidth - 19, 6);
   }

   /**
    * Draws one actor. It picks the frame for the action and facing, moves posX by the frame's
    * step, clamps to the arena and the road band, then draws the body, the sound cue and the
    * overlays and advances actionTick.
    */
   private final void drawActor(final Sprite sprite) {
      int frameIdx = 0;
      // Actions without their own animation show another one.
      byte shownAction = sprite.currentAction;
      if (sprite.currentAction == sprite.hurtSlideAction) {
         shownAction = sprite.hurtAction;
      } else if (sprite.currentAction == sprite.lyingAction) {
         shownAction = sprite.knockdownAction;
      }
      if (sprite.isPlayer) {
         if (sprite.currentAction == sprite.deathAction) {
            shownAction = sprite.knockdownAction;
         }
      }
      // actionTick wraps within the animation's frame count.
      if (sprite.facingSide == 4) {
         frameIdx = sprite.actionTick % sprite.actionAnims[shownAction].count;
      } else {
         frameIdx = sprite.actionTick % sprite.mirroredActionAnims[shownAction].count;
      }
      // Frozen actors keep their frame and do not move.
      if (!this.worldFrozen) {
         if (sprite.facingSide == 4) {
            sprite.frame = sprite.actionAnims[shownAction].frames[frameIdx];
         } else {
            sprite.frame = sprite.mirroredActionAnims[shownAction].frames[frameIdx];
         }
         sprite.posX += sprite.frame.stepX;
         sprite.posY += sprite.frame.stepY;
      }
      // Dashes carry baseX along with posX.
      if (sprite.currentAction == sprite.dashAction || sprite.currentAction == sprite.dashAttackAction) {
         sprite.baseX = sprite.posX;
      }
      Image image = null;
      int imageWidth = 0;
      int drawX = 0;
      // For facing 3, sprite.posX is the right edge, so the image's left edge is x + 1 - imageWidth.
      // For facing 4, x is the left edge.
      if (sprite.frame.imageIndex >= 0) {
         if (sprite.facingSide == 3) {
            drawX = sprite.posX + 1 - sprite.bodyWidths[sprite.frame.imageIndex];
            image = sprite.mirroredBodyImages[sprite.frame.imageIndex];
            imageWidth = sprite.bodyWidths[sprite.frame.imageIndex];
            if (drawX < 0) {
               if (sprite.isPlayer && sprite.actorKind == 1 && shownAction == sprite.attack7Action) {
                  drawX = 0;
               } else {
                  drawX = 0;
                  // Pushed back so that later draws start near x 0. For example, width 30 gives
                  // posX 31, drawn from 31 + 1 - 30 = 2.
                  sprite.posX = sprite.bodyWidths[sprite.frame.imageIndex] + 1;
               }
            } else if (drawX > this.arenaWidth - sprite.bodyWidths[sprite.frame.imageIndex]) {
               // After the battle ends, the right edge is clamped only when levelUpShowing is set.
               if (!this.battleOver || this.levelUpShowing) {
                  drawX = this.arenaWidth - sprite.bodyWidths[sprite.frame.imageIndex];
                  sprite.posX = this.arenaWidth;
               }
            }
         } else {
            drawX = sprite.posX;
            image = sprite.bodyImages[sprite.frame.imageIndex];
            imageWidth = sprite.bodyWidths[sprite.frame.imageIndex];
            if (drawX < 0) {
               drawX = 0;
               sprite.posX = 0;
            } else if (drawX > this.arenaWidth - sprite.bodyWidths[sprite.frame.imageIndex]) {
               if (sprite.isPlayer && sprite.actorKind == 1 && shownAction == sprite.attack7Action) {
                  drawX = this.arenaWidth - sprite.bodyWidths[sprite.frame.imageIndex];
               } else if (this.battleOver) {
                  if (sprite.isPlayer && this.levelUpShowing) {
                     drawX = this.arenaWidth - sprite.bodyWidths[sprite.frame.imageIndex];
                     sprite.posX = drawX;
                  }
               } else if (!this.bossWave || sprite.isPlayer) {
                  // During a boss wave the boss is not clamped at the right edge.
                  drawX = this.arenaWidth - sprite.bodyWidths[sprite.frame.imageIndex];
                  sprite.posX = drawX;
               }
            }
         }
      } else if (sprite.facingSide == 3) {
         // Frames with no image use a 6-pixel box for clamping.
         if ((drawX = sprite.posX - 5) < 0) {
            drawX = 0;
            sprite.posX = 7;
         } else if (drawX > this.arenaWidth - 6) {
            drawX = this.arenaWidth - 6;
            sprite.posX = this.arenaWidth;
         }
      } else if ((drawX = sprite.posX) < 0) {
         drawX = 0;
         sprite.posX = 0;
      } else if (drawX > this.arenaWidth - 6) {
         drawX = this.arenaWidth - 6;
         sprite.posX = drawX;
      }
      // Keep the actor's depth inside the walkable band of the road
      if (sprite.groundY > this.screenHeight) {
         // Depth is kept within the 74 px above screenHeight. baseY, y and groundY move together so
         // their differences are kept.
         final int shift = this.screenHeight - sprite.groundY;
         sprite.baseY += shift;
         sprite.posY += shift;
         sprite.groundY += shift;
      } else if (sprite.groundY < this.screenHeight - 74) {
         final int shift = this.screenHeight - 74 - sprite.groundY;
         sprite.baseY += shift;
         sprite.posY += shift;
         sprite.groundY += shift;
      }
      // During the level-up blink the player is drawn on two frames out of three.
      if (sprite.isPlayer && this.levelUpBlink) {
         if (this.blinkCounter++ % 3 != 0) {
            this.drawFootShadow(sprite);
            if (image != null && drawX < this.cameraX + this.screenWidth && drawX + imageWidth > this.cameraX) {
               this.graphics.drawImage(image, drawX, sprite.posY + sprite.y, GameScreen.anchor);
            }
         }
      } else {
         this.drawFootShadow(sprite);
         // Images outside the view are skipped.
         if (image != null && drawX < this.cameraX + this.screenWidth && drawX + imageWidth > this.cameraX) {
            this.graphics.drawImage(image, drawX, sprite.posY + sprite.y, GameScreen.anchor);
         }
      }
      // Sound cues are read from actionAnims whatever the facing. An x of -1 means no sound. Cues
      // are skipped while frozen or hurt.
      if (sprite.actionAnims[shownAction].frames[frameIdx].soundId != -1) {
         if (!this.worldFrozen && shownAction != sprite.hurtAction) {
            if (GameScreen.game.soundPlayer.trySelect(sprite.actionAnims[shownAction].frames[frameIdx].soundId, sprite.actionAnims[shownAction].frames[frameIdx].soundPriority)) {
               GameScreen.game.soundPlayer.playCurrent();
            }
         }
      }
      // Overlays use their own offsets from posX, mirrored when facing 3.
      if (sprite.frame.hasOverlays) {
         for (int i = 0; i < sprite.frame.overlayCount; ++i) {
            if (sprite.frame.overlayIndices[i] >= 0) {
               final int partWidth = sprite.overlayWidths[sprite.frame.overlayIndices[i]];
               Image partImage = null;
               int partX = 0;
               if (sprite.facingSide == 3) {
                  partX = sprite.posX + 1 + sprite.frame.overlayX[i] - sprite.overlayWidths[sprite.frame.overlayIndices[i]];
                  partImage = sprite.mirroredOverlayImages[sprite.frame.overlayIndices[i]];
                  if (partX < 0) {
                     if (sprite.isPlayer && sprite.actorKind == 1 && shownAction == sprite.attack7Action) {
                        partX = 1 + sprite.frame.overlayX[i] - sprite.overlayWidths[sprite.frame.overlayIndices[i]];
                     }
                  }
               } else {
                  partX = sprite.posX + sprite.frame.overlayX[i];
                  partImage = sprite.overlayImages[sprite.frame.overlayIndices[i]];
                  if (partX > this.arenaWidth && sprite.isPlayer && sprite.actorKind == 1 && shownAction == sprite.attack7Action) {
                     partX = this.arenaWidth + sprite.frame.overlayX[i];
                  }
               }
               // Overlays outside the view are skipped.
               if (partX < this.cameraX + this.screenWidth && partX + partWidth > this.cameraX) {
                  this.graphics.drawImage(partImage, partX, sprite.posY + sprite.frame.overlayY[i] + sprite.y, GameScreen.anchor);
               }
            }
         }
      }
      if (!this.worldFrozen) {
         // Frozen actors keep their tick.
         ++sprite.actionTick;
      }
   }

    /**
     * Per-frame update of the player or a wave enemy. It steps the current action and handles
     * combos, hurt, falls and death, then draws the actor, checks its hits and draws edge arrows.
     */
    private final void updateActor(Sprite sprite) {
        int edgeX;
        int reach;
        if (sprite.isPlayer) {
            // This checks the player's currentAction, not this sprite's. After the switch the player is
            // no longer in idleAction, so it does not repeat.
            if (superRequested && player.currentAction == player.idleAction) {
                player.currentAction = player.specialAction;
                player.actionTick = 0;
                freezePending = false;
                superRequested = true;
                // freezePending is set only for a boss whose index is not 0 and whose posY plus
                // current frame is below its groundY.
                if (bossWave && enemies[0].actorKind != 0 && (reach = enemies[0].posY + enemies[0].frame.footOffset) < enemies[0].groundY) {
                    freezePending = true;
                }
            }
        } else if (worldFrozen) {
            this.drawActor(sprite);
            return;
        }
        // specialAction hands control to the countdown and returns before drawing, hit checks and edge
        // arrows.
        if (sprite.currentAction == sprite.specialAction) {
            this.updateSuperMove();
            return;
        }
        // Idle loops its animation.
        if (sprite.currentAction == sprite.idleAction) {
            if (sprite.actionTick >= sprite.actionAnims[sprite.currentAction].count) {
                this.changeAction(sprite, sprite.idleAction);
                sprite.actionTick = 0;
            }
        } else if (sprite.currentAction == sprite.walkAction) {
            // Move directions 1 and 2 move baseY, posY and groundY together by speedY. Move directions 3
            // and 4 move baseX, posX and walkOffsetX by speedX, so each group stays in step.
            switch (sprite.moveDirection) {
                case 1:
                    sprite.baseY -= sprite.speedY;
                    sprite.posY -= sprite.speedY;
                    sprite.groundY -= sprite.speedY;
                    break;
                case 2:
                    sprite.baseY += sprite.speedY;
                    sprite.posY += sprite.speedY;
                    sprite.groundY += sprite.speedY;
                    break;
                case 3:
                    sprite.baseX -= sprite.speedX;
                    sprite.posX -= sprite.speedX;
                    sprite.walkOffsetX -= sprite.speedX;
                    break;
                case 4:
                    sprite.baseX += sprite.speedX;
                    sprite.posX += sprite.speedX;
                    sprite.walkOffsetX += sprite.speedX;
                    break;
                default:
                    break;
            }

            // Walking loops as well.
            if (sprite.actionTick >= sprite.actionAnims[sprite.currentAction].count) {
                this.changeAction(sprite, sprite.walkAction);
                sprite.actionTick = 0;
                // Actors other than the player pick a fresh behavior each time the walk cycle ends.
                if (!sprite.isPlayer) {
                    this.chooseBehavior(sprite);
                }
            }
        } else if (sprite.currentAction == sprite.dashAction) {
            // A dash returns to idle when its animation ends.
            if (sprite.actionTick >= sprite.actionAnims[sprite.currentAction].count) {
                this.setIdle(sprite);
            }
        } else if (sprite.currentAction == sprite.dashAttackAction) {
            if (sprite.actionTick >= sprite.actionAnims[sprite.currentAction].count) {
                this.setIdle(sprite);
            }
        } else if (sprite.currentAction == sprite.attack1Action) {
            if (sprite.actionTick >= sprite.actionAnims[sprite.currentAction].count) {
                // queuedCombo 1 chains into attack2Action. 127 replays attack1Action, spends one combo and resets
                // energy to energyBars * 10, e.g. energyBars 8 becomes 7 and energy becomes 70.
                if (sprite.queuedCombo == 1) {
                    this.changeAction(sprite, sprite.attack2Action);
                    sprite.currentAction = sprite.attack2Action;
                } else if (sprite.queuedCombo == 127) {
                    this.changeAction(sprite, sprite.attack1Action);
                    sprite.currentAction = sprite.attack1Action;
                    sprite.queuedCombo = 0;
                    this.energyBars--;
                    this.energy = this.energyBars * 10;
                } else {
                    this.setIdle(sprite);
                    sprite.queuedCombo = -1;
                }

                sprite.actionTick = 0;
                // attackCooldown -2 is cleared only when the animation completes.
                if (sprite.attackCooldown == -2) {
                    sprite.attackCooldown = 0;
                }
            }
        } else if (sprite.currentAction == sprite.attack2Action) {
            if (sprite.actionTick >= sprite.actionAnims[sprite.attack2Action].count) {
                // queuedCombo 4 chains into attack5Action. 127 replays attack2Action and sets queuedCombo back to 1, so
                // the chain can go on.
                if (sprite.queuedCombo == 4) {
                    this.changeAction(sprite, sprite.attack5Action);
                    sprite.currentAction = sprite.attack5Action;
                } else if (sprite.queuedCombo == 127) {
                    this.changeAction(sprite, sprite.attack2Action);
                    sprite.currentAction = sprite.attack2Action;
                    sprite.queuedCombo = 1;
                    this.energyBars--;
                    this.energy = this.energyBars * 10;
                } else {
                    this.setIdle(sprite);
                    sprite.queuedCombo = -1;
                }

                sprite.actionTick = 0;
                if (sprite.attackCooldown == -2) {
                    sprite.attackCooldown = 0;
                }
            }
        } else if (sprite.currentAction != sprite.attack3Action && sprite.currentAction != sprite.attack4Action && sprite.currentAction != sprite.attack5Action) {
            if (sprite.currentAction == sprite.attack6Action || sprite.currentAction == sprite.attack7Action) {
                if (sprite.actionTick >= sprite.actionAnims[sprite.currentAction].count) {
                    // 127 replays the current attack for one energy bar and sets queuedCombo to 6.
                    if (sprite.queuedCombo == 127) {
                        this.changeAction(sprite, sprite.currentAction);
                        sprite.queuedCombo = 6;
                        this.energyBars--;
                        this.energy = this.energyBars * 10;
                    } else {
                        this.setIdle(sprite);
                        sprite.queuedCombo = -1;
                    }

                    sprite.actionTick = 0;
                }
            } else if (sprite.currentAction == sprite.hurtAction) {
                // hurtTicks counts frames spent in hurtAction, starting at 1. It is reset to -1 below
                // whenever the actor is in any other currentAction.
                if (sprite.hurtTicks <= 0) {
                    sprite.hurtTicks = 1;
                } else {
                    ++sprite.hurtTicks;
                }

                // Push per tick by hitReaction. Reactions 2 and 4 give none.
                int move = 0;
                switch (sprite.hitReaction) {
                    case 0:
                        // Landing 0 slides at half speed only during the first half of
                        // hurtDuration, then stops.
                        if (sprite.actionTick <= sprite.hurtDuration >> 1) {
                            move = sprite.knockbackStep >> 1;
                        }
                        break;
                    case 1:
                        move = sprite.knockbackStep;
                        break;
                    case 3:
                        move = sprite.knockbackStep * 3;
                        break;
                    case 5:
                        move = sprite.knockbackStep << 1;
                        break;
                    case 6:
                        // Landing 6 covers one screen width over hurtDuration frames, e.g. 176 /
                        // 8 = 22 pixels per frame; hurtDuration must not be zero here.
                        move = this.screenWidth / sprite.hurtDuration;
                }

                // Direction 3 pushes toward smaller x; hit reactions 2 and 4 leave move at 0.
                if (sprite.knockDirection == 3) {
                    move *= -1;
                }

                sprite.baseX += move;
                sprite.posX += move;
                // While the sprite is above its ground line (y below restY), an extra push of
                // twice knockbackStep is added: toward larger x for direction 4, toward smaller x for
                // any other direction.
                if (sprite.y < sprite.restY) {
                    if (sprite.knockDirection == 4) {
                        sprite.baseX += sprite.knockbackStep << 1;
                        sprite.posX += sprite.knockbackStep << 1;
                    } else {
                        sprite.baseX -= sprite.knockbackStep << 1;
                        sprite.posX -= sprite.knockbackStep << 1;
                    }
                }

                // The hurt state ends at hurtDuration.
                if (sprite.actionTick >= sprite.hurtDuration) {
                    // Landings 2 and 3 always fall through knockdownAction. The others recover to idle on
                    // their feet if life remains, with the facing taken from knockDirection.
                    if (sprite.hitReaction != 2 && sprite.hitReaction != 3) {
                        if (sprite.life > 0) {
                            sprite.y = sprite.restY;
                            if (sprite.knockDirection == 4) {
                                sprite.facingSide = 3;
                            } else {
                                sprite.facingSide = 4;
                            }

                            this.setIdle(sprite);
                            if (sprite.attackCooldown == -2) {
                                sprite.attackCooldown = 0;
                            }
                        } else {
                            this.changeAction(sprite, sprite.knockdownAction);
                            sprite.currentAction = sprite.knockdownAction;
                            sprite.actionTick = 0;
                        }
                    } else {
                        this.changeAction(sprite, sprite.knockdownAction);
                        sprite.currentAction = sprite.knockdownAction;
                        sprite.actionTick = 0;
                    }
                }
            } else if (sprite.currentAction == sprite.hurtSlideAction) {
                edgeX = 0;
                switch (sprite.hitReaction) {
                    case 0:
                        if (sprite.actionTick <= sprite.hurtDuration >> 1) {
                            edgeX = sprite.knockbackStep >> 1;
                        }
                        break;
                    case 1:
                        edgeX = sprite.knockbackStep;
                        break;
                    case 2:
                        edgeX = sprite.knockbackStep;
                        break;
                    case 3:
                        edgeX = sprite.knockbackStep * 3;
                        break;
                    case 4:
                        edgeX = sprite.knockbackStep;
                        break;
                    case 5:
                        edgeX = sprite.knockbackStep << 1;
                        break;
                    case 6:
                        edgeX = sprite.knockbackStep << 2;
                }

                if (sprite.knockDirection == 3) {
                    // Direction 3 reverses and doubles the slide, e.g. knockbackStep 4 with hitReaction 1
                    // gives +4 one way and -8 the other.
                    edgeX *= -2;
                }

                sprite.baseX += edgeX;
                sprite.posX += edgeX;
            } else if (sprite.currentAction == sprite.knockdownAction) {
                // -1 means no launch arc is running.
                if (sprite.launchStep == -1) {
                    // The vertical step is 3 - actionTick: actionTick 1 rises 2, actionTick 3 holds and actionTick 5
                    // falls 2, giving a small hop before lyingAction once y is back to 0 or more.
                    sprite.y -= 2 - (sprite.actionTick - 1);
                    if (sprite.knockDirection == 4) {
                        ++sprite.posX;
                        ++sprite.baseX;
                    } else {
                        sprite.posX += -1;
                        sprite.baseX += -1;
                    }

                    if (sprite.y >= 0) {
                        sprite.currentAction = sprite.lyingAction;
                        sprite.actionTick = 0;
                    }
                }
            } else if (sprite.currentAction == sprite.lyingAction) {
                // The actor stays down for ten ticks.
                if (sprite.actionTick >= 10) {
                    if (sprite.life > 0) {
                        this.setIdle(sprite);
                        if (sprite.attackCooldown == -2) {
                            sprite.attackCooldown = 0;
                        }
                    } else {
                        // The player keeps the knockdownAction animation while entering deathAction; others
                        // load the deathAction animation.
                        if (sprite.isPlayer) {
                            this.changeAction(sprite, sprite.knockdownAction);
                        } else {
                            this.changeAction(sprite, sprite.deathAction);
                        }

                        sprite.currentAction = sprite.deathAction;
                        sprite.actionTick = 0;
                    }
                }
            } else if (sprite.currentAction == sprite.deathAction) {
                if (sprite.isPlayer) {
                    // actionTick++ > 5 is first true when actionTick was 6, so handleDeath runs on the
                    // seventh frame.
                    if ((sprite.actionTick++) > 5) {
                        this.handleDeath(sprite);
                    }
                } else if (sprite.actionAnims[sprite.currentAction].count == 1) {
                    // Single-frame death animations blink: blinkHidden follows bit 1 of actionTick, and on
                    // hidden frames the early return skips drawing.
                    if ((sprite.actionTick >> 1) % 2 == 0) {
                        sprite.blinkHidden = true;
                    } else {
                        sprite.blinkHidden = false;
                    }

                    if (sprite.blinkHidden) {
                        if ((sprite.actionTick++) > 10) {
                            this.handleDeath(sprite);
                        }

                        return;
                    }
                } else if (sprite.actionTick >= sprite.actionAnims[sprite.currentAction].count - 1) {
                    this.handleDeath(sprite);
                }
            }
        } else if (sprite.actionTick >= sprite.actionAnims[sprite.currentAction].count) {
            if (sprite.queuedCombo == 6) {
                this.changeAction(sprite, sprite.attack7Action);
                sprite.currentAction = sprite.attack7Action;
            } else if (sprite.queuedCombo == 127) {
                this.changeAction(sprite, sprite.currentAction);
                sprite.queuedCombo = 4;
                this.energyBars--;
                this.energy = this.energyBars * 10;
            } else {
                this.setIdle(sprite);
                sprite.queuedCombo = -1;
            }

            sprite.actionTick = 0;
            if (sprite.attackCooldown == -2) {
                sprite.attackCooldown = 0;
            }
        }

        // doubleTapTimer counts up to doubleTapWindow and then returns to -1.
        if (sprite.doubleTapTimer != -1) {
            // The timer runs past doubleTapWindow and then turns off.
            if ((sprite.doubleTapTimer++) >= sprite.doubleTapWindow) {
                sprite.doubleTapTimer = -1;
            }
        }

        if (sprite.launchStep >= 0) {
            // Launch arc: launchStep 0 lifts 15, launchStep 5 lifts nothing and launchStep 7 drops 6, so
            // the sprite rises and then falls until y reaches 0 and is clamped.
            sprite.y -= (5 - sprite.launchStep) * 3;
            // Once the arc is past its peak and within 15 of the ground line, the actor switches
            // to knockdownAction.
            if (sprite.launchStep >= 5 && sprite.y - sprite.restY > -15 && sprite.currentAction != sprite.knockdownAction) {
                sprite.currentAction = sprite.knockdownAction;
            }

            ++sprite.launchStep;
            if (sprite.y >= 0) {
                sprite.y = 0;
                sprite.launchStep = -1;
                sprite.actionTick = 0;
            }
        }

        this.drawActor(sprite);
        // Hit checks also run in deathAction, because attack gives some kinds damage when they
        // die.
        if (sprite.currentAction == sprite.dashAttackAction || sprite.currentAction == sprite.attack1Action || sprite.currentAction == sprite.attack2Action || sprite.currentAction == sprite.attack3Action || sprite.currentAction == sprite.attack4Action || sprite.currentAction == sprite.attack5Action || sprite.currentAction == sprite.attack6Action || sprite.currentAction == sprite.attack7Action || sprite.currentAction == sprite.deathAction) {
            this.updateAgainstTargets(sprite);
        }

        // Off-screen enemies get an arrow at the screen edge
        if (!sprite.isPlayer) {
            // shift is the sprite's far edge, taken from bodyWidths of the current frame or from
            // direction when there is no frame. The arrow is yellow and is drawn half a sprite
            // height above groundY.
            if (sprite.facingSide == 4) {
                if (sprite.frame.imageIndex < 0) {
                    edgeX = sprite.posX + sprite.bodyWidth;
                } else {
                    edgeX = sprite.posX + sprite.bodyWidths[sprite.frame.imageIndex];
                }

                if (edgeX < this.cameraX) {
                    game.drawArrowLeft(this.graphics, this.cameraX, sprite.groundY - (sprite.height >> 1) - 3, 16776960);
                }

                if (sprite.posX > this.cameraX + this.screenWidth) {
                    game.drawArrowRight(this.graphics, this.cameraX + this.screenWidth - 5, sprite.groundY - (sprite.height >> 1) - 3, 16776960);
                }
            } else {
                if (sprite.frame.imageIndex < 0) {
                    edgeX = sprite.posX - sprite.bodyWidth;
                } else {
                    edgeX = sprite.posX - sprite.bodyWidths[sprite.frame.imageIndex];
                }

                if (sprite.posX < this.cameraX) {
                    game.drawArrowLeft(this.graphics, this.cameraX, sprite.groundY - (sprite.height >> 1) - 3, 16776960);
                }

                if (edgeX > this.cameraX + this.screenWidth) {
                    game.drawArrowRight(this.graphics, this.cameraX + this.screenWidth - 5, sprite.groundY - (sprite.height >> 1) - 3, 16776960);
                }
            }
        }

        // target is cleared every frame except in hurtAction; in hurtSlideAction it survives while actionTick is at
        // most 1.
        if (sprite.currentAction != sprite.hurtAction) {
            if (sprite.currentAction == sprite.hurtSlideAction) {
                if (sprite.actionTick > 1) {
                    sprite.target = -1;
                }
            } else {
                sprite.target = -1;
            }

            sprite.hurtTicks = -1;
        }

    }

    /**
     * continued true counts one more continue in continuesUsed, refills the player and knocks back every
     * enemy still in play with 5 damage. Enemies with defeated true are already out of lives.
     */
    public final void applyContinue(boolean continued) {
        if (continued) {
            ++this.continuesUsed;
            // Restores full life and eight energy bars.
            this.resetPlayerState();
            this.player.blinkHidden = true;
            this.player.hurtTicks = -1;
            this.setIdle(this.player);

            for (int i = 0; i < this.enemyCount; ++i) {
                if (!this.enemies[i].defeated) {
                    // Each enemy still in play loses 5 life and is knocked down.
                    this.enemies[i].life -= 5;
                    // The boss gets hitReaction 0 and sound 14. Other enemies play the sound stored in
                    // the first item of their hurtAction animation.
                    if (this.bossWave && this.enemies[i].actorKind == 0) {
                        this.enemies[0].hitReaction = 0;
                        if (game.soundPlayer.trySelect((byte) 14, (byte) 1)) {
                            game.soundPlayer.playCurrent();
                        }
                    } else if (game.soundPlayer.trySelect(this.enemies[i].actionAnims[this.enemies[i].hurtAction].frames[0].soundId, this.enemies[i].actionAnims[this.enemies[i].hurtAction].frames[0].soundPriority)) {
                        game.soundPlayer.playCurrent();
                    }

                    this.applyHit(this.enemies[i], true, this.player);
                    this.enemies[i].target = -1;
                }
            }

            // Any queued super move is dropped.
            this.superRequested = false;
        } else {
            // Declining starts the countdown in handleDeath, which restarts the stage on its
            // seventh call.
            this.closeTimer = 0;
        }

    }

    private final void handleDeath(Sprite sprite) {
        // isPlayer false is an enemy; otherwise this is the player's death.
        if (!sprite.isPlayer) {
            // Sound 3 at priority 1 for each enemy death.
            this.playSound(3);
            // Experience and score are counted on every death, respawns included.
            this.gainExperience(sprite.level);
            this.updateScore(true, sprite);
            if (this.focusedEnemy == sprite.spawnIndex) {
                this.focusedEnemy = -1;
            }
            // Respawn at a screen edge while lives remain
            if (--sprite.lives >= 0) {
                // life refills to fullLife, the full amount.
                sprite.life = sprite.fullLife;
                // If the camera is within bodyWidth of the arena's left end, the enemy enters from
                // the right. If it is within bodyWidth of the right end, the enemy enters from the
                // left. Otherwise the side is random.
                if (this.cameraX < sprite.bodyWidth) {
                    sprite.posX = this.cameraX + this.screenWidth + sprite.bodyWidth;
                    sprite.facingSide = 3;
                } else if (this.arenaWidth - (this.cameraX + this.screenWidth) < sprite.bodyWidth) {
                    sprite.posX = this.cameraX - sprite.bodyWidth;
                    sprite.facingSide = 4;
                } else if (this.random.nextInt() % 2 == 0) {
                    sprite.posX = this.cameraX - sprite.bodyWidth;
                    sprite.facingSide = 4;
                } else {
                    sprite.posX = this.cameraX + this.screenWidth + sprite.bodyWidth;
                    sprite.facingSide = 3;
                }
                // The respawn y comes from the enemy's group cell.
                sprite.baseY = this.waves[this.waveIndex].cells[sprite.spawnIndex].y;
                sprite.y = sprite.restY;
                sprite.actionTick = 0;
                sprite.attackCooldown = -1;
                sprite.inRangeX = false;
                sprite.inRow = false;
                sprite.blinkHidden = false;
                sprite.target = -1;
                sprite.hurtTicks = -1;
                // A respawned enemy gets a new tactic pattern.
                this.rollEnemyPattern(sprite);
                this.setIdle(sprite);
                return;
            }
            // With no lives left the enemy is marked defeated. battleOver becomes
            // true only when every enemy is done, and stays unchanged if enemyCount is 0.
            sprite.defeated = true;
            for (int i = 0; i < this.enemyCount; ++i) {
                if (!this.enemies[i].defeated) {
                    this.battleOver = false;
                    return;
                }
                this.battleOver = true;
            }
            return;
        }
        // For the player, a negative closeTimer ends the run at once. It saves first if
        // infinityMode is set, restarts when coins (saved as credits) is below 1, and
        // otherwise offers a continue.
        if (this.closeTimer < 0) {
            if (this.infinityMode) {
                this.writeRecord(this.saveSlot);
                // Infinity mode saves and restarts, with no continue.
                game.saveProgress(this.saveSlot);
                this.restartStage();
                return;
            }
            if (this.coins < 1) {
                this.restartStage();
                return;
            }
            game.showMenuScene(false);
            // The continue prompt answers through applyContinue.
            game.openContinuePrompt();
            return;
        }
        if (this.closeTimer++ > 5) {
            this.restartStage();
            return;
        }
    }

    /**
     * Plays a sound code at priority 1 when the sound player accepts it.
     */
    private final void playSound(int id) {
        if (game.soundPlayer.trySelect((byte) id, (byte) 1)) {
            game.soundPlayer.playCurrent();
        }
    }

    // Orders the player and enemies by depth for drawing
    private final void sortDrawOrder() {
        // drawKeys[0] is the player. The +2 draws the player after enemies up to one unit deeper,
        // and specialAction adds screenHeight so the player is drawn last.
        this.drawKeys[0] = this.player.groundY + 2;
        if (this.player.currentAction == this.player.specialAction) {
            this.drawKeys[0] += this.screenHeight;
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            this.drawKeys[i + 1] = this.enemies[i].groundY;
        }
        // The order starts as 0 to enemyCount and is then permuted together with the keys.
        for (int i = 0; i < this.enemyCount + 1; ++i) {
            this.drawOrder[i] = i;
        }
        // Exchange sort on both arrays, smallest groundY first, so actors higher on the road are
        // drawn behind.
        for (int i = 0; i < this.enemyCount; ++i) {
            for (int j = i + 1; j < this.enemyCount + 1; ++j) {
                if (this.drawKeys[i] > this.drawKeys[j]) {
                    int key = this.drawKeys[i];
                    this.drawKeys[i] = this.drawKeys[j];
                    this.drawKeys[j] = key;
                    int order = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[j];
                    this.drawOrder[j] = order;
                }
            }
        }
    }

    /**
     * Single entry point for the scrolling background.
     */
    private final void drawBackground() {
        this.drawRoadSurface();
    }

    /**
     * Draws the pause overlay on top of the last frame: a black ellipse with the text and both
     * soft key images.
     */
    private final void drawPause() {
        this.graphics.setClip(0, 0, 1000, 1000);
        this.cameraX = -this.graphics.getTranslateX();
        this.graphics.setColor(0);
        // A 50 x 40 ellipse around the view's centre.
        this.graphics.fillArc(this.cameraX + this.screenWidth / 2 - 24, this.borderHeight + this.screenHeight / 2 - 14, 50, 40, 0, 360);
        this.graphics.setColor(16777215);
        // Anchor 17 is HCENTER | TOP.
        this.graphics.drawString("暂停", this.cameraX + this.screenWidth / 2 + 1, this.borderHeight + this.screenHeight / 2, 17);
        // Anchor 40 is BOTTOM | RIGHT, so the left key's left edge meets the view's left edge.
        this.graphics.drawImage(this.leftSoftKeyImage, this.cameraX + this.leftSoftKeyImage.getWidth(), this.screenHeight, 40);
        this.graphics.drawImage(this.rightSoftKeyImage, this.cameraX + this.screenWidth, this.screenHeight, 40);
    }

    /**
     * Per-frame play draw. It covers the background, the actors in depth order with their AI, the
     * wrap, hit sparks, the HUD, the boss bar and the combo upkeep.
     */
    private final void drawScene() {
        if (this.player.currentAction == this.player.specialAction) {
            // In specialAction, superMoveTicks 1 replaces the background with a solid red band.
            if (this.superMoveTicks == 1) {
                this.graphics.setColor(16711680);
                this.graphics.fillRect(this.cameraX, this.borderHeight << 1, this.screenWidth, 146);
            } else {
                this.drawBackground();
            }
        } else {
            this.drawBackground();
        }
        this.sortDrawOrder();
        // Each actor's AI and update run when its turn comes in the draw order.
        for (int i = 0; i < this.enemyCount + 1; ++i) {
            if (this.drawOrder[i] == 0) {
                this.updateActor(this.player);
                if (this.levelUpTicks > -1) {
                    // The offset changes by levelUpTicks - 4: frame 0 lifts 4, frame 4 holds and
                    // frame 7 drops 3.
                    this.levelUpOffset -= 3 - (this.levelUpTicks - 1);
                    if (this.player.facingSide == 4) {
                        this.drawLevelUp(this.player.baseX, this.player.baseY + this.player.y + this.levelUpOffset);
                    } else {
                        this.drawLevelUp(this.player.baseX - this.player.bodyWidth, this.player.baseY + this.player.y + this.levelUpOffset);
                    }
                    if (++this.levelUpTicks == 8) {
                        this.levelUpTicks = 0;
                        this.levelUpOffset = 0;
                        if (++this.levelUpBounces >= 3) {
                            this.levelUpTicks = -1;
                            this.levelUpBlink = false;
                            this.blinkCounter = 0;
                            this.levelUpInvulnerable = false;
                            this.levelUpShowing = false;
                            game.openStatAllocation(this.player);
                            game.showMenuScene(false);
                            return;
                        }
                    }
                }
            } else if (this.bossWave) {
                // In boss mode every non-player entry calls updateBoss. Boss logic pauses while
                // frozen or controlsLocked, and types 1 and 4 share one update.
                if (!this.worldFrozen && !this.controlsLocked) {
                    switch (this.enemies[0].actorKind) {
                        case 1:
                        case 4:
                            this.updateBoss1Ai();
                            break;
                        case 2:
                            this.updateBoss2Ai();
                            break;
                        case 3:
                            this.updateBoss3Ai();
                            break;
                        default:
                            break;
                    }
                }
                this.updateBoss();
            } else {
                int index = this.drawOrder[i] - 1;
                if (!this.enemies[index].defeated) {
                    // Locked controls also stop the wave enemy AI, but not the enemies' animation.
                    if (!this.controlsLocked) {
                        this.updateAi(this.enemies[index]);
                    }
                    this.updateActor(this.enemies[index]);
                } else if (this.enemies[index].dropItem == 1) {
                    this.collectBonus(this.enemies[index]);
                    // Anchor 36 stands the potion on groundY.
                    this.graphics.drawImage(this.lifePotionImage, this.enemies[index].posX, this.enemies[index].groundY, 36);
                } else if (this.enemies[index].dropItem == 2) {
                    this.collectBonus(this.enemies[index]);
                    this.graphics.drawImage(this.energyPotionImage, this.enemies[index].posX, this.enemies[index].groundY, 36);
                }
            }
        }
        // The boss arena wraps around at both ends
        if (this.bossWave && this.arenaWraps) {
            // At the right end, everyone shifts left by the translation and the camera jumps to 0.
            // The player and boss are then updated and drawn once more at the new positions.
            if (this.cameraX >= this.arenaWidth - this.screenWidth) {
                int translateX = this.graphics.getTranslateX();
                this.player.posX -= this.abs(translateX);
                this.player.baseX -= this.abs(translateX);
                this.enemies[0].posX -= this.abs(translateX);
                this.enemies[0].baseX -= this.abs(translateX);
                this.graphics.translate(-translateX, 0);
                this.updateActor(this.player);
                this.updateBoss();
            } else if (this.cameraX <= 0) {
                // At the left end, everyone shifts right by arenaWidth - screenWidth, and the
                // camera jumps to that value.
                int shift = this.arenaWidth - this.screenWidth;
                this.player.posX += shift;
                this.player.baseX += shift;
                this.enemies[0].posX += shift;
                this.enemies[0].baseX += shift;
                this.graphics.translate(-shift, 0);
                this.updateActor(this.player);
                this.updateBoss();
            }
            this.cameraX = -this.graphics.getTranslateX();
        }
        // focusedEnemy ends as the highest-index enemy with a target set this frame.
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.enemies[i].target > -1) {
                this.drawHitSpark(this.enemies[i]);
                this.focusedEnemy = i;
            }
        }
        if (this.player.target > -1) {
            this.drawHitSpark(this.player);
        }
        this.paintHud();
        if (this.battleOver && !this.levelUpShowing) {
            this.drawGoMark();
        }
        if (this.bossWave && this.bossBarVisible) {
            this.drawHealthBar(this.enemies[0], this.cameraX + 2, this.screenHeight - 17, this.screenWidth - 2, 8);
        }
        // An attack that ended without a hit clears the combo before this frame's hit is counted.
        if (this.comboReset) {
            this.comboHits = 0;
            this.comboReset = false;
            this.attackHit = false;
        }
        if (this.attackHit) {
            this.comboHits++;
            this.comboTimer = 0;
            this.attackHit = false;
            // The bonus comes at exactly 5 and 10 hits.
            if (this.comboHits == 5) {
                this.comboBonus += 2;
            } else if (this.comboHits == 10) {
                this.comboBonus += 4;
            }
        } else if (!this.worldFrozen && ++this.comboTimer > 10) {
            this.comboHits = 0;
        }
        // Outside boss waves, the last enemy hit shows a small life bar unless it is blinked out.
        if (this.focusedEnemy != -1 && !this.bossWave && !this.enemies[this.focusedEnemy].blinkHidden) {
            this.drawHealthBar(this.enemies[this.focusedEnemy], this.cameraX + this.screenWidth - 48, this.screenHeight - 11, 46, 4);
        }
        if (this.comboHits > 1) {
            this.drawComboCounter();
        }
        if (this.pauseMenuRequested) {
            game.showMenuScene(false);
            game.openPauseMenu(this.player);
            this.pauseMenuRequested = false;
        }
    }

    private final void chooseBehavior(Sprite sprite) {
        // nextInt() % 100 spans -99 to 99, so about 85 draws in 100 give aiState 0.
        if (this.random.nextInt() % 100 <= 70) {
            sprite.aiState = 0;
            return;
        }
        sprite.aiState = 1;
    }

    // Picks the text between "<id>=" and the next "]" out of the loaded script
    private final void loadScriptLine(int id) {
        try {
            String key = new StringBuffer(String.valueOf(id)).append("=").toString();
            int start = this.scriptText.indexOf(key);
            int end = this.scriptText.indexOf("]", start);
            // Skips three characters from the key's start, which for a one-digit id is the key and
            // the character after it.
            this.dialogueText = this.scriptText.substring(start + 3, end);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void loadBossScript(int id) {
        // Size used for ids without a case.
        int length = 3000;
        try {
            // Script files are named by key: stage 4 with boss kind 2, for example, reads
            // /bossScript_42.t.
            String path = new StringBuffer("/bossScript_").append(id).append(".t").toString();
            InputStream resourceAsStream = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(resourceAsStream, "UTF-8");
            // Character count of each bundled script
            switch (id) {
                case 0:
                    length = 312;
                    break;
                case 1:
                    length = 576;
                    break;
                case 2:
                    length = 296;
                    break;
                case 3:
                    length = 738;
                    break;
                case 40:
                    length = 155;
                    break;
                case 42:
                    length = 197;
                    break;
                case 43:
                    length = 96;
                    break;
                case 44:
                    length = 862;
                    break;
                case 50:
                    length = 77;
                    break;
                case 51:
                    length = 183;
                    break;
                case 52:
                    length = 38;
                    break;
                case 53:
                    length = 97;
                    break;
                default:
                    break;
            }
            // The array is sized from the table, not from the file.
            char[] chars = new char[length];
            // read may return fewer chars than asked, so it repeats until the script is whole.
            for (int n = 0, got; n < length && (got = reader.read(chars, n, length - n)) > 0; n += got) {
            }
            // If fewer characters were read, the tail stays as NUL characters.
            this.scriptText = new String(chars);
            reader.close();
            resourceAsStream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Stores the sound code and priority on one frame of the unmirrored animation, which is the
     * only set drawActor reads cues from.
     */
    private final void setFrameSound(Sprite sprite, byte action, int item, byte soundId, byte y) {
        sprite.actionAnims[action].frames[item].soundId = soundId;
        sprite.actionAnims[action].frames[item].soundPriority = y;
    }

    /**
     * Sets up a run from a save. The stage follows the last cleared stage, and the player is built
     * later in loadStep.
     */
    public final void loadRecord(SaveSlot record, boolean infinity) {
        this.saveSlot = record;
        this.infinityMode = infinity;
        this.playerInitPending = true;
        this.restoreFromSave = true;
        if (infinity) {
            this.stage = 5;
            return;
        }
        // After stage 4 the story starts over at stage 1.
        if (this.saveSlot.clearedStage < 4) {
            this.stage = (byte) (this.saveSlot.clearedStage + 1);
            return;
        }
        this.stage = 1;
    }

    /**
     * Sets up a fresh run. initPlayer later uses the default stats.
     */
    public final void newGame(boolean infinity) {
        this.infinityMode = infinity;
        this.playerInitPending = true;
        this.restoreFromSave = false;
        if (infinity) {
            this.stage = 5;
            return;
        }
        this.stage = 1;
    }

    /**
     * Copies the run state into the record, including the current stage as clearedStage.
     */
    public final void writeRecord(SaveSlot record) {
        record.score = this.killPoints;
        record.charIndex = this.player.actorKind;
        record.level = this.player.level;
        record.expPoints = this.expPoints;
        record.coins = this.coins;
        record.continuesUsed = this.continuesUsed;
        record.lifeStat = this.player.lifeStat;
        record.attackStat = this.player.attackStat;
        record.defenseStat = this.player.defenseStat;
        record.energyStat = this.player.energyStat;
        record.clearedStage = this.stage;
    }

    /**
     * killed true scores a kill, and false grades the boss fight and sets its bonus.
     */
    private final void updateScore(boolean killed, Sprite sprite) {
        if (killed) {
            // Enemies of a lower level than the player give 1 point.
            if (sprite.level < this.player.level) {
                ++this.killPoints;
            } else {
                // Killing an enemy of lower level gives 1 point. Otherwise the gain is (enemy -
                // player level) * hitScoreWeight + hitComboBonus, e.g. 3 vs 1 with hitScoreWeight 10 and hitComboBonus
                // 5 gives 25.
                this.killPoints += (sprite.level - this.player.level) * sprite.hitScoreWeight + sprite.hitComboBonus;
            }

        } else {
            // Bonus for each boss kind 0 to 4.
            int[] limits = {100, 200, 120, 150, 200};
            this.bossBonus = limits[this.enemies[0].actorKind];
            this.grade = "D";
            this.gradeBonus = 0;
            // With no continues used, at least half life gives S and 300, otherwise A and 100. One
            // continue gives B and 50 or C and 30. More continues leave D with 0. E.g. a fullLife of
            // 40 needs life 20 for S.
            if (this.continuesUsed == 0) {
                if (this.player.life >= this.player.fullLife >> 1) {
                    this.grade = "S";
                    this.gradeBonus = 300;
                } else {
                    this.grade = "A";
                    this.gradeBonus = 100;
                }
            } else if (this.continuesUsed == 1) {
                if (this.player.life >= this.player.fullLife >> 1) {
                    this.grade = "B";
                    this.gradeBonus = 50;
                } else {
                    this.grade = "C";
                    this.gradeBonus = 30;
                }
            }

        }
    }

    public final void setPlayerStats(int lifeStat, int attackStat, int defenseStat, int energyStat) {
        // The values are narrowed to byte, then the record is rewritten so saveSlot matches at once.
        this.player.lifeStat = (byte) lifeStat;
        this.player.attackStat = (byte) attackStat;
        this.player.defenseStat = (byte) defenseStat;
        this.player.energyStat = (byte) energyStat;
        this.writeRecord(this.saveSlot);
    }

    public final void resetPlayerState() {
        // Maximum life is twice lifeStat plus twice level, e.g. 3 and 5 give 16. energy
        // 80 equals energyBars 8 times 10, the same relation kept at each energyBars use.
        this.player.fullLife = (this.player.lifeStat << 1) + (this.player.level << 1);
        this.player.life = this.player.fullLife;
        this.energy = 80;
        this.energyBars = 8;
    }

   private final void gainExperience(int level) {
      int gain;
      if (this.infinityMode) {
         // In infinityMode a level at or below level gains 0 or 1 at random. The unsigned shift
         // keeps the value non-negative before % 2. Otherwise the gain is at least 1. With level 5
         // and level 3 the gain is 4 in infinityMode and 8 outside it.
         if ((gain = (level - this.player.level) * 2) < 1) {
            gain = (this.random.nextInt() >>> 1) % 2;
         }
      } else if ((gain = (level - this.player.level) * 4) < 1) {
         gain = 1;
      }

      // expPoints accumulates toward 100.
      this.expPoints += gain;
      // Reaching 100 clears the charge counters and expPoints and advances level. It then raises
      // levelUpBlink and levelUpInvulnerable. While levelUpInvulnerable is set, updateAgainstTargets stops
      // enemies from hitting the player.
      if (this.expPoints >= 100) {
         if (this.infinityMode) {
            this.levelUpTicks = 0;
            this.levelUpOffset = 0;
            this.levelUpBounces = 0;
            this.expPoints = 0;
            this.resetPlayerState();
            this.player.level++;
            // In infinity mode, a level-up against kind 1 ends the stage.
            if (this.enemies[0].actorKind == 1) {
               this.levelUpEndsStage = true;
            } else {
               this.levelUpEndsStage = false;
            }

            this.levelUpBlink = true;
            this.blinkCounter = 0;
            this.levelUpInvulnerable = true;
            this.levelUpShowing = true;
            return;
         }

         // Outside infinityMode level stops at 10. After that expPoints is held at 100 and no
         // further level change starts.
         if (this.player.level < 10) {
            this.levelUpTicks = 0;
            this.levelUpOffset = 0;
            this.levelUpBounces = 0;
            this.expPoints = 0;
            this.resetPlayerState();
            this.player.level++;
            // On stage 4 a level-up ends the stage only against kind 4. Elsewhere it ends the
            // stage only in a boss wave.
            if (this.stage == 4 && this.enemies[0].actorKind != 4) {
               this.levelUpEndsStage = false;
            } else {
               this.levelUpEndsStage = this.bossWave;
            }

            this.levelUpBlink = true;
            this.blinkCounter = 0;
            this.levelUpInvulnerable = true;
            this.levelUpShowing = true;
            return;
         }

         this.expPoints = 100;
      }

   }

   /**
    * Energy is capped at 80, so energyBars stays at most 8. For example, 75 + 40 is held at 80, which
    * gives energyBars 8.
    */
   private final void addEnergy(int amount) {
      this.energy += amount;
      if (this.energy > 80) {
         this.energy = 80;
      }

      // The bars follow energy in tens, so 45 gives 4.
      this.energyBars = (byte)(this.energy / 10);
   }

   private final void collectBonus(Sprite bonus) {
      int bonusX = bonus.posX;
      int bonusY = bonus.groundY;
      boolean touched = false;
      // The bonus is touched within 4 rows and within speedX horizontally. Facing 4 measures
      // from 15 past the bonus x.
      if (this.abs(bonusY - this.player.groundY) < 5) {
         if (this.player.facingSide == 4) {
            if (this.abs(this.player.posX - (bonusX + 15)) < this.player.speedX) {
               touched = true;
            }
         } else if (this.abs(this.player.posX - bonusX) < this.player.speedX) {
            touched = true;
         }
      }

      if (touched) {
         // A type 1 bonus restores half of fullLife as life, capped at fullLife. A type 2 bonus adds
         // 40 energy.
         if (bonus.dropItem == 1) {
            this.player.life += this.player.fullLife / 2;
            if (this.player.life > this.player.fullLife) {
               this.player.life = this.player.fullLife;
            }
         } else if (bonus.dropItem == 2) {
            this.addEnergy(40);
         }

         // Clearing dropItem means a bonus can only be collected once.
         bonus.dropItem = 0;
      }

   }

   /**
    * Absolute value used for the gaps throughout.
    */
   private final int abs(int value) {
      return value < 0 ? -value : value;
   }

   /**
    * The path is advanced before currentAction changes, and actionTick restarts at 0.
    */
   private final void startWalk(Sprite sprite, byte facing) {
      this.changeAction(sprite, sprite.walkAction);
      sprite.currentAction = sprite.walkAction;
      sprite.moveDirection = facing;
      sprite.actionTick = 0;
   }

   /**
    * Per-frame AI of a wave enemy. It turns to face the player, moves toward a target by tactic
    * and aiState, and starts an attack once in range and on the same row.
    */
   private final void updateAi(Sprite enemy) {
      boolean turned = false;
      int playerReach;
      // Reach is the point speedX in front of each fighter. Facing 4 points toward larger x and
      // facing 3 toward smaller x.
      if (this.player.facingSide == 4) {
         playerReach = this.player.posX + this.player.speedX;
      } else {
         playerReach = this.player.posX - this.player.speedX;
      }

      int enemyReach;
      if (enemy.facingSide == 3) {
         enemyReach = enemy.posX - enemy.speedX;
      } else {
         enemyReach = enemy.posX + enemy.speedX;
      }

      // An idle or walking enemy turns to face the player, shifting its x by speedX as it
      // turns.
      if (enemy.currentAction == enemy.idleAction || enemy.currentAction == enemy.walkAction) {
         // Enemies slower than the player compare reach points, and the others compare their reach
         // with the player's position.
         if (enemy.speedX < this.player.speedX) {
            if (this.player.facingSide == 3) {
               if (enemyReach < playerReach) {
                  if (enemy.facingSide == 3) {
                     enemy.actionTick = 0;
                     enemy.posX -= enemy.speedX;
                     this.changeAction(enemy, enemy.idleAction);
                     turned = true;
                  }

                  enemy.facingSide = 4;
               }

               if (enemyReach > this.player.posX) {
                  if (enemy.facingSide == 4) {
                     enemy.actionTick = 0;
                     enemy.posX += enemy.speedX;
                     this.changeAction(enemy, enemy.idleAction);
                     turned = true;
                  }

                  enemy.facingSide = 3;
               }
            } else {
               if (enemyReach > playerReach) {
                  if (enemy.facingSide == 4) {
                     enemy.actionTick = 0;
                     enemy.posX += enemy.speedX;
                     this.changeAction(enemy, enemy.idleAction);
                     turned = true;
                  }

                  enemy.facingSide = 3;
               }

               if (enemyReach < this.player.posX) {
                  if (enemy.facingSide == 3) {
                     enemy.actionTick = 0;
                     enemy.posX -= enemy.speedX;
                     this.changeAction(enemy, enemy.idleAction);
                     turned = true;
                  }

                  enemy.facingSide = 4;
               }
            }
         } else if (this.player.facingSide == 3) {
            if (enemy.facingSide == 3) {
               if (this.player.posX > enemy.posX) {
                  enemy.actionTick = 0;
                  enemy.posX -= enemy.speedX;
                  this.changeAction(enemy, enemy.idleAction);
                  turned = true;
                  enemy.facingSide = 4;
               }
            } else if (enemy.posX > playerReach) {
               enemy.actionTick = 0;
               enemy.posX += enemy.speedX;
               this.changeAction(enemy, enemy.idleAction);
               turned = true;
               enemy.facingSide = 3;
            }
         } else if (enemy.facingSide == 3) {
            if (playerReach > enemy.posX) {
               enemy.actionTick = 0;
               enemy.posX -= enemy.speedX;
               this.changeAction(enemy, enemy.idleAction);
               turned = true;
               enemy.facingSide = 4;
            }
         } else if (enemy.posX > this.player.posX) {
            enemy.actionTick = 0;
            enemy.posX += enemy.speedX;
            this.changeAction(enemy, enemy.idleAction);
            turned = true;
            enemy.facingSide = 3;
         }
      }

      // Returning here skips the timer updates at the end, so a tick spent turning toward the
      // player does not advance tacticTicks or tacticIndex.
      if (turned) {
         return;
      }

      // true when the reach of either fighter overlaps the body of the other
      boolean overlapping = enemyReach <= playerReach && playerReach <= enemy.posX || enemy.posX <= this.player.posX && this.player.posX <= enemyReach || enemy.posX <= playerReach && playerReach <= enemyReach || enemyReach <= this.player.posX && this.player.posX <= enemy.posX || playerReach <= enemyReach && enemyReach <= this.player.posX || this.player.posX <= enemyReach && enemyReach <= playerReach || playerReach <= enemy.posX && enemy.posX <= this.player.posX || this.player.posX <= enemy.posX && enemy.posX <= playerReach;
      // Tactic 5 wanders: a new random target every 15 ticks, and an attack only when the reaches
      // overlap.
      if (enemy.tactics[enemy.tacticIndex] == 5) {
         if (enemy.tacticTicks % 15 == 0) {
            // Random target x in the left half of the arena.
            enemy.targetX = (this.random.nextInt() >>> 1) % (this.arenaWidth >> 1);
            // Random target y within the 74-pixel road band.
            enemy.targetY = this.screenHeight - (this.random.nextInt() >>> 1) % 74;
         }

         if (overlapping && this.abs(this.player.groundY - enemy.groundY) < 4 && (enemy.currentAction == enemy.idleAction || enemy.currentAction == enemy.walkAction)) {
            if (enemy.moveDirection != 0) {
               this.setIdle(enemy);
            }

            enemy.inRangeX = true;
            enemy.inRow = true;
         } else {
            enemy.inRangeX = false;
            enemy.inRow = false;
            if (enemy.currentAction == enemy.idleAction || enemy.currentAction == enemy.walkAction) {
               // aiState 1 closes the x gap first and then y. The else branch does y first.
               if (enemy.aiState == 1) {
                  int dx;
                  if ((dx = enemy.targetX - enemy.baseX) > enemy.speedX) {
                     if (enemy.moveDirection != 4) {
                        this.startWalk(enemy, (byte)4);
                     }
                  } else if (dx < -enemy.speedX) {
                     if (enemy.moveDirection != 3) {
                        this.startWalk(enemy, (byte)3);
                     }
                  } else {
                     int dy;
                     if ((dy = enemy.targetY - enemy.groundY) > enemy.speedY) {
                        if (enemy.moveDirection != 2) {
                           this.startWalk(enemy, (byte)2);
                        }
                     } else if (dy < -enemy.speedY) {
                        if (enemy.moveDirection != 1) {
                           this.startWalk(enemy, (byte)1);
                        }
                     } else if (enemy.moveDirection != 0) {
                        this.setIdle(enemy);
                     }
                  }
               } else {
                  int dy;
                  if ((dy = enemy.targetY - enemy.groundY) > enemy.speedY) {
                     if (enemy.moveDirection != 2) {
                        this.startWalk(enemy, (byte)2);
                     }
                  } else if (dy < -enemy.speedY) {
                     if (enemy.moveDirection != 1) {
                        this.startWalk(enemy, (byte)1);
                     }
                  } else {
                     int dx;
                     if ((dx = enemy.targetX - enemy.baseX) > enemy.speedX) {
                        if (enemy.moveDirection != 4) {
                           this.startWalk(enemy, (byte)4);
                        }
                     } else if (dx < -enemy.speedX) {
                        if (enemy.moveDirection != 3) {
                           this.startWalk(enemy, (byte)3);
                        }
                     } else if (enemy.moveDirection != 0) {
                        this.setIdle(enemy);
                     }
                  }
               }
            }
         }

         int gap;
         if (this.player.facingSide == 4) {
            gap = this.player.posX - enemyReach;
         } else {
            gap = playerReach - enemyReach;
         }

         // attackRange rows start at enemy index 5, so this needs index 5 or above. Here column 0
         // is used, while other branches pick the column by tactic.
         if (overlapping || this.abs(gap) <= this.attackRange[enemy.actorKind - 5][0]) {
            enemy.inRangeX = true;
         }

         if (this.abs(this.player.groundY - enemy.groundY) < 4) {
            enemy.inRow = true;
         }
      } else if (enemy.aiState == 1) {
         if (enemy.tacticTicks % 15 == 0) {
            int spread = 0;
            if (enemy.level < 10) {
               // The shift binds after the subtraction, so the modulus is (10 - level) * 8.
               // nextInt() may be negative. With level 6 the spread is -31..31 and the offset
               // -15..15. From level 10 up the enemy aims exactly at the player's row.
               spread = this.random.nextInt() % (10 - enemy.level << 3);
            }

            int offset = spread / 2;
            enemy.targetY = this.player.groundY + offset;
            if (enemy.targetY < this.screenHeight - 74) {
               enemy.targetY = this.screenHeight - 74;
            } else if (enemy.targetY > this.screenHeight) {
               enemy.targetY = this.screenHeight;
            }
         }

         int gap;
         if (this.player.facingSide == 4) {
            gap = this.player.posX - enemyReach;
         } else {
            gap = playerReach - enemyReach;
         }

         if (!overlapping && this.abs(gap) > this.attackRange[enemy.actorKind - 5][enemy.tactics[enemy.tacticIndex]] || enemy.currentAction != enemy.idleAction && enemy.currentAction != enemy.walkAction) {
            enemy.inRangeX = false;
            int chase;
            if (this.player.facingSide == 4) {
               chase = this.player.posX - enemyReach;
            } else {
               chase = playerReach - enemyReach;
            }

            if (enemy.currentAction == enemy.idleAction || enemy.currentAction == enemy.walkAction) {
               if (chase > 0 && enemy.moveDirection != 4) {
                  this.startWalk(enemy, (byte)4);
               } else if (chase < 0 && enemy.moveDirection != 3) {
                  this.startWalk(enemy, (byte)3);
               }
            }
         } else {
            enemy.inRangeX = true;
            int dy = enemy.targetY - enemy.groundY;
            if (this.abs(dy) < enemy.speedY) {
               if (enemy.moveDirection != 0) {
                  this.setIdle(enemy);
               }
            } else if (enemy.currentAction == enemy.idleAction || enemy.currentAction == enemy.walkAction) {
               if (dy >= enemy.speedY && enemy.moveDirection != 2) {
                  this.startWalk(enemy, (byte)2);
               } else if (dy <= -enemy.speedY && enemy.moveDirection != 1) {
                  this.startWalk(enemy, (byte)1);
               }
            }

            enemy.inRow = false;
            if (this.abs(this.player.groundY - enemy.groundY) < 4) {
               enemy.inRow = true;
            }
         }
      } else if (enemy.aiState == 0) {
         if (enemy.tacticTicks % 15 == 0) {
            int spread = 0;
            if (enemy.level < 10) {
               spread = this.random.nextInt() % (10 - enemy.level << 3);
            }

            int offset = spread / 2;
            enemy.targetY = this.player.groundY + offset;
            if (enemy.targetY < this.screenHeight - 74) {
               enemy.targetY = this.screenHeight - 74;
            } else if (enemy.targetY > this.screenHeight) {
               enemy.targetY = this.screenHeight;
            }
         }

         int dy = enemy.targetY - enemy.groundY;
         if (this.abs(dy) < enemy.speedY) {
            enemy.inRow = true;
            int gap;
            if (this.player.facingSide == 4) {
               gap = this.player.posX - enemyReach;
            } else {
               gap = playerReach - enemyReach;
            }

            if (!overlapping && this.abs(gap) > this.attackRange[enemy.actorKind - 5][enemy.tactics[enemy.tacticIndex]] || enemy.currentAction != enemy.idleAction && enemy.currentAction != enemy.walkAction) {
               enemy.inRangeX = false;
               int chase;
               if (this.player.facingSide == 4) {
                  chase = this.player.posX - enemyReach;
               } else {
                  chase = playerReach - enemyReach;
               }

               if (enemy.currentAction == enemy.idleAction || enemy.currentAction == enemy.walkAction) {
                  if (chase > 0 && enemy.moveDirection != 4) {
                     this.startWalk(enemy, (byte)4);
                  } else if (chase < 0 && enemy.moveDirection != 3) {
                     this.startWalk(enemy, (byte)3);
                  }
               }
            } else {
               if (enemy.moveDirection != 0) {
                  this.setIdle(enemy);
               }

               enemy.inRangeX = true;
            }
         } else if (enemy.currentAction == enemy.idleAction || enemy.currentAction == enemy.walkAction) {
            if (dy >= enemy.speedY && enemy.moveDirection != 2) {
               this.startWalk(enemy, (byte)2);
            } else if (dy <= -enemy.speedY && enemy.moveDirection != 1) {
               this.startWalk(enemy, (byte)1);
            }
         }

         enemy.inRow = false;
         if (this.abs(this.player.groundY - enemy.groundY) < 4) {
            enemy.inRow = true;
         }
      }

      if (enemy.inRangeX && enemy.inRow) {
         if (enemy.currentAction == enemy.walkAction) {
            this.setIdle(enemy);
         }

         if (enemy.currentAction == enemy.idleAction && enemy.attackCooldown == -1) {
            // Tactics 0, 1 and 2 map to attacks 1, 2 and 3.
            byte attackState = enemy.attack1Action;
            if (enemy.tactics[enemy.tacticIndex] == 1) {
               attackState = enemy.attack2Action;
            } else if (enemy.tactics[enemy.tacticIndex] == 2) {
               attackState = enemy.attack3Action;
            }

            // Kind 5's first attack is its own death, which attack treats as a 20-damage blast.
            if (enemy.actorKind == 5 && attackState == enemy.attack1Action) {
               enemy.life = 0;
               attackState = enemy.deathAction;
            }

            // An attack starts only after inPositionTicks passes attackDelay on consecutive in-range ticks.
            // With attackDelay 3 it starts on the fifth tick. Dropping out of range resets inPositionTicks to
            // 0.
            if (enemy.inPositionTicks++ > enemy.attackDelay && enemy.currentAction != attackState) {
               this.changeAction(enemy, attackState);
               enemy.currentAction = attackState;
               enemy.actionTick = 0;
               enemy.moveDirection = 0;
               enemy.attackCooldown = -2;
               enemy.inPositionTicks = 0;
            }
         }
      } else {
         enemy.inPositionTicks = 0;
      }

      // Only values from 0 count up. Once a value reaches attackCooldownTicks, attackCooldown goes back to -1 and
      // the enemy may attack again. The -2 set at launch or on being hit is not advanced here, so
      // it blocks attacks until it is changed elsewhere.
      if (enemy.attackCooldown > -1 && ++enemy.attackCooldown >= enemy.attackCooldownTicks) {
         enemy.attackCooldown = -1;
      }

      // tacticTicks wraps every 30 ticks, so the retargeting checks on tacticTicks % 15 fire twice
      // per tacticIndex step. tactics is read at tacticIndex, so it needs an entry for every value
      // tacticIndex reaches. At 10, rollEnemyPattern is called.
      if (++enemy.tacticTicks >= 30) {
         ++enemy.tacticIndex;
         enemy.tacticTicks = 0;
         if (enemy.tacticIndex == 10) {
            this.rollEnemyPattern(enemy);
         }
      }

   }

   /**
    * Applies one landed hit. Damage and reaction depend on who attacks, then applyHit runs and the
    * hurt sound plays.
    */
   private final void attack(Sprite attacker, Sprite victim) {
      // A victim at 0 life takes no further hits.
      if (victim.life <= 0) {
         return;
      }

      int tableIndex = 0;
      // For player attacks, the slot and the score weight come from the current action.
      if (attacker.isPlayer) {
         int attackSlot;
         if (attacker.currentAction == attacker.attack1Action) {
            attackSlot = 0;
            victim.hitScoreWeight = 1;
         } else if (attacker.currentAction == attacker.attack2Action) {
            attackSlot = 1;
            victim.hitScoreWeight = 2;
         } else if (attacker.currentAction == attacker.attack3Action) {
            attackSlot = 2;
            victim.hitScoreWeight = 3;
         } else if (attacker.currentAction == attacker.attack4Action) {
            attackSlot = 3;
            victim.hitScoreWeight = 3;
         } else if (attacker.currentAction == attacker.attack5Action) {
            attackSlot = 4;
            victim.hitScoreWeight = 3;
         } else if (attacker.currentAction == attacker.attack6Action) {
            attackSlot = 5;
            victim.hitScoreWeight = 4;
         } else if (attacker.currentAction == attacker.attack7Action) {
            attackSlot = 6;
            victim.hitScoreWeight = 4;
         } else if (attacker.currentAction == attacker.dashAttackAction) {
            attackSlot = 7;
            victim.hitScoreWeight = 1;
         } else if (attacker.currentAction == attacker.specialAction) {
            attackSlot = 8;
            victim.hitScoreWeight = 1;
         } else {
            attackSlot = 8;
            victim.hitScoreWeight = 1;
         }

         // The reaction comes from the player's table, by kind and slot.
         victim.hitReaction = this.heroHitReactions[attacker.actorKind][attackSlot];
         // The combo count at the time of the hit feeds the kill score.
         victim.hitComboBonus = this.comboHits;
         if (victim.life > 0) {
            int damage = attacker.attackStat + attacker.attackBonuses[attackSlot] - victim.defenseStat;
            if (this.worldFrozen) {
               if (this.bossWave) {
                  // Frozen boss hits deal the boss's defense plus the player's energyStat.
                  damage = victim.defenseStat + attacker.energyStat;
               } else {
                  // enemyBaseStats rows start at victim index 4, so a victim index below 4 would fall
                  // outside the table.
                  damage = this.enemyBaseStats[victim.actorKind - 4][2] + attacker.energyStat;
               }
            }

            // Attack power above 20 is taken back out of the damage. With attackStat 26 the
            // damage drops by 6. This is applied after the worldFrozen override, so it also
            // reduces fixed damage.
            if (attacker.attackStat > 20) {
               damage += 20 - attacker.attackStat;
            }

            // Every landed hit costs at least 1 point. With power 12, attackBonuses 5 and defense
            // 20 the raw value is -3, which becomes 1.
            if (damage < 1) {
               damage = 1;
            }

            victim.life -= damage;
            if (victim.life < 0) {
               victim.life = 0;
            }

            // A landed hit counts toward the combo and clears the miss flag.
            this.attackHit = true;
            this.attackMissed = false;
         }
      } else {
         if (this.bossWave) {
            // Under bossWave the table column is the offset from attack1Action. Indexes 1 and 4
            // share row 2, and every other index uses row index + 1.
            tableIndex = attacker.currentAction - attacker.attack1Action;
            if (attacker.actorKind != 1 && attacker.actorKind != 4) {
               victim.hitReaction = this.enemyHitReactions[attacker.actorKind + 1][tableIndex];
            } else {
               victim.hitReaction = this.enemyHitReactions[2][tableIndex];
            }
         } else {
            if (attacker.attack1Action <= attacker.currentAction && attacker.currentAction <= attacker.attack3Action) {
               tableIndex = attacker.currentAction - attacker.attack1Action;
            } else if (attacker.currentAction == attacker.deathAction) {
               if (attacker.actorKind != 13 && attacker.actorKind != 12 && attacker.actorKind != 14) {
                  if (attacker.actorKind == 5) {
                     tableIndex = 4;
                  }
               } else {
                  tableIndex = 3;
               }
            }

            // Wave enemies all use row 0.
            victim.hitReaction = this.enemyHitReactions[0][tableIndex];
            // Reaction 6 also gives the player 5 energy.
            if (victim.hitReaction == 6) {
               this.addEnergy(5);
            }
         }

         if (victim.life > 0) {
            int damage;
            // Kinds 12, 13 and 14 deal 10 when they die, and kind 5 always deals 20.
            if (attacker.actorKind != 13 && attacker.actorKind != 12 && attacker.actorKind != 14) {
               if (attacker.actorKind == 5) {
                  damage = 20;
               } else {
                  damage = attacker.attackStat + attacker.attackBonuses[tableIndex] - victim.defenseStat;
               }
            } else if (attacker.currentAction == attacker.deathAction) {
               damage = 10;
            } else {
               damage = attacker.attackStat + attacker.attackBonuses[tableIndex] - victim.defenseStat;
            }

            if (damage < 1) {
               damage = 1;
            }

            victim.life -= damage;
            if (victim.life < 0) {
               victim.life = 0;
            }

            // Every hit the player takes gives 2 energy.
            this.addEnergy(2);
            // Taking a hit marks the current player attack as missed, so the combo resets when
            // that attack ends.
            this.attackMissed = true;
         }
      }

      if (this.bossWave) {
         this.applyHit(victim, false, attacker);
      } else {
         // Outside boss waves, reaction 4 knocks the victim down.
         this.applyHit(victim, victim.hitReaction == 4, attacker);
      }

      // The sound plays only outside bossWave, and only when the hurt animation's first item
      // is near enough for trySelect.
      if (!this.bossWave && game.soundPlayer.trySelect(victim.actionAnims[victim.hurtAction].frames[0].soundId, victim.actionAnims[victim.hurtAction].frames[0].soundPriority)) {
         game.soundPlayer.playCurrent();
      }

   }

   private final void applyHit(Sprite victim, boolean knockedDown, Sprite attacker) {
      int groundLevel;
      // Boss kind 0 measures from its groundY, and everyone else from posY plus the frame's
      // footOffset.
      if (this.bossWave && victim.actorKind == 0) {
         groundLevel = victim.groundY;
      } else {
         groundLevel = victim.posY + victim.frame.footOffset;
      }

      // There are four cases. The first is a victim at rest on the ground. The second is a victim
      // already falling, which stays falling. The third is an inRow victim under bossWave.
      // The fourth is an inRow victim otherwise, which is forced into a fall.
      if (groundLevel >= victim.groundY && victim.y >= victim.restY) {
         if (this.bossWave) {
            switch(victim.hitReaction) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
               // Index 0 keeps its current path on light hits and only changes currentAction.
               if (victim.actorKind != 0) {
                  this.changeAction(victim, victim.hurtAction);
               }

               victim.currentAction = victim.hurtAction;
               victim.actionTick = 0;
               break;
            case 3:
            case 4:
               // On reactions 3 and 4 only indexes 1 and 4 use pushedAction. Reaction values
               // outside 0 to 6 leave the state unchanged.
               if (victim.actorKind != 1 && victim.actorKind != 4) {
                  if (victim.actorKind != 0) {
                     this.changeAction(victim, victim.hurtAction);
                  }

                  victim.currentAction = victim.hurtAction;
                  victim.actionTick = 0;
                  break;
               }

               this.changeAction(victim, victim.pushedAction);
               victim.currentAction = victim.pushedAction;
               victim.actionTick = 0;
               break;
            default:
               break;
            }
         } else {
            // A grounded wave victim goes into hurt, or is knocked down with a launch.
            this.changeAction(victim, victim.hurtAction);
            victim.actionTick = 0;
            if (knockedDown) {
               victim.currentAction = victim.knockdownAction;
               // launchStep 0 starts the full arc in updateActor.
               victim.launchStep = 0;
               // posY is set so that the knockdown frame's foot sits on groundY.
               victim.posY = victim.groundY - victim.actionAnims[victim.knockdownAction].frames[0].footOffset;
            } else {
               victim.currentAction = victim.hurtAction;
            }
         }
      } else if (victim.currentAction == victim.knockdownAction) {
         if (knockedDown) {
            victim.launchStep = 0;
         }

         victim.actionTick = 0;
         // Attack6 of index 3 cuts the victim's height to a third, never above restY.
         if (attacker.actorKind == 3 && attacker.currentAction == attacker.attack6Action) {
            victim.y /= 3;
            if (victim.y > victim.restY) {
               victim.y = victim.restY;
            }
         }
      } else if (this.bossWave) {
         switch(victim.hitReaction) {
         case 0:
         case 1:
         case 2:
         case 5:
         case 6:
            if (victim.actorKind != 0) {
               this.changeAction(victim, victim.hurtAction);
            }

            victim.currentAction = victim.hurtAction;
            victim.actionTick = 0;
            break;
         case 3:
         case 4:
            if (victim.actorKind != 1 && victim.actorKind != 4) {
               if (victim.actorKind != 0) {
                  this.changeAction(victim, victim.hurtAction);
               }

               victim.currentAction = victim.hurtAction;
               victim.actionTick = 0;
               break;
            }

            this.changeAction(victim, victim.pushedAction);
            victim.currentAction = victim.pushedAction;
            victim.actionTick = 0;
            break;
         default:
            break;
         }

         // The boss is lined up with its groundY and restY.
         victim.posY = victim.groundY - victim.actionAnims[victim.hurtAction].frames[0].footOffset + victim.restY;
      } else {
         if (knockedDown) {
            victim.launchStep = 0;
         } else {
            // launchStep 5 starts past the peak, so the victim only falls.
            victim.launchStep = 5;
         }

         this.changeAction(victim, victim.hurtAction);
         victim.actionTick = 0;
         victim.currentAction = victim.knockdownAction;
         // The new y and posY always add up to the old posY: (posY + state -
         // groundY) + (groundY - state). checkAttack measures height as posY +
         // y, so the fighter starts falling from where it was hit.
         victim.y = victim.posY + victim.actionAnims[victim.knockdownAction].frames[0].footOffset - victim.groundY;
         victim.posY = victim.groundY - victim.actionAnims[victim.knockdownAction].frames[0].footOffset;
      }

      // The push goes the way the attacker faces.
      if (attacker.facingSide == 4) {
         victim.knockDirection = 4;
      } else {
         victim.knockDirection = 3;
      }

      // In boss waves every push is direction 3.
      if (this.bossWave) {
         victim.knockDirection = 3;
      }

      // An enemy that is hit gets attackCooldown -2, which blocks its next attack in updateAi.
      if (!victim.isPlayer) {
         victim.attackCooldown = -2;
      }

      // target counts hits: 0 for the first hit, then one more for each later hit.
      if (victim.target == -1) {
         victim.target = 0;
      } else {
         ++victim.target;
      }
   }

   /**
    * Box test of one attacker against one victim. The rows must be close enough, then the first
    * attack box is tested against the first body box on both axes, and a hit goes to attack.
    */
   public final void checkAttack(Sprite attacker, Sprite victim) {
      if (victim.life <= 0) {
         return;
      }

      // a blinking player victim cannot be hit on odd frames
      if (victim.isPlayer && victim.invulnerableTicks > 0 && victim.invulnerableTicks % 2 != 0) {
         return;
      }

      boolean overlapX = false;
      boolean overlapY = false;
      // Vertical tolerance between rows is 5, widened to 7 for the player attacking and to 8 for
      // index 3 under bossWave.
      int range = 5;
      if (attacker.isPlayer) {
         range = 7;
      } else if (this.bossWave && attacker.actorKind == 3) {
         range = 8;
      }

      if (this.abs(attacker.groundY - victim.groundY) < range) {
         // Only box 0 of each frame is tested.
         if (attacker.frame.attackBoxCount > 0) {
            if (victim.frame.bodyBoxCount > 0) {
               int dx;
               // For this move of index 1 the attacker's x is held within 0 to arenaWidth before
               // comparing boxes.
               if (attacker.actorKind == 1 && attacker.currentAction == attacker.attack7Action) {
                  if (attacker.posX < 0) {
                     dx = attacker.frame.attackLeft[0] - (victim.posX + victim.frame.bodyLeft[0]);
                  } else if (attacker.posX > this.arenaWidth) {
                     dx = this.arenaWidth + attacker.frame.attackLeft[0] - (victim.posX + victim.frame.bodyLeft[0]);
                  } else {
                     dx = attacker.posX + attacker.frame.attackLeft[0] - (victim.posX + victim.frame.bodyLeft[0]);
                  }
               } else {
                  dx = attacker.posX + attacker.frame.attackLeft[0] - (victim.posX + victim.frame.bodyLeft[0]);
               }

               // dx <= 0 means the attack box starts left of the body, so it must reach across.
               if (dx <= 0) {
                  if (this.abs(dx) <= attacker.frame.attackRight[0] - attacker.frame.attackLeft[0]) {
                     overlapX = true;
                     // The signed % 5 jitters hitSparkX by -4 to 4. hitSparkY below uses the unsigned shift,
                     // so it only moves down by 0 to 4.
                     victim.hitSparkX = victim.posX + victim.frame.bodyLeft[0] + this.random.nextInt() % 5;
                  }
               } else if (this.abs(dx) <= victim.frame.bodyRight[0] - victim.frame.bodyLeft[0]) {
                  overlapX = true;
                  victim.hitSparkX = attacker.posX + attacker.frame.attackLeft[0] + this.random.nextInt() % 5;
               }

               int dy;
               // Heights include each actor's y lift, so the vertical test follows jumps and
               // falls.
               if ((dy = attacker.posY + attacker.y + attacker.frame.attackTop[0] - (victim.posY + victim.y + victim.frame.bodyTop[0])) >= 0) {
                  if (dy <= victim.frame.bodyBottom[0] - victim.frame.bodyTop[0]) {
                     overlapY = true;
                     victim.hitSparkY = attacker.posY + attacker.y + attacker.frame.attackTop[0] + (this.random.nextInt() >>> 1) % 5;
                  }
               } else if (this.abs(dy) <= attacker.frame.attackBottom[0] - attacker.frame.attackTop[0]) {
                  overlapY = true;
                  victim.hitSparkY = victim.posY + victim.y + victim.frame.bodyTop[0] + (this.random.nextInt() >>> 1) % 5;
               }
            }
         }

         if (overlapX && overlapY) {
            this.attack(attacker, victim);
         }
      }

   }

   /**
    * Runs the hit checks for one actor: the player against every enemy, or an enemy against the
    * player.
    */
   private final void updateAgainstTargets(Sprite sprite) {
      if (sprite.isPlayer) {
         this.attackHit = false;
         // attackHit is cleared before the checks, so it only reports hits made this call.
         // Under bossWave with enemies[0] at index 0, no enemy is checked.
         if (!this.bossWave || this.enemies[0].actorKind != 0) {
            for(int enemy = 0; enemy < this.enemyCount; ++enemy) {
               this.checkAttack(sprite, this.enemies[enemy]);
            }
         }
      } else if (!this.levelUpInvulnerable && this.player.currentAction != this.player.specialAction && !this.superRequested) {
         this.checkAttack(sprite, this.player);
      }

   }

/**
 * Switches the actor to the first frame of the action. The net effect is posX +=
 * old.anchorX - new.anchorX and posY += old.footOffset - new.footOffset. This keeps posX +
 * frame.anchorX and posY + frame.footOffset unchanged. For example, anchorX 10 with posX
 * 50 becomes anchorX 4 with posX 56; both sum to 60.
 */
private final void changeAction(Sprite actor, byte action)
{
    Unit oldFrame = actor.frame;
    Unit newFrame = actor.actionAnims[action].frames[0];

    // When facingSide is 3 the first frame comes from mirroredActionAnims rather than actionAnims.
    if (actor.facingSide == 3)
    {
        newFrame = actor.mirroredActionAnims[action].frames[0];
    }

    int delta = abs(oldFrame.anchorX - newFrame.anchorX);

    if (oldFrame.anchorX > newFrame.anchorX)
    {
        actor.posX += delta;
    }
    else if (oldFrame.anchorX < newFrame.anchorX)
    {
        actor.posX -= delta;
    }

    delta = abs(oldFrame.footOffset - newFrame.footOffset);

    if (oldFrame.footOffset > newFrame.footOffset)
    {
        actor.posY += delta;
    }
    else if (oldFrame.footOffset < newFrame.footOffset)
    {
        actor.posY -= delta;
    }

    actor.frame = newFrame;
    actor.baseX = actor.posX;
    actor.baseY = actor.posY;

    if (action == actor.idleAction)
    {
        actor.y = actor.restY;
    }

    // Order matters: comboReset takes the old attackMissed value when leaving an attack, before
    // attackMissed is set for the new action.
    if (actor.isPlayer)
    {
        if (this.isAttackAction(actor, actor.currentAction))
        {
            this.comboReset = this.attackMissed;
        }

        if (this.isAttackAction(actor, action))
        {
            this.attackMissed = true;
        }
    }
}

/**
 * specialAction is not counted, so the super move leaves the miss flags alone.
 */
private final boolean isAttackAction(Sprite actor, byte action)
{
    return action == actor.dashAttackAction || action == actor.attack1Action || action == actor.attack2Action || action == actor.attack3Action || action == actor.attack4Action || action == actor.attack5Action || action == actor.attack6Action || action == actor.attack7Action;
}

/**
 * FIRE (game action 8) dismisses the outro, and DOWN or '8' scrolls it.
 */
private final void queueOutroInput()
{
    if (lastGameAction == 8)
    {
        this.outroDismissed = true;
    }
    else if (lastGameAction == 6 || lastKeyCode == 56)
    {
        this.scrollRequested = true;
    }
}

/**
 * Same key layout as queueOutroInput, but FIRE sets the guard flag.
 */
private final void queueIntroInput()
{
    if (lastGameAction == 8)
    {
        this.nextLineRequested = true;
    }
    else if (lastGameAction == 6 || lastKeyCode == 56)
    {
        this.scrollRequested = true;
    }
}

/**
 * Releasing a key during the boss exit stops a walking player.
 */
private final void tryResetPlayer()
{
    if (player.currentAction == player.walkAction)
    {
        this.setIdle(player);
    }
}

/**
 * Movement keys for state 123. Game actions follow the MIDP Canvas constants, and each key has a
 * keypad twin. LEFT or '4' and RIGHT or '6' start a move from idle. UP or '2' and DOWN or '8' walk
 * from idle, or step by speedY while moving.
 */
private final void handleMovePress()
{
    if (lastGameAction != 2 && lastKeyCode != 52)
    {
        if (lastGameAction != 5 && lastKeyCode != 54)
        {
            if (lastGameAction != 1 && lastKeyCode != 50)
            {
                if (lastGameAction == 6 || lastKeyCode == 56)
                {
                    if (player.currentAction == player.idleAction)
                    {
                        this.changeAction(player, player.walkAction);
                        player.currentAction = player.walkAction;
                        player.moveDirection = 2;
                        return;
                    }

                    if (player.currentAction == player.dashAction)
                    {
                        player.baseY += player.speedY;
                        player.posY += player.speedY;
                        player.groundY += player.speedY;
                    }
                }
            }
            else if (player.currentAction == player.idleAction)
            {
                this.changeAction(player, player.walkAction);
                player.currentAction = player.walkAction;
                player.moveDirection = 1;
                return;
            }
            else if (player.currentAction == player.dashAction)
            {
                player.baseY -= player.speedY;
                player.posY -= player.speedY;
                player.groundY -= player.speedY;
                return;
            }
        }
        else if (player.currentAction == player.idleAction)
        {
            // baseX shifts by speedX only when the side flips from facingSide 3 to 4. For
            // example, speedX 5 takes baseX 20 to 15.
            if (player.facingSide == 3)
            {
                player.baseX -= player.speedX;
            }

            player.moveDirection = 4;
            player.facingSide = 4;
            this.startMove(player);
            return;
        }
    }
    else if (player.currentAction == player.idleAction)
    {
        // Mirror case: a flip from facingSide 4 to 3 adds speedX.
        if (player.facingSide == 4)
        {
            player.baseX += player.speedX;
        }

        player.moveDirection = 3;
        player.facingSide = 3;
        this.startMove(player);
        return;
    }
}

/**
 * Stores the key and its game action, then routes by phase.
 */
public final void onKeyPress(int keyCode)
{
    this.lastKeyCode = keyCode;
    this.lastGameAction = game.getGameAction(keyCode);

    switch (this.phase)
    {
        case STATE_PLAYING:
            // While pauseShown is on, only '#', '*' and the two negative codes act, and each
            // switches pauseShown off. '*' and -6 also request the menu.
            if (pauseShown)
            {
                if (keyCode == -7 || keyCode == 35)
                {
                    pauseShown = !pauseShown;
                    return;
                }
                else if (keyCode == 42 || keyCode == -6)
                {
                	this.pauseMenuRequested = true;
                	pauseShown = !pauseShown;
                    return;
                }

                return;
            }

            this.handleKeyPress();
            return;

        case STATE_BOSS_INTRO:
            this.queueIntroInput();
            return;

        case STATE_BOSS_OUTRO:
            this.queueOutroInput();
            // The outro only queues input.
            break;

        case 123:
            this.handleMovePress();
            return;
        default:
            break;
    }
}

/**
 * Key releases only matter during play and during the boss exit.
 */
public final void onKeyRelease(int keyCode)
{
    this.lastKeyCode = keyCode;
    this.lastGameAction = game.getGameAction(keyCode);

    switch (this.phase)
    {
        case STATE_PLAYING:
            this.handleKeyRelease();
            return;

        case 123:
            this.tryResetPlayer();
        default:
            return;
    }
}

/**
 * Returns an actor to idle, at tick 0 and standing still.
 */
private final void setIdle(Sprite actor)
{
    this.changeAction(actor, actor.idleAction);
    actor.currentAction = actor.idleAction;
    actor.actionTick = 0;
    actor.moveDirection = 0;
    // Computed after changeAction, so it uses the new frame's footOffset. The move steps below shift baseY,
    // posY and groundY together, which keeps this relation.
    actor.groundY = actor.posY + actor.frame.footOffset;

    if (actor.isPlayer)
    {
        // The player's combo queue is cleared.
        actor.queuedCombo = -1;
    }
}

/**
 * Releasing any key stops a walk, while dashes and attacks run out.
 */
private final void handleKeyRelease()
{
    if (player.currentAction == player.walkAction)
    {
        this.setIdle(player);
    }
}

/**
 * An doubleTapTimer of -1 marks the first move: the walk action is used once, then doubleTapTimer becomes 0 so
 * later calls take dashAction.
 */
private final void startMove(Sprite actor)
{
    if (actor.doubleTapTimer == -1)
    {
        this.changeAction(actor, actor.walkAction);
        actor.currentAction = actor.walkAction;
        actor.actionTick = 0;
        actor.doubleTapTimer = 0;
        return;
    }

    // A press while the timer still counts, within doubleTapWindow frames, starts a dash.
    this.changeAction(actor, actor.dashAction);
    actor.currentAction = actor.dashAction;
    actor.actionTick = 0;
}

/**
 * Key presses in STATE_PLAYING. They are ignored while controlsLocked is set or player.life is below 1.
 * The branches follow the same key layout as handleMovePress, plus FIRE or '5' and keys 1, 9, '*'
 * and '#'.
 */
private final void handleKeyPress()
{
	if (this.controlsLocked)
	{
		return;
	}
    if (player.life < 1)
    {
        return;
    }

    if (lastGameAction != 2 && lastKeyCode != 52)
    {
        if (lastGameAction != 5 && lastKeyCode != 54)
        {
            if (lastGameAction != 1 && lastKeyCode != 50)
            {
                if (lastGameAction != 6 && lastKeyCode != 56)
                {
                    // Neither FIRE nor '5', so the number keys act.
                    if (lastGameAction != 8 && lastKeyCode != 53)
                    {
                        if (lastKeyCode == 49)
                        {
                            // Key '1' sets queuedCombo to 127, only when energyBars is positive and queuedCombo
                            // is not -1.
                            if (this.energyBars > 0 && player.queuedCombo > -1)
                            {
                                player.queuedCombo = 127;
                                return;
                            }
                        }
                        else if (lastKeyCode == 57)
                        {
                            // Key '9' needs energyBars of at least 8 and consumes the whole energyBars.
                            if (this.energyBars >= 8)
                            {
                                this.superRequested = true;
                                this.energyBars = 0;
                                this.energy = 0;
                                return;
                            }
                        }
                        else if (lastKeyCode == 42 || lastKeyCode == -6)
                        {
                        	this.pauseMenuRequested = true;
                        	return;
                        }
                        else if (lastKeyCode == 35 || lastKeyCode == -7)
                        {
                            pauseShown = !pauseShown;
                        }
                    }
                    else
                    {
                        // FIRE while moving turns into the moving attack. From idle with queuedCombo
                        // -1 it starts the plain attack and sets queuedCombo to 0. When queuedCombo is 0
                        // it advances to 1.
                        if (player.currentAction == player.dashAction)
                        {
                            this.changeAction(player, player.dashAttackAction);
                            player.currentAction = player.dashAttackAction;
                            player.actionTick = 0;
                            return;
                        }

                        if (player.queuedCombo == -1)
                        {
                            if (player.currentAction == player.idleAction)
                            {
                                this.changeAction(player, player.attack1Action);
                                player.currentAction = player.attack1Action;
                                player.actionTick = 0;
                                player.queuedCombo = 0;
                                return;
                            }
                        }
                        else if (player.queuedCombo < 1)
                        {
                            player.queuedCombo = 1;
                            return;
                        }
                    }
                }
                else if (player.queuedCombo < 1)
                {
                    // DOWN or '8' outside a combo walks down from idle, or sidesteps during a
                    // dash.
                    if (player.currentAction == player.idleAction)
                    {
                        this.changeAction(player, player.walkAction);
                        player.currentAction = player.walkAction;
                        player.moveDirection = 2;
                        return;
                    }

                    if (player.currentAction == player.dashAction)
                    {
                        player.baseY += player.speedY;
                        player.posY += player.speedY;
                        player.groundY += player.speedY;
                        return;
                    }
                }
                else
                {
                    // During a combo, DOWN queues the next link: 4 for attack5 after attack2, and
                    // later 6 for attack7. For example, FIRE, FIRE, DOWN, DOWN gives attack1,
                    // attack2, attack5 and attack7.
                    if (player.queuedCombo == 1)
                    {
                        player.queuedCombo = 4;
                        return;
                    }

                    if (player.queuedCombo < 6)
                    {
                        player.queuedCombo = 6;
                        return;
                    }
                }
            }
            else if (player.currentAction == player.idleAction)
            {
                // UP or '2' walks up from idle, direction 1.
                this.changeAction(player, player.walkAction);
                player.currentAction = player.walkAction;
                player.moveDirection = 1;
                return;
            }
            else if (player.currentAction == player.dashAction)
            {
                player.baseY -= player.speedY;
                player.posY -= player.speedY;
                player.groundY -= player.speedY;
                return;
            }
        }
        else if (player.currentAction == player.idleAction)
        {
            // RIGHT or '6': turning from facing 3 moves baseX back by speedX.
            if (player.facingSide == 3)
            {
                player.baseX -= player.speedX;
            }

            player.moveDirection = 4;
            player.facingSide = 4;
            this.startMove(player);
            return;
        }
    }
    else if (player.currentAction == player.idleAction)
    {
        // LEFT or '4': the mirror of the RIGHT branch.
        if (player.facingSide == 4)
        {
            player.baseX += player.speedX;
        }

        player.moveDirection = 3;
        player.facingSide = 3;
        this.startMove(player);
        return;
    }
}

/**
 * Clears the paired arrays with one loop each. This relies on mirroredBodyImages matching bodyImages,
 * mirroredOverlayImages matching overlayImages, and mirroredActionAnims matching actionAnims in length, as the loaders
 * allocate them.
 */
public final void releaseAll()
{
    // Player images and animations are nulled slot by slot before the Sprite is reset.
    int length = player.bodyImages.length;

    for (int i = 0; i < length; ++i)
    {
        player.bodyImages[i] = null;
        player.mirroredBodyImages[i] = null;
    }

    length = player.overlayImages.length;

    for (int i = 0; i < length; ++i)
    {
        player.overlayImages[i] = null;
        player.mirroredOverlayImages[i] = null;
    }

    length = player.actionAnims.length;

    for (int i = 0; i < length; ++i)
    {
        player.actionAnims[i] = null;
        player.mirroredActionAnims[i] = null;
    }

    player.reset();
    this.releaseEnemyImages();
    this.releaseStageBackground();
    this.releaseWaves();
    // The shared HUD and effect images are dropped as well.
    this.goMarkImage = null;
    this.hitSparkImage = null;
    this.lifePotionImage = null;
    this.energyPotionImage = null;
    System.gc();
}

private final void releaseStageBackground()
{
    // Drops the background so the next stage can load its own.
    this.stageBackground = null;
    System.gc();
}

/**
 * Arrays may be shared between enemies of the same index, so nulling an entry clears it for every
 * sharer. Walk, hurt and mirroredActionAnims arrays may be null and are checked. bodyImages and
 * overlayImages are expected for each of the first enemyCount enemies.
 */
private final void releaseEnemyImages()
{
    int enemy;

    for (enemy = 0; enemy < this.enemyCount; ++enemy)
    {
        int i;

        for (i = 0; i < this.enemies[enemy].bodyImages.length; ++i)
        {
            this.enemies[enemy].bodyImages[i] = null;

            if (this.enemies[enemy].mirroredBodyImages != null)
            {
                this.enemies[enemy].mirroredBodyImages[i] = null;
            }
        }

        for (i = 0; i < this.enemies[enemy].overlayImages.length; ++i)
        {
            this.enemies[enemy].overlayImages[i] = null;

            if (this.enemies[enemy].mirroredOverlayImages != null)
            {
                this.enemies[enemy].mirroredOverlayImages[i] = null;
            }
        }

        if (this.enemies[enemy].actionAnims != null)
        {
            for (i = 0; i < this.enemies[enemy].actionAnims.length; ++i)
            {
                this.enemies[enemy].actionAnims[i] = null;

                if (this.enemies[enemy].mirroredActionAnims != null)
                {
                    this.enemies[enemy].mirroredActionAnims[i] = null;
                }
            }
        }

        // Each enemy is reset after its arrays are cleared.
        this.enemies[enemy].reset();
    }

    System.gc();
}

/**
 * Nulls every group of the stage and keeps the array itself.
 */
private final void releaseWaves()
{
    int i = this.waves.length;

    while (i-- != 0)
    {
        this.waves[i] = null;
    }

    System.gc();
}

/**
 * Loads /img/ plus the path, the name and .png, built in the shared buffer.
 */
private final Image loadImagePath(String path, String name) throws IOException
{
    System.gc();
    this.pathBuffer.delete(0, this.pathBuffer.length());
    this.pathBuffer.append("/img/");
    this.pathBuffer.append(path);
    this.pathBuffer.append(name);
    this.pathBuffer.append(".png");
    return Image.createImage(this.pathBuffer.toString());
}

/**
 * Loads one image from a packed resource file, mirrored when the path contains reverse.
 */
private final Image loadReversibleImage(String path, String filename) throws IOException
{
    StringBuffer resName = new StringBuffer();
    Image image = null;
    ByteArrayInputStream bis = null;
    DataInputStream dis = null;
    PngImage png = null;
    // Paths under a reverse/ folder get the mirrored image.
    boolean reversed = path.indexOf("reverse") != -1;
    System.gc();
    this.pathBuffer.delete(0, this.pathBuffer.length());
    this.pathBuffer.append(filename);
    // readPackedEntry strips the .bin again before matching.
    this.pathBuffer.append(".bin");

    // The pack file is named after the first folder of the path
    int slashIndex = path.indexOf("/");
    resName.append("/img/");
    resName.append(path.substring(0, slashIndex));
    resName.append(".res");

    // Raw image bytes taken from the pack.
    byte[] pngBytes = readPackedEntry(resName.toString(), this.pathBuffer.toString());
    bis = new ByteArrayInputStream(pngBytes);
    dis = new DataInputStream(bis);
    png = new PngImage(dis, 0L);

    if (reversed)
    {
    	png.applyTransform(2);
    }

    pngBytes = png.toPng();
    // Re-encoded to PNG bytes and decoded by the platform.
    image = Image.createImage(pngBytes, 0, pngBytes.length);
    return image;
}

/**
 * Loads /img/ plus the filename and .png.
 */
private final Image loadPngImage(String filename) throws IOException
{
    Image image = null;
    System.gc();
    this.pathBuffer.delete(0, this.pathBuffer.length());
    this.pathBuffer.append("/img/");
    this.pathBuffer.append(filename);
    this.pathBuffer.append(".png");
    image = Image.createImage(this.pathBuffer.toString());
    return image;
}

/**
 * Reuses the image arrays of the first earlier enemy with the same index, so those arrays are
 * shared objects. Otherwise the frame count comes from enemyImageCounts[index - 4], so enemy indices
 * start at 4.
 */
private final void loadEnemyImages(Sprite actor) throws Exception
{
    int i;

    // Enemies of the same type share their images
    for (i = 0; i < this.enemyCount; ++i)
    {
        if (this.enemies[i].actorKind == actor.actorKind)
        {
            actor.bodyImages = this.enemies[i].bodyImages;
            actor.mirroredBodyImages = this.enemies[i].mirroredBodyImages;
            break;
        }
    }

    if (actor.bodyImages == null)
    {
        // Kinds start at 4, so kind 6 uses enemyImageCounts[2], which is 5.
        int frameCount = this.enemyImageCounts[actor.actorKind - 4];
        actor.bodyImages = new Image[frameCount];
        actor.mirroredBodyImages = new Image[frameCount];

        for (int frame = 0; frame < frameCount; ++frame)
        {
            actor.bodyImages[frame] = this.loadReversibleImage("enemy/", this.enemyNames[actor.firstImageIndex + frame]);

            // Kinds 4, 5, 12 and 13 use the same images for both facings.
            if (actor.actorKind != 4 && actor.actorKind != 5 && actor.actorKind != 12 && actor.actorKind != 13)
            {
                actor.mirroredBodyImages[frame] = this.loadReversibleImage("enemy/reverse/", this.enemyNames[actor.firstImageIndex + frame]);
            }
            else
            {
                actor.mirroredBodyImages[frame] = actor.bodyImages[frame];
            }
        }
    }
}

/**
 * Reads actor.bodyImages, so loadEnemyImages must run first.
 */
private final void loadEnemySprites(Sprite actor) throws Exception
{
    int i;

    for (i = 0; i < this.enemyCount; ++i)
    {
        if (this.enemies[i].actorKind == actor.actorKind)
        {
            actor.overlayImages = this.enemies[i].overlayImages;
            actor.mirroredOverlayImages = this.enemies[i].mirroredOverlayImages;
            break;
        }
    }

    if (actor.overlayImages == null)
    {
        // Marks the overlay images that the animations refer to
        int[] used = new int[this.enemyOverlayNames.length];

        for (i = 0; i < actor.actionAnims.length; ++i)
        {
            for (int item = 0; item < actor.actionAnims[i].count; ++item)
            {
                if (actor.actionAnims[i].frames[item].hasOverlays)
                {
                    for (int layer = 0; layer < actor.actionAnims[i].frames[item].overlayCount; ++layer)
                    {
                        int imageIndex = actor.actionAnims[i].frames[item].overlayIndices[layer];
                        // The index points into enemyOverlayNames.
                        used[imageIndex] = 1;
                    }
                }
            }
        }

        i = used.length;
        actor.overlayImages = new Image[i];
        actor.mirroredOverlayImages = new Image[i];

        for (i = 0; i < used.length; ++i)
        {
            if (used[i] == 1)
            {
                actor.overlayImages[i] = this.loadReversibleImage("enemy/", this.enemyOverlayNames[i]);

                // Overlays 0, 5 to 7, 11 and 14 to 18 serve both facings, and the rest load a
                // mirrored copy.
                if (i != 0 && (i <= 4 || i >= 8) && i != 11 && (i <= 13 || i >= 19))
                {
                    actor.mirroredOverlayImages[i] = this.loadReversibleImage("enemy/reverse/", this.enemyOverlayNames[i]);
                }
                else
                {
                    actor.mirroredOverlayImages[i] = actor.overlayImages[i];
                }
            }
        }

        used = null;
    }

    // Width tables are rebuilt for every enemy, even when the images are shared.
    i = actor.bodyImages.length;
    actor.bodyWidths = new int[i];
    actor.bodyHeights = new int[i];

    for (i = 0; i < actor.bodyImages.length; ++i)
    {
        if (actor.bodyImages[i] != null)
        {
            actor.bodyWidths[i] = actor.bodyImages[i].getWidth();
            actor.bodyHeights[i] = actor.bodyImages[i].getHeight();
        }
    }

    i = actor.overlayImages.length;
    actor.overlayWidths = new int[i];
    actor.overlayHeights = new int[i];

    for (i = 0; i < actor.overlayImages.length; ++i)
    {
        if (actor.overlayImages[i] != null)
        {
            actor.overlayWidths[i] = actor.overlayImages[i].getWidth();
            actor.overlayHeights[i] = actor.overlayImages[i].getHeight();
        }
    }
}

/**
 * Loads the player kind's body and overlay images for both facings and records their sizes.
 */
private final void loadSpritesByType(Sprite actor) throws Exception
{
    int count;

    switch (actor.actorKind)
    {
        case 0:
            count = this.ffMrfNames.length;
            actor.bodyImages = new Image[count];
            actor.mirroredBodyImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.bodyImages[i] = this.loadReversibleImage("mrf/", this.ffMrfNames[i]);
                actor.mirroredBodyImages[i] = this.loadReversibleImage("mrf/reverse/", this.ffMrfNames[i]);
            }

            count = this.ffMrfEffectNames.length;
            actor.overlayImages = new Image[count];
            actor.mirroredOverlayImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.overlayImages[i] = this.loadReversibleImage("mrf/", this.ffMrfEffectNames[i]);
                actor.mirroredOverlayImages[i] = this.loadReversibleImage("mrf/reverse/", this.ffMrfEffectNames[i]);
            }

            break;

        case 1:
            count = this.ffIwNames.length;
            actor.bodyImages = new Image[count];
            actor.mirroredBodyImages = new Image[count];

            try
            {
                for (int i = 0; i < count; ++i)
                {
                    actor.bodyImages[i] = this.loadReversibleImage("iw/", this.ffIwNames[i]);
                    actor.mirroredBodyImages[i] = this.loadReversibleImage("iw/reverse/", this.ffIwNames[i]);
                }

                count = this.ffIwEffectNames.length;
                actor.overlayImages = new Image[count];
                actor.mirroredOverlayImages = new Image[count];

                for (int i = 0; i < count; ++i)
                {
                    actor.overlayImages[i] = this.loadReversibleImage("iw/", this.ffIwEffectNames[i]);
                    actor.mirroredOverlayImages[i] = this.loadReversibleImage("iw/reverse/", this.ffIwEffectNames[i]);
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }

            break;

        case 2:
            count = this.ffHtNames.length;
            actor.bodyImages = new Image[count];
            actor.mirroredBodyImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.bodyImages[i] = this.loadReversibleImage("ht/", this.ffHtNames[i]);
                actor.mirroredBodyImages[i] = this.loadReversibleImage("ht/reverse/", this.ffHtNames[i]);
            }

            count = this.ffExplosionNames.length;
            actor.overlayImages = new Image[count];
            actor.mirroredOverlayImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.overlayImages[i] = this.loadReversibleImage("ht/", this.ffExplosionNames[i]);
                // Explosion overlays use the same image for both facings.
                actor.mirroredOverlayImages[i] = actor.overlayImages[i];
            }

            break;

        case 3:
            count = this.ffThNames.length;
            actor.bodyImages = new Image[count];
            actor.mirroredBodyImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.bodyImages[i] = this.loadReversibleImage("thing/", this.ffThNames[i]);
                actor.mirroredBodyImages[i] = this.loadReversibleImage("thing/reverse/", this.ffThNames[i]);
            }

            count = this.ffThEffectNames.length;
            actor.overlayImages = new Image[count];
            actor.mirroredOverlayImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.overlayImages[i] = this.loadReversibleImage("thing/", this.ffThEffectNames[i]);
                actor.mirroredOverlayImages[i] = this.loadReversibleImage("thing/reverse/", this.ffThEffectNames[i]);
            }
    }

    // Sizes are read for every slot, so each image must have loaded.
    count = actor.bodyImages.length;
    actor.bodyWidths = new int[count];
    actor.bodyHeights = new int[count];

    for (count = 0; count < actor.bodyImages.length; ++count)
    {
        actor.bodyWidths[count] = actor.bodyImages[count].getWidth();
        actor.bodyHeights[count] = actor.bodyImages[count].getHeight();
    }

    count = actor.overlayImages.length;
    actor.overlayWidths = new int[count];
    actor.overlayHeights = new int[count];

    for (count = 0; count < actor.overlayImages.length; ++count)
    {
        actor.overlayWidths[count] = actor.overlayImages[count].getWidth();
        actor.overlayHeights[count] = actor.overlayImages[count].getHeight();
    }
}

/**
 * Per-frame work chosen by phase. Exceptions are printed and swallowed, so the caller never
 * sees them.
 */
public final void onFrame()
{
    try
    {
        switch (this.phase)
        {
            // Draws the loading screen once and moves straight to STATE_LOADING.
            case STATE_LOAD_SCREEN:
                this.drawLoadingScreen();
                this.startLoading();
                break;

            case STATE_LOADING:
                this.loadStep();
                break;

            // Phase 100, set by the last load step: draws the empty scene and starts the slide.
            case 100:
                this.drawScrolledScene();
                this.startSlide();
                break;

            // Phase 101: the stage name slide.
            case 101:
                this.drawStageTransition();
                break;

            case STATE_PLAYING:
                if (pauseShown)
                {
                    this.drawPause();
                }
                else
                {
                    this.drawScene();
                }

                break;

            case STATE_FADE_OUT:
                this.drawFadeOut();
                break;

            case STATE_STAGE_END:
                this.drawStageEnd();
                break;

            case STATE_BOSS_INTRO:
                this.drawIntroDialogue();
                break;

            case STATE_BOSS_OUTRO:
                this.drawOutroDialogue();
                break;

            case STATE_WAVE_SETUP:
                this.runSetupStep();
                break;

            // Phase 123: the boss exit.
            case 123:
                this.updateStageClear();
                break;

            default:
                break;
        }
    }
    catch (Exception exception)
    {
        System.out.println(exception);
    }
}

/**
 * Finds entryName in a pack file and returns its bytes. The pack starts with an index of names,
 * each ended by '-' and followed by an offset and a size as ints, with offsets counted from the
 * start of the file.
 */
public static final byte[] readPackedEntry(String packPath, String entryName)
{
    int offset = -1;
    int size = -1;
    int position = 0;
    byte[] data = null;

    // Names in the index carry no .bin suffix.
    if (entryName.endsWith(".bin"))
    {
        entryName = entryName.substring(0, entryName.length() - 4);
    }

    try
    {
        // The path is absolute, so the class used for the lookup does not change it.
        InputStream in = packPath.getClass().getResourceAsStream(packPath);
        DataInputStream stream = new DataInputStream(in);

        // Each index entry is a name ended by '-', then its offset and size
        while (size == -1)
        {
            String name = "";
            byte value = stream.readByte();
            ++position;

            while (value != 45)
            {
                name = new StringBuffer(String.valueOf(name)).append((char)value).toString();
                value = stream.readByte();
                ++position;
            }

            // The two tests together require an exact match.
            if (name.compareTo(entryName) == 0 && name.length() == entryName.length())
            {
                offset = stream.readInt();
                size = stream.readInt();
            }
            else
            {
                stream.readInt();
                stream.readInt();
            }

            // position counts the bytes read so far, 8 for each offset and size pair.
            position += 8;
        }

        data = new byte[size];
        // Bytes to skip from the end of the matching index entry to the data.
        long remaining = offset - position;

        // skip may skip fewer bytes than asked, so it repeats until the distance is covered.
        while ((remaining -= stream.skip(remaining)) != 0L)
        {
        }

        // Reads exactly size bytes.
        stream.readFully(data);
        stream.close();
    }
    catch (Exception exception)
    {
        ;
    }

    // Null if the stream ended before the entry was found.
    return data;
}

/**
 * Draws the status bars, then the menu scene's current image and name beside them.
 */
public final void paintHud()
{
	// The clip is limited to the HUD strip, borderHeight + 1 pixels tall from screenHeight, while the
	// bars are drawn.
	this.graphics.setClip(0, this.screenHeight, this.screenWidth, this.borderHeight + 1);
	this.drawStatusBars();
	// The wide clip lets the icon and the name draw anywhere.
	this.graphics.setClip(0, 0, 1000, 1000);
	// For example, borderHeight 20 puts the icon at x = cameraX + 32 and y = 208, and the text at x =
	// cameraX + 97 and y = 208.
	int left = this.cameraX + 2;
	int top = 2 * this.borderHeight + 2;
	this.graphics.setColor(0xffffff);
	this.graphics.drawImage(GameCanvas.menuScene.getCurrentImage(), left + 10 + 20, top + 146 + 20, anchor);
	this.graphics.setColor(0xffffff);
	this.graphics.drawString(GameCanvas.menuScene.getCurrentName(), left + 40 + 30 + 10 + 15, top + 166, anchor);
}
}
