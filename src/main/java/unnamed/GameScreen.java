package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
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

    private static final int STATE_LOADING = 99;

    private static final int STATE_PLAYING = 102;

    private static final int STATE_FADE_OUT = 103;

    private static final int STATE_STAGE_END = 104;

    private static final int STATE_BOSS_INTRO = 110;

    private static final int STATE_BOSS_OUTRO = 111;

    private static final int STATE_WAVE_SETUP = 120;

    private String[] villainNames = { "\u7eff\u9f99", "\u675c\u59c6\u535a\u58eb", "\u8150\u8680\u4e4b\u738b", "\u6bc1\u706d\u8005",
            "\u675c\u59c6\u535a\u58eb" };

    private String[] heroNames = { "\u795e\u5947\u5148\u751f", "\u9690\u8eab\u5973\u4fa0", "\u9739\u96f3\u706b",
            "\u5ca9\u77f3\u5de8\u4eba" };

    private String[] stageNames = { "\u7b2c\u4e00\u5173  \u57ce\u5e02", "\u7b2c\u4e00\u5173  \u4e1b\u6797",
            "\u7b2c\u4e8c\u5173  \u5730\u4e0b", "\u7b2c\u4e09\u5173  \u592a\u7a7a\u8239",
            "\u7b2c\u56db\u5173  \u5de5\u5382", "\u65e0\u9650\u6a21\u5f0f" };

    private Graphics graphics;

    private int screenWidth;

    private int screenHeight;

    public static GameCanvas game;

    /**
     * Indexed by difficulty in nextIntroLine for any difficulty other than 4 and 5, so it
     * needs one entry for each difficulty 0..3.
     */
    private byte[] introLineCounts = { 4, 6, 2, 6 };

    /**
     * Used only at difficulty 4 and indexed by the 0..3 slot that nextIntroLine derives from
     * enemies[0].index, so it must keep at least four entries.
     */
    private byte[] stage4IntroLineCounts = { 2, 2, 3, 6 };

    /**
     * Same 0..3 slot indexing as stage4IntroLineCounts, but used only at difficulty 5.
     */
    private byte[] stage5IntroLineCounts = { 2, 2, 2, 4 };

    private int closeTimer;

    private int fadeStep;

    private int panelHeight;

    private int panelTop;

    private int panelStep;

    private int scriptLine;

    private int textScroll;

    private int loadingStep;

    private boolean infinityMode;

    private int setupStep;

    public int selectedIndex;

    public Sprite player;

    private Sprite[] enemies;

    private int enemyCount;

    private int arenaWidth;

    private String[] animationPaths = { "/mrf_lgt.cif", "/iw_lgt.cif", "/ht_lgt.cif", "/thing_lgt.cif", "",
            "/bomb.cif", "/en_01.cif", "/en_02.cif", "/en_03.cif", "/en_04.cif", "/en_05.cif", "/en_06.cif", "/en_07.cif", "/en_08.cif",
            "/en_09.cif" };

    private int[] drawKeys;

    private int[] drawOrder;

    private Image stageBackground;

    private Image borderTile;

    private int borderHeight;

    private int energy;

    public int coins;

    private byte[][] actionMixKind6;

    private byte[][] actionMixKind7;

    private byte[][] actionMixKind11;

    private Group[] waves;

    private int waveIndex;

    private byte[][] enemyBaseStats;

    public boolean levelUpEndsStage;

    private int bossExitStep;

    private boolean bossBarVisible;

    private int textBottom;

    private LevelLoader loader;

    private boolean bossWave;

    private Image lifePotionImage;

    private Image energyPotionImage;

    private Image leftSoftKeyImage;

    private Image rightSoftKeyImage;

    private byte comboTimer;

    private String comboText;

    private Image energyBarImage;

    private Image goMarkImage;

    private int goMarkFrame;

    private int slideTimer;

    private int slideStep;

    private int bossMoveX;

    private int bossMoveY;

    private int bossHurtTicks;

    public byte stage;

    private int cameraX;

    private int superMoveTicks;

    private int[] superMoveLengths;

    private boolean worldFrozen;

    private boolean superRequested;

    private int continuesUsed;

    public boolean lookAheadCamera;

    public static boolean pauseShown;

    private boolean battleOver;

    private boolean arenaWraps;

    private int focusedEnemy;

    private int comboHits;

    private boolean controlsLocked;

    private String dialogueText;

    private String scriptText;

    private boolean restoreFromSave;

    private boolean playerInitPending;

    public SaveSlot saveSlot;

    public int killPoints;

    public int comboBonus;

    public int bossBonus;

    public String grade;

    public int gradeBonus;

    public int expPoints;

    private int levelUpTicks;

    private int levelUpOffset;

    private int levelUpBounces;

    private boolean levelUpBlink;

    private boolean levelUpInvulnerable;

    private boolean levelUpShowing;

    private byte blinkCounter;

    public byte energyBars;

    private int[][] attackRange;

    private byte[][] enemyHitReactions;

    private byte[][] heroHitReactions;

    private boolean freezePending;

    private Random random;

    private boolean attackHit;

    private boolean attackMissed;

    private boolean comboReset;

    private boolean outroDismissed;

    private boolean scrollRequested;

    private boolean nextLineRequested;

    private int lastKeyCode;

    private int lastGameAction;

    private boolean pauseMenuRequested;

    private String[] ffMrfNames;

    private String[] ffMrfEffectNames;

    private String[] ffThNames;

    private String[] ffThEffectNames;

    private String[] ffHtNames;

    private String[] ffExplosionNames;

    private String[] ffIwNames;

    private String[] ffIwEffectNames;

    private String[] enemyNames;

    private String[] enemyOverlayNames;

    private StringBuffer pathBuffer;

    private Image hitSparkImage;

    private int[] enemyImageCounts;

    private byte phase;

    /**
     * 20 equals Graphics.TOP | Graphics.LEFT (16 | 4), the usual MIDP anchor for text and images.
     */
    public static int anchor = 20;

    private boolean stateFlag;

    private boolean battleFlag;

    public GameScreen(GameCanvas canvas)
    {
        // In this table and the two below, every row sums to 10 (for example 5+1+2+2). The first
        // column never rises and the third never falls from row to row.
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
        this.comboText = "\u8fde\u51fb";

        this.superMoveLengths = new int[]
        {
          3,
          3,
          3,
          3
        };

        // Row 0 is all zeros, so index 0 contributes no range.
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

        this.enemyHitReactions = new byte[][]
        {
            new byte[] { 0, 1, 1, 1, 5 }, 
            new byte[] { 1, 1, 5, 6 }, 
            new byte[] { 1, 1, 5, 0, 6, 6 }, 
            new byte[] { 0, 6, 0, 1 }, 
            new byte[] { 0, 0, 6, 5, 5, 0 }
        };
         this.heroHitReactions = new byte[][] 
         {
            new byte[] { 0, 0, 4, 1, 1, 3, 3, 2, 4 }, 
            new byte[] { 0, 0, 4, 3, 4, 3, 3, 3, 4 },
            new byte[] { 0, 0, 4, 1, 1, 3, 3, 3, 4 }, 
            new byte[] { 0, 1, 4, 1, 1, 2, 4, 3, 4 }
         };
        this.freezePending = false;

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
        this.enemyImageCounts = new int[] { 1, 1, 5, 6, 6, 5, 6, 5, 1, 2, 2 };
        game = canvas;
        // Width and height are copied once here, so a later change to the canvas size is not
        // picked up.
        this.screenWidth = canvas.width;
        this.screenHeight = canvas.height;
        lookAheadCamera = true;
        this.pauseMenuRequested = false;
        // This is the canvas's off-screen Graphics. The translate calls in this class move its
        // origin for everything else that draws through it.
        this.graphics = canvas.bufferGraphics;
        this.random = new Random();
    }

    // Advances the intro frame; once the stage's frame count is reached the intro pauses.
    private final void nextIntroLine()
    {
        // Maps enemies[0].index to a table slot: 0 goes to 0, 2 to 1, 3 to 2, and any other value,
        // including 1, goes to 3.
        int n = 0;
        // The counter is incremented before the comparison, so after a reset to 0 the first call
        // checks 1. For example, difficulty 4 with enemy index 3 gives slot 2 and stage4IntroLineCounts[2] =
        // 3, so the pause comes on the third call.
        ++this.scriptLine;
        // These are reset on every call, whether or not the limit is reached.
        this.panelStep = 5;
        this.textScroll = 0;
        this.scrollRequested = false;
        if (this.stage == 4)
        {
            if (this.enemies[0].index == 0)
            {
                n = 0;
            }
            else if (this.enemies[0].index == 2)
            {
                n = 1;
            }
            else if (this.enemies[0].index == 3)
            {
                n = 2;
            }
            else
            {
                n = 3;
            }
            // The test is ==, so if scriptLine ever starts above the limit, the pause is never
            // reached and loadScriptLine keeps receiving larger indexes.
            if (this.scriptLine == this.stage4IntroLineCounts[n])
            {
                this.phase = STATE_PLAYING;
                
                GameScreen.this.controlsLocked = false;
                GameScreen.this.bossBarVisible = true;
                GameScreen.this.arenaWraps = (GameScreen.this.enemies[0].index == 0);
            }
            else
            {
                    GameScreen.this.loadScriptLine( GameScreen.this.scriptLine);
            }
        }
        else if (this.stage == 5)
        {
            if (this.enemies[0].index == 0)
            {
                n = 0;
            }
            else if (this.enemies[0].index == 2)
            {
                n = 1;
            }
            else if (this.enemies[0].index == 3)
            {
                n = 2;
            }
            else
            {
                n = 3;
            }
            if ( GameScreen.this.scriptLine == this.stage5IntroLineCounts[n])
            {
                this.phase = STATE_PLAYING;
                GameScreen.this.controlsLocked = false;
                GameScreen.this.bossBarVisible = true;
                GameScreen.this.arenaWraps = (GameScreen.this.enemies[0].index == 0);
            }
            else
            {
                this.loadScriptLine( GameScreen.this.scriptLine);
            }
        }
        else if ( GameScreen.this.scriptLine == this.introLineCounts[this.stage])
        {
            this.phase = STATE_PLAYING;
            GameScreen.this.controlsLocked = false;
            GameScreen.this.bossBarVisible = true;
            if (this.enemies[0].index == 0)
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
            
            loadScriptLine( GameScreen.this.scriptLine);
        
        }
    
    }

    private final void startStageEnd()
    {
        this.phase = STATE_STAGE_END;
        closeTimer = -1;
    }

    public final void nextStage()
    {
        // The battle is reset before the stage images and effects are released. Objects are
        // dropped and System.gc is requested before difficulty advances and the next stage loads.
        resetBattle( true);
        
        releaseEnemyImages();
        releaseStageBackground();
        releaseWaves();
        // Not capped here. Values above 5 reach the introLineCounts lookup in nextIntroLine, and a
        // byte wraps after 127.
        this.stage++;
        this.waveIndex = 0;
        this.bossWave = false;
        System.gc();
        // Cancels both accumulated offsets, because startSlide and startWaveSetup leave the shared
        // Graphics translated.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        setStateRunning();
    }

    private final void restartStage()
    {
        // nextStage advances difficulty, so stepping it back first reloads the same stage.
        this.stage--;
        nextStage();
    }

    private final void startFadeOut()
    {
        fadeStep = 0;
        this.phase = STATE_FADE_OUT;
    
    }

    private final void startBossExit()
    {
        bossExitStep = 0;
        // Sets a raw phase code that has no named constant.
        this.phase = 123;
        if (GameScreen.this.player.substate == (GameScreen.this.player.slotJ))
        {
            GameScreen.this.setIdle(GameScreen.this.player);
        }
    
    }

    private final void showDialogue()
    {
     GameScreen. this.panelStep = 0;
        scriptLine = 0;
        textScroll = 0;
        this.scrollRequested = false;
        // This is set before the branch below, so the call to startBossExit at difficulty 4 can
        // override it with 123.
        this.phase = STATE_BOSS_OUTRO;
        // If no case matches, dialogueText keeps whatever value it already held.
        if (infinityMode)
        {
            switch (enemies[0].index)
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
            if (enemies[0].index == 4)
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
        setIdle(GameScreen.this.player);
        // Enemy index 0 makes the arena exactly one screen wide, so the later scroll offset
        // arenaWidth - screenWidth becomes 0.
        if (this.enemies[0].index == 0)
        {
            arenaWidth = screenWidth;
        }
        this.panelStep = 0;
        GameScreen.this.scriptLine = 0;
        GameScreen.this.textScroll = 0;
        GameScreen.this.scrollRequested = false;
        // The script key combines stage and enemy. For example, difficulty 4 with enemy index 2
        // gives 42. Plain difficulty keys stay below 10, so they cannot collide with combined keys
        // while difficulty is 1..9.
        if ( GameScreen.this.infinityMode)
        {
           loadBossScript(this.stage * 10 + enemies[0].index);
        }
        else if (this.stage == 4)
        {
            loadBossScript(this.stage * 10 + enemies[0].index);
        }
        else
        {
            this.loadBossScript(this.stage);
        }
        loadScriptLine(scriptLine);
        // Cleared again after loadScriptLine, so the flag is always false on entering STATE_BOSS_INTRO.
        scrollRequested = false;
       GameScreen. this.phase = STATE_BOSS_INTRO;
    }

    private final void startLoading()
    {
        loadingStep = 0;
        phase = STATE_LOADING;
    }

    public final void setStateRunning()
    {
        phase = STATE_LOAD_SCREEN;
    }

    private final void startSlide()
    {
        slideTimer = 0;
        phase = 101;
        // Graphics.translate adds to the current origin and this method does not reset it first,
        // so the shift stacks on any existing x offset.
        graphics.translate(arenaWidth - screenWidth, 0);
        // Integer division truncates toward zero. For example, an arena of 400 on a 176-wide clip
        // gives an offset of 224 and a step of -22, so ten steps cover 220 and leave 4 pixels.
        // When arenaWidth equals screenWidth the step is 0.
        slideStep = (int) ((arenaWidth - screenWidth) / -10);
    }

    private final void startWaveSetup()
    {
        this.setupStep = 0;
        // The first translate cancels the current x origin while keeping y, so the second one
        // lands on the absolute offset arenaWidth - screenWidth whatever shift came before.
        GameScreen.this.graphics.translate(-GameScreen.this.graphics.getTranslateX(), 0);
        GameScreen.this.graphics.translate(GameScreen.this.arenaWidth - screenWidth, 0);
        battleOver = false;
        this.phase = STATE_WAVE_SETUP;
    
    }


    /**
     * Fills rawData by actor index. Indices 0 to 3 get nine bytes, the last being the actor's
     * score cast to byte, so scores above 127 wrap. Indices 6 to 14 get three bytes, and every
     * other index, 4 and 5 included, gets an empty array.
     */
    private final void initAttackBonuses(Sprite actor) {
        switch (actor.index) {
            case 0:
                actor.rawData = new byte[9];
                actor.rawData[0] = 0;
                actor.rawData[1] = 0;
                actor.rawData[2] = 1;
                actor.rawData[3] = 1;
                actor.rawData[4] = 1;
                actor.rawData[5] = 2;
                actor.rawData[6] = 3;
                actor.rawData[7] = 1;
                actor.rawData[8] = (byte) actor.score;
                break;
            case 1:
                actor.rawData = new byte[9];
                actor.rawData[0] = 0;
                actor.rawData[1] = 0;
                actor.rawData[2] = 1;
                actor.rawData[3] = 2;
                actor.rawData[4] = 1;
                actor.rawData[5] = 1;
                actor.rawData[6] = 2;
                actor.rawData[7] = 0;
                actor.rawData[8] = (byte) actor.score;
                break;
            case 2:
                actor.rawData = new byte[9];
                actor.rawData[0] = 0;
                actor.rawData[1] = 0;
                actor.rawData[2] = 2;
                actor.rawData[3] = 1;
                actor.rawData[4] = 1;
                actor.rawData[5] = 3;
                actor.rawData[6] = 2;
                actor.rawData[7] = 1;
                actor.rawData[8] = (byte) actor.score;
                break;
            case 3:
                actor.rawData = new byte[9];
                actor.rawData[0] = 0;
                actor.rawData[1] = 0;
                actor.rawData[2] = 2;
                actor.rawData[3] = 1;
                actor.rawData[4] = 1;
                actor.rawData[5] = 3;
                actor.rawData[6] = 2;
                actor.rawData[7] = 1;
                actor.rawData[8] = (byte) actor.score;
                break;
            case 6:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 0;
                actor.rawData[2] = 1;
                break;
            case 7:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 1;
                actor.rawData[2] = 2;
                break;
            case 8:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 1;
                actor.rawData[2] = 3;
                break;
            case 9:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 1;
                actor.rawData[2] = 3;
                break;
            case 10:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 1;
                actor.rawData[2] = 2;
                break;
            case 11:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 0;
                actor.rawData[2] = 1;
                break;
            case 12:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 0;
                actor.rawData[2] = 2;
                break;
            case 13:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 1;
                actor.rawData[2] = 2;
                break;
            case 14:
                actor.rawData = new byte[3];
                actor.rawData[0] = 0;
                actor.rawData[1] = 0;
                actor.rawData[2] = 2;
                break;
            default:
                actor.rawData = new byte[0];
                break;
        }
    }

    /**
     * Maps each slot field to an animation level number for this actor's index. Indices 0 to 3
     * differ only in slotQ, slotS, slotT and slotV. Indices 5 to 14 share one smaller layout.
     * Index 4 and any unlisted index get no assignments. The negative values are the fixed markers
     * -1, -2 and -3.
     */
    private final void assignActionSlots(Sprite actor) {
        switch (actor.index) {
            case 0:
                actor.slotI = 2;
                actor.slotJ = 0;
                actor.slotK = 1;
                actor.slotL = 3;
                actor.slotM = 5;
                actor.slotN = 4;
                actor.slotQ = 6;
                actor.slotS = 9;
                actor.slotT = 7;
                actor.slotU = -1;
                actor.slotV = 8;
                actor.slotX = -2;
                actor.slotW = 13;
                actor.slotY = -3;
                break;
            case 1:
                actor.slotI = 2;
                actor.slotJ = 0;
                actor.slotK = 1;
                actor.slotL = 3;
                actor.slotM = 5;
                actor.slotN = 4;
                actor.slotQ = 6;
                actor.slotS = 9;
                actor.slotT = 7;
                actor.slotU = -1;
                actor.slotV = 8;
                actor.slotX = -2;
                actor.slotW = 13;
                actor.slotY = -3;
                break;
            case 2:
                actor.slotI = 2;
                actor.slotJ = 0;
                actor.slotK = 1;
                actor.slotL = 3;
                actor.slotM = 5;
                actor.slotN = 4;
                actor.slotQ = 9;
                actor.slotS = 6;
                actor.slotT = 7;
                actor.slotU = -1;
                actor.slotV = 8;
                actor.slotX = -2;
                actor.slotW = 13;
                actor.slotY = -3;
                break;
            case 3:
                actor.slotI = 2;
                actor.slotJ = 0;
                actor.slotK = 1;
                actor.slotL = 3;
                actor.slotM = 5;
                actor.slotN = 4;
                actor.slotQ = 7;
                actor.slotS = 6;
                actor.slotT = 8;
                actor.slotU = -1;
                actor.slotV = 9;
                actor.slotX = -2;
                actor.slotW = 13;
                actor.slotY = -3;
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
                actor.slotI = 0;
                actor.slotJ = 1;
                actor.slotM = 2;
                actor.slotN = 3;
                actor.slotO = 4;
                actor.slotT = 5;
                actor.slotU = -1;
                actor.slotV = 6;
                actor.slotX = -2;
                actor.slotY = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Puts the player back at the start of a round. fullReset also restores position, lifetime,
     * combo, attack timer and experience. player.levels must already be loaded, because the
     * starting frame is read from levels[substate].
     */
    private final void resetBattle(boolean fullReset) {
        this.levelUpBlink = false;
        this.blinkCounter = 0;
        this.levelUpInvulnerable = false;
        this.levelUpShowing = false;
        this.battleFlag = false;
        player.timer = 10;
        if (fullReset) {
            player.x = borderHeight + 73;
        }
        // Runs after the fullReset position, so an AI-controlled game always overrides x.
        if (this.bossWave) {
            // Reserves three font lines plus padding. For example, a font height of 12 gives (12 +
            // 4) * 3 + 6 = 54, and delay becomes screenHeight - 54.
            this.panelHeight = ((graphics.getFont().getHeight() + 4) * 3) + 6;
            this.panelTop = screenHeight - this.panelHeight;
            player.x = this.panelTop - player.height;
        }
        // Index 2 starts 5 units lower than the others, and that value is also copied into y.
        if (player.index == 2) {
            player.hitpoints = -5;
        } else {
            player.hitpoints = 0;
        }
        player.y = player.hitpoints;
        player.facing = 0;
        player.animFrame = 4;
        player.animTimer = 2;
        player.frameCount = player.timer;
        player.cooldown = player.x;
        player.delay = 0;
        player.substate = player.slotI;
        // For example, a fresh index 0 player (deathType 11, hurtType 1) gets 11 * 2 + 1 * 2 = 24.
        player.score = player.deathType * 2 + player.hurtType * 2;
        if (fullReset) {
            // Must come after score is recomputed, because lifetime takes the new value.
            player.lifetime = player.score;
            this.energyBars = 8;
            energy = 80;
        }
        player.anchorY = -1;
        this.stateFlag = false;
        this.worldFrozen = false;
        player.frame = player.idleAnims[player.substate].units[0];
        // Uses cooldown, which holds x from a few lines above, plus the start frame's state.
        player.maxHitpoints = player.cooldown + player.frame.state;
        player.target = -1;
        player.aiState = -1;
        if (fullReset) {
            this.continuesUsed = 0;
            this.comboBonus = 0;
        }
        this.closeTimer = -1;
        levelUpTicks = -1;
    }

    /**
     * Builds the sound codes for the actor and the frame offsets at which they play. The first
     * table applies when the game is not AI-controlled or the actor is visible, and the second
     * table otherwise. Every first-table case sets codes. In the second table, indices other than
     * 1, 2, 3 and 4 leave codes null, so nothing is sent.
     */
    private final void loadActionSounds(Sprite actor) {
        byte[] codes = null;
        if (!this.bossWave || actor.visible) {
            switch (actor.index) {
                case 0:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 13;
                    codes[2] = 14;
                    setFrameSound(actor, actor.slotQ, 0, (byte) 1, (byte) 3);
                    setFrameSound(actor, actor.slotS, 0, (byte) 13, (byte) 3);
                    setFrameSound(actor, actor.slotL, 0, (byte) 1, (byte) 3);
                    setFrameSound(actor, actor.slotT, 0, (byte) 14, (byte) 0);
                    break;
                case 1:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 9;
                    codes[2] = 14;
                    setFrameSound(actor, actor.slotQ, 0, (byte) 1, (byte) 3);
                    setFrameSound(actor, actor.slotS, 0, (byte) 1, (byte) 3);
                    setFrameSound(actor, actor.slotL, 0, (byte) 9, (byte) 3);
                    setFrameSound(actor, actor.slotT, 0, (byte) 14, (byte) 0);
                    break;
                case 2:
                    codes = new byte[4];
                    codes[0] = 5;
                    codes[1] = 6;
                    codes[2] = 14;
                    codes[3] = 17;
                    setFrameSound(actor, actor.slotQ, 0, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.slotS, 0, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.slotS, 1, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.slotS, 1, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.slotK, 3, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.slotL, 0, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.slotL, 1, (byte) 5, (byte) 3);
                    setFrameSound(actor, actor.slotT, 0, (byte) 14, (byte) 0);
                    break;
                case 3:
                    codes = new byte[3];
                    codes[0] = 13;
                    codes[1] = 14;
                    codes[2] = 18;
                    setFrameSound(actor, actor.slotS, 0, (byte) 14, (byte) 3);
                    setFrameSound(actor, actor.slotS, 1, (byte) 13, (byte) 3);
                    setFrameSound(actor, actor.slotL, 0, (byte) 18, (byte) 3);
                    setFrameSound(actor, actor.slotT, 0, (byte) 14, (byte) 0);
                    break;
                case 5:
                case 12:
                case 13:
                    codes = new byte[2];
                    codes[0] = 2;
                    codes[1] = 17;
                    setFrameSound(actor, actor.slotT, 0, (byte) 2, (byte) 1);
                    setFrameSound(actor, actor.slotY, 7, (byte) 17, (byte) 2);
                    break;
                case 11:
                    codes = new byte[3];
                    codes[0] = 3;
                    codes[1] = 5;
                    codes[2] = 14;
                    setFrameSound(actor, actor.slotM, 0, (byte) 3, (byte) 2);
                    setFrameSound(actor, actor.slotN, 0, (byte) 5, (byte) 2);
                    setFrameSound(actor, actor.slotN, 1, (byte) 5, (byte) 2);
                    setFrameSound(actor, actor.slotN, 2, (byte) 5, (byte) 2);
                    setFrameSound(actor, actor.slotO, 0, (byte) 3, (byte) 2);
                    setFrameSound(actor, actor.slotT, 0, (byte) 14, (byte) 1);
                    break;
                case 14:
                    codes = new byte[4];
                    codes[0] = 1;
                    codes[1] = 2;
                    codes[2] = 4;
                    codes[3] = 17;
                    setFrameSound(actor, actor.slotM, 0, (byte) 4, (byte) 2);
                    setFrameSound(actor, actor.slotO, 0, (byte) 1, (byte) 2);
                    setFrameSound(actor, actor.slotT, 0, (byte) 2, (byte) 1);
                    setFrameSound(actor, actor.slotY, 7, (byte) 17, (byte) 2);
                    break;
                default:
                    codes = new byte[1];
                    codes[0] = 14;
                    setFrameSound(actor, actor.slotT, 0, (byte) 14, (byte) 1);
                    break;
            }
        } else {
            switch (actor.index) {
                case 1:
                case 4:
                    codes = new byte[3];
                    codes[0] = 2;
                    codes[1] = 7;
                    codes[2] = 8;
                    // Marks every frame of each level from slotM up to, but not including, slotR.
                    for (int i = actor.slotM; i < actor.slotR; i++) {
                        for (int j = 0; j < actor.idleAnims[i].count; j++) {
                            setFrameSound(actor, (byte) i, j, (byte) 7, (byte) 2);
                        }
                    }
                    setFrameSound(actor, actor.slotZ, 0, (byte) 8, (byte) 2);
                    setFrameSound(actor, actor.slotAa, 1, (byte) 8, (byte) 2);
                    setFrameSound(actor, actor.slotT, 0, (byte) 2, (byte) 1);
                    setFrameSound(actor, actor.slotAb, 0, (byte) 2, (byte) 1);
                    break;
                case 2:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 14;
                    codes[2] = 19;
                    setFrameSound(actor, actor.slotO, 4, (byte) 19, (byte) 2);
                    setFrameSound(actor, actor.slotP, 4, (byte) 1, (byte) 2);
                    setFrameSound(actor, actor.slotT, 0, (byte) 14, (byte) 1);
                    setFrameSound(actor, actor.slotY, 2, (byte) 19, (byte) 2);
                    break;
                case 3:
                    codes = new byte[4];
                    codes[0] = 1;
                    codes[1] = 6;
                    codes[2] = 13;
                    codes[3] = 14;
                    setFrameSound(actor, actor.slotM, 0, (byte) 1, (byte) 2);
                    setFrameSound(actor, actor.slotN, 0, (byte) 1, (byte) 2);
                    setFrameSound(actor, actor.slotO, 2, (byte) 13, (byte) 2);
                    setFrameSound(actor, actor.slotP, 3, (byte) 6, (byte) 2);
                    setFrameSound(actor, actor.slotP, 6, (byte) 13, (byte) 2);
                    setFrameSound(actor, actor.slotQ, 2, (byte) 6, (byte) 2);
                    setFrameSound(actor, actor.slotQ, 4, (byte) 13, (byte) 2);
                    setFrameSound(actor, actor.slotQ, 6, (byte) 6, (byte) 2);
                    setFrameSound(actor, actor.slotQ, 8, (byte) 13, (byte) 2);
                    setFrameSound(actor, actor.slotR, 2, (byte) 6, (byte) 2);
                    setFrameSound(actor, actor.slotT, 0, (byte) 14, (byte) 1);
                    break;
                default:
                    break;
            }
        }
        if (codes != null) {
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
            this.selectedIndex = this.saveSlot.lastStage;
        }
        player = new Sprite(this.selectedIndex);
        if (restore) {
            player.hurtType = this.saveSlot.difficulty;
            this.expPoints = this.saveSlot.gold;
            this.killPoints = this.saveSlot.score;
            this.coins = this.saveSlot.hp;
            this.continuesUsed = this.saveSlot.playTime;
            player.deathType = this.saveSlot.flagA;
            player.spawnType = this.saveSlot.flagB;
            player.spawnFlag = this.saveSlot.flagC;
            player.loopFlag = this.saveSlot.flagD;
        } else {
            player.hurtType = 1;
            this.expPoints = 0;
            this.killPoints = 0;
            this.coins = 10;
            this.continuesUsed = 0;
            // Only indices 0 to 3 have default stats. Any other index keeps whatever the Sprite
            // constructor set.
            switch (player.index) {
                case 0:
                    player.deathType = 11;
                    player.spawnType = 3;
                    player.spawnFlag = 4;
                    player.loopFlag = 4;
                    break;
                case 1:
                    player.deathType = 8;
                    player.spawnType = 3;
                    player.spawnFlag = 5;
                    player.loopFlag = 6;
                    break;
                case 2:
                    player.deathType = 10;
                    player.spawnType = 4;
                    player.spawnFlag = 3;
                    player.loopFlag = 5;
                    break;
                case 3:
                    player.deathType = 15;
                    player.spawnType = 5;
                    player.spawnFlag = 2;
                    player.loopFlag = 2;
                    break;
                default:
                    break;
            }
            writeRecord(this.saveSlot);
        }
        energy = 0;
        levelUpTicks = -1;
        this.comboBonus = 0;
        // Slots must be assigned before resetBattle, which takes substate from slotI.
        assignActionSlots(player);
        initAttackBonuses(player);
        player.velocityX = player.velocityY = 4;
        player.visible = true;
        player.flagAd = 2;
        player.flagAe = 3;
        try {
            // Indices 4 and above load no sprites or levels and skip resetBattle, so their levels
            // and frame stay unset.
            if (player.index >= 4) {
                return;
            }
            loadSpritesByType(player);
            loader.loadLevel(this.animationPaths[player.index]);
            player.idleAnims = loader.levels;
            player.attackAnims = loader.buildLevels(player.idleImages, player.attackImages);
            // Must follow the level load, because resetBattle reads levels and sets the frame that
            // the next two lines index into hitX and hitY.
            resetBattle(true);
            player.direction = player.hitX[player.frame.frame];
            player.height = player.hitY[player.frame.frame];
        } catch (Exception e) {
        }
    }

    /** Puts the effect into {@code count} randomly chosen free slots of the actor's ten effect slots. */
    private final void scatterActions(int count, byte effect, Sprite actor) {
        // The loop only ends after count free slots (value -1) are filled. Callers must leave at
        // least count free slots among the ten, or it never returns.
        int spare = 0;
        int placed = 0;
        while (placed < count) {
            // The unsigned shift clears the sign bit, so the remainder is always in 0..9.
            int slot = (random.nextInt() >>> 1) % 10;
            if (actor.effectIds[slot] == -1) {
                actor.effectIds[slot] = effect;
                placed++;
            }
        }
    }

    /**
     * Fills the first enemy's ten effect slots by index. Every listed case places exactly ten
     * effects, for example 6 + 2 + 2, 7 + 3 or 9 + 1, so all slots end up used. Unlisted indices
     * leave all slots at -1.
     */
    private final void rollBossPattern() {

        if (this.enemies[0].effectIds == null) {
            this.enemies[0].effectIds = new byte[10];
        }
        // Clearing to -1 is required, because scatterActions only writes into -1 slots, and a reused
        // array would otherwise keep old effects.
        for (int i = 0; i < 10; i++) {
            this.enemies[0].effectIds[i] = -1;
        }
        switch (this.enemies[0].index) {
            case 1:
                scatterActions(6, (byte) 0, this.enemies[0]);
                scatterActions(2, (byte) 1, this.enemies[0]);
                scatterActions(2, (byte) 5, this.enemies[0]);
                break;
            case 2:
                // Difficulty 4 moves two slots from effect 2 to effect 5, giving 7 and 3 instead
                // of 9 and 1.
                if (this.stage == 4) {
                    int[] iArr = new int[]{7, 3};
                    scatterActions(iArr[0], (byte) 2, this.enemies[0]);
                    scatterActions(iArr[1], (byte) 5, this.enemies[0]);
                    break;
                } else {
                    int[] iArr2 = new int[]{9, 1};
                    scatterActions(iArr2[0], (byte) 2, this.enemies[0]);
                    scatterActions(iArr2[1], (byte) 5, this.enemies[0]);
                    break;
                }
            case 3:
                if (this.stage == 4) {
                    int[] iArr3 = new int[]{7, 3};
                    scatterActions(iArr3[0], (byte) 1, this.enemies[0]);
                    scatterActions(iArr3[1], (byte) 5, this.enemies[0]);
                    break;
                } else {
                    int[] iArr4 = new int[]{9, 1};
                    scatterActions(iArr4[0], (byte) 1, this.enemies[0]);
                    scatterActions(iArr4[1], (byte) 5, this.enemies[0]);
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
        this.enemies[0].rollTimer = 0;
        this.enemies[0].blockTimer = 0;
    }

    /**
     * Fills an actor's ten effect slots from its soundIds counts for effects 0, 1, 2 and 5. The
     * four counts together must not exceed ten. Index 5 instead gets effect 0 in every slot.
     */
    private final void rollEnemyPattern(Sprite actor) {
        if (actor.effectIds == null) {
            actor.effectIds = new byte[10];
        }
        // Reset to -1 so scatterActions sees every slot as free.
        for (int i = 0; i < 10; i++) {
            actor.effectIds[i] = -1;
        }
        // Overwrites the -1 reset directly, so index 5 never goes through scatterActions.
        if (actor.index == 5) {
            for (int i2 = 0; i2 < 10; i2++) {
                actor.effectIds[i2] = 0;
            }
        } else {
            scatterActions(actor.soundIds[0], (byte) 0, actor);
            scatterActions(actor.soundIds[1], (byte) 1, actor);
            scatterActions(actor.soundIds[2], (byte) 2, actor);
            scatterActions(actor.soundIds[3], (byte) 5, actor);
        }

        actor.rollTimer = 0;
        actor.blockTimer = 0;
    }

    /**
     * Sets up the boss in slot 0 from the previous wave's index. Any failure during setup, such
     * as a missing image or file, ends the method silently and leaves the boss only partly set up.
     */
    private final void initBoss() {
        bossHurtTicks = 0;
        enemyCount = 1;
        // The array is created only when absent. A longer array from an earlier wave is kept, and
        // enemyCount = 1 limits use to slot 0.
        if (enemies == null) {
            enemies = new Sprite[enemyCount];
        }
        try {
            // index values 1 to 4 map to kinds 0 to 3. Any other value leaves kind at -1, which
            // no branch below handles.
            int kind = -1;
            if (waves[waveIndex - 1].index == 1) {
                kind = 0;
            } else if (waves[waveIndex - 1].index == 2) {
                kind = 1;
            } else if (waves[waveIndex - 1].index == 3) {
                kind = 2;
            } else if (waves[waveIndex - 1].index == 4) {
                kind = 3;
            }
            // Kind 4 is the stage 4 form of kind 1. It shares kind 1's stats, levels and assets in
            // every switch below.
            if (kind == 1 && stage == 4) {
                kind = 4;
            }
            arenaWraps = false;
            focusedEnemy = -1;
            comboHits = 0;
            if (enemies[0] == null) {
                enemies[0] = new Sprite(kind);
            } else {
                enemies[0].reset();
                enemies[0].index = kind;
            }
            // Every boss starts with stamina above the cap of 20 used by raiseStats, so levelling
            // raises only power and guard.
            switch (enemies[0].index) {
                case 0:
                    enemies[0].deathType = 30;
                    enemies[0].spawnType = 5;
                    enemies[0].spawnFlag = 5;
                    break;
                case 1:
                case 4:
                    enemies[0].deathType = 24;
                    enemies[0].spawnType = 5;
                    enemies[0].spawnFlag = 5;
                    break;
                case 2:
                    enemies[0].deathType = 40;
                    enemies[0].spawnType = 4;
                    enemies[0].spawnFlag = 4;
                    break;
                case 3:
                    enemies[0].deathType = 24;
                    enemies[0].spawnType = 5;
                    enemies[0].spawnFlag = 4;
                    break;
                default:
                    break;
            }
            enemies[0].lives = 0;
            // Hard mode sets level 12 on stages 1 to 3. On stage 4 it sets 14 for kinds 1 and 4
            // and 13 for the rest. Stage 5 is level 9 in either mode.
            switch (stage) {
                case 1:
                    if (!saveSlot.hasSettings) {
                        enemies[0].hurtType = 4;
                        break;
                    }
                    enemies[0].hurtType = 12;
                    break;
                case 2:
                    if (!saveSlot.hasSettings) {
                        enemies[0].hurtType = 6;
                        break;
                    }
                    enemies[0].hurtType = 12;
                    break;
                case 3:
                    if (!saveSlot.hasSettings) {
                        enemies[0].hurtType = 7;
                        break;
                    }
                    enemies[0].hurtType = 12;
                    break;
                case 4:
                    if (!saveSlot.hasSettings) {
                        switch (enemies[0].index) {
                            case 1:
                            case 4:
                                enemies[0].hurtType = 12;
                                break;
                            case 2:
                                enemies[0].hurtType = 10;
                                break;
                            case 3:
                                enemies[0].hurtType = 10;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (enemies[0].index != 1 && enemies[0].index != 4) {
                        enemies[0].hurtType = 13;
                        break;
                    }
                    enemies[0].hurtType = 14;
                    break;
                case 5:
                    enemies[0].hurtType = 9;
                    break;
                default:
                    break;
            }
            enemies[0].aiMode = 1;
            enemies[0].active = false;
            // The level must be set before this call, because raiseStats runs level - 1 rounds.
            raiseStats(enemies[0]);
            enemies[0].team = 1;
            if (enemies[0].index == 0) {
                // Kind 0 enters from the right screen edge. The other kinds start at x = 100.
                enemies[0].timer = screenWidth;
            } else {
                enemies[0].timer = 100;
            }
            enemies[0].hitpoints = 0;
            enemies[0].y = enemies[0].hitpoints;
            // The boss moves at half the player's speed. For example, a velocityY of 6 gives 3.
            enemies[0].velocityY = player.velocityY >> 1;
            enemies[0].velocityX = player.velocityX >> 1;
            enemies[0].facing = 0;
            enemies[0].animFrame = 4;
            enemies[0].animTimer = 2;
            enemies[0].frameCount = enemies[0].timer;
            enemies[0].cooldown = enemies[0].x;
            enemies[0].delay = 0;
            enemies[0].visible = false;
            // score = 2 * stamina + 2 * level. For kind 0 on stage 1 in normal mode this is 2 * 30
            // + 2 * 4 = 68.
            enemies[0].score = (enemies[0].deathType << 1) + (enemies[0].hurtType << 1);
            enemies[0].lifetime = enemies[0].score;
            enemies[0].target = -1;
            enemies[0].startFrame = 0;
            enemies[0].flagAe = 5;
            enemies[0].flagAd = 2;
            enemies[0].expReward = 8;
            switch (enemies[0].index) {
                case 1:
                case 4:
                    {
                        // The three body images are loaded first, because effect slots 9 and 10
                        // reuse images[1] and images[2] instead of loading the same files again.
                        String[] names = {"ff_boss_5-1", "ff_boss_5-2", "ff_boss_5-3"};
                        enemies[0].idleImages = new Image[3];
                        for (int n = 0; n < 3; n++) {
                            enemies[0].idleImages[n] = loadImagePath("boss/", names[n]);
                        }
                        String[] effectNames = {"ff_boss_5a", "ff_boss_5b", "ff_boss_5c", "ff_boss_5d", "ff_boss_5e",
                                "ff_boss_5-hit", "ff_eff_boss_5-at1", "ff_eff_boss_5-at3", "ff_eff_boss_5-hit",
                                "ff_boss_5-2", "ff_boss_5-3"};
                        enemies[0].attackImages = new Image[11];
                        for (int n = 0; n < 11; n++) {
                            if (n == 9) {
                                enemies[0].attackImages[n] = enemies[0].idleImages[1];
                            } else if (n == 10) {
                                enemies[0].attackImages[n] = enemies[0].idleImages[2];
                            } else {
                                enemies[0].attackImages[n] = loadImagePath("boss/", effectNames[n]);
                            }
                        }
                        loader.loadLevel("/boss-5_lgt.cif");
                        enemies[0].idleAnims = loader.levels;
                        enemies[0].slotI = 0;
                        enemies[0].slotJ = 1;
                        enemies[0].slotM = 2;
                        enemies[0].slotN = 3;
                        enemies[0].slotZ = 4;
                        enemies[0].slotAa = 5;
                        enemies[0].slotT = 6;
                        enemies[0].slotAb = 7;
                        enemies[0].rawData = new byte[2];
                        enemies[0].rawData[0] = 2;
                        enemies[0].rawData[1] = 1;
                        int[] ranges = {20, 80};
                        enemies[0].triggers = ranges;
                        rollBossPattern();
                        break;
                    }
                case 2:
                    {
                        // Effect slots 7 and 8 reuse images[1] and images[2]. Slot 6 is never
                        // loaded and stays null.
                        String[] names = {"ff_boss_3-1", "ff_boss_3-at-2", "ff_boss_3-at-3"};
                        enemies[0].idleImages = new Image[3];
                        for (int n = 0; n < 3; n++) {
                            enemies[0].idleImages[n] = loadImagePath("boss/", names[n]);
                        }
                        String[] effectNames = {"ff_boss_3-1a", "ff_boss_3-at", "ff_boss_3-at-1", "ff_boss_3-hit",
                                "ff_eff_boss_3-at", "ff_eff_boss_3-at-1", "ff_eff_boss_3-at-4", "ff_boss_3-at-2",
                                "ff_boss_3-at-3", "ff_eff_boss_3-down", "ff_eff_boss_3-down2"};
                        enemies[0].attackImages = new Image[11];
                        for (int n = 0; n < 11; n++) {
                            if (n == 7) {
                                enemies[0].attackImages[n] = enemies[0].idleImages[1];
                            } else if (n == 8) {
                                enemies[0].attackImages[n] = enemies[0].idleImages[2];
                            } else if (n != 6) {
                                enemies[0].attackImages[n] = loadImagePath("boss/", effectNames[n]);
                            }
                        }
                        loader.loadLevel("/boss-3.cif");
                        enemies[0].idleAnims = loader.levels;
                        enemies[0].slotI = 0;
                        enemies[0].slotM = 1;
                        enemies[0].slotN = 2;
                        enemies[0].slotO = 3;
                        enemies[0].slotP = 4;
                        enemies[0].slotT = 5;
                        enemies[0].slotY = 6;
                        enemies[0].rawData = new byte[4];
                        enemies[0].rawData[0] = 0;
                        enemies[0].rawData[1] = 2;
                        enemies[0].rawData[2] = 3;
                        enemies[0].rawData[3] = 2;
                        int[] ranges = {50, 40};
                        enemies[0].triggers = ranges;
                        rollBossPattern();
                        break;
                    }
                case 3:
                    {
                        String[] names = {"ff_boss_4-1", "ff_boss_4-2a", "ff_boss_4-2b", "ff_boss_4-3", "ff_boss_4-4",
                                "ff_boss_4-hit", "ff_eff_boss_4-2b_2"};
                        // Image slot 3 is never loaded and stays null.
                        enemies[0].idleImages = new Image[7];
                        for (int n = 0; n < 7; n++) {
                            if (n != 3) {
                                enemies[0].idleImages[n] = loadImagePath("boss/", names[n]);
                            }
                        }
                        String[] effectNames = {"ff_eff_boss_4-1a", "ff_eff_boss_4-1b", "ff_eff_boss_4-1c", "ff_eff_boss_4-1d",
                                "ff_eff_boss_4-2b_1", "ff_eff_boss_4-2b_2", "ff_eff_boss_4-3b", "ff_boss_4-2b",
                                "ff_boss_4-4", "ff_eff_boss_4-3a", "ff_eff_boss_4-5a", "ff_eff_boss_4-5b"};
                        enemies[0].attackImages = new Image[12];
                        // Effect slots 6, 7, 9, 10 and 11 stay null. Slot 5 reuses images[6] and
                        // slot 8 reuses images[4].
                        for (int n = 0; n < 12; n++) {
                            if (n != 6 && n != 7 && n != 9 && n != 10 && n != 11) {
                                if (n == 5) {
                                    enemies[0].attackImages[n] = enemies[0].idleImages[6];
                                } else if (n == 7) {
                                    enemies[0].attackImages[n] = enemies[0].idleImages[2];
                                } else if (n == 8) {
                                    enemies[0].attackImages[n] = enemies[0].idleImages[4];
                                } else {
                                    enemies[0].attackImages[n] = loadImagePath("boss/", effectNames[n]);
                                }
                            }
                        }
                        loader.loadLevel("/boss-4.cif");
                        enemies[0].idleAnims = loader.levels;
                        enemies[0].slotI = 0;
                        enemies[0].slotM = 1;
                        enemies[0].slotN = 2;
                        enemies[0].slotO = 3;
                        enemies[0].slotP = 4;
                        enemies[0].slotQ = 5;
                        enemies[0].slotR = 6;
                        enemies[0].slotT = 7;
                        enemies[0].rawData = new byte[6];
                        enemies[0].rawData[0] = 0;
                        enemies[0].rawData[1] = 0;
                        enemies[0].rawData[2] = 3;
                        enemies[0].rawData[3] = 2;
                        enemies[0].rawData[4] = 1;
                        enemies[0].rawData[5] = 1;
                        // Adds 17 to the duration of the last frame of the skill action.
                        enemies[0].idleAnims[enemies[0].slotN].units[enemies[0].idleAnims[enemies[0].slotN].count - 1].duration += 17;
                        int[] ranges = {80, 40, 50, 20};
                        enemies[0].triggers = ranges;
                        rollBossPattern();
                        break;
                    }
                default:
                    break;
            }
            enemies[0].substate = enemies[0].slotI;
            enemies[0].frame = enemies[0].idleAnims[enemies[0].substate].units[0];
            // Each non-zero range is shifted by the idle frame's direction, and zero entries stay
            // zero. For example, {20, 80} with direction 10 becomes {30, 90}. The ranges arrays are
            // new literals on each call, so the shift does not build up across calls.
            for (int n = 0; n < enemies[0].triggers.length; n++) {
                if (enemies[0].triggers[n] != 0) {
                    enemies[0].triggers[n] += enemies[0].frame.direction;
                }
            }
            int imageCount = enemies[0].idleImages.length;
            enemies[0].hitX = new int[imageCount];
            enemies[0].hitY = new int[imageCount];
            // A null image slot keeps width and height 0.
            for (int n = 0; n < imageCount; n++) {
                if (enemies[0].idleImages[n] != null) {
                    enemies[0].hitX[n] = enemies[0].idleImages[n].getWidth();
                    enemies[0].hitY[n] = enemies[0].idleImages[n].getHeight();
                }
            }
            int effectCount = enemies[0].attackImages.length;
            enemies[0].boxX = new int[effectCount];
            enemies[0].boxY = new int[effectCount];
            for (int n = 0; n < effectCount; n++) {
                if (enemies[0].attackImages[n] != null) {
                    enemies[0].boxX[n] = enemies[0].attackImages[n].getWidth();
                    enemies[0].boxY[n] = enemies[0].attackImages[n].getHeight();
                }
            }
            // The idle frame's image must be loaded, or this throws and ends setup.
            enemies[0].direction = enemies[0].hitX[enemies[0].frame.frame];
            enemies[0].height = enemies[0].hitY[enemies[0].frame.frame];
            // The boss is placed so that its bottom edge sits on delay.
            enemies[0].x = panelTop - enemies[0].height;
            enemies[0].cooldown = panelTop - enemies[0].height;
            enemies[0].maxHitpoints = enemies[0].cooldown + enemies[0].frame.state;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /** 每升一级随机提升两项属性，每项上限为 20 */
    private final void raiseStats(Sprite sprite) {
        int raised = 0;
        // Each level above 1 gives one round. A sprite at level 1 or lower gains nothing. The >>>
        // 1 makes the random value non-negative, so skipped is always 0, 1 or 2. The stat matching
        // skipped is left alone and the other two rise. For example, level 4 gives 3 rounds and +6
        // points in total unless a stat is capped.
        for (int lv = 1; lv < sprite.hurtType; lv++) {
            int skipped = (random.nextInt() >>> 1) % 3;
            if (skipped != 0 && sprite.deathType < 20) {
                sprite.deathType++;
            }
            if (skipped != 1 && sprite.spawnType < 20) {
                sprite.spawnType++;
            }
            if (skipped != 2 && sprite.spawnFlag < 20) {
                sprite.spawnFlag++;
            }
        }
    }

    /**
     * Sets up every enemy of the current wave, then loads or shares their animation data. As in
     * initBoss, any exception in the loading part stops silently, and later sprites are left
     * without frames.
     */
    private final void initEnemies() {
        int[] kinds = new int[waves[waveIndex].count];
        for (int n = 0; n < kinds.length; n++) {
            // Enemy kinds start at 4, so enemyBaseStats and enemyImageCounts are indexed by kind - 4.
            kinds[n] = waves[waveIndex].items[n].kind + 4;
        }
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
                enemies[n].index = kinds[n];
            }
            enemies[n].spawnIndex = (byte) n;
            enemies[n].lives = (byte) (waves[waveIndex].items[n].stage - 1);
            if (saveSlot.hasSettings) {
                // Hard mode fixes the level at 10 for stats and hp. The AI table below still
                // follows the spawn's own level.
                enemies[n].hurtType = 10;
            } else {
                enemies[n].hurtType = waves[waveIndex].items[n].level;
            }
            enemies[n].aiMode = waves[waveIndex].items[n].flags;
            enemies[n].spawnDelay = waves[waveIndex].items[n].value;
            enemies[n].active = false;
            enemies[n].deathType = enemyBaseStats[enemies[n].index - 4][0];
            enemies[n].spawnType = enemyBaseStats[enemies[n].index - 4][1];
            enemies[n].spawnFlag = enemyBaseStats[enemies[n].index - 4][2];
            // raiseStats must run after the base stats are copied in, since it adds to them and
            // caps each at 20.
            raiseStats(enemies[n]);
            chooseBehavior(enemies[n]);
            switch (kinds[n]) {
                case 6:
                case 12:
                    // The spawn level must be at least 1. Levels 1 to 10 pick table level - 1, and
                    // higher levels use the last table, index 9.
                    if (waves[waveIndex].items[n].level > 10) {
                        enemies[n].soundIds = actionMixKind6[9];
                        break;
                    }
                    enemies[n].soundIds = actionMixKind6[waves[waveIndex].items[n].level - 1];
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                    if (waves[waveIndex].items[n].level > 10) {
                        enemies[n].soundIds = actionMixKind7[9];
                        break;
                    }
                    enemies[n].soundIds = actionMixKind7[waves[waveIndex].items[n].level - 1];
                    break;
                case 11:
                case 14:
                    if (waves[waveIndex].items[n].level > 10) {
                        enemies[n].soundIds = actionMixKind11[9];
                        break;
                    }
                    enemies[n].soundIds = actionMixKind11[waves[waveIndex].items[n].level - 1];
                    break;
                default:
                    break;
            }
            initAttackBonuses(enemies[n]);
            rollEnemyPattern(enemies[n]);
            assignActionSlots(enemies[n]);
            enemies[n].timer = waves[waveIndex].items[n].x;
            enemies[n].x = waves[waveIndex].items[n].y;
            // Only kinds 14, 12 and 5 set a base altitude here. Other kinds keep the value left by
            // reset or the constructor.
            if (enemies[n].index == 14) {
                enemies[n].hitpoints = -10;
            } else if (enemies[n].index == 12 || enemies[n].index == 5) {
                enemies[n].hitpoints = -20;
            }
            enemies[n].y = enemies[n].hitpoints;
            enemies[n].velocityY = player.velocityY >> 1;
            enemies[n].velocityX = player.velocityX >> 1;
            enemies[n].facing = 0;
            enemies[n].animFrame = 3;
            enemies[n].animTimer = 2;
            enemies[n].frameCount = enemies[n].timer;
            enemies[n].cooldown = enemies[n].x;
            enemies[n].delay = 0;
            enemies[n].substate = enemies[n].slotI;
            enemies[n].visible = false;
            // Same formula as the boss. For example, stamina 8 at level 3 gives 16 + 6 = 22. Kind
            // 5 always has 1 hp.
            enemies[n].score = (enemies[n].deathType << 1) + (enemies[n].hurtType << 1);
            if (enemies[n].index == 5) {
                enemies[n].score = 1;
            }
            enemies[n].lifetime = enemies[n].score;
            enemies[n].target = -1;
            enemies[n].startFrame = 0;
            // startFrame is the number of images that belong to all lower kinds. For kind 6 it is
            // enemyImageCounts[0] + enemyImageCounts[1].
            for (int k = 0; k < enemies[n].index - 4; k++) {
                enemies[n].startFrame += enemyImageCounts[k];
            }
            enemies[n].flagAe = 3;
            enemies[n].flagAd = 2;
            enemies[n].lastHit = -1;
            enemies[n].lastState = -1;
            switch (enemies[n].index) {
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
                    if (enemies[n].index == enemies[m].index) {
                        found = 1;
                        sourceIndex = m;
                        break;
                    }
                }
                // Images are loaded for every sprite, even when its actions are shared.
                loadEnemyImages(enemies[n]);
                if (found == 0) {
                    if (loader == null) {
                        loader = new LevelLoader();
                    }
                    loader.loadLevel(animationPaths[enemies[n].index]);
                    enemies[n].idleAnims = loader.levels;
                    enemies[n].attackAnims = loader.buildLevels(enemies[n].idleImages, enemies[n].attackImages);
                    // Frame image indices are rebased by startFrame so that they index this
                    // kind's own image array. This happens only for the first sprite of a kind.
                    // Sprites that share these arrays must not subtract again.
                    for (int a = 0; a < enemies[n].idleAnims.length; a++) {
                        for (int fr = 0; fr < enemies[n].idleAnims[a].count; fr++) {
                            enemies[n].idleAnims[a].units[fr].frame -= enemies[n].startFrame;
                            enemies[n].attackAnims[a].units[fr].frame -= enemies[n].startFrame;
                        }
                    }
                } else {
                    enemies[n].idleAnims = enemies[sourceIndex].idleAnims;
                    enemies[n].attackAnims = enemies[sourceIndex].attackAnims;
                }
                loadEnemySprites(enemies[n]);
                // All wave enemies start facing 3 and so use the mirrored frames.
                if (enemies[n].animFrame == 3) {
                    enemies[n].frame = enemies[n].attackAnims[enemies[n].substate].units[0];
                } else {
                    enemies[n].frame = enemies[n].idleAnims[enemies[n].substate].units[0];
                }
                // frame.image is already rebased, so it indexes this sprite's own width and
                // height tables.
                enemies[n].direction = enemies[n].hitX[enemies[n].frame.frame];
                enemies[n].height = enemies[n].hitY[enemies[n].frame.frame];
                enemies[n].maxHitpoints = enemies[n].cooldown + enemies[n].frame.state;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the level-up label in a 40 by 22 black box whose top is 7 px above y.
     */
    private final void drawLevelUp(int x, int y) {
        int left = x;
        int top = y - 7;
        graphics.setColor(0);
        graphics.fillRect(left, top, 40, 22);
        game.drawAlignedText(graphics, "升级", left + 1, top + 1, 0, 16777215, anchor);
        graphics.setClip(cameraX, borderHeight << 2, screenWidth, 146);
        graphics.setClip(0, 0, 1000, 1000);
    }

    private final void drawStageEnd() {
        graphics.setColor(0);
        graphics.setClip(cameraX, 2 * borderHeight - 30, screenWidth, 176);
        graphics.fillRect(cameraX, 2 * borderHeight - 30, screenWidth, 176);
        drawActor(player);
        graphics.setColor(16777215);
        // Anchor 33 is HCENTER | BOTTOM, so the text is centred on the screen width.
        graphics.drawString("本关结束", cameraX + (screenWidth >> 1), 2 * borderHeight + 73, 33);
        // With closeTimer starting at 0, the exit happens on the twelfth call, when the value
        // tested is 11.
        if (closeTimer++ > 10) {
            if (stage == 5) {
                // Only stage 5 hands the record back to the canvas before leaving.
                game.slot = saveSlot;
            }
            releaseAll();
            game.setScreenMode(false);
            game.finishLevel();
        }
    }

    private final void drawFadeOut() {
        // fadeStep values 0 to 5 give heights 0, 29, 58, 87, 116 and 146, so the black band grows
        // up from the bottom.
        int fadeHeight = 146 * fadeStep / 5;
        graphics.setColor(0);
        graphics.fillRect(cameraX, screenHeight - fadeHeight, screenWidth, fadeHeight);
        if (++fadeStep >= 6) {
            if (levelUpEndsStage) {
                writeRecord(saveSlot);
                game.loadBattleResult(player);
                game.setScreenMode(true);
            } else {
                writeRecord(saveSlot);
                // On defeat the translation is reset to the origin before the result screen is
                // shown.
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                game.setScreenMode(true);
                game.enterResult(saveSlot);
            }
            // fadeStep is held at 5, so any later call draws the full height of 146 and reaches
            // this branch again.
            fadeStep = 5;
        }
    }

    private final void updateStageClear() {
        drawBackground();
        sortDrawOrder();
        // drawOrder holds enemyCount + 1 entries. An entry of 0 is the player, and any other entry
        // draws the boss.
        for (int n = 0; n < enemyCount + 1; n++) {
            if (drawOrder[n] == 0) {
                updateActor(player);
                if (levelUpTicks > -1) {
                    // The label moves by 4 - levelUpTicks each frame: up 4, 3, 2, 1, 0, then down
                    // 1, 2, 3. After eight frames it sits 4 px higher, and then the offset resets.
                    levelUpOffset -= 3 - (levelUpTicks - 1);
                    if (player.animFrame == 4) {
                        drawLevelUp(player.timer, player.x + player.y + levelUpOffset);
                    } else {
                        drawLevelUp(player.timer - player.direction, player.x + player.y + levelUpOffset);
                    }
                    if (++levelUpTicks == 8) {
                        levelUpTicks = 0;
                        levelUpOffset = 0;
                        // Only on stages 4 and 5 against boss kinds 0, 2 or 3 is the loop counted.
                        // The third completed loop opens the upgrade screen and returns before any
                        // exit step runs.
                        if ((stage == 4 || stage == 5)
                                && (enemies[0].index == 0 || enemies[0].index == 2 || enemies[0].index == 3)
                                && ++levelUpBounces >= 3) {
                            levelUpTicks = -1;
                            levelUpBlink = false;
                            blinkCounter = 0;
                            levelUpInvulnerable = false;
                            levelUpShowing = false;
                            game.loadBattleResult(player);
                            game.setScreenMode(false);
                            return;
                        }
                    }
                }
            } else {
                // The boss leaves the screen with its own exit animation
                switch (enemies[0].index) {
                    case 1:
                    case 4:
                        // The escape animation loops until the boss has passed the right edge.
                        // After that, each frame adds one exit step.
                        if (bossExitStep == 0) {
                            setIdle(enemies[0]);
                            changeAction(enemies[0], enemies[0].slotAa);
                            enemies[0].substate = enemies[0].slotAa;
                            enemies[0].delay = 0;
                            bossExitStep = 1;
                        }
                        drawActor(enemies[0]);
                        if (enemies[0].delay >= enemies[0].idleAnims[enemies[0].substate].count) {
                            enemies[0].delay = 0;
                        }
                        if (enemies[0].frameCount > cameraX + screenWidth) {
                            bossExitStep++;
                        }
                        break;
                    case 2:
                        if (bossExitStep == 0) {
                            setIdle(enemies[0]);
                            changeAction(enemies[0], enemies[0].slotY);
                            enemies[0].substate = enemies[0].slotY;
                            enemies[0].delay = 0;
                            bossExitStep = 1;
                        }
                        // The defeat animation is held on its last frame, and each frame spent
                        // there adds one exit step.
                        if (enemies[0].delay >= enemies[0].idleAnims[enemies[0].substate].count) {
                            enemies[0].delay = enemies[0].idleAnims[enemies[0].substate].count - 1;
                            bossExitStep++;
                        }
                        drawActor(enemies[0]);
                        break;
                    case 3:
                        if (bossExitStep == 0) {
                            setIdle(enemies[0]);
                            changeAction(enemies[0], enemies[0].slotN);
                            enemies[0].substate = enemies[0].slotN;
                            enemies[0].delay = 0;
                            bossExitStep = 1;
                        }
                        // The boss slides right 8 px per frame. From frame 8 on it is held at
                        // frame 7 and adds one exit step per frame.
                        enemies[0].frameCount += 8;
                        if (enemies[0].delay >= 8) {
                            enemies[0].delay = 7;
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
                if (enemies[0].index == 1) {
                    startFadeOut();
                } else {
                    battleOver = true;
                }
            } else if (stage != 4) {
                startFadeOut();
            } else if (enemies[0].index == 4) {
                startFadeOut();
            } else {
                battleOver = true;
            }
        }
        // The victory screen waits until no level-up display is active.
        if (battleOver && !levelUpShowing) {
            drawGoMark();
        }
    }

    private final void drawOutroDialogue() {
        int preBottomY = panelStep;
        if (preBottomY < 5) { // 黑底由下方展開
            graphics.setColor(0);
            // For five frames the panel grows by a fifth of cooldown each: cooldown 60 gives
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
            // The header strip starts 15 above delay; the text clip starts at delay + 7 so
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
                drawAlignedText(graphics, villainNames[enemies[0].index],
                                cameraX + 5, panelTop + 1 - 15, 0, 0xFF, 20);
            else
                GameScreen.game.
                drawAlignedText(graphics, heroNames[player.index], cameraX + 5,
                                panelTop + 1 - 15, 0, 0xFF, 20);
            panelStep++;
            // Text reaching within 6 pixels of the bottom gets a different key hint; anchor 33 is
            // HCENTER|BOTTOM.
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
        // Handled after the frame is drawn, on every path that does not return early.
        if (pauseMenuRequested) {
            GameScreen.game.setScreenMode(false);
            GameScreen.game.startBattle(player);
            pauseMenuRequested = false;
        }
    }

    private final void drawIntroDialogue() {
        int preBottomY = panelStep;
        if (preBottomY < 5) { // 黑底由下方展開
            // The sound is tried only on the first opening frame, for enemy index 1 or 4.
            if (((preBottomY == 0) && (enemies[0].index == 1 || enemies[0].index == 4)) &&
                    GameScreen.game.soundPlayer.tryPlay((byte) 8, (byte) 2))
                GameScreen.game.soundPlayer.play2();
            graphics.setColor(0);
            graphics.fillRect(cameraX, screenHeight -
                              (panelHeight * preBottomY / 5),
                              screenWidth,
                              panelHeight * preBottomY / 5);
            panelStep++;
        } else {
            // Empty text skips the panel and moves on at once.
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
                drawAlignedText(graphics, villainNames[enemies[0].index],
                                cameraX + 5, panelTop + 1 - 15, 0, 0xFF, 20);
            else
                GameScreen.game.
                drawAlignedText(graphics, heroNames[player.index], cameraX + 5,
                                panelTop + 1 - 15, 0, 0xFF, 20);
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
            // The skip takes effect only after this frame's text has been drawn.
            if (nextLineRequested) {
                nextIntroLine();
                nextLineRequested = false;
                return;
            }
        }
        if (pauseMenuRequested) {
            GameScreen.game.setScreenMode(false);
            GameScreen.game.startBattle(player);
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
            // The multiply binds before the shift: 240 wide gives 600, two and a half screens.
            arenaWidth = screenWidth * 5 >> 1;
            arenaWraps = false;
            bossWave = false;
            waveIndex = 0;
            // Difficulty 0 matches no case and leaves stageBackground as it was.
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
            goMarkImage = loadPngImage("bg/goMark");
            goMarkFrame = 0;
            if (loader == null)
                loader = new LevelLoader();
            break;
        case 3:
            if (saveSlot == null)
                if (stage == 5)
                    saveSlot = new SaveSlot("infinity_" + selectedIndex);
                else
                    saveSlot = new SaveSlot("normal");
            else {
                // An existing hud supplies selectedIndex before the name is built, so the infinity
                // slot is named after its saved last stage.
                selectedIndex = saveSlot.lastStage;
                if (stage == 5)
                    saveSlot.name = "infinity_" + selectedIndex;
                else
                    saveSlot.name = "normal";
            }
            // Runs only once hud exists, in the same step.
            if (playerInitPending) {
                initPlayer(restoreFromSave);
                playerInitPending = false;
            }
            break;
        case 5:
            GameScreen.game.soundPlayer.releaseAll();
            loadActionSounds(player);
            break;
        case 6:
            loader.loadStage(stage);
            waves = loader.groups;
            initEnemies();
            break;
        case 7:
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
            // Slot 0 holds the player's key and slot k that of enemies[k-1]; drawOrder starts as
            // the identity and is reordered when drawn. This step follows step 7 so enemyCount
            // matches the stage just set up.
            drawKeys = new int[enemyCount + 1];
            drawKeys[0] = player.maxHitpoints;
            for (int idx = 0; idx < enemyCount; idx++)
                drawKeys[idx + 1] = enemies[idx].maxHitpoints;
            drawOrder = new int[enemyCount + 1];
            for (int idx = 0; idx < enemyCount + 1; idx++)
                drawOrder[idx] = idx;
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
        // Capped at two digits to fit the 57-pixel box.
        if (comboHits > 99) comboHits = 99;
        graphics.setClip(cameraX + screenWidth - 66, screenHeight - 37, 57, 22);
        graphics.setColor(0);
        graphics.fillRect(cameraX + screenWidth - 66, screenHeight - 37, 57, 22);
        graphics.setColor(0xffffff);
        graphics.drawString(comboHits + " " + comboText,
                            cameraX + screenWidth - 9, screenHeight - 37 + 1,
                            Graphics.TOP | Graphics.RIGHT);
        // Restores the full-view clip for later drawing.
        graphics.setClip(cameraX, 0, screenWidth, screenHeight);
    }

    private final void drawStatusBars() {
        graphics.setClip(0, 350, 1000, 200);
        int mid_x = cameraX + 2;
        int drawY = 2 * borderHeight + 2;
        graphics.setColor(0x1F1F7F);
        graphics.drawRect(mid_x + 11 + 100 - 10, drawY + 150 + 1 + 20 - 5 + 2 + 10 + 10 + 5, 70, 5);
        graphics.fillRect(mid_x + 82 + 100 - 10, drawY + 150 + 2 + 20 - 5 + 2 + 10 + 10 + 5, 1, 4);
        graphics.drawRect(mid_x + 11 + 100 - 10, drawY + 150 + 1 + 20 - 5 + 2 + 10 + 10 + 5, 58, 7);
        graphics.setColor(0x1F7FFF);
        graphics.fillRect(mid_x + 12 + 100 - 10, drawY + 2 + 150 + 20 - 5 + 2 + 10 + 10 + 5, 69, 4);
        graphics.fillRect(mid_x + 81 + 100 - 10, drawY + 3 + 150 + 20 - 5 + 2 + 10 + 10 + 5, 1, 2);
        graphics.fillRect(mid_x + 12 + 100 - 10, drawY + 6 + 150 + 20 - 5 + 2 + 10 + 10 + 5, 57, 2);

        mid_x += 13;
        drawY += 3;
        // The bar is lifetime as a share of score, scaled to 67 pixels.
        int barLength = player.lifetime * (67) / (player.score);
        // A living player never shows an empty bar: lifetime 1 of score 100 rounds to 0 and is
        // drawn 2 wide.
        if ((barLength == 0) && (player.lifetime > 0)) barLength = 2;
        graphics.setColor(0);
        graphics.fillRect(mid_x + 100 - 10, drawY + 150 + 20 - 5 + 2 + 10 + 10 + 5, 67, 2);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(mid_x + 100 - 10, drawY + 150 + 20 - 5 + 2 + 10 + 10 + 5, barLength, 2);

        drawY += 3;
        // Eight segments 7 pixels apart, lit green up to combo.
        for (int idx = 0; idx < 8; idx++) {
            if (idx < energyBars)
                graphics.setColor(0x00FF00);
            else
                graphics.setColor(0);
            graphics.drawLine(mid_x + 100 - 10, drawY + 150 + 20 - 5 + 2 + 10 + 10 + 5,
                              mid_x + 5 + 100 - 10, drawY + 150 + 20 - 5 + 2 + 10 + 10 + 5);
            mid_x += 7;
        }

        mid_x = cameraX + 2;
        drawY = 2 * borderHeight + 2;
        graphics.drawImage(energyBarImage, mid_x + 100 - 10,
                           drawY + 150 + 20 - 5 + 2 + 10 + 10 + 5, anchor);
    }

    /**
     * Draws a frame, then fills from the right edge so the bar shrinks toward the right.
     */
    private final void drawHealthBar(Sprite character, int x, int y,
                                     int width, int height) {
        graphics.setColor(0x1F81FF);
        graphics.fillRect(x, y + 1, width - 2, height - 2);
        graphics.drawRect(x + 1, y, width - 4 - 1, height - 1);
        x += 1;
        y += 1;
        width -= 4;
        height -= 2;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        // Width 50 leaves 46 inside; lifetime 30 of score 60 fills 23, and a living sprite that
        // rounds to 0 gets 2.
        int newWidth = (character.lifetime * width) / character.score;
        if (newWidth == 0)
            if (character.lifetime > 0)
                newWidth = 2;
        graphics.setColor(0xFFFF00); // 血量圖寬 填充色=yellow
        graphics.fillRect(x + width - newWidth, y, newWidth, height);
    }

    /**
     * Value is in tenths of screenWidth and the line is two pixels thick: 3 on a 240-wide screen
     * draws 72.
     */
    private final void drawGauge(int leftGaugeValue, int x, int y) {
        graphics.setColor(0xFF);
        for (int idx = 0; idx < 2; idx++) {
            int lineY = y + idx;
            graphics.drawLine(x, lineY,
                              x + screenWidth * leftGaugeValue / 10, lineY);
        }
    }

    private final void drawLoadingScreen() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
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
            // Undoes the current translation so this step draws in screen coordinates.
            cameraX = -graphics.getTranslateX();
            graphics.setColor(0);
            graphics.fillRect(cameraX, screenHeight - 9, screenWidth, 9);
            GameScreen.game.drawAlignedText(graphics, "\u8f7d\u5165\u4e2d", cameraX + 5,
                                            295, 0, 0xFFFFFF, anchor);
            graphics.setClip(cameraX, borderHeight << 1, screenWidth, 146);
            // The group's index chooses which setup runs at step 5; waveIndex then points at the
            // next group.
            bossWave = (waves[waveIndex].index != 0);
            waveIndex++;
            break;
        case 2:
            resetBattle(false);
            GameScreen.game.soundPlayer.releaseAll();
            loadActionSounds(player);
            break;
        case 4:
            releaseEnemyImages();
            break;
        case 5:
            if (bossWave) initBoss();
            else initEnemies();
            break;
        case 6:
            for (int idx = 0; idx < enemyCount; idx++)
                loadActionSounds(enemies[idx]);
            break;
        case 7:
            drawKeys = new int[enemyCount + 1];
            drawKeys[0] = player.maxHitpoints;
            for (int idx = 0; idx < enemyCount; idx++)
                drawKeys[idx + 1] = enemies[idx].maxHitpoints;
            drawOrder = new int[enemyCount + 1];
            for (int idx = 0; idx < enemyCount + 1; idx++)
                drawOrder[idx] = idx;
            break;
        case 10:
            //用来初始化游戏边界值
            arenaWidth = screenWidth * 5 / 2;
            arenaWraps = false;
            System.gc();
            setIdle(player);
            // Ends setup with the same phase the stage transition ends with.
            phase = 102;
            break;
        }
        drawGauge(setupStep, cameraX, screenHeight - 2);
        setupStep++;
    }

    private final void drawGoMark() {
        int beginX = player.frameCount - cameraX;
        // Once the player is past the right edge of the view, scrolling resets and no marker is
        // drawn.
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
        // Slot 0 of drawOrder is the player and slot k is enemies[k-1]; actors are updated in the
        // order sortDrawOrder leaves.
        for (int idx = 0; idx < enemyCount + 1; idx++)
            if (drawOrder[idx] == 0)
                updateActor(player);
            else if (bossWave)
                updateBoss();
            else
                updateActor(enemies[drawOrder[idx] - 1]);
        // Pixel widths of the stage names, indexed by difficulty 0..5; the band starts 4 pixels
        // left of that width from the right edge.
        int[] stageNameWidths = {82, 89, 113, 101, 91, 63};
        int mHNameRemoveBackground_StartY = screenWidth - (stageNameWidths[stage] + 4);
        slideTimer++;
        if (slideTimer <= 10) { // from timer= 0-10
            // translate adds to the current offset, so each of frames 1..10 shifts the view by
            // slideStep more.
            graphics.translate(slideStep, 0);
            graphics.setColor(0);
            int mFusionNameRemoveBackground_StartY = (borderHeight << 1) + 50;
            int oldTransX = graphics.getTranslateX();
            // Drawing at -oldTransX cancels the translation so the strip covers the visible
            // screen.
            graphics.fillRect(-oldTransX, mFusionNameRemoveBackground_StartY,
                              screenWidth, 96);
            if (slideTimer >= 5) {
                graphics.setColor(0x2A1FAA);
                // The start x falls by one per row, giving the band a slanted left edge; the name
                // appears from frame 5 on, with anchor 24 being TOP|RIGHT.
                for (int idx = 0; idx < 18; idx++)
                    graphics.drawLine(-oldTransX +
                                      mHNameRemoveBackground_StartY - idx,
                                      (mFusionNameRemoveBackground_StartY + 5) +
                                      idx, -oldTransX + screenWidth,
                                      (mFusionNameRemoveBackground_StartY + 5) +
                                      idx);
                GameScreen.game.
                drawAlignedText(graphics, stageNames[stage],
                                screenWidth - oldTransX - 8,
                                mFusionNameRemoveBackground_StartY + 6, 0,
                                0xFFFFFF, 24);
            }
        } else {
            if (slideTimer <= 10 + 10) { // from timer= 10-20
                int oldTransX = graphics.getTranslateX();
                // Frames 11..20 slide the strip down and shorten it: at slideTimer 15 it starts 48
                // lower and is 48 tall, and at 20 it is gone.
                int mFusionNameRemoveBackground_StartY =
                    (borderHeight << 1) + 50 + 96 * (slideTimer - 10) / 10;
                int tmpCustom = 96 - 96 * (slideTimer - 10) / 10;
                // Drops the slide offset so the rest of the transition draws in screen
                // coordinates.
                if (oldTransX != 0) graphics.translate(-oldTransX, 0);
                graphics.setColor(0);
                graphics.fillRect(0, mFusionNameRemoveBackground_StartY,
                                  screenWidth, tmpCustom);
                graphics.setColor(0x2A1FAA);
                for (int idx = 0; idx < 15; idx++)
                    graphics.drawLine(mHNameRemoveBackground_StartY - 15 - idx,
                                      (mFusionNameRemoveBackground_StartY + 5) +
                                      idx, screenWidth,
                                      (mFusionNameRemoveBackground_StartY + 5) +
                                      idx);
                GameScreen.game.
                drawAlignedText(graphics, stageNames[stage],
                                mHNameRemoveBackground_StartY -
                                15, mFusionNameRemoveBackground_StartY +
                                6, 0, 0xFFFFFF, anchor);
                graphics.setClip(0, screenHeight - 1, screenWidth,
                                 borderHeight + 1);
                // Tiles 43 wide and 16 high refill the border under the play area; the extra
                // column and row cover partial tiles, and anchor 36 is BOTTOM|LEFT.
                if (screenHeight > 146) {
                    int j2CarryOver = screenWidth / 43 + 1;
                    int k2CarryOver = (borderHeight >> 4) + 1;
                    for (int j2 = 0; j2 < j2CarryOver; j2++)
                        for (int k2 = 0; k2 < k2CarryOver; k2++)
                            graphics.drawImage(borderTile, j2 * 43,
                                               borderHeight + screenHeight -
                                               (k2 << 4), 36);
                }
                // Restores the 146-pixel play area clip, which starts at twice borderHeight.
                graphics.setClip(0, borderHeight << 1, screenWidth, 146);
            } else
                phase = 102;
        }
    }

    private final void updateBoss3Ai() {
        int myLeftEdge = 0;
        int myRightEdge = 0;
        int enemyRightEdge = 0;
        myLeftEdge = enemies[0].frameCount + enemies[0].frame.direction;
        int enemyLeftEdge;
        enemyRightEdge = player.frameCount + player.frame.direction;
        // While the player's animFrame is 4, its edge is pushed out by its velocityY.
        if (player.animFrame == 4) enemyRightEdge += player.velocityY;
        if (enemies[0].substate == enemies[0].slotI) {
            // Within a quarter of velocityY of the player the enemy backs off with slotN;
            // bossMoveX is the distance the slotN move later takes off frameCount in eleventh
            // parts.
            if ((myRightEdge = myLeftEdge - enemyRightEdge) <=
                (enemies[0].velocityY) >> 2) {
                bossMoveX = myLeftEdge -
                            (enemyRightEdge + (enemies[0].velocityY << 1));
                bossMoveY = enemies[0].maxHitpoints - player.maxHitpoints;
                // random.nextInt() % 5 keeps the sign of nextInt, so this adds between -4 and 4.
                bossMoveY += random.nextInt() % 5;
                changeAction(enemies[0], enemies[0].slotN);
                enemies[0].substate = enemies[0].slotN;
                enemies[0].delay = 0;
                enemies[0].lastHit = -2;
            } else if (abs(enemies[0].maxHitpoints -
                                player.maxHitpoints) < 4) {
                // An effectIds entry of 5 picks an attack at random; any other entry names the
                // attack, reading triggers one below it and starting the action two above it.
                if (enemies[0].effectIds[enemies[0].rollTimer] == 5) {
                    // Shifting out the sign bit first keeps the remainder in 0..3, so actId is
                    // 1..4 and triggers[i] stays within its first four entries.
                    byte i = (byte)((random.nextInt() >>> 1) % 4);
                    int j = enemies[0].triggers[i]; // max distance
                    byte actId = (byte)(1 + i);
                    if (abs(myRightEdge) <= j && enemies[0].lastHit == -1 &&
                            (enemies[0].substate == enemies[0].slotI)) {
                        changeAction(enemies[0], actId);
                        enemies[0].substate = actId;
                        enemies[0].delay = 0;
                        enemies[0].lastHit = -2;
                    }
                } else {
                    int j = enemies[0].triggers[enemies[0].effectIds[enemies[0].
                             rollTimer] - 1];
                    if (abs(myRightEdge) <= j && enemies[0].lastHit == -1 &&
                            (enemies[0].substate == enemies[0].slotI)) {
                        byte action = (byte)(enemies[0].effectIds[enemies[0].
                                rollTimer] + 2);
                        changeAction(enemies[0], action);
                        enemies[0].substate = action;
                        enemies[0].delay = 0;
                        enemies[0].lastHit = -2;
                    }
                }
            }
        }
        // A new action starts only when lastHit is -1 and the sprite is in slotI; every start
        // resets delay to 0 and lastHit to -2.
        if ((enemies[0].lastHit == -1) &&
                (enemies[0].substate == enemies[0].slotI)) {
            byte actionCode;
            if (enemies[0].effectIds[enemies[0].rollTimer] == 5) {
                // The remainder lies in -19..19; pushing it 20 further from zero gives a size of
                // 20..39 with the sign kept, and 0 becomes +20.
                bossMoveX = random.nextInt() % 20;
                bossMoveX += bossMoveX >= 0 ? 20 : -20;
                bossMoveY = random.nextInt() % 20;
                bossMoveY += bossMoveY >= 0 ? 20 : -20;
                actionCode = enemies[0].slotN;
            } else {
                bossMoveX = myLeftEdge - enemies[0].velocityY - enemyRightEdge;
                bossMoveY = enemies[0].maxHitpoints - player.maxHitpoints;
                // Within two screen widths across and 292 of maxHitpoints difference the enemy
                // uses slotM; beyond that it uses slotN.
                if (bossMoveX <= screenWidth * 2 && bossMoveY <= 146 * 2) {
                    actionCode = enemies[0].slotM;
                    bossMoveX += random.nextInt() % 5;
                    bossMoveY += random.nextInt() % 5;
                } else {
                    actionCode = enemies[0].slotN;
                    int randomRightEdge = 0, randomBottomEdge = 0;
                    randomRightEdge = 5 + (random.nextInt() >>> 1) % 6;
                    randomBottomEdge = random.nextInt() % 2 == 0 ?
                                       5 + (random.nextInt() >>> 1) % 6 :
                                       -5 - (random.nextInt() >>> 1) % 6;
                    bossMoveX += randomRightEdge;
                    bossMoveY += randomBottomEdge;
                }
            }
            changeAction(enemies[0], actionCode);
            enemies[0].substate = actionCode;
            enemies[0].delay = 0;
            enemies[0].lastHit = -2;
        }
        if (enemies[0].substate == enemies[0].slotM) {
            // slotM spreads the move over delay 1..5 in fifths; integer division drops the
            // remainder, so bossMoveX 23 moves 4 per frame, 20 in all.
            if (enemies[0].delay > 0 && enemies[0].delay < 6) {
                enemies[0].frameCount -= bossMoveX / 5;
                // cooldown and maxHitpoints take the same step so the two stay in step.
                enemies[0].cooldown -= bossMoveY / 5;
                enemies[0].maxHitpoints -= bossMoveY / 5;
            }
        } else if (enemies[0].substate == enemies[0].slotN) {
            if (enemies[0].delay > 0 && enemies[0].delay < 12) {
                enemies[0].frameCount -= bossMoveX / 11;
                enemies[0].cooldown -= bossMoveY / 11;
                enemies[0].maxHitpoints -= bossMoveY / 11;
            }
        }
        // From 0 it counts up to comboCount, then returns to -1 so the next action may start.
        if (enemies[0].lastHit > -1)
            if (++enemies[0].lastHit >= enemies[0].comboCount)
                enemies[0].lastHit = -1;
        //AI 動作控制變換
        if (++enemies[0].blockTimer >= 1 * 30) {
            enemies[0].rollTimer++;
            enemies[0].blockTimer = 0;
            if (enemies[0].rollTimer == 10)rollBossPattern();
        }
    }

    private final void updateBoss2Ai() {
        int myLeftEdge = 0;
        int myRightEdge = 0;
        int enemyRightEdge = 0;
        myLeftEdge = enemies[0].frameCount + enemies[0].frame.direction;
        int enemyLeftEdge;
        enemyRightEdge = player.frameCount + player.frame.direction;
        if (player.animFrame == 4) enemyRightEdge += player.velocityY;
        if (enemies[0].substate == enemies[0].slotI) {
            if ((myRightEdge = myLeftEdge - enemyRightEdge) <=
                (enemies[0].velocityY) >> 2) {
                bossMoveX = myLeftEdge -
                            (enemyRightEdge + (enemies[0].velocityY << 1));
                bossMoveY = enemies[0].maxHitpoints - player.maxHitpoints;
                bossMoveY += random.nextInt() % 5;
                changeAction(enemies[0], enemies[0].slotN);
                enemies[0].substate = enemies[0].slotN;
                enemies[0].delay = 0;
                enemies[0].lastHit = -2;
            } else if (abs(enemies[0].maxHitpoints -
                                player.maxHitpoints) < 4) {
                // Here a 5 always uses triggers[0] and action 2; other entries read triggers two
                // below and add slotM to form the action.
                if (enemies[0].effectIds[enemies[0].rollTimer] == 5) {
                    int i = 0;
                    int j = enemies[0].triggers[i]; // max distance
                    int actId = i + 2;
                    if (abs(myRightEdge) <= j && enemies[0].lastHit == -1 &&
                            (enemies[0].substate == enemies[0].slotI)) {
                        changeAction(enemies[0], (byte)actId);
                        enemies[0].substate = (byte)actId;
                        enemies[0].delay = 0;
                        enemies[0].lastHit = -2;
                    }
                } else {
                    int j = enemies[0].triggers[enemies[0].effectIds[enemies[0].
                             rollTimer] - 2];
                    if (abs(myRightEdge) <= j && enemies[0].lastHit == -1 &&
                            (enemies[0].substate == enemies[0].slotI)) {
                        byte action = (byte)(enemies[0].effectIds[enemies[0].
                                rollTimer] + enemies[0].slotM);
                        changeAction(enemies[0], action);
                        enemies[0].substate = action;
                        enemies[0].delay = 0;
                        enemies[0].lastHit = -2;
                    }
                }
            }
        }
        if ((enemies[0].lastHit == -1) &&
                (enemies[0].substate == enemies[0].slotI)) {
            byte actionCode;
            if (enemies[0].effectIds[enemies[0].rollTimer] == 5) {
                bossMoveX = random.nextInt() % 20;
                bossMoveX += bossMoveX >= 0 ? 20 : -20;
                bossMoveY = random.nextInt() % 20;
                bossMoveY += bossMoveY >= 0 ? 20 : -20;
                actionCode = enemies[0].slotN;
            } else {
                bossMoveX = myLeftEdge - enemyRightEdge;
                bossMoveY = enemies[0].maxHitpoints - player.maxHitpoints;
                // This routine closes in only within half a screen width and 73 of maxHitpoints
                // difference, a quarter of the other routine's range.
                if (bossMoveX <= screenWidth >> 1 && bossMoveY <= 146 / 2) {
                    actionCode = enemies[0].slotM;
                    bossMoveX += random.nextInt() % 5;
                    bossMoveY += random.nextInt() % 5;
                } else {
                    actionCode = enemies[0].slotN;
                    int randomRightEdge = 0, randomBottomEdge = 0;
                    // Each offset is 5..10 in size with a random sign.
                    if (random.nextInt() % 2 == 0)
                        randomRightEdge = 5 + (random.nextInt() >>> 1) % 6;
                    else
                        randomRightEdge = -5 - (random.nextInt() >>> 1) % 6;
                    if (random.nextInt() % 2 == 0)
                        randomBottomEdge = 5 + (random.nextInt() >>> 1) % 6;
                    else
                        randomBottomEdge = -5 - (random.nextInt() >>> 1) % 6;
                    bossMoveX += randomRightEdge;
                    bossMoveY += randomBottomEdge;
                }
            }
            changeAction(enemies[0], actionCode);
            enemies[0].substate = actionCode;
            enemies[0].delay = 0;
            enemies[0].lastHit = -2;
        }
        if (enemies[0].substate == enemies[0].slotM) {
            // slotM moves over delay 1..3 in quarters; shifts round toward negative infinity, so
            // bossMoveX -5 moves -2 per frame, not -1.
            if (enemies[0].delay > 0 && enemies[0].delay <  4) {
                enemies[0].frameCount -= bossMoveX >> 2;
                enemies[0].cooldown -= bossMoveY >> 2;
                enemies[0].maxHitpoints -= bossMoveY >> 2;
            }
        } else if (enemies[0].substate == enemies[0].slotN) {
            // slotN moves over delay 1..7 in eighths, with the same rounding.
            if (enemies[0].delay > 0 && enemies[0].delay < 8) {
                enemies[0].frameCount -= bossMoveX >> 3;
                enemies[0].cooldown -= bossMoveY >> 3;
                enemies[0].maxHitpoints -= bossMoveY >> 3;
            }
        }
        if (enemies[0].lastHit > -1)
            if (++enemies[0].lastHit >= enemies[0].comboCount)
                enemies[0].lastHit = -1;
        //AI 動作控制變換
        if (++enemies[0].blockTimer >= 1 * 30) {
            enemies[0].rollTimer++;
            enemies[0].blockTimer = 0;
            if (enemies[0].rollTimer == 10)rollBossPattern();
        }
    }

   /**
    * The parameter is ignored and the gap is recomputed. A gap within one velocityX counts as aligned,
    * since another step could overshoot.
    */
   private final void steerTowardTarget(int unused) {
      int gap = this.enemies[0].maxHitpoints - this.player.maxHitpoints;
      if (this.abs(gap) > this.enemies[0].velocityX) {
         if (gap > 0) {
            // facing 1 lowers maxHitpoints and 2 raises it (see updateBoss).
            if (this.enemies[0].facing != 1) {
               this.startWalk(this.enemies[0], (byte) 1);
               return;
            }
         } else if (gap < 0) {
            if (this.enemies[0].facing != 2) {
               this.startWalk(this.enemies[0], (byte) 2);
               return;
            }
         }
      } else {
         this.enemies[0].airborne = true;
         if (this.enemies[0].substate != this.enemies[0].slotI) {
            this.setIdle(this.enemies[0]);
         }
      }
   }

   /**
    * delta is the enemy's x minus the player's. An attack pattern with no range entry makes the
    * enemy idle.
    */
   private final void adjustApproach(int delta) {
      int trigger;
      if (this.enemies[0].effectIds[this.enemies[0].rollTimer] < this.enemies[0].triggers.length) {
         if ((trigger = this.enemies[0].triggers[this.enemies[0].effectIds[this.enemies[0].rollTimer]]) > 0) {
            // When the enemy is level with the player or to its left, it retreats rather than
            // walking through the player.
            if (delta <= 0) {
               if (this.enemies[0].substate != this.enemies[0].slotAa) {
                  this.changeAction(this.enemies[0], this.enemies[0].slotAa);
                  this.enemies[0].substate = this.enemies[0].slotAa;
                  this.enemies[0].delay = 0;
               }
            } else if (this.abs(delta) < trigger) {
               this.enemies[0].grounded = true;
               if (this.enemies[0].substate != this.enemies[0].slotI) {
                  this.setIdle(this.enemies[0]);
               }
            } else if (this.abs(delta) > this.screenWidth) {
               if (this.enemies[0].substate != this.enemies[0].slotZ) {
                  this.changeAction(this.enemies[0], this.enemies[0].slotZ);
                  this.enemies[0].substate = this.enemies[0].slotZ;
                  this.enemies[0].delay = 0;
               }
            } else if (this.enemies[0].facing != 3) {
               this.startWalk(this.enemies[0], (byte) 3);
            }
         } else {
            this.enemies[0].grounded = true;
            if (this.enemies[0].facing == 3) {
               this.setIdle(this.enemies[0]);
            }
         }
      } else if (this.enemies[0].substate != this.enemies[0].slotI) {
         this.setIdle(this.enemies[0]);
      }
   }

   private final void updateBoss1Ai() {
      // Distances use the frame origin. When the player faces 4, its right edge is used instead.
      int enemyX = this.enemies[0].frameCount + this.enemies[0].frame.direction;
      int playerX = this.player.frameCount + this.player.frame.direction;
      if (this.player.animFrame == 4) {
         playerX += this.player.direction;
      }
      // Pattern 5 does not steer. It waits for the current animation to finish, then counts as
      // aligned on both axes.
      if (this.enemies[0].effectIds[this.enemies[0].rollTimer] == 5) {
         if (this.enemies[0].delay >= this.enemies[0].idleAnims[this.enemies[0].substate].count) {
            if (this.enemies[0].substate != this.enemies[0].slotI) {
               this.setIdle(this.enemies[0]);
            }
            this.enemies[0].grounded = true;
            this.enemies[0].airborne = true;
            if (this.enemies[0].lastHit == -2) {
               this.enemies[0].lastHit = 0;
            }
         }
      } else if (this.enemies[0].substate == this.enemies[0].slotI || this.enemies[0].substate == this.enemies[0].slotJ) {
         this.enemies[0].grounded = false;
         this.enemies[0].airborne = false;
         // aiState 1 closes the horizontal gap first. Other modes match depth first. Each
         // second axis is only checked once the first is aligned.
         if (this.enemies[0].aiState == 1) {
            this.adjustApproach(enemyX - playerX);
            if (this.enemies[0].grounded) {
               this.steerTowardTarget(this.enemies[0].maxHitpoints - this.player.maxHitpoints);
            }
         } else {
            this.steerTowardTarget(this.enemies[0].maxHitpoints - this.player.maxHitpoints);
            if (this.enemies[0].airborne) {
               this.adjustApproach(enemyX - playerX);
            }
         }
      }
      // The enemy attacks only when aligned on both axes, ready and idle. Setting -2 keeps it from
      // attacking again until the attack animation ends and the cooldown has run.
      if (this.enemies[0].grounded && this.enemies[0].airborne && this.enemies[0].lastHit == -1 && this.enemies[0].substate == this.enemies[0].slotI) {
         byte attackAction = (byte) (this.enemies[0].effectIds[this.enemies[0].rollTimer] + this.enemies[0].slotM);
         if (this.enemies[0].effectIds[this.enemies[0].rollTimer] == 5) {
            attackAction = this.enemies[0].slotAa;
         }
         this.changeAction(this.enemies[0], attackAction);
         this.enemies[0].substate = attackAction;
         this.enemies[0].delay = 0;
         this.enemies[0].lastHit = -2;
      }
      // lastHit has three states. -1 means ready, -2 means an attack is playing, and 0 and up
      // counts toward comboCount. This line only advances the counting state, and returns it
      // to ready when the count reaches comboCount.
      if (this.enemies[0].lastHit > -1 && ++this.enemies[0].lastHit >= this.enemies[0].comboCount) {
         this.enemies[0].lastHit = -1;
      }
      // The pattern advances every 30 ticks. Reaching index 10 calls rollBossPattern.
      if (++this.enemies[0].blockTimer >= 30) {
         this.enemies[0].rollTimer++;
         this.enemies[0].blockTimer = 0;
         if (this.enemies[0].rollTimer == 10) {
            this.rollBossPattern();
         }
      }
   }

   private final void updateBoss() {
      // A frozen frame only redraws enemy 0. The AI, knockback and hit checks all wait.
      if (this.worldFrozen) {
         this.drawActor(this.enemies[0]);
         return;
      }
      switch (this.enemies[0].index) {
case 1:
case 2:
case 3:
case 4:
         if (this.enemies[0].substate != this.enemies[0].slotT && this.enemies[0].substate != this.enemies[0].slotAb) {
            this.bossHurtTicks = 0;
            // A pending freeze takes effect only once the enemy is idle or walking, so an attack
            // or hurt animation is never frozen midway.
            if (this.freezePending && (this.enemies[0].substate == this.enemies[0].slotI || this.enemies[0].substate == this.enemies[0].slotJ)) {
               this.freezePending = false;
               this.worldFrozen = true;
            }
            if (this.enemies[0].substate == this.enemies[0].slotJ) {
               switch (this.enemies[0].facing) {
case 1:
                  this.enemies[0].x -= this.enemies[0].velocityX;
                  this.enemies[0].cooldown -= this.enemies[0].velocityX;
                  this.enemies[0].maxHitpoints -= this.enemies[0].velocityX;
                  break;
case 2:
                  this.enemies[0].x += this.enemies[0].velocityX;
                  this.enemies[0].cooldown += this.enemies[0].velocityX;
                  this.enemies[0].maxHitpoints += this.enemies[0].velocityX;
                  break;
case 3:
                  this.enemies[0].timer -= this.enemies[0].velocityY;
                  this.enemies[0].frameCount -= this.enemies[0].velocityY;
                  this.enemies[0].damage -= this.enemies[0].velocityY;
                  break;
case 4:
                  this.enemies[0].timer += this.enemies[0].velocityY;
                  this.enemies[0].frameCount += this.enemies[0].velocityY;
                  this.enemies[0].damage += this.enemies[0].velocityY;
                  break;
                  
               }
            }
            // When an animation ends, idle loops and walking rolls a new attack choice. Anything
            // else returns to idle and, if it was an attack, starts the cooldown.
            if (this.enemies[0].delay >= this.enemies[0].idleAnims[this.enemies[0].substate].count) {
               if (this.enemies[0].substate == this.enemies[0].slotI) {
                  this.changeAction(this.enemies[0], this.enemies[0].substate);
                  this.enemies[0].delay = 0;
               } else if (this.enemies[0].substate == this.enemies[0].slotJ) {
                  this.chooseBehavior(this.enemies[0]);
               } else {
                  this.setIdle(this.enemies[0]);
                  if (this.enemies[0].lastHit == -2) {
                     this.enemies[0].lastHit = 0;
                  }
               }
            }
            break;
         }
         if (this.enemies[0].substate == this.enemies[0].slotT) {
            int offset = 0;
            // landing 0 pushes twice flagAd only within the first 2 * flagAe ticks.
            // Levels 1-2 push flagAd and levels 3-4 push double. Other levels give no push.
            switch (this.enemies[0].landing) {
case 0:
               if (this.enemies[0].delay <= this.enemies[0].flagAe << 1) {
                  offset = this.enemies[0].flagAd << 1;
               }
               break;
case 1:
case 2:
               offset = this.enemies[0].flagAd;
               break;
case 3:
case 4:
               offset = this.enemies[0].flagAd << 1;
               break;
               
            }
            this.enemies[0].timer += offset;
            this.enemies[0].frameCount += offset;
         } else if (this.enemies[0].substate == this.enemies[0].slotAb) {
            this.enemies[0].timer += this.enemies[0].flagAd;
            this.enemies[0].frameCount += this.enemies[0].flagAd;
         }
         // On death, the order is the timer reward, both score updates, then the dialogue.
         if (this.enemies[0].lifetime <= 0) {
            this.gainExperience(this.enemies[0].hurtType);
            this.updateScore(true, this.enemies[0]);
            this.updateScore(false, this.enemies[0]);
            this.showDialogue();
         } else if (this.enemies[0].delay >= this.enemies[0].flagAe) {
            this.setIdle(this.enemies[0]);
            if (this.enemies[0].lastHit == -2) {
               this.enemies[0].lastHit = 0;
            }
         }
         // bossHurtTicks counts ticks spent hurt or pushed, since normal states reset it. From the 5th
         // such tick, every 5th tick has a 30% escape chance. The >>> 1 makes the random value
         // non-negative, so % 100 falls in 0..99.
         if (++this.bossHurtTicks >= 5 && this.bossHurtTicks % 5 == 0 && (this.random.nextInt() >>> 1) % 100 < 30) {
            switch (this.enemies[0].index) {
case 1:
            case 4:
               if (this.enemies[0].substate != this.enemies[0].slotAa) {
                  this.changeAction(this.enemies[0], this.enemies[0].slotAa);
                  this.enemies[0].substate = this.enemies[0].slotAa;
                  this.enemies[0].delay = 0;
               }
               break;
case 2:
case 3:
               this.bossMoveX = this.player.frameCount + (this.screenWidth >> 1);
               // nextInt() % n can be negative, so the offset spans both sides of bossMoveX.
               // With screenWidth 176 it falls in -87..87.
               this.bossMoveY = this.random.nextInt() % (this.screenWidth >> 1);
               this.changeAction(this.enemies[0], this.enemies[0].slotN);
               this.enemies[0].substate = this.enemies[0].slotN;
               this.enemies[0].delay = 0;
               break;
               
            }
         }
         break;
         
      }
      this.drawActor(this.enemies[0]);
      this.updateAgainstTargets(this.enemies[0]);
      if (this.enemies[0].index != 0 && this.enemies[0].lifetime > 0) {
         if (this.enemies[0].animFrame == 4) {
            int rightEdge;
            // A frame with no image falls back to the sprite's own width for the right edge.
            if (this.enemies[0].frame.frame < 0) {
               rightEdge = this.enemies[0].frameCount + this.enemies[0].direction;
            } else {
               rightEdge = this.enemies[0].frameCount + this.enemies[0].hitX[this.enemies[0].frame.frame];
            }
            if (rightEdge < this.cameraX) {
               game.drawCursorRight(this.graphics, this.cameraX, this.enemies[0].maxHitpoints - (this.enemies[0].height >> 1) - 3, 16776960);
            }
            if (this.enemies[0].frameCount > this.cameraX + this.screenWidth) {
               game.drawCursorLeft(this.graphics, this.cameraX + this.screenWidth - 5, this.enemies[0].maxHitpoints - (this.enemies[0].height >> 1) - 3, 16776960);
            }
         }
      }
      // target is cleared once the enemy has left the hurt action and played at least one tick.
      if (this.enemies[0].substate != this.enemies[0].slotT && this.enemies[0].delay > 0) {
         this.enemies[0].target = -1;
      }
   }

   public final void drawBackdrop() {
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // The tiles only show on screens taller than the 146 px black band.
      if (this.screenHeight > 146) {
         // Tiles are 43 x 16. For example, screenWidth 176 needs 5 columns.
         final int columns = this.screenWidth / 43 + 1;
         final int rows = (this.borderHeight >> 4) + 1;
         for (int i = 0; i < columns; ++i) {
            for (int j = 0; j < rows; ++j) {
               this.graphics.drawImage(this.borderTile, i * 43, j << 4, GameScreen.anchor);
               // Anchor 36 is BOTTOM|LEFT, so the bottom rows stack upward from the screen's lower
               // edge.
               this.graphics.drawImage(this.borderTile, i * 43, this.screenHeight - (j << 4), 36);
            }
         }
      }
      this.graphics.setColor(0);
      this.graphics.fillRect(0, this.borderHeight, this.screenWidth, 146);
   }

   private final void drawScrolledScene() {
      this.drawBackdrop();
      // translate is cumulative, so everything drawn after this is shifted up by borderHeight.
      this.graphics.translate(0, -this.borderHeight);
   }

   private final void drawImageInView(final Image image, final int x, final int y, final int anchor) {
      // Only x is culled; both edges are inclusive.
      if (this.cameraX <= x + image.getWidth() && this.cameraX + this.screenWidth >= x) {
         this.graphics.drawImage(image, x, y, anchor);
      }
   }

   private final void followCameraDeadZone() {
      int offset = 0;
      int shift = 0;
      // offset is the player's position within the view. The camera moves only when the player
      // leaves the middle half. With screenWidth 176 that is outside 44..132. Near either arena end,
      // the shift instead pins the view to that end.
      if ((offset = this.player.frame.direction + this.player.frameCount - this.cameraX) > this.screenWidth * 3 >> 2) {
         if (this.player.frame.direction + this.player.frameCount > this.arenaWidth - (this.screenWidth >> 2)) {
            shift = (this.arenaWidth - this.screenWidth - this.cameraX) * -1;
         } else {
            shift = (offset - (this.screenWidth * 3 >> 2)) * -1;
         }
      } else if (offset < this.screenWidth >> 2) {
         if (this.player.frame.direction + this.player.frameCount < this.screenWidth >> 2) {
            shift = this.cameraX;
         } else {
            shift = (this.screenWidth >> 2) - offset;
         }
      }
      if (shift != 0) {
         // Shifts larger than 3 px are cut to a third per frame, so the camera eases in. For
         // example, 30 px moves 10 this frame. A negative shift moves the camera right, because
         // cameraX is minus the translation.
         if (this.abs(shift) > 3) {
            shift /= 3;
         }
         this.graphics.translate(shift, 0);
      }
   }

   private final void followCameraLookAhead() {
      int shift = 0;
      final int playerX = this.player.frame.direction + this.player.frameCount;
      // Facing 4 places the player at a quarter of the view, leaving room ahead on the right.
      // Other facings place the player at three quarters. Unlike followCameraDeadZone, this method
      // always translates, even by 0.
      if (this.player.animFrame == 4) {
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
      if (this.abs(shift) > 3) {
         shift /= 3;
      }
      this.graphics.translate(shift, 0);
   }

   private final void drawRoadSurface() {
      this.cameraX = -this.graphics.getTranslateX();
      this.graphics.setClip(this.cameraX, this.borderHeight << 1, this.screenWidth, 146);
      // The camera only follows the player in drag state 102. In any other state the translation
      // set earlier is kept.
      if (this.phase == 102) {
         if (this.cameraX < 0) {
            this.controlsLocked = true;
            if (this.abs(this.cameraX) > 3) {
               // While the view sits left of the arena start, this eases it back by a third of the
               // gap per frame. For example, cameraX -30 becomes -20 after one step. Once it
               // reaches 0 or more, AI mode starts the level; otherwise the bounce flag is
               // cleared.
               this.graphics.translate(this.cameraX / 3, 0);
            } else {
               this.graphics.translate(this.cameraX, 0);
            }
            this.cameraX = -this.graphics.getTranslateX();
            if (this.cameraX >= 0) {
               if (this.bossWave) {
                  this.startBossIntro();
               } else {
                  this.controlsLocked = false;
               }
            }
         } else {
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
      // Any other difficulty leaves the previous colour in effect.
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
      this.graphics.setClip(this.cameraX, (this.borderHeight << 1) - 25, this.screenWidth, 171);
      this.graphics.fillRect(this.cameraX, (this.borderHeight << 1) - 25, this.screenWidth, 171);
      final int width = this.stageBackground.getWidth();
      int cameraX = this.cameraX;
      // The backdrop scrolls slower than the camera (parallax)
      if (this.arenaWidth != this.screenWidth) {
         // Over the full scroll range (0 to arenaWidth - screenWidth) the backdrop lags the camera
         // by exactly one image width. With width 64, range 320 and cameraX 160, the lag is 32.
         // The guard avoids dividing by zero when the arena is as wide as the screen.
         cameraX -= this.cameraX * width * 1 / (this.arenaWidth - this.screenWidth);
      }
      int lag;
      // Drawing starts one image before the one under the view's left edge. Drawing screenWidth /
      // width + 3 copies leaves a spare tile on both sides.
      int first = (lag = this.cameraX - cameraX) / width;
      first--;
      int last = first + this.screenWidth / width + 3;
      this.graphics.setClip(0, this.screenHeight - 171, 1000, 171);
      for (int i = first; i < last; ++i) {
         this.drawImageInView(this.stageBackground, cameraX + i * width, (this.borderHeight << 1) - 25, GameScreen.anchor);
      }
   }

   private final void updateSuperMove() {
      if (this.superRequested) {
         if (!this.freezePending) {
            this.worldFrozen = true;
         }
         // Every listed player kind resets the countdown and advances the player one tick. Other
         // kinds change neither.
         switch (this.player.index) {
case 0:
            this.superMoveTicks = 0;
            this.player.delay++;
            break;
case 1:
            this.superMoveTicks = 0;
            this.player.delay++;
            break;
case 2:
            this.superMoveTicks = 0;
            this.player.delay++;
            break;
case 3:
            this.superMoveTicks = 0;
            this.player.delay++;
            break;
            
         }
         this.superRequested = false;
      }
      // On the first countdown tick, each enemy is struck at a point near its centre, jittered by
      // -4..4 px on each axis.
      if (this.superMoveTicks == 1) {
         for (int i = 0; i < this.enemyCount; ++i) {
            this.enemies[i].stunTime = this.enemies[i].frameCount + (this.enemies[i].direction >> 1) + this.random.nextInt() % 5;
            this.enemies[i].knockback = this.enemies[i].cooldown + this.enemies[i].y + (this.enemies[i].height >> 1) + this.random.nextInt() % 5;
            this.attack(this.player, this.enemies[i]);
         }
      }
      // A pending freeze holds the countdown.
      if (!this.freezePending) {
         ++this.superMoveTicks;
      }
      // superMoveLengths needs an entry for every player kind.
      if (this.superMoveTicks >= this.superMoveLengths[this.player.index]) {
         this.setIdle(this.player);
         this.worldFrozen = false;
         this.comboReset = false;
         this.attackHit = true;
      }
   }

   private final void drawHitSpark(final Sprite sprite) {
      // The shadow's top-left corner sits 12 px up and left of the hit point.
      this.graphics.drawImage(this.hitSparkImage, sprite.stunTime - 12, sprite.knockback - 12, GameScreen.anchor);
   }

   private final void drawFootShadow(final Sprite sprite) {
      int left = sprite.frameCount;
      int barWidth = 0;
      if (sprite.frame.frame >= 0) {
         barWidth = sprite.hitX[sprite.frame.frame];
      }
      if (barWidth < 20) {
         barWidth = 20;
      }
      // Facing 3 anchors at the right edge, so the bar extends left from x.
      if (sprite.animFrame == 3) {
         left -= barWidth;
      }
      final int top = sprite.maxHitpoints - 4;
      this.graphics.setColor(0);
      this.graphics.drawLine(left + 2, top + 3, left + barWidth - 3, top + 3);
      // The nested rectangles narrow by 4, 8 and 12 px. A 20 px minimum width leaves the innermost
      // one 1 px wide rather than negative.
      this.graphics.drawRect(left + 3, top + 2, barWidth - 7, 2);
      this.graphics.drawRect(left + 5, top + 1, barWidth - 11, 4);
      this.graphics.drawRect(left + 9, top, barWidth - 19, 6);
   }

   private final void drawActor(final Sprite sprite) {
      int frameIdx = 0;
      byte shownAction = sprite.substate;
      if (sprite.substate == sprite.slotU) {
         shownAction = sprite.slotT;
      } else if (sprite.substate == sprite.slotX) {
         shownAction = sprite.slotV;
      }
      if (sprite.visible) {
         if (sprite.substate == sprite.slotY) {
            shownAction = sprite.slotV;
         }
      }
      if (sprite.animFrame == 4) {
         // tick modulo the frame count makes every animation loop. The modulo is taken on the
         // shown action, which may differ from sprite.action.
         frameIdx = sprite.delay % sprite.idleAnims[shownAction].count;
      } else {
         frameIdx = sprite.delay % sprite.attackAnims[shownAction].count;
      }
      // While frozen, the frame, the position and the tick (see the end of this method) all stay
      // unchanged, so the actor redraws identically.
      if (!this.worldFrozen) {
         if (sprite.animFrame == 4) {
            sprite.frame = sprite.idleAnims[shownAction].units[frameIdx];
         } else {
            sprite.frame = sprite.attackAnims[shownAction].units[frameIdx];
         }
         sprite.frameCount += sprite.frame.level;
         sprite.cooldown += sprite.frame.stage;
      }
      // During a dash, timer follows the moved position.
      if (sprite.substate == sprite.slotK || sprite.substate == sprite.slotL) {
         sprite.timer = sprite.frameCount;
      }
      Image image = null;
      int imageWidth = 0;
      int width = 0;
      // For facing 3, sprite.x is the right edge, so the image's left edge is x + 1 - imageWidth.
      // For facing 4, x is the left edge.
      if (sprite.frame.frame >= 0) {
         if (sprite.animFrame == 3) {
            width = sprite.frameCount + 1 - sprite.hitX[sprite.frame.frame];
            image = sprite.walkImages[sprite.frame.frame];
            imageWidth = sprite.hitX[sprite.frame.frame];
            if (width < 0) {
               // The kind 1 player's special move may cross the left arena edge. Only its drawing
               // is clamped; its position is not.
               if (sprite.visible && sprite.index == 1 && shownAction == sprite.slotS) {
                  width = 0;
               } else {
                  width = 0;
                  sprite.frameCount = sprite.hitX[sprite.frame.frame] + 1;
               }
            } else if (width > this.arenaWidth - sprite.hitX[sprite.frame.frame]) {
               // After the battle ends, the right edge is clamped only when levelUpShowing is set.
               if (!this.battleOver || this.levelUpShowing) {
                  width = this.arenaWidth - sprite.hitX[sprite.frame.frame];
                  sprite.frameCount = this.arenaWidth;
               }
            }
         } else {
            width = sprite.frameCount;
            image = sprite.idleImages[sprite.frame.frame];
            imageWidth = sprite.hitX[sprite.frame.frame];
            if (width < 0) {
               width = 0;
               sprite.frameCount = 0;
            } else if (width > this.arenaWidth - sprite.hitX[sprite.frame.frame]) {
               if (sprite.visible && sprite.index == 1 && shownAction == sprite.slotS) {
                  width = this.arenaWidth - sprite.hitX[sprite.frame.frame];
               } else if (this.battleOver) {
                  if (sprite.visible && this.levelUpShowing) {
                     width = this.arenaWidth - sprite.hitX[sprite.frame.frame];
                     sprite.frameCount = width;
                  }
               } else if (!this.bossWave || sprite.visible) {
                  width = this.arenaWidth - sprite.hitX[sprite.frame.frame];
                  sprite.frameCount = width;
               }
            }
         }
      } else if (sprite.animFrame == 3) {
         // Frames without an image use a 6-px placeholder width for clamping.
         if ((width = sprite.frameCount - 5) < 0) {
            width = 0;
            sprite.frameCount = 7;
         } else if (width > this.arenaWidth - 6) {
            width = this.arenaWidth - 6;
            sprite.frameCount = this.arenaWidth;
         }
      } else if ((width = sprite.frameCount) < 0) {
         width = 0;
         sprite.frameCount = 0;
      } else if (width > this.arenaWidth - 6) {
         width = this.arenaWidth - 6;
         sprite.frameCount = width;
      }
      // Keep the actor's depth inside the walkable band of the road
      if (sprite.maxHitpoints > this.screenHeight) {
         // Depth is kept within the 74 px above screenHeight. x, y and maxHitpoints move together so
         // their differences are kept.
         final int shift = this.screenHeight - sprite.maxHitpoints;
         sprite.x += shift;
         sprite.cooldown += shift;
         sprite.maxHitpoints += shift;
      } else if (sprite.maxHitpoints < this.screenHeight - 74) {
         final int shift = this.screenHeight - 74 - sprite.maxHitpoints;
         sprite.x += shift;
         sprite.cooldown += shift;
         sprite.maxHitpoints += shift;
      }
      if (sprite.visible && this.levelUpBlink) {
         // A blocking player is drawn on two frames out of every three, which makes it blink.
         if (this.blinkCounter++ % 3 != 0) {
            this.drawFootShadow(sprite);
            if (image != null && width < this.cameraX + this.screenWidth && width + imageWidth > this.cameraX) {
               this.graphics.drawImage(image, width, sprite.cooldown + sprite.y, GameScreen.anchor);
            }
         }
      } else {
         this.drawFootShadow(sprite);
         if (image != null && width < this.cameraX + this.screenWidth && width + imageWidth > this.cameraX) {
            this.graphics.drawImage(image, width, sprite.cooldown + sprite.y, GameScreen.anchor);
         }
      }
      // Sound cues are read from idleAnims whatever the facing. An x of -1 means no sound. Cues
      // are skipped while frozen or hurt.
      if (sprite.idleAnims[shownAction].units[frameIdx].x != -1) {
         if (!this.worldFrozen && shownAction != sprite.slotT) {
            if (GameScreen.game.soundPlayer.tryPlay(sprite.idleAnims[shownAction].units[frameIdx].x, sprite.idleAnims[shownAction].units[frameIdx].y)) {
               GameScreen.game.soundPlayer.play2();
            }
         }
      }
      if (sprite.frame.visible) {
         for (int i = 0; i < sprite.frame.layer; ++i) {
            if (sprite.frame.data[i] >= 0) {
               final int partWidth = sprite.boxX[sprite.frame.data[i]];
               Image partImage = null;
               int partX = 0;
               if (sprite.animFrame == 3) {
                  partX = sprite.frameCount + 1 + sprite.frame.pointsX[i] - sprite.boxX[sprite.frame.data[i]];
                  partImage = sprite.hurtImages[sprite.frame.data[i]];
                  if (partX < 0) {
                     if (sprite.visible && sprite.index == 1 && shownAction == sprite.slotS) {
                        partX = 1 + sprite.frame.pointsX[i] - sprite.boxX[sprite.frame.data[i]];
                     }
                  }
               } else {
                  partX = sprite.frameCount + sprite.frame.pointsX[i];
                  partImage = sprite.attackImages[sprite.frame.data[i]];
                  if (partX > this.arenaWidth && sprite.visible && sprite.index == 1 && shownAction == sprite.slotS) {
                     partX = this.arenaWidth + sprite.frame.pointsX[i];
                  }
               }
               if (partX < this.cameraX + this.screenWidth && partX + partWidth > this.cameraX) {
                  this.graphics.drawImage(partImage, partX, sprite.cooldown + sprite.frame.pointsY[i] + sprite.y, GameScreen.anchor);
               }
            }
         }
      }
      if (!this.worldFrozen) {
         ++sprite.delay;
      }
   }

    private final void updateActor(Sprite sprite) {
        int shift;
        int reach;
        if (sprite.visible) {
            // This checks the player's substate, not this sprite's. After the switch the player is
            // no longer in slotI, so it does not repeat.
            if (superRequested && player.substate == player.slotI) {
                player.substate = player.slotW;
                player.delay = 0;
                freezePending = false;
                superRequested = true;
                // freezePending is set only for a boss whose index is not 0 and whose cooldown plus
                // current frame is below its maxHitpoints.
                if (bossWave && enemies[0].index != 0 && (reach = enemies[0].cooldown + enemies[0].frame.state) < enemies[0].maxHitpoints) {
                    freezePending = true;
                }
            }
        } else if (worldFrozen) {
            this.drawActor(sprite);
            return;
        }
        // slotW hands control to the countdown and returns before drawing, hit checks and edge
        // arrows.
        if (sprite.substate == sprite.slotW) {
            this.updateSuperMove();
            return;
        }
        if (sprite.substate == sprite.slotI) {
            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                this.changeAction(sprite, sprite.slotI);
                sprite.delay = 0;
            }
        } else if (sprite.substate == sprite.slotJ) {
            // Facings 1 and 2 move x, cooldown and maxHitpoints together by velocityX. Facings 3
            // and 4 move timer, frameCount and damage by speed, so each group stays in step.
            switch (sprite.facing) {
                case 1:
                    sprite.x -= sprite.velocityX;
                    sprite.cooldown -= sprite.velocityX;
                    sprite.maxHitpoints -= sprite.velocityX;
                    break;
                case 2:
                    sprite.x += sprite.velocityX;
                    sprite.cooldown += sprite.velocityX;
                    sprite.maxHitpoints += sprite.velocityX;
                    break;
                case 3:
                    sprite.timer -= sprite.velocityY;
                    sprite.frameCount -= sprite.velocityY;
                    sprite.damage -= sprite.velocityY;
                    break;
                case 4:
                    sprite.timer += sprite.velocityY;
                    sprite.frameCount += sprite.velocityY;
                    sprite.damage += sprite.velocityY;
                    break;
                default:
                    break;
            }

            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                this.changeAction(sprite, sprite.slotJ);
                sprite.delay = 0;
                // Actors with visible false pick a fresh behavior each time the walk cycle ends.
                if (!sprite.visible) {
                    this.chooseBehavior(sprite);
                }
            }
        } else if (sprite.substate == sprite.slotK) {
            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                this.setIdle(sprite);
            }
        } else if (sprite.substate == sprite.slotL) {
            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                this.setIdle(sprite);
            }
        } else if (sprite.substate == sprite.slotM) {
            if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                // jumping 1 chains into slotN. 127 replays slotM, spends one combo and resets
                // energy to combo * 10, e.g. combo 8 becomes 7 and energy becomes 70.
                if (sprite.jumping == 1) {
                    this.changeAction(sprite, sprite.slotN);
                    sprite.substate = sprite.slotN;
                } else if (sprite.jumping == 127) {
                    this.changeAction(sprite, sprite.slotM);
                    sprite.substate = sprite.slotM;
                    sprite.jumping = 0;
                    this.energyBars--;
                    this.energy = this.energyBars * 10;
                } else {
                    this.setIdle(sprite);
                    sprite.jumping = -1;
                }

                sprite.delay = 0;
                // lastHit -2 is cleared only when the animation completes.
                if (sprite.lastHit == -2) {
                    sprite.lastHit = 0;
                }
            }
        } else if (sprite.substate == sprite.slotN) {
            if (sprite.delay >= sprite.idleAnims[sprite.slotN].count) {
                // jumping 4 chains into slotQ. 127 replays slotN and sets jumping back to 1, so
                // the chain can go on.
                if (sprite.jumping == 4) {
                    this.changeAction(sprite, sprite.slotQ);
                    sprite.substate = sprite.slotQ;
                } else if (sprite.jumping == 127) {
                    this.changeAction(sprite, sprite.slotN);
                    sprite.substate = sprite.slotN;
                    sprite.jumping = 1;
                    this.energyBars--;
                    this.energy = this.energyBars * 10;
                } else {
                    this.setIdle(sprite);
                    sprite.jumping = -1;
                }

                sprite.delay = 0;
                if (sprite.lastHit == -2) {
                    sprite.lastHit = 0;
                }
            }
        } else if (sprite.substate != sprite.slotO && sprite.substate != sprite.slotP && sprite.substate != sprite.slotQ) {
            if (sprite.substate == sprite.slotR || sprite.substate == sprite.slotS) {
                if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
                    if (sprite.jumping == 127) {
                        this.changeAction(sprite, sprite.substate);
                        sprite.substate = sprite.substate;
                        sprite.jumping = 6;
                        this.energyBars--;
                        this.energy = this.energyBars * 10;
                    } else {
                        this.setIdle(sprite);
                        sprite.jumping = -1;
                    }

                    sprite.delay = 0;
                }
            } else if (sprite.substate == sprite.slotT) {
                // counter counts frames spent in slotT, starting at 1. It is reset to -1 below
                // whenever the actor is in any other substate.
                if (sprite.counter <= 0) {
                    sprite.counter = 1;
                } else {
                    ++sprite.counter;
                }

                int move = 0;
                switch (sprite.landing) {
                    case 0:
                        // Landing 0 slides at half speed only during the first half of
                        // flagAe, then stops.
                        if (sprite.delay <= sprite.flagAe >> 1) {
                            move = sprite.flagAd >> 1;
                        }
                        break;
                    case 1:
                        move = sprite.flagAd;
                        break;
                    case 3:
                        move = sprite.flagAd * 3;
                        break;
                    case 5:
                        move = sprite.flagAd << 1;
                        break;
                    case 6:
                        // Landing 6 covers one screen width over flagAe frames, e.g. 176 /
                        // 8 = 22 pixels per frame; flagAe must not be zero here.
                        move = this.screenWidth / sprite.flagAe;
                }

                // Direction 3 pushes toward smaller x; landings 2 and 4 leave move at 0.
                if (sprite.knockDirection == 3) {
                    move *= -1;
                }

                sprite.timer += move;
                sprite.frameCount += move;
                // While the sprite is above its ground line (y below hitpoints), an extra push of
                // twice flagAd is added: toward larger x for direction 4, toward smaller x for
                // any other direction.
                if (sprite.y < sprite.hitpoints) {
                    if (sprite.knockDirection == 4) {
                        sprite.timer += sprite.flagAd << 1;
                        sprite.frameCount += sprite.flagAd << 1;
                    } else {
                        sprite.timer -= sprite.flagAd << 1;
                        sprite.frameCount -= sprite.flagAd << 1;
                    }
                }

                if (sprite.delay >= sprite.flagAe) {
                    // Landings 2 and 3 always fall through slotV. The others recover to idle on
                    // their feet if lifetime remains, with the facing taken from knockDirection.
                    if (sprite.landing != 2 && sprite.landing != 3) {
                        if (sprite.lifetime > 0) {
                            sprite.y = sprite.hitpoints;
                            if (sprite.knockDirection == 4) {
                                sprite.animFrame = 3;
                            } else {
                                sprite.animFrame = 4;
                            }

                            this.setIdle(sprite);
                            if (sprite.lastHit == -2) {
                                sprite.lastHit = 0;
                            }
                        } else {
                            this.changeAction(sprite, sprite.slotV);
                            sprite.substate = sprite.slotV;
                            sprite.delay = 0;
                        }
                    } else {
                        this.changeAction(sprite, sprite.slotV);
                        sprite.substate = sprite.slotV;
                        sprite.delay = 0;
                    }
                }
            } else if (sprite.substate == sprite.slotU) {
                shift = 0;
                switch (sprite.landing) {
                    case 0:
                        if (sprite.delay <= sprite.flagAe >> 1) {
                            shift = sprite.flagAd >> 1;
                        }
                        break;
                    case 1:
                        shift = sprite.flagAd;
                        break;
                    case 2:
                        shift = sprite.flagAd;
                        break;
                    case 3:
                        shift = sprite.flagAd * 3;
                        break;
                    case 4:
                        shift = sprite.flagAd;
                        break;
                    case 5:
                        shift = sprite.flagAd << 1;
                        break;
                    case 6:
                        shift = sprite.flagAd << 2;
                }

                if (sprite.knockDirection == 3) {
                    // Direction 3 reverses and doubles the slide, e.g. flagAd 4 with landing 1
                    // gives +4 one way and -8 the other.
                    shift *= -2;
                }

                sprite.timer += shift;
                sprite.frameCount += shift;
            } else if (sprite.substate == sprite.slotV) {
                if (sprite.anchorX == -1) {
                    // The vertical step is 3 - delay: delay 1 rises 2, delay 3 holds and delay 5
                    // falls 2, giving a small hop before slotX once y is back to 0 or more.
                    sprite.y -= 2 - (sprite.delay - 1);
                    if (sprite.knockDirection == 4) {
                        ++sprite.frameCount;
                        ++sprite.timer;
                    } else {
                        sprite.frameCount += -1;
                        sprite.timer += -1;
                    }

                    if (sprite.y >= 0) {
                        sprite.substate = sprite.slotX;
                        sprite.delay = 0;
                    }
                }
            } else if (sprite.substate == sprite.slotX) {
                if (sprite.delay >= 10) {
                    if (sprite.lifetime > 0) {
                        this.setIdle(sprite);
                        if (sprite.lastHit == -2) {
                            sprite.lastHit = 0;
                        }
                    } else {
                        // The visible actor keeps the slotV animation while entering slotY; others
                        // load the slotY animation.
                        if (sprite.visible) {
                            this.changeAction(sprite, sprite.slotV);
                        } else {
                            this.changeAction(sprite, sprite.slotY);
                        }

                        sprite.substate = sprite.slotY;
                        sprite.delay = 0;
                    }
                }
            } else if (sprite.substate == sprite.slotY) {
                if (sprite.visible) {
                    // delay++ > 5 is first true when delay was 6, so handleDeath runs on the
                    // seventh frame.
                    if ((sprite.delay++) > 5) {
                        this.handleDeath(sprite);
                    }
                } else if (sprite.idleAnims[sprite.substate].count == 1) {
                    // Single-frame death animations blink: paused follows bit 1 of delay, and on
                    // paused frames the early return skips drawing.
                    if ((sprite.delay >> 1) % 2 == 0) {
                        sprite.paused = true;
                    } else {
                        sprite.paused = false;
                    }

                    if (sprite.paused) {
                        if ((sprite.delay++) > 10) {
                            this.handleDeath(sprite);
                        }

                        return;
                    }
                } else if (sprite.delay >= sprite.idleAnims[sprite.substate].count - 1) {
                    this.handleDeath(sprite);
                }
            }
        } else if (sprite.delay >= sprite.idleAnims[sprite.substate].count) {
            if (sprite.jumping == 6) {
                this.changeAction(sprite, sprite.slotS);
                sprite.substate = sprite.slotS;
            } else if (sprite.jumping == 127) {
                this.changeAction(sprite, sprite.substate);
                sprite.substate = sprite.substate;
                sprite.jumping = 4;
                this.energyBars--;
                this.energy = this.energyBars * 10;
            } else {
                this.setIdle(sprite);
                sprite.jumping = -1;
            }

            sprite.delay = 0;
            if (sprite.lastHit == -2) {
                sprite.lastHit = 0;
            }
        }

        // anchorY counts up to animTimer and then returns to -1.
        if (sprite.anchorY != -1) {
            if ((sprite.anchorY++) >= sprite.animTimer) {
                sprite.anchorY = -1;
            }
        }

        if (sprite.anchorX >= 0) {
            // Launch arc: anchorX 0 lifts 15, anchorX 5 lifts nothing and anchorX 7 drops 6, so
            // the sprite rises and then falls until y reaches 0 and is clamped.
            sprite.y -= (5 - sprite.anchorX) * 3;
            // Once the arc is past its peak and within 15 of the ground line, the actor switches
            // to slotV.
            if (sprite.anchorX >= 5 && sprite.y - sprite.hitpoints > -15 && sprite.substate != sprite.slotV) {
                sprite.substate = sprite.slotV;
            }

            ++sprite.anchorX;
            if (sprite.y >= 0) {
                sprite.y = 0;
                sprite.anchorX = -1;
                sprite.delay = 0;
            }
        }

        this.drawActor(sprite);
        // Only these attack and death substates test contact against targets.
        if (sprite.substate == sprite.slotL || sprite.substate == sprite.slotM || sprite.substate == sprite.slotN || sprite.substate == sprite.slotO || sprite.substate == sprite.slotP || sprite.substate == sprite.slotQ || sprite.substate == sprite.slotR || sprite.substate == sprite.slotS || sprite.substate == sprite.slotY) {
            this.updateAgainstTargets(sprite);
        }

        // Off-screen enemies get an arrow at the screen edge
        if (!sprite.visible) {
            // shift is the sprite's far edge, taken from hitX of the current frame or from
            // direction when there is no frame. The arrow is yellow and is drawn half a sprite
            // height above maxHitpoints.
            if (sprite.animFrame == 4) {
                if (sprite.frame.frame < 0) {
                    shift = sprite.frameCount + sprite.direction;
                } else {
                    shift = sprite.frameCount + sprite.hitX[sprite.frame.frame];
                }

                if (shift < this.cameraX) {
                    game.drawCursorRight(this.graphics, this.cameraX, sprite.maxHitpoints - (sprite.height >> 1) - 3, 16776960);
                }

                if (sprite.frameCount > this.cameraX + this.screenWidth) {
                    game.drawCursorLeft(this.graphics, this.cameraX + this.screenWidth - 5, sprite.maxHitpoints - (sprite.height >> 1) - 3, 16776960);
                }
            } else {
                if (sprite.frame.frame < 0) {
                    shift = sprite.frameCount - sprite.direction;
                } else {
                    shift = sprite.frameCount - sprite.hitX[sprite.frame.frame];
                }

                if (sprite.frameCount < this.cameraX) {
                    game.drawCursorRight(this.graphics, this.cameraX, sprite.maxHitpoints - (sprite.height >> 1) - 3, 16776960);
                }

                if (shift > this.cameraX + this.screenWidth) {
                    game.drawCursorLeft(this.graphics, this.cameraX + this.screenWidth - 5, sprite.maxHitpoints - (sprite.height >> 1) - 3, 16776960);
                }
            }
        }

        // target is cleared every frame except in slotT; in slotU it survives while delay is at
        // most 1.
        if (sprite.substate != sprite.slotT) {
            if (sprite.substate == sprite.slotU) {
                if (sprite.delay > 1) {
                    sprite.target = -1;
                }
            } else {
                sprite.target = -1;
            }

            sprite.counter = -1;
        }

    }

    /**
     * active true counts one more continue in experience, refills the player and knocks back every
     * enemy still in play with 5 damage. Enemies with active true are already out of lives.
     */
    public final void applyContinue(boolean active) {
        int unused;
        if (active) {
            ++this.continuesUsed;
            this.resetPlayerState();
            this.player.paused = true;
            this.player.counter = -1;
            this.setIdle(this.player);
            unused = 0;

            for (int i = 0; i < this.enemyCount; ++i) {
                if (!this.enemies[i].active) {
                    this.enemies[i].lifetime -= 5;
                    // The boss gets landing 0 and sound 14. Other enemies play the sound stored in
                    // the first item of their slotT animation.
                    if (this.bossWave && this.enemies[i].index == 0) {
                        this.enemies[0].landing = 0;
                        if (game.soundPlayer.tryPlay((byte) 14, (byte) 1)) {
                            game.soundPlayer.play2();
                        }
                    } else if (game.soundPlayer.tryPlay(this.enemies[i].idleAnims[this.enemies[i].slotT].units[0].x, this.enemies[i].idleAnims[this.enemies[i].slotT].units[0].y)) {
                        game.soundPlayer.play2();
                    }

                    this.applyHit(this.enemies[i], true, this.player);
                    this.enemies[i].target = -1;
                }
            }

            this.superRequested = false;
        } else {
            // closeTimer 0 starts the count in handleDeath; a negative value takes the save or
            // continue path instead.
            this.closeTimer = 0;
        }

    }

    private final void handleDeath(Sprite sprite) {
        // visible false is an enemy; otherwise this is the player's death.
        if (!sprite.visible) {
            this.playSound(3);
            this.gainExperience(sprite.hurtType);
            this.updateScore(true, sprite);
            if (this.focusedEnemy == sprite.spawnIndex) {
                this.focusedEnemy = -1;
            }
            // Respawn at a screen edge while lives remain
            if (--sprite.lives >= 0) {
                // Lifetime refills to score, the full amount.
                sprite.lifetime = sprite.score;
                // If the camera is within direction of the arena's left end, the enemy enters from
                // the right. If it is within direction of the right end, the enemy enters from the
                // left. Otherwise the side is random.
                if (this.cameraX < sprite.direction) {
                    sprite.frameCount = this.cameraX + this.screenWidth + sprite.direction;
                    sprite.animFrame = 3;
                } else if (this.arenaWidth - (this.cameraX + this.screenWidth) < sprite.direction) {
                    sprite.frameCount = this.cameraX - sprite.direction;
                    sprite.animFrame = 4;
                } else if (this.random.nextInt() % 2 == 0) {
                    sprite.frameCount = this.cameraX - sprite.direction;
                    sprite.animFrame = 4;
                } else {
                    sprite.frameCount = this.cameraX + this.screenWidth + sprite.direction;
                    sprite.animFrame = 3;
                }
                sprite.x = this.waves[this.waveIndex].items[sprite.spawnIndex].y;
                sprite.y = sprite.hitpoints;
                sprite.delay = 0;
                sprite.lastHit = -1;
                sprite.grounded = false;
                sprite.airborne = false;
                sprite.paused = false;
                sprite.target = -1;
                sprite.counter = -1;
                this.rollEnemyPattern(sprite);
                this.setIdle(sprite);
                return;
            }
            // With no lives left the enemy is marked active, meaning done. battleOver becomes
            // true only when every enemy is done, and stays unchanged if enemyCount is 0.
            sprite.active = true;
            for (int i = 0; i < this.enemyCount; ++i) {
                if (!this.enemies[i].active) {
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
                game.setState(this.saveSlot);
                this.restartStage();
                return;
            }
            if (this.coins < 1) {
                this.restartStage();
                return;
            }
            game.setScreenMode(false);
            game.applyMenu();
            return;
        }
        // Otherwise the stage restarts when closeTimer++ first exceeds 5, on the seventh call.
        if (this.closeTimer++ > 5) {
            this.restartStage();
            return;
        }
    }

    private final void playSound(int id) {
        if (game.soundPlayer.tryPlay((byte) id, (byte) 1)) {
            game.soundPlayer.play2();
        }
    }

    // Orders the player and enemies by depth for drawing
    private final void sortDrawOrder() {
        int unused = 0;
        // drawKeys[0] is the player. The +2 draws the player after enemies up to one unit deeper,
        // and slotW adds screenHeight so the player is drawn last.
        this.drawKeys[0] = this.player.maxHitpoints + 2;
        if (this.player.substate == this.player.slotW) {
            this.drawKeys[0] += this.screenHeight;
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            this.drawKeys[i + 1] = this.enemies[i].maxHitpoints;
        }
        for (int i = 0; i < this.enemyCount + 1; ++i) {
            this.drawOrder[i] = i;
        }
        // This exchange sort over enemyCount + 1 entries runs ascending, so deeper actors draw
        // later. drawOrder is swapped together with drawKeys to keep them paired.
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

    private final void drawBackground() {
        this.drawRoadSurface();
    }

    private final void drawPause() {
        // The clip is opened fully so the overlay is not cut off, and cameraX is recovered from
        // the current translation.
        this.graphics.setClip(0, 0, 1000, 1000);
        this.cameraX = -this.graphics.getTranslateX();
        this.graphics.setColor(0);
        this.graphics.fillArc(this.cameraX + this.screenWidth / 2 - 24, this.borderHeight + this.screenHeight / 2 - 14, 50, 40, 0, 360);
        this.graphics.setColor(16777215);
        // Anchor 17 is HCENTER | TOP. Anchor 40 on the softkeys is RIGHT | BOTTOM, so the left
        // image ends with its left edge at cameraX.
        this.graphics.drawString("暂停", this.cameraX + this.screenWidth / 2 + 1, this.borderHeight + this.screenHeight / 2, 17);
        this.graphics.drawImage(this.leftSoftKeyImage, this.cameraX + this.leftSoftKeyImage.getWidth(), this.screenHeight, 40);
        this.graphics.drawImage(this.rightSoftKeyImage, this.cameraX + this.screenWidth, this.screenHeight, 40);
    }

    private final void drawScene() {
        if (this.player.substate == this.player.slotW) {
            // In slotW, superMoveTicks 1 replaces the background with a solid red band.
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
        for (int i = 0; i < this.enemyCount + 1; ++i) {
            if (this.drawOrder[i] == 0) {
                this.updateActor(this.player);
                if (this.levelUpTicks > -1) {
                    int unused = 0;
                    // The offset changes by levelUpTicks - 4: frame 0 lifts 4, frame 4 holds and
                    // frame 7 drops 3.
                    this.levelUpOffset -= 3 - (this.levelUpTicks - 1);
                    if (this.player.animFrame == 4) {
                        this.drawLevelUp(this.player.timer, this.player.x + this.player.y + this.levelUpOffset);
                    } else {
                        this.drawLevelUp(this.player.timer - this.player.direction, this.player.x + this.player.y + this.levelUpOffset);
                    }
                    if (++this.levelUpTicks == 8) {
                        this.levelUpTicks = 0;
                        this.levelUpOffset = 0;
                        // After three bounces the result screen opens and the rest of the frame,
                        // HUD included, is skipped.
                        if (++this.levelUpBounces >= 3) {
                            this.levelUpTicks = -1;
                            this.levelUpBlink = false;
                            this.blinkCounter = 0;
                            this.levelUpInvulnerable = false;
                            this.levelUpShowing = false;
                            game.loadBattleResult(this.player);
                            game.setScreenMode(false);
                            return;
                        }
                    }
                }
            } else if (this.bossWave) {
                // In boss mode every non-player entry calls updateBoss. Boss logic pauses while
                // frozen or controlsLocked, and types 1 and 4 share one update.
                if (!this.worldFrozen && !this.controlsLocked) {
                    switch (this.enemies[0].index) {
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
                if (!this.enemies[index].active) {
                    if (!this.controlsLocked) {
                        this.updateAi(this.enemies[index]);
                    }
                    this.updateActor(this.enemies[index]);
                } else if (this.enemies[index].aiMode == 1) {
                    this.collectBonus(this.enemies[index]);
                    this.graphics.drawImage(this.lifePotionImage, this.enemies[index].frameCount, this.enemies[index].maxHitpoints, 36);
                } else if (this.enemies[index].aiMode == 2) {
                    this.collectBonus(this.enemies[index]);
                    this.graphics.drawImage(this.energyPotionImage, this.enemies[index].frameCount, this.enemies[index].maxHitpoints, 36);
                }
            }
        }
        // The boss arena wraps around at both ends
        if (this.bossWave && this.arenaWraps) {
            int unused = 0;
            // At either end of the arena, the player and boss are moved to the matching position
            // at the other end, the translation shifts with them, and both are drawn again.
            // cameraX is then recomputed from the new translation.
            if (this.cameraX >= this.arenaWidth - this.screenWidth) {
                int translateX = this.graphics.getTranslateX();
                this.player.frameCount -= this.abs(translateX);
                this.player.timer -= this.abs(translateX);
                this.enemies[0].frameCount -= this.abs(translateX);
                this.enemies[0].timer -= this.abs(translateX);
                this.graphics.translate(-translateX, 0);
                this.updateActor(this.player);
                this.updateBoss();
            } else if (this.cameraX <= 0) {
                int shift = this.arenaWidth - this.screenWidth;
                this.player.frameCount += shift;
                this.player.timer += shift;
                this.enemies[0].frameCount += shift;
                this.enemies[0].timer += shift;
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
        // A pending reset wins over a hit recorded in the same frame.
        if (this.comboReset) {
            this.comboHits = 0;
            this.comboReset = false;
            this.attackHit = false;
        }
        if (this.attackHit) {
            this.comboHits++;
            this.comboTimer = 0;
            this.attackHit = false;
            // Bonuses are added only when the count hits exactly 5 or 10; longer combos add
            // nothing more.
            if (this.comboHits == 5) {
                this.comboBonus += 2;
            } else if (this.comboHits == 10) {
                this.comboBonus += 4;
            }
        } else if (!this.worldFrozen && ++this.comboTimer > 10) {
            this.comboHits = 0;
        }
        if (this.focusedEnemy != -1 && !this.bossWave && !this.enemies[this.focusedEnemy].paused) {
            this.drawHealthBar(this.enemies[this.focusedEnemy], this.cameraX + this.screenWidth - 48, this.screenHeight - 11, 46, 4);
        }
        if (this.comboHits > 1) {
            this.drawComboCounter();
        }
        // The intro opens only after the frame is fully drawn.
        if (this.pauseMenuRequested) {
            game.setScreenMode(false);
            game.startBattle(this.player);
            this.pauseMenuRequested = false;
        }
    }

    private final void chooseBehavior(Sprite sprite) {
        // nextInt() % 100 lies in -99..99 and every negative value passes the test, so 170 of 199
        // outcomes, about 85%, choose behavior 0.
        if (this.random.nextInt() % 100 <= 70) {
            sprite.aiState = 0;
            return;
        }
        sprite.aiState = 1;
    }

    // Picks the text between "<id>=" and the next "]" out of the loaded script
    private final void loadScriptLine(int id) {
        try {
            // The key is "<id>="; the substring then skips a fixed 3 characters from the key's
            // start.
            String key = new StringBuffer(String.valueOf(id)).append("=").toString();
            int start = this.scriptText.indexOf(key);
            int end = this.scriptText.indexOf("]", start);
            this.dialogueText = this.scriptText.substring(start + 3, end);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void loadBossScript(int id) {
        // Ids not listed below read 3000 characters.
        int length = 3000;
        try {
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
            char[] chars = new char[length];
            // read may return fewer chars than asked, so it repeats until the script is whole.
            for (int n = 0, got; n < length && (got = reader.read(chars, n, length - n)) > 0; n += got) {
            }
            this.scriptText = new String(chars);
            reader.close();
            resourceAsStream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private final void setFrameSound(Sprite sprite, byte anim, int item, byte x, byte y) {
        sprite.idleAnims[anim].units[item].x = x;
        sprite.idleAnims[anim].units[item].y = y;
    }

    public final void loadRecord(SaveSlot record, boolean finished) {
        this.saveSlot = record;
        this.infinityMode = finished;
        this.playerInitPending = true;
        this.restoreFromSave = true;
        if (finished) {
            this.stage = 5;
            return;
        }
        // A saved stage below 4 resumes at the next stage; stage 4 or above starts over at 1, and
        // a finished game jumps to stage 5.
        if (this.saveSlot.flagE < 4) {
            this.stage = (byte) (this.saveSlot.flagE + 1);
            return;
        }
        this.stage = 1;
    }

    public final void newGame(boolean finished) {
        this.infinityMode = finished;
        this.playerInitPending = true;
        this.restoreFromSave = false;
        if (finished) {
            this.stage = 5;
            return;
        }
        this.stage = 1;
    }

    public final void writeRecord(SaveSlot record) {
        record.score = this.killPoints;
        record.lastStage = this.player.index;
        record.difficulty = this.player.hurtType;
        record.gold = this.expPoints;
        record.hp = this.coins;
        record.playTime = this.continuesUsed;
        record.flagA = this.player.deathType;
        record.flagB = this.player.spawnType;
        record.flagC = this.player.spawnFlag;
        record.flagD = this.player.loopFlag;
        record.flagE = this.stage;
    }

    private final void updateScore(boolean killed, Sprite sprite) {
        if (killed) {
            if (sprite.hurtType < this.player.hurtType) {
                ++this.killPoints;
            } else {
                // Killing an enemy of lower hurtType gives 1 point. Otherwise the gain is (enemy -
                // player hurtType) * aiTimer + aiTarget, e.g. 3 vs 1 with aiTimer 10 and aiTarget
                // 5 gives 25.
                this.killPoints += (sprite.hurtType - this.player.hurtType) * sprite.aiTimer + sprite.aiTarget;
            }

        } else {
            // limits is indexed by the boss's index, so the index must be 0 to 4.
            int[] limits = {100, 200, 120, 150, 200};
            this.bossBonus = limits[this.enemies[0].index];
            this.grade = "D";
            this.gradeBonus = 0;
            // With no continues used, at least half life gives S and 300, otherwise A and 100. One
            // continue gives B and 50 or C and 30. More continues leave D with 0. E.g. a score of
            // 40 needs lifetime 20 for S.
            if (this.continuesUsed == 0) {
                if (this.player.lifetime >= this.player.score >> 1) {
                    this.grade = "S";
                    this.gradeBonus = 300;
                } else {
                    this.grade = "A";
                    this.gradeBonus = 100;
                }
            } else if (this.continuesUsed == 1) {
                if (this.player.lifetime >= this.player.score >> 1) {
                    this.grade = "B";
                    this.gradeBonus = 50;
                } else {
                    this.grade = "C";
                    this.gradeBonus = 30;
                }
            }

        }
    }

    public final void setPlayerStats(int deathType, int spawnType, int spawnFlag, int loopFlag) {
        // The values are narrowed to byte, then the record is rewritten so hud matches at once.
        this.player.deathType = (byte) deathType;
        this.player.spawnType = (byte) spawnType;
        this.player.spawnFlag = (byte) spawnFlag;
        this.player.loopFlag = (byte) loopFlag;
        this.writeRecord(this.saveSlot);
    }

    public final void resetPlayerState() {
        // Maximum life is twice worldFrozen plus twice hurtType, e.g. 3 and 5 give 16. energy
        // 80 equals combo 8 times 10, the same relation kept at each combo use.
        this.player.score = (this.player.deathType << 1) + (this.player.hurtType << 1);
        this.player.lifetime = this.player.score;
        this.energy = 80;
        this.energyBars = 8;
    }

   private final void gainExperience(int level) {
      int gain;
      if (this.infinityMode) {
         // In infinityMode a level at or below hurtType gains 0 or 1 at random. The unsigned shift
         // keeps the value non-negative before % 2. Otherwise the gain is at least 1. With level 5
         // and hurtType 3 the gain is 4 in infinityMode and 8 outside it.
         if ((gain = (level - this.player.hurtType) * 2) < 1) {
            gain = (this.random.nextInt() >>> 1) % 2;
         }
      } else if ((gain = (level - this.player.hurtType) * 4) < 1) {
         gain = 1;
      }

      this.expPoints += gain;
      // Reaching 100 clears the charge counters and score and advances hurtType. It then raises
      // levelUpBlink and levelUpInvulnerable. While levelUpInvulnerable is set, updateAgainstTargets stops
      // enemies from hitting the player.
      if (this.expPoints >= 100) {
         if (this.infinityMode) {
            this.levelUpTicks = 0;
            this.levelUpOffset = 0;
            this.levelUpBounces = 0;
            this.expPoints = 0;
            this.resetPlayerState();
            this.player.hurtType++;
            if (this.enemies[0].index == 1) {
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

         // Outside infinityMode hurtType stops at 10. After that score is held at 100 and no
         // further level change starts.
         if (this.player.hurtType < 10) {
            this.levelUpTicks = 0;
            this.levelUpOffset = 0;
            this.levelUpBounces = 0;
            this.expPoints = 0;
            this.resetPlayerState();
            this.player.hurtType++;
            if (this.stage == 4 && this.enemies[0].index != 4) {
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
    * Energy is capped at 80, so combo stays at most 8. For example, 75 + 40 is held at 80, which
    * gives combo 8.
    */
   private final void addEnergy(int amount) {
      this.energy += amount;
      if (this.energy > 80) {
         this.energy = 80;
      }

      this.energyBars = (byte)(this.energy / 10);
   }

   private final void collectBonus(Sprite bonus) {
      int bonusX = bonus.frameCount;
      int bonusY = bonus.maxHitpoints;
      boolean touched = false;
      // The bonus is touched within 4 rows and within velocityY horizontally. Facing 4 measures
      // from 15 past the bonus x.
      if (this.abs(bonusY - this.player.maxHitpoints) < 5) {
         if (this.player.animFrame == 4) {
            if (this.abs(this.player.frameCount - (bonusX + 15)) < this.player.velocityY) {
               touched = true;
            }
         } else if (this.abs(this.player.frameCount - bonusX) < this.player.velocityY) {
            touched = true;
         }
      }

      if (touched) {
         // A type 1 bonus restores half of score as lifetime, capped at score. A type 2 bonus adds
         // 40 energy.
         if (bonus.aiMode == 1) {
            this.player.lifetime += this.player.score / 2;
            if (this.player.lifetime > this.player.score) {
               this.player.lifetime = this.player.score;
            }
         } else if (bonus.aiMode == 2) {
            this.addEnergy(40);
         }

         // Clearing aiMode means a bonus can only be collected once.
         bonus.aiMode = 0;
      }

   }

   private final int abs(int value) {
      return value < 0 ? -value : value;
   }

   /**
    * The path is advanced before substate changes, and delay restarts at 0.
    */
   private final void startWalk(Sprite sprite, byte facing) {
      this.changeAction(sprite, sprite.slotJ);
      sprite.substate = sprite.slotJ;
      sprite.facing = facing;
      sprite.delay = 0;
   }

   private final void updateAi(Sprite enemy) {
      boolean turned = false;
      int playerReach;
      // Reach is the point velocityY in front of each fighter. Facing 4 points toward larger x and
      // facing 3 toward smaller x.
      if (this.player.animFrame == 4) {
         playerReach = this.player.frameCount + this.player.velocityY;
      } else {
         playerReach = this.player.frameCount - this.player.velocityY;
      }

      int enemyReach;
      if (enemy.animFrame == 3) {
         enemyReach = enemy.frameCount - enemy.velocityY;
      } else {
         enemyReach = enemy.frameCount + enemy.velocityY;
      }

      // An idle or walking enemy turns to face the player, shifting its x by velocityY as it
      // turns.
      if (enemy.substate == enemy.slotI || enemy.substate == enemy.slotJ) {
         if (enemy.velocityY < this.player.velocityY) {
            if (this.player.animFrame == 3) {
               if (enemyReach < playerReach) {
                  if (enemy.animFrame == 3) {
                     enemy.delay = 0;
                     enemy.frameCount -= enemy.velocityY;
                     this.changeAction(enemy, enemy.slotI);
                     turned = true;
                  }

                  enemy.animFrame = 4;
               }

               if (enemyReach > this.player.frameCount) {
                  if (enemy.animFrame == 4) {
                     enemy.delay = 0;
                     enemy.frameCount += enemy.velocityY;
                     this.changeAction(enemy, enemy.slotI);
                     turned = true;
                  }

                  enemy.animFrame = 3;
               }
            } else {
               if (enemyReach > playerReach) {
                  if (enemy.animFrame == 4) {
                     enemy.delay = 0;
                     enemy.frameCount += enemy.velocityY;
                     this.changeAction(enemy, enemy.slotI);
                     turned = true;
                  }

                  enemy.animFrame = 3;
               }

               if (enemyReach < this.player.frameCount) {
                  if (enemy.animFrame == 3) {
                     enemy.delay = 0;
                     enemy.frameCount -= enemy.velocityY;
                     this.changeAction(enemy, enemy.slotI);
                     turned = true;
                  }

                  enemy.animFrame = 4;
               }
            }
         } else if (this.player.animFrame == 3) {
            if (enemy.animFrame == 3) {
               if (this.player.frameCount > enemy.frameCount) {
                  enemy.delay = 0;
                  enemy.frameCount -= enemy.velocityY;
                  this.changeAction(enemy, enemy.slotI);
                  turned = true;
                  enemy.animFrame = 4;
               }
            } else if (enemy.frameCount > playerReach) {
               enemy.delay = 0;
               enemy.frameCount += enemy.velocityY;
               this.changeAction(enemy, enemy.slotI);
               turned = true;
               enemy.animFrame = 3;
            }
         } else if (enemy.animFrame == 3) {
            if (playerReach > enemy.frameCount) {
               enemy.delay = 0;
               enemy.frameCount -= enemy.velocityY;
               this.changeAction(enemy, enemy.slotI);
               turned = true;
               enemy.animFrame = 4;
            }
         } else if (enemy.frameCount > this.player.frameCount) {
            enemy.delay = 0;
            enemy.frameCount += enemy.velocityY;
            this.changeAction(enemy, enemy.slotI);
            turned = true;
            enemy.animFrame = 3;
         }
      }

      // Returning here skips the timer updates at the end, so a tick spent turning toward the
      // player does not advance blockTimer or rollTimer.
      if (turned) {
         return;
      }

      // true when the reach of either fighter overlaps the body of the other
      boolean overlapping = enemyReach <= playerReach && playerReach <= enemy.frameCount || enemy.frameCount <= this.player.frameCount && this.player.frameCount <= enemyReach || enemy.frameCount <= playerReach && playerReach <= enemyReach || enemyReach <= this.player.frameCount && this.player.frameCount <= enemy.frameCount || playerReach <= enemyReach && enemyReach <= this.player.frameCount || this.player.frameCount <= enemyReach && enemyReach <= playerReach || playerReach <= enemy.frameCount && enemy.frameCount <= this.player.frameCount || this.player.frameCount <= enemy.frameCount && enemy.frameCount <= playerReach;
      if (enemy.effectIds[enemy.rollTimer] == 5) {
         if (enemy.blockTimer % 15 == 0) {
            // The target is random, with targetX in 0 up to half the level width and targetY from
            // screenHeight - 73 to screenHeight. The unsigned shift keeps both remainders
            // non-negative.
            enemy.targetX = (this.random.nextInt() >>> 1) % (this.arenaWidth >> 1);
            enemy.targetY = this.screenHeight - (this.random.nextInt() >>> 1) % 74;
         }

         if (overlapping && this.abs(this.player.maxHitpoints - enemy.maxHitpoints) < 4 && (enemy.substate == enemy.slotI || enemy.substate == enemy.slotJ)) {
            if (enemy.facing != 0) {
               this.setIdle(enemy);
            }

            enemy.grounded = true;
            enemy.airborne = true;
         } else {
            enemy.grounded = false;
            enemy.airborne = false;
            if (enemy.substate == enemy.slotI || enemy.substate == enemy.slotJ) {
               // aiState 1 lines up horizontally first and then vertically. Other states do the
               // reverse. The fighter idles once both are within one step.
               if (enemy.aiState == 1) {
                  int dx;
                  if ((dx = enemy.targetX - enemy.timer) > enemy.velocityY) {
                     if (enemy.facing != 4) {
                        this.startWalk(enemy, (byte)4);
                     }
                  } else if (dx < -enemy.velocityY) {
                     if (enemy.facing != 3) {
                        this.startWalk(enemy, (byte)3);
                     }
                  } else {
                     int dy;
                     if ((dy = enemy.targetY - enemy.maxHitpoints) > enemy.velocityX) {
                        if (enemy.facing != 2) {
                           this.startWalk(enemy, (byte)2);
                        }
                     } else if (dy < -enemy.velocityX) {
                        if (enemy.facing != 1) {
                           this.startWalk(enemy, (byte)1);
                        }
                     } else if (enemy.facing != 0) {
                        this.setIdle(enemy);
                     }
                  }
               } else {
                  int dy;
                  if ((dy = enemy.targetY - enemy.maxHitpoints) > enemy.velocityX) {
                     if (enemy.facing != 2) {
                        this.startWalk(enemy, (byte)2);
                     }
                  } else if (dy < -enemy.velocityX) {
                     if (enemy.facing != 1) {
                        this.startWalk(enemy, (byte)1);
                     }
                  } else {
                     int dx;
                     if ((dx = enemy.targetX - enemy.timer) > enemy.velocityY) {
                        if (enemy.facing != 4) {
                           this.startWalk(enemy, (byte)4);
                        }
                     } else if (dx < -enemy.velocityY) {
                        if (enemy.facing != 3) {
                           this.startWalk(enemy, (byte)3);
                        }
                     } else if (enemy.facing != 0) {
                        this.setIdle(enemy);
                     }
                  }
               }
            }
         }

         int gap;
         if (this.player.animFrame == 4) {
            gap = this.player.frameCount - enemyReach;
         } else {
            gap = playerReach - enemyReach;
         }

         // attackRange rows start at enemy index 5, so this needs index 5 or above. Here column 0
         // is used, while other branches pick the column by effect id.
         if (overlapping || this.abs(gap) <= this.attackRange[enemy.index - 5][0]) {
            enemy.grounded = true;
         }

         if (this.abs(this.player.maxHitpoints - enemy.maxHitpoints) < 4) {
            enemy.airborne = true;
         }
      } else if (enemy.aiState == 1) {
         if (enemy.blockTimer % 15 == 0) {
            int spread = 0;
            if (enemy.hurtType < 10) {
               // The shift binds after the subtraction, so the modulus is (10 - hurtType) * 8.
               // nextInt() may be negative. With hurtType 6 the spread is -31..31 and the offset
               // -15..15. From hurtType 10 up the enemy aims exactly at the player's row.
               spread = this.random.nextInt() % (10 - enemy.hurtType << 3);
            }

            int offset = spread / 2;
            // The target row is kept within the 74-pixel band above screenHeight.
            enemy.targetY = this.player.maxHitpoints + offset;
            if (enemy.targetY < this.screenHeight - 74) {
               enemy.targetY = this.screenHeight - 74;
            } else if (enemy.targetY > this.screenHeight) {
               enemy.targetY = this.screenHeight;
            }
         }

         int gap;
         if (this.player.animFrame == 4) {
            gap = this.player.frameCount - enemyReach;
         } else {
            gap = playerReach - enemyReach;
         }

         if (!overlapping && this.abs(gap) > this.attackRange[enemy.index - 5][enemy.effectIds[enemy.rollTimer]] || enemy.substate != enemy.slotI && enemy.substate != enemy.slotJ) {
            enemy.grounded = false;
            int chase;
            if (this.player.animFrame == 4) {
               chase = this.player.frameCount - enemyReach;
            } else {
               chase = playerReach - enemyReach;
            }

            if (enemy.substate == enemy.slotI || enemy.substate == enemy.slotJ) {
               if (chase > 0 && enemy.facing != 4) {
                  this.startWalk(enemy, (byte)4);
               } else if (chase < 0 && enemy.facing != 3) {
                  this.startWalk(enemy, (byte)3);
               }
            }
         } else {
            enemy.grounded = true;
            int dy = enemy.targetY - enemy.maxHitpoints;
            if (this.abs(dy) < enemy.velocityX) {
               if (enemy.facing != 0) {
                  this.setIdle(enemy);
               }
            } else if (enemy.substate == enemy.slotI || enemy.substate == enemy.slotJ) {
               if (dy >= enemy.velocityX && enemy.facing != 2) {
                  this.startWalk(enemy, (byte)2);
               } else if (dy <= -enemy.velocityX && enemy.facing != 1) {
                  this.startWalk(enemy, (byte)1);
               }
            }

            enemy.airborne = false;
            if (this.abs(this.player.maxHitpoints - enemy.maxHitpoints) < 4) {
               enemy.airborne = true;
            }
         }
      } else if (enemy.aiState == 0) {
         if (enemy.blockTimer % 15 == 0) {
            int spread = 0;
            if (enemy.hurtType < 10) {
               spread = this.random.nextInt() % (10 - enemy.hurtType << 3);
            }

            int offset = spread / 2;
            enemy.targetY = this.player.maxHitpoints + offset;
            if (enemy.targetY < this.screenHeight - 74) {
               enemy.targetY = this.screenHeight - 74;
            } else if (enemy.targetY > this.screenHeight) {
               enemy.targetY = this.screenHeight;
            }
         }

         // aiState 0 closes the vertical distance first and only then chases horizontally.
         int dy = enemy.targetY - enemy.maxHitpoints;
         if (this.abs(dy) < enemy.velocityX) {
            enemy.airborne = true;
            int gap;
            if (this.player.animFrame == 4) {
               gap = this.player.frameCount - enemyReach;
            } else {
               gap = playerReach - enemyReach;
            }

            if (!overlapping && this.abs(gap) > this.attackRange[enemy.index - 5][enemy.effectIds[enemy.rollTimer]] || enemy.substate != enemy.slotI && enemy.substate != enemy.slotJ) {
               enemy.grounded = false;
               int chase;
               if (this.player.animFrame == 4) {
                  chase = this.player.frameCount - enemyReach;
               } else {
                  chase = playerReach - enemyReach;
               }

               if (enemy.substate == enemy.slotI || enemy.substate == enemy.slotJ) {
                  if (chase > 0 && enemy.facing != 4) {
                     this.startWalk(enemy, (byte)4);
                  } else if (chase < 0 && enemy.facing != 3) {
                     this.startWalk(enemy, (byte)3);
                  }
               }
            } else {
               if (enemy.facing != 0) {
                  this.setIdle(enemy);
               }

               enemy.grounded = true;
            }
         } else if (enemy.substate == enemy.slotI || enemy.substate == enemy.slotJ) {
            if (dy >= enemy.velocityX && enemy.facing != 2) {
               this.startWalk(enemy, (byte)2);
            } else if (dy <= -enemy.velocityX && enemy.facing != 1) {
               this.startWalk(enemy, (byte)1);
            }
         }

         enemy.airborne = false;
         if (this.abs(this.player.maxHitpoints - enemy.maxHitpoints) < 4) {
            enemy.airborne = true;
         }
      }

      // The enemy must be idle to attack. A walking enemy in position first goes idle, so the
      // attack starts on a later tick.
      if (enemy.grounded && enemy.airborne) {
         if (enemy.substate == enemy.slotJ) {
            this.setIdle(enemy);
         }

         if (enemy.substate == enemy.slotI && enemy.lastHit == -1) {
            byte attackState = enemy.slotM;
            if (enemy.effectIds[enemy.rollTimer] == 1) {
               attackState = enemy.slotN;
            } else if (enemy.effectIds[enemy.rollTimer] == 2) {
               attackState = enemy.slotO;
            }

            if (enemy.index == 5 && attackState == enemy.slotM) {
               enemy.lifetime = 0;
               attackState = enemy.slotY;
            }

            // An attack starts only after aiStep passes aiMode2 on consecutive in-range ticks.
            // With aiMode2 3 it starts on the fifth tick. Dropping out of range resets aiStep to
            // 0.
            if (enemy.aiStep++ > enemy.aiMode2 && enemy.substate != attackState) {
               this.changeAction(enemy, attackState);
               enemy.substate = attackState;
               enemy.delay = 0;
               enemy.facing = 0;
               enemy.lastHit = -2;
               enemy.aiStep = 0;
            }
         }
      } else {
         enemy.aiStep = 0;
      }

      // Only values from 0 count up. Once a value reaches comboCount, lastHit goes back to -1 and
      // the enemy may attack again. The -2 set at launch or on being hit is not advanced here, so
      // it blocks attacks until it is changed elsewhere.
      if (enemy.lastHit > -1 && ++enemy.lastHit >= enemy.comboCount) {
         enemy.lastHit = -1;
      }

      // blockTimer wraps every 30 ticks, so the retargeting checks on blockTimer % 15 fire twice
      // per rollTimer step. effectIds is read at rollTimer, so it needs an entry for every value
      // rollTimer reaches. At 10, rollEnemyPattern is called.
      if (++enemy.blockTimer >= 30) {
         ++enemy.rollTimer;
         enemy.blockTimer = 0;
         if (enemy.rollTimer == 10) {
            this.rollEnemyPattern(enemy);
         }
      }

   }

   private final void attack(Sprite attacker, Sprite victim) {
      // A victim at 0 lifetime takes no further hits.
      if (victim.lifetime <= 0) {
         return;
      }

      int tableIndex = 0;
      if (attacker.visible) {
         int attackSlot;
         if (attacker.substate == attacker.slotM) {
            attackSlot = 0;
            victim.aiTimer = 1;
         } else if (attacker.substate == attacker.slotN) {
            attackSlot = 1;
            victim.aiTimer = 2;
         } else if (attacker.substate == attacker.slotO) {
            attackSlot = 2;
            victim.aiTimer = 3;
         } else if (attacker.substate == attacker.slotP) {
            attackSlot = 3;
            victim.aiTimer = 3;
         } else if (attacker.substate == attacker.slotQ) {
            attackSlot = 4;
            victim.aiTimer = 3;
         } else if (attacker.substate == attacker.slotR) {
            attackSlot = 5;
            victim.aiTimer = 4;
         } else if (attacker.substate == attacker.slotS) {
            attackSlot = 6;
            victim.aiTimer = 4;
         } else if (attacker.substate == attacker.slotL) {
            attackSlot = 7;
            victim.aiTimer = 1;
         } else if (attacker.substate == attacker.slotW) {
            attackSlot = 8;
            victim.aiTimer = 1;
         } else {
            // Any state outside attack1 to attack9 is treated like attack9.
            attackSlot = 8;
            victim.aiTimer = 1;
         }

         victim.landing = this.heroHitReactions[attacker.index][attackSlot];
         victim.aiTarget = this.comboHits;
         if (victim.lifetime > 0) {
            int damage = attacker.spawnType + attacker.rawData[attackSlot] - victim.spawnFlag;
            if (this.worldFrozen) {
               if (this.bossWave) {
                  damage = victim.spawnFlag + attacker.loopFlag;
               } else {
                  // enemyBaseStats rows start at victim index 4, so a victim index below 4 would fall
                  // outside the table.
                  damage = this.enemyBaseStats[victim.index - 4][2] + attacker.loopFlag;
               }
            }

            // Attack power above 20 is taken back out of the damage. With spawnType 26 the
            // damage drops by 6. This is applied after the worldFrozen override, so it also
            // reduces fixed damage.
            if (attacker.spawnType > 20) {
               damage += 20 - attacker.spawnType;
            }

            // Every landed hit costs at least 1 point. With power 12, rawData 5 and defense
            // 20 the raw value is -3, which becomes 1.
            if (damage < 1) {
               damage = 1;
            }

            victim.lifetime -= damage;
            if (victim.lifetime < 0) {
               victim.lifetime = 0;
            }

            this.attackHit = true;
            this.attackMissed = false;
         }
      } else {
         if (this.bossWave) {
            // Under bossWave the table column is the offset from slotM. Indexes 1 and 4
            // share row 2, and every other index uses row index + 1.
            tableIndex = attacker.substate - attacker.slotM;
            if (attacker.index != 1 && attacker.index != 4) {
               victim.landing = this.enemyHitReactions[attacker.index + 1][tableIndex];
            } else {
               victim.landing = this.enemyHitReactions[2][tableIndex];
            }
         } else {
            if (attacker.slotM <= attacker.substate && attacker.substate <= attacker.slotO) {
               tableIndex = attacker.substate - attacker.slotM;
            } else if (attacker.substate == attacker.slotY) {
               // The special move uses column 3 for indexes 12 to 14 and column 4 for index 5. Any
               // other index keeps column 0.
               if (attacker.index != 13 && attacker.index != 12 && attacker.index != 14) {
                  if (attacker.index == 5) {
                     tableIndex = 4;
                  }
               } else {
                  tableIndex = 3;
               }
            }

            victim.landing = this.enemyHitReactions[0][tableIndex];
            if (victim.landing == 6) {
               this.addEnergy(5);
            }
         }

         if (victim.lifetime > 0) {
            int damage;
            // Index 5 always deals 20. Indexes 12 to 14 deal a flat 10 with their special move and
            // the usual formula otherwise.
            if (attacker.index != 13 && attacker.index != 12 && attacker.index != 14) {
               if (attacker.index == 5) {
                  damage = 20;
               } else {
                  damage = attacker.spawnType + attacker.rawData[tableIndex] - victim.spawnFlag;
               }
            } else if (attacker.substate == attacker.slotY) {
               damage = 10;
            } else {
               damage = attacker.spawnType + attacker.rawData[tableIndex] - victim.spawnFlag;
            }

            if (damage < 1) {
               damage = 1;
            }

            victim.lifetime -= damage;
            if (victim.lifetime < 0) {
               victim.lifetime = 0;
            }

            // Taking a hit from an enemy adds 2 energy to the player's meter. A reaction of 6 adds
            // 5 more.
            this.addEnergy(2);
            this.attackMissed = true;
         }
      }

      if (this.bossWave) {
         this.applyHit(victim, false, attacker);
      } else {
         this.applyHit(victim, victim.landing == 4, attacker);
      }

      // The sound plays only outside bossWave, and only when the hurt animation's first item
      // is near enough for tryPlay.
      if (!this.bossWave && game.soundPlayer.tryPlay(victim.idleAnims[victim.slotT].units[0].x, victim.idleAnims[victim.slotT].units[0].y)) {
         game.soundPlayer.play2();
      }

   }

   private final void applyHit(Sprite victim, boolean knockedDown, Sprite attacker) {
      int groundLevel;
      if (this.bossWave && victim.index == 0) {
         groundLevel = victim.maxHitpoints;
      } else {
         groundLevel = victim.cooldown + victim.frame.state;
      }

      // There are four cases. The first is a victim at rest on the ground. The second is a victim
      // already falling, which stays falling. The third is an airborne victim under bossWave.
      // The fourth is an airborne victim otherwise, which is forced into a fall.
      if (groundLevel >= victim.maxHitpoints && victim.y >= victim.hitpoints) {
         if (this.bossWave) {
            switch(victim.landing) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
               // Index 0 keeps its current path on light hits and only changes substate.
               if (victim.index != 0) {
                  this.changeAction(victim, victim.slotT);
               }

               victim.substate = victim.slotT;
               victim.delay = 0;
               break;
            case 3:
            case 4:
               // On reactions 3 and 4 only indexes 1 and 4 use slotAb. Reaction values
               // outside 0 to 6 leave the state unchanged.
               if (victim.index != 1 && victim.index != 4) {
                  if (victim.index != 0) {
                     this.changeAction(victim, victim.slotT);
                  }

                  victim.substate = victim.slotT;
                  victim.delay = 0;
                  break;
               }

               this.changeAction(victim, victim.slotAb);
               victim.substate = victim.slotAb;
               victim.delay = 0;
               break;
            default:
               break;
            }
         } else {
            this.changeAction(victim, victim.slotT);
            victim.delay = 0;
            if (knockedDown) {
               victim.substate = victim.slotV;
               victim.anchorX = 0;
               victim.cooldown = victim.maxHitpoints - victim.idleAnims[victim.slotV].units[0].state;
            } else {
               victim.substate = victim.slotT;
            }
         }
      } else if (victim.substate == victim.slotV) {
         if (knockedDown) {
            victim.anchorX = 0;
         }

         victim.delay = 0;
         // Attack6 of index 3 cuts the victim's height to a third, never above hitpoints.
         if (attacker.index == 3 && attacker.substate == attacker.slotR) {
            victim.y /= 3;
            if (victim.y > victim.hitpoints) {
               victim.y = victim.hitpoints;
            }
         }
      } else if (this.bossWave) {
         switch(victim.landing) {
         case 0:
         case 1:
         case 2:
         case 5:
         case 6:
            if (victim.index != 0) {
               this.changeAction(victim, victim.slotT);
            }

            victim.substate = victim.slotT;
            victim.delay = 0;
            break;
         case 3:
         case 4:
            if (victim.index != 1 && victim.index != 4) {
               if (victim.index != 0) {
                  this.changeAction(victim, victim.slotT);
               }

               victim.substate = victim.slotT;
               victim.delay = 0;
               break;
            }

            this.changeAction(victim, victim.slotAb);
            victim.substate = victim.slotAb;
            victim.delay = 0;
            break;
         default:
            break;
         }

         victim.cooldown = victim.maxHitpoints - victim.idleAnims[victim.slotT].units[0].state + victim.hitpoints;
      } else {
         if (knockedDown) {
            victim.anchorX = 0;
         } else {
            victim.anchorX = 5;
         }

         this.changeAction(victim, victim.slotT);
         victim.delay = 0;
         victim.substate = victim.slotV;
         // The new y and cooldown always add up to the old cooldown: (cooldown + state -
         // maxHitpoints) + (maxHitpoints - state). checkAttack measures height as cooldown +
         // y, so the fighter starts falling from where it was hit.
         victim.y = victim.cooldown + victim.idleAnims[victim.slotV].units[0].state - victim.maxHitpoints;
         victim.cooldown = victim.maxHitpoints - victim.idleAnims[victim.slotV].units[0].state;
      }

      if (attacker.animFrame == 4) {
         victim.knockDirection = 4;
      } else {
         victim.knockDirection = 3;
      }

      if (this.bossWave) {
         victim.knockDirection = 3;
      }

      // An enemy that is hit gets lastHit -2, which blocks its next attack in updateAi.
      if (!victim.visible) {
         victim.lastHit = -2;
      }

      // target counts consecutive hits, starting at 0 from -1.
      if (victim.target == -1) {
         victim.target = 0;
      } else {
         ++victim.target;
      }
   }

   public final void checkAttack(Sprite attacker, Sprite victim) {
      if (victim.lifetime <= 0) {
         return;
      }

      // a blinking visible victim cannot be hit on odd frames
      if (victim.visible && victim.lastState > 0 && victim.lastState % 2 != 0) {
         return;
      }

      boolean overlapX = false;
      boolean overlapY = false;
      // Vertical tolerance between rows is 5, widened to 7 for a visible attacker and to 8 for
      // index 3 under bossWave.
      int range = 5;
      if (attacker.visible) {
         range = 7;
      } else if (this.bossWave && attacker.index == 3) {
         range = 8;
      }

      if (this.abs(attacker.maxHitpoints - victim.maxHitpoints) < range) {
         if (attacker.frame.tag > 0) {
            if (victim.frame.group > 0) {
               int dx;
               // For this move of index 1 the attacker's x is held within 0 to arenaWidth before
               // comparing boxes.
               if (attacker.index == 1 && attacker.substate == attacker.slotS) {
                  if (attacker.frameCount < 0) {
                     dx = 0 + attacker.frame.frameX[0] - (victim.frameCount + victim.frame.offsetX[0]);
                  } else if (attacker.frameCount > this.arenaWidth) {
                     dx = this.arenaWidth + attacker.frame.frameX[0] - (victim.frameCount + victim.frame.offsetX[0]);
                  } else {
                     dx = attacker.frameCount + attacker.frame.frameX[0] - (victim.frameCount + victim.frame.offsetX[0]);
                  }
               } else {
                  dx = attacker.frameCount + attacker.frame.frameX[0] - (victim.frameCount + victim.frame.offsetX[0]);
               }

               // Only the first hitbox of each frame is tested. When dx is 0 or less, the attack
               // box starts left of the target box and must reach it. Otherwise the target box
               // must reach the attack box.
               if (dx <= 0) {
                  if (this.abs(dx) <= attacker.frame.frameWidth[0] - attacker.frame.frameX[0]) {
                     overlapX = true;
                     // The signed % 5 jitters stunTime by -4 to 4. knockback below uses the unsigned shift,
                     // so it only moves down by 0 to 4.
                     victim.stunTime = victim.frameCount + victim.frame.offsetX[0] + this.random.nextInt() % 5;
                  }
               } else if (this.abs(dx) <= victim.frame.sizeWidth[0] - victim.frame.offsetX[0]) {
                  overlapX = true;
                  victim.stunTime = attacker.frameCount + attacker.frame.frameX[0] + this.random.nextInt() % 5;
               }

               int dy;
               if ((dy = attacker.cooldown + attacker.y + attacker.frame.frameY[0] - (victim.cooldown + victim.y + victim.frame.offsetY[0])) >= 0) {
                  if (dy <= victim.frame.sizeHeight[0] - victim.frame.offsetY[0]) {
                     overlapY = true;
                     victim.knockback = attacker.cooldown + attacker.y + attacker.frame.frameY[0] + (this.random.nextInt() >>> 1) % 5;
                  }
               } else if (this.abs(dy) <= attacker.frame.frameHeight[0] - attacker.frame.frameY[0]) {
                  overlapY = true;
                  victim.knockback = victim.cooldown + victim.y + victim.frame.offsetY[0] + (this.random.nextInt() >>> 1) % 5;
               }
            }
         }

         if (overlapX && overlapY) {
            this.attack(attacker, victim);
         }
      }

   }

   private final void updateAgainstTargets(Sprite sprite) {
      if (sprite.visible) {
         this.attackHit = false;
         // attackHit is cleared before the checks, so it only reports hits made this call.
         // Under bossWave with enemies[0] at index 0, no enemy is checked.
         if (!this.bossWave || this.enemies[0].index != 0) {
            for(int enemy = 0; enemy < this.enemyCount; ++enemy) {
               this.checkAttack(sprite, this.enemies[enemy]);
            }
         }
      } else if (!this.levelUpInvulnerable && this.player.substate != this.player.slotW && !this.superRequested) {
         this.checkAttack(sprite, this.player);
      }

   }

/**
 * Switches the actor to the first frame of the action. The net effect is frameCount +=
 * old.direction - new.direction and cooldown += old.state - new.state. This keeps frameCount +
 * frame.direction and cooldown + frame.state unchanged. For example, direction 10 with frameCount
 * 50 becomes direction 4 with frameCount 56; both sum to 60.
 */
private final void changeAction(Sprite actor, byte action)
{
    Unit del = actor.frame;
    Unit targ = actor.idleAnims[action].units[0];

    // When animFrame is 3 the first frame comes from attackAnims rather than idleAnims.
    if (actor.animFrame == 3)
    {
        targ = actor.attackAnims[action].units[0];
    }

    int delta = abs(del.direction - targ.direction);

    if (del.direction > targ.direction)
    {
        actor.frameCount += delta;
    }
    else if (del.direction < targ.direction)
    {
        actor.frameCount -= delta;
    }

    delta = abs(del.state - targ.state);

    if (del.state > targ.state)
    {
        actor.cooldown += delta;
    }
    else if (del.state < targ.state)
    {
        actor.cooldown -= delta;
    }

    actor.frame = targ;
    actor.timer = actor.frameCount;
    actor.x = actor.cooldown;

    // y is restored only when the target is the idle action.
    if (action == actor.slotI)
    {
        actor.y = actor.hitpoints;
    }

    // Order matters: comboReset takes the old attackMissed value when leaving an attack, before
    // attackMissed is set for the new action.
    if (actor.visible)
    {
        if (this.isAttackAction(actor, actor.substate))
        {
            this.comboReset = this.attackMissed;
        }

        if (this.isAttackAction(actor, action))
        {
            this.attackMissed = true;
        }
    }
}

private final boolean isAttackAction(Sprite actor, byte action)
{
    return action == actor.slotL || action == actor.slotM || action == actor.slotN || action == actor.slotO || action == actor.slotP || action == actor.slotQ || action == actor.slotR || action == actor.slotS;
}

/**
 * FIRE sets the jump flag, and DOWN or '8' sets the attack flag. Flags are only set here.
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

private final void tryResetPlayer()
{
    if (player.substate == player.slotJ)
    {
        this.setIdle(player);
    }
}

/**
 * Movement keys for state 123. Game actions follow the MIDP Canvas constants, and each key has a
 * keypad twin. LEFT or '4' and RIGHT or '6' start a move from idle. UP or '2' and DOWN or '8' walk
 * from idle, or step by velocityX while moving.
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
                    if (player.substate == player.slotI)
                    {
                        this.changeAction(player, player.slotJ);
                        player.substate = player.slotJ;
                        player.facing = 2;
                        return;
                    }

                    if (player.substate == player.slotK)
                    {
                        player.x += player.velocityX;
                        player.cooldown += player.velocityX;
                        player.maxHitpoints += player.velocityX;
                    }
                }
            }
            else if (player.substate == player.slotI)
            {
                this.changeAction(player, player.slotJ);
                player.substate = player.slotJ;
                player.facing = 1;
                return;
            }
            else if (player.substate == player.slotK)
            {
                player.x -= player.velocityX;
                player.cooldown -= player.velocityX;
                player.maxHitpoints -= player.velocityX;
                return;
            }
        }
        else if (player.substate == player.slotI)
        {
            // timer shifts by velocityY only when the side flips from animFrame 3 to 4. For
            // example, velocityY 5 takes timer 20 to 15.
            if (player.animFrame == 3)
            {
                player.timer -= player.velocityY;
            }

            player.facing = 4;
            player.animFrame = 4;
            this.startMove(player);
            return;
        }
    }
    else if (player.substate == player.slotI)
    {
        // Mirror case: a flip from animFrame 4 to 3 adds velocityY.
        if (player.animFrame == 4)
        {
            player.timer += player.velocityY;
        }

        player.facing = 3;
        player.animFrame = 3;
        this.startMove(player);
        return;
    }
}

/**
 * The key code and its game action are stored first, because every handler reads these fields
 * rather than its argument.
 */
public final void onEvent(int keyCode)
{
    this.lastKeyCode = keyCode;
    this.lastGameAction = ((Canvas)game).getGameAction(keyCode);

    switch (this.phase)
    {
        case 102:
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

        case 110:
            this.queueIntroInput();
            return;

        case 111:
            this.queueOutroInput();
            break;

        case 123:
            this.handleMovePress();
            return;
        default:
            break;
    }
}

public final void onTick(int keyCode)
{
    this.lastKeyCode = keyCode;
    this.lastGameAction = ((Canvas)game).getGameAction(keyCode);

    switch (this.phase)
    {
        case 102:
            this.handleKeyRelease();
            return;

        // Falls through to the default return after resetting.
        case 123:
            this.tryResetPlayer();
        default:
            return;
    }
}

private final void setIdle(Sprite actor)
{
    this.changeAction(actor, actor.slotI);
    actor.substate = actor.slotI;
    actor.delay = 0;
    actor.facing = 0;
    // Computed after changeAction, so it uses the new frame's state. The move steps below shift x,
    // cooldown and maxHitpoints together, which keeps this relation.
    actor.maxHitpoints = actor.cooldown + actor.frame.state;

    if (actor.visible)
    {
        actor.jumping = -1;
    }
}

private final void handleKeyRelease()
{
    if (player.substate == player.slotJ)
    {
        this.setIdle(player);
    }
}

/**
 * An anchorY of -1 marks the first move: the walk action is used once, then anchorY becomes 0 so
 * later calls take slotK.
 */
private final void startMove(Sprite actor)
{
    if (actor.anchorY == -1)
    {
        this.changeAction(actor, actor.slotJ);
        actor.substate = actor.slotJ;
        actor.delay = 0;
        actor.anchorY = 0;
        return;
    }

    this.changeAction(actor, actor.slotK);
    actor.substate = actor.slotK;
    actor.delay = 0;
}

/**
 * Key presses in state 102. They are ignored while controlsLocked is set or player.counter is below 1.
 * The branches follow the same key layout as handleMovePress, plus FIRE or '5' and keys 1, 9, '*'
 * and '#'.
 */
private final void handleKeyPress()
{
	if (this.controlsLocked)
	{
		return;
	}
    if (player.lifetime < 1)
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
                    if (lastGameAction != 8 && lastKeyCode != 53)
                    {
                        if (lastKeyCode == 49)
                        {
                            // Key '1' sets jumping to 127, only when combo is positive and jumping
                            // is not -1.
                            if (this.energyBars > 0 && player.jumping > -1)
                            {
                                player.jumping = 127;
                                return;
                            }
                        }
                        else if (lastKeyCode == 57)
                        {
                            // Key '9' needs combo of at least 8 and consumes the whole combo.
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
                        // FIRE while moving turns into the moving attack. From idle with jumping
                        // -1 it starts the plain attack and sets jumping to 0. When jumping is 0
                        // it advances to 1.
                        if (player.substate == player.slotK)
                        {
                            this.changeAction(player, player.slotL);
                            player.substate = player.slotL;
                            player.delay = 0;
                            return;
                        }

                        if (player.jumping == -1)
                        {
                            if (player.substate == player.slotI)
                            {
                                this.changeAction(player, player.slotM);
                                player.substate = player.slotM;
                                player.delay = 0;
                                player.jumping = 0;
                                return;
                            }
                        }
                        else if (player.jumping < 1)
                        {
                            player.jumping = 1;
                            return;
                        }
                    }
                }
                else if (player.jumping < 1)
                {
                    if (player.substate == player.slotI)
                    {
                        this.changeAction(player, player.slotJ);
                        player.substate = player.slotJ;
                        player.facing = 2;
                        return;
                    }

                    if (player.substate == player.slotK)
                    {
                        player.x += player.velocityX;
                        player.cooldown += player.velocityX;
                        player.maxHitpoints += player.velocityX;
                        return;
                    }
                }
                else
                {
                    if (player.jumping == 1)
                    {
                        player.jumping = 4;
                        return;
                    }

                    if (player.jumping < 6)
                    {
                        player.jumping = 6;
                        return;
                    }
                }
            }
            else if (player.substate == player.slotI)
            {
                this.changeAction(player, player.slotJ);
                player.substate = player.slotJ;
                player.facing = 1;
                return;
            }
            else if (player.substate == player.slotK)
            {
                player.x -= player.velocityX;
                player.cooldown -= player.velocityX;
                player.maxHitpoints -= player.velocityX;
                return;
            }
        }
        else if (player.substate == player.slotI)
        {
            if (player.animFrame == 3)
            {
                player.timer -= player.velocityY;
            }

            player.facing = 4;
            player.animFrame = 4;
            this.startMove(player);
            return;
        }
    }
    else if (player.substate == player.slotI)
    {
        if (player.animFrame == 4)
        {
            player.timer += player.velocityY;
        }

        player.facing = 3;
        player.animFrame = 3;
        this.startMove(player);
        return;
    }
}

/**
 * Clears the paired arrays with one loop each. This relies on walkImages matching idleImages,
 * hurtImages matching attackImages, and attackAnims matching idleAnims in length, as the loaders
 * allocate them.
 */
public final void releaseAll()
{
    int length = player.idleImages.length;

    for (int i = 0; i < length; ++i)
    {
        player.idleImages[i] = null;
        player.walkImages[i] = null;
    }

    length = player.attackImages.length;

    for (int i = 0; i < length; ++i)
    {
        player.attackImages[i] = null;
        player.hurtImages[i] = null;
    }

    length = player.idleAnims.length;

    for (int i = 0; i < length; ++i)
    {
        player.idleAnims[i] = null;
        player.attackAnims[i] = null;
    }

    player.reset();
    this.releaseEnemyImages();
    this.releaseStageBackground();
    this.releaseWaves();
    this.goMarkImage = null;
    this.hitSparkImage = null;
    this.lifePotionImage = null;
    this.energyPotionImage = null;
    System.gc();
}

private final void releaseStageBackground()
{
    this.stageBackground = null;
    System.gc();
}

/**
 * Arrays may be shared between enemies of the same index, so nulling an entry clears it for every
 * sharer. Walk, hurt and attackAnims arrays may be null and are checked. idleImages and
 * attackImages are expected for each of the first enemyCount enemies.
 */
private final void releaseEnemyImages()
{
    int enemy;

    for (enemy = 0; enemy < this.enemyCount; ++enemy)
    {
        int i;

        for (i = 0; i < this.enemies[enemy].idleImages.length; ++i)
        {
            this.enemies[enemy].idleImages[i] = null;

            if (this.enemies[enemy].walkImages != null)
            {
                this.enemies[enemy].walkImages[i] = null;
            }
        }

        for (i = 0; i < this.enemies[enemy].attackImages.length; ++i)
        {
            this.enemies[enemy].attackImages[i] = null;

            if (this.enemies[enemy].hurtImages != null)
            {
                this.enemies[enemy].hurtImages[i] = null;
            }
        }

        if (this.enemies[enemy].idleAnims != null)
        {
            for (i = 0; i < this.enemies[enemy].idleAnims.length; ++i)
            {
                this.enemies[enemy].idleAnims[i] = null;

                if (this.enemies[enemy].attackAnims != null)
                {
                    this.enemies[enemy].attackAnims[i] = null;
                }
            }
        }

        this.enemies[enemy].reset();
    }

    System.gc();
}

/**
 * Empties every slot but keeps the array and its length.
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
 * Every image in a folder, plain or "reverse", is read from one pack named after the first path
 * segment. For example, "enemy/reverse/" reads "/img/enemy.res". The path must contain '/'. Paths
 * containing "reverse" reuse the same packed entry and apply transform 2 before encoding.
 */
private final Image loadReversibleImage(String path, String filename) throws IOException
{
    StringBuffer resName = new StringBuffer();
    Image image = null;
    ByteArrayInputStream bis = null;
    DataInputStream dis = null;
    PngImage png = null;
    boolean reversed = path.indexOf("reverse") != -1;
    System.gc();
    this.pathBuffer.delete(0, this.pathBuffer.length());
    this.pathBuffer.append(filename);
    this.pathBuffer.append(".bin");

    // The pack file is named after the first folder of the path
    int slashIndex = path.indexOf("/");
    resName.append("/img/");
    resName.append(path.substring(0, slashIndex));
    resName.append(".res");

    byte[] rawpng = readPackedEntry(resName.toString(), this.pathBuffer.toString());
    bis = new ByteArrayInputStream(rawpng);
    dis = new DataInputStream(bis);
    png = new PngImage(dis, 0L);

    if (reversed)
    {
    	png.applyTransform(2);
    }

    rawpng = png.toPng();
    image = Image.createImage(rawpng, 0, rawpng.length);
    return image;
}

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
        if (this.enemies[i].index == actor.index)
        {
            actor.idleImages = this.enemies[i].idleImages;
            actor.walkImages = this.enemies[i].walkImages;
            break;
        }
    }

    if (actor.idleImages == null)
    {
        int frameCount = this.enemyImageCounts[actor.index - 4];
        actor.idleImages = new Image[frameCount];
        actor.walkImages = new Image[frameCount];

        for (int frame = 0; frame < frameCount; ++frame)
        {
            actor.idleImages[frame] = this.loadReversibleImage("enemy/", this.enemyNames[actor.startFrame + frame]);

            // Indices 4, 5, 12 and 13 load no reverse images. Their walk entries are the same
            // Image objects as the idle ones.
            if (actor.index != 4 && actor.index != 5 && actor.index != 12 && actor.index != 13)
            {
                actor.walkImages[frame] = this.loadReversibleImage("enemy/reverse/", this.enemyNames[actor.startFrame + frame]);
            }
            else
            {
                actor.walkImages[frame] = actor.idleImages[frame];
            }
        }
    }
}

/**
 * Reads actor.idleImages, so loadEnemyImages must run first.
 */
private final void loadEnemySprites(Sprite actor) throws Exception
{
    int i;

    for (i = 0; i < this.enemyCount; ++i)
    {
        if (this.enemies[i].index == actor.index)
        {
            actor.attackImages = this.enemies[i].attackImages;
            actor.hurtImages = this.enemies[i].hurtImages;
            break;
        }
    }

    if (actor.attackImages == null)
    {
        // Marks the overlay images that the animations refer to
        int[] used = new int[this.enemyOverlayNames.length];

        for (i = 0; i < actor.idleAnims.length; ++i)
        {
            for (int item = 0; item < actor.idleAnims[i].count; ++item)
            {
                if (actor.idleAnims[i].units[item].visible)
                {
                    for (int layer = 0; layer < actor.idleAnims[i].units[item].layer; ++layer)
                    {
                        int imageIndex = actor.idleAnims[i].units[item].data[layer];
                        used[imageIndex] = 1;
                    }
                }
            }
        }

        i = used.length;
        actor.attackImages = new Image[i];
        actor.hurtImages = new Image[i];

        for (i = 0; i < used.length; ++i)
        {
            if (used[i] == 1)
            {
                actor.attackImages[i] = this.loadReversibleImage("enemy/", this.enemyOverlayNames[i]);

                // Overlay indices 0, 5 to 7, 11 and 14 to 18 reuse the unreversed image in place
                // of a reverse one.
                if (i != 0 && (i <= 4 || i >= 8) && i != 11 && (i <= 13 || i >= 19))
                {
                    actor.hurtImages[i] = this.loadReversibleImage("enemy/reverse/", this.enemyOverlayNames[i]);
                }
                else
                {
                    actor.hurtImages[i] = actor.attackImages[i];
                }
            }
        }

        used = null;
    }

    i = actor.idleImages.length;
    actor.hitX = new int[i];
    actor.hitY = new int[i];

    // Slots left null keep width and height 0.
    for (i = 0; i < actor.idleImages.length; ++i)
    {
        if (actor.idleImages[i] != null)
        {
            actor.hitX[i] = actor.idleImages[i].getWidth();
            actor.hitY[i] = actor.idleImages[i].getHeight();
        }
    }

    i = actor.attackImages.length;
    actor.boxX = new int[i];
    actor.boxY = new int[i];

    for (i = 0; i < actor.attackImages.length; ++i)
    {
        if (actor.attackImages[i] != null)
        {
            actor.boxX[i] = actor.attackImages[i].getWidth();
            actor.boxY[i] = actor.attackImages[i].getHeight();
        }
    }
}

/**
 * Handles types 0 to 3. Every slot is filled, so the size loops below expect no null entries.
 */
private final void loadSpritesByType(Sprite actor) throws Exception
{
    int count;

    switch (actor.index)
    {
        case 0:
            count = this.ffMrfNames.length;
            actor.idleImages = new Image[count];
            actor.walkImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.idleImages[i] = this.loadReversibleImage("mrf/", this.ffMrfNames[i]);
                actor.walkImages[i] = this.loadReversibleImage("mrf/reverse/", this.ffMrfNames[i]);
            }

            count = this.ffMrfEffectNames.length;
            actor.attackImages = new Image[count];
            actor.hurtImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.attackImages[i] = this.loadReversibleImage("mrf/", this.ffMrfEffectNames[i]);
                actor.hurtImages[i] = this.loadReversibleImage("mrf/reverse/", this.ffMrfEffectNames[i]);
            }

            break;

        case 1:
            count = this.ffIwNames.length;
            actor.idleImages = new Image[count];
            actor.walkImages = new Image[count];

            try
            {
                for (int i = 0; i < count; ++i)
                {
                    actor.idleImages[i] = this.loadReversibleImage("iw/", this.ffIwNames[i]);
                    actor.walkImages[i] = this.loadReversibleImage("iw/reverse/", this.ffIwNames[i]);
                }

                count = this.ffIwEffectNames.length;
                actor.attackImages = new Image[count];
                actor.hurtImages = new Image[count];

                for (int i = 0; i < count; ++i)
                {
                    actor.attackImages[i] = this.loadReversibleImage("iw/", this.ffIwEffectNames[i]);
                    actor.hurtImages[i] = this.loadReversibleImage("iw/reverse/", this.ffIwEffectNames[i]);
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }

            break;

        case 2:
            count = this.ffHtNames.length;
            actor.idleImages = new Image[count];
            actor.walkImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.idleImages[i] = this.loadReversibleImage("ht/", this.ffHtNames[i]);
                actor.walkImages[i] = this.loadReversibleImage("ht/reverse/", this.ffHtNames[i]);
            }

            count = this.ffExplosionNames.length;
            actor.attackImages = new Image[count];
            actor.hurtImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.attackImages[i] = this.loadReversibleImage("ht/", this.ffExplosionNames[i]);
                // This type has no reverse effect images; hurt entries alias the attack ones.
                actor.hurtImages[i] = actor.attackImages[i];
            }

            break;

        case 3:
            count = this.ffThNames.length;
            actor.idleImages = new Image[count];
            actor.walkImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.idleImages[i] = this.loadReversibleImage("thing/", this.ffThNames[i]);
                actor.walkImages[i] = this.loadReversibleImage("thing/reverse/", this.ffThNames[i]);
            }

            count = this.ffThEffectNames.length;
            actor.attackImages = new Image[count];
            actor.hurtImages = new Image[count];

            for (int i = 0; i < count; ++i)
            {
                actor.attackImages[i] = this.loadReversibleImage("thing/", this.ffThEffectNames[i]);
                actor.hurtImages[i] = this.loadReversibleImage("thing/reverse/", this.ffThEffectNames[i]);
            }
    }

    count = actor.idleImages.length;
    actor.hitX = new int[count];
    actor.hitY = new int[count];

    for (count = 0; count < actor.idleImages.length; ++count)
    {
        actor.hitX[count] = actor.idleImages[count].getWidth();
        actor.hitY[count] = actor.idleImages[count].getHeight();
    }

    count = actor.attackImages.length;
    actor.boxX = new int[count];
    actor.boxY = new int[count];

    for (count = 0; count < actor.attackImages.length; ++count)
    {
        actor.boxX[count] = actor.attackImages[count].getWidth();
        actor.boxY[count] = actor.attackImages[count].getHeight();
    }
}

/**
 * Per-frame work chosen by phase. Exceptions are printed and swallowed, so the caller never
 * sees them.
 */
public final void onComplete()
{
    try
    {
        switch (this.phase)
        {
            case 98:
                this.drawLoadingScreen();
                this.startLoading();
                break;

            case 99:
                this.loadStep();
                break;

            case 100:
                this.drawScrolledScene();
                this.startSlide();
                break;

            case 101:
                this.drawStageTransition();
                break;

            case 102:
                if (pauseShown)
                {
                    this.drawPause();
                }
                else
                {
                    this.drawScene();
                }

                break;

            case 103:
                this.drawFadeOut();
                break;

            case 104:
                this.drawStageEnd();
                break;

            case 110:
                this.drawIntroDialogue();
                break;

            case 111:
                this.drawOutroDialogue();
                break;

            case 120:
                this.runSetupStep();
                break;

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
 * Looks up one entry in a pack resource and returns its bytes. The pack starts with index records:
 * the name bytes, a '-' terminator, then two big-endian ints for offset and size. Scanning stops
 * at the first record whose name matches. On any exception the current value of data is returned,
 * which is null if the failure came before the entry was found, for example when the name is
 * absent and the stream runs out.
 */
public static final byte[] readPackedEntry(String packPath, String entryName)
{
    int offset = -1;
    int size = -1;
    int position = 0;
    byte[] data = null;

    // Index names are stored without the ".bin" suffix, so "x.bin" and "x" find the same entry.
    if (entryName.endsWith(".bin"))
    {
        entryName = entryName.substring(0, entryName.length() - 4);
    }

    try
    {
        // The resource is resolved through String's class, so packPath must be an absolute
        // resource path starting with '/'.
        InputStream in = packPath.getClass().getResourceAsStream(packPath);
        DataInputStream stream = new DataInputStream(in);

        // Each index entry is a name ended by '-', then its offset and size
        while (size == -1)
        {
            String name = "";
            byte value = stream.readByte();
            ++position;

            // 45 is '-', the end of a name. Each byte becomes one char, so only single-byte names
            // can match.
            while (value != 45)
            {
                name = new StringBuffer(String.valueOf(name)).append((char)value).toString();
                value = stream.readByte();
                ++position;
            }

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

            // position counts every byte read so far. The name and terminator were counted in the
            // loop above; this adds the two ints.
            position += 8;
        }

        data = new byte[size];
        // The offset is measured from the start of the pack. For example, after one record named
        // "ab" position is 2 + 1 + 8 = 11, so an offset of 40 skips 29 more bytes.
        long remaining = offset - position;

        // skip may skip fewer bytes than asked, so it repeats until the whole gap is consumed.
        while ((remaining -= stream.skip(remaining)) != 0L)
        {
        }

        stream.readFully(data);
        stream.close();
    }
    catch (Exception exception)
    {
        ;
    }

    return data;
}

public final void paintHud()
{
	// The clip is limited to the HUD strip, borderHeight + 1 pixels tall from screenHeight, while the
	// bars are drawn.
	this.graphics.setClip(0, this.screenHeight, this.screenWidth, this.borderHeight + 1);
	this.drawStatusBars();
	this.graphics.setClip(0, 0, 1000, 1000);
	// For example, borderHeight 20 puts the icon at x = cameraX + 32 and y = 208, and the text at x =
	// cameraX + 97 and y = 208.
	int left = this.cameraX + 2;
	int top = 2 * this.borderHeight + 2;
	this.graphics.setColor(0xffffff);
	this.graphics.drawImage(GameCanvas.battleScene.getCurrentImage(), left + 10 + 20, top + 146 + 20, 20);
	this.graphics.setColor(0xffffff);
	this.graphics.drawString(GameCanvas.battleScene.getCurrentName(), left + 40 + 30 + 10 + 15, top + 166, 20);
}
}
