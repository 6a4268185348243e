package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen-level state machine: dragState holds the current phase, and each private step method sets
 * the next phase code.
 */
public final class GameScreen implements Callback
{
    /**
     * Phase codes are assigned to the byte field dragState, so every code, including the literals
     * 101 and 123 used below, must stay within -128..127.
     */
    private static final int RUNNING = 98;

    private static final int CLEANUP = 99;

    private static final int STATE_PAUSED = 102;

    private static final int SUBSTATE_RUNNING = 103;

    private static final int SUBSTATE_STOPPING = 104;

    private static final int SUBSTATE_INTRO = 110;

    private static final int SUBSTATE_INTRO_DELAY = 111;

    private static final int SUBSTATE_RESET_SCROLL = 120;

    private String[] characterNames = { "\u7eff\u9f99", "\u675c\u59c6\u535a\u58eb", "\u8150\u8680\u4e4b\u738b", "\u6bc1\u706d\u8005",
            "\u675c\u59c6\u535a\u58eb" };

    private String[] bossNames = { "\u795e\u5947\u5148\u751f", "\u9690\u8eab\u5973\u4fa0", "\u9739\u96f3\u706b",
            "\u5ca9\u77f3\u5de8\u4eba" };

    private String[] stageNames = { "\u7b2c\u4e00\u5173  \u57ce\u5e02", "\u7b2c\u4e00\u5173  \u4e1b\u6797",
            "\u7b2c\u4e8c\u5173  \u5730\u4e0b", "\u7b2c\u4e09\u5173  \u592a\u7a7a\u8239",
            "\u7b2c\u56db\u5173  \u5de5\u5382", "\u65e0\u9650\u6a21\u5f0f" };

    private Graphics graphics;

    private int clipWidth;

    private int screenHeight;

    public static GameCanvas game;

    /**
     * Indexed by difficulty in updateAttackFrame for any difficulty other than 4 and 5, so it
     * needs one entry for each difficulty 0..3.
     */
    private byte[] idleFrames = { 4, 6, 2, 6 };

    /**
     * Used only at difficulty 4 and indexed by the 0..3 slot that updateAttackFrame derives from
     * enemies[0].index, so it must keep at least four entries.
     */
    private byte[] animSpeeds = { 2, 2, 3, 6 };

    /**
     * Same 0..3 slot indexing as animSpeeds, but used only at difficulty 5.
     */
    private byte[] attackCooldownFrames = { 2, 2, 2, 4 };

    private int closeTimer;

    private int endOffset;

    private int cooldown;

    private int delay;

    private int bottomY;

    private int attackFrame;

    private int lastSpawn;

    private int gapCount;

    private boolean specialMode;

    private int kills;

    public int gameState;

    public Sprite player;

    private Sprite[] enemies;

    private int arenaLeft;

    private int arenaWidth;

    private String[] levelTexturePaths = { "/mrf_lgt.cif", "/iw_lgt.cif", "/ht_lgt.cif", "/thing_lgt.cif", "",
            "/bomb.cif", "/en_01.cif", "/en_02.cif", "/en_03.cif", "/en_04.cif", "/en_05.cif", "/en_06.cif", "/en_07.cif", "/en_08.cif",
            "/en_09.cif" };

    private int[] drawKeys;

    private int[] drawOrder;

    private Image ghostImage;

    private Image shadowImage;

    private int hudHeight;

    private int attackTimer;

    public int frameCount;

    private byte[][] frameTableA;

    private byte[][] atkFrames;

    private byte[][] defFrames;

    private Group[] effects;

    private int currentSet;

    private byte[][] mapLayer;

    public boolean gameOver;

    private int levelIndex;

    private boolean attackOver;

    private int statBonus;

    private LevelLoader loader;

    private boolean aiControlled;

    private Image hitIcon;

    private Image bannerImage;

    private Image iconImage;

    private Image frameImage;

    private byte comboTimer;

    private String comboText;

    private Image imageE;

    private Image bannerImage2;

    private int attackCount;

    private int slideTimer;

    private int slideStep;

    private int hitCount2;

    private int rowIndex;

    private int bossPhase;

    public byte difficulty;

    private int cameraX;

    private int countdownTicks;

    private int[] attackSlots;

    private boolean flagA;

    private boolean fightStarted;

    private int experience;

    public boolean gameOver2;

    public static boolean debugMode;

    private boolean battleOver;

    private boolean endFlag;

    private int focusedEnemy;

    private int attackPower;

    private boolean edgeBounce;

    private String bossName;

    private String bossTitle;

    private boolean flagF;

    private boolean flagG;

    public SaveSlot hud;

    public int playerX;

    public int playerY;

    public int bestTime;

    public String label;

    public int bonusPoints;

    public int score;

    private int chargeTicks;

    private int chargeOffset;

    private int hitCount;

    private boolean blockFlag;

    private boolean flagI;

    private boolean allowBackward;

    private byte blinkCounter;

    public byte combo;

    private int[][] attackRange;

    private byte[][] animTableA;

    private byte[][] animTableB;

    private boolean flagK;

    private Random random;

    private boolean attackHit;

    private boolean countered;

    private boolean comboReset;

    private boolean flagO;

    private boolean attackQueued;

    private boolean flagQ;

    private int lastKeyCode;

    private int lastGameAction;

    private boolean flagR;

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

    private Image bufferImage;

    private int[] bonusTable;

    private byte dragState;

    /**
     * 20 equals Graphics.TOP | Graphics.LEFT (16 | 4), the usual MIDP anchor for text and images.
     */
    public static int anchor = 20;

    public GameScreen(GameCanvas canvas)
    {
        // In this table and the two below, every row sums to 10 (for example 5+1+2+2). The first
        // column never rises and the third never falls from row to row.
        this.frameTableA = new byte[][]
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
        this.atkFrames = new byte[][] 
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
        this.defFrames = new byte[][] 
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
        this.currentSet = 0;

        // Eleven rows of three values, matching the eleven entries of bonusTable.
        this.mapLayer = new byte[][] 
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

        this.attackSlots = new int[]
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

        this.animTableA = new byte[][]
        {
            new byte[] { 0, 1, 1, 1, 5 }, 
            new byte[] { 1, 1, 5, 6 }, 
            new byte[] { 1, 1, 5, 0, 6, 6 }, 
            new byte[] { 0, 6, 0, 1 }, 
            new byte[] { 0, 0, 6, 5, 5, 0 }
        };
         this.animTableB = new byte[][] 
         {
            new byte[] { 0, 0, 4, 1, 1, 3, 3, 2, 4 }, 
            new byte[] { 0, 0, 4, 3, 4, 3, 3, 3, 4 },
            new byte[] { 0, 0, 4, 1, 1, 3, 3, 3, 4 }, 
            new byte[] { 0, 1, 4, 1, 1, 2, 4, 3, 4 }
         };
        this.flagK = false;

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
        this.bonusTable = new int[] { 1, 1, 5, 6, 6, 5, 6, 5, 1, 2, 2 };
        game = canvas;
        // Width and height are copied once here, so a later change to the canvas size is not
        // picked up.
        this.clipWidth = canvas.width;
        this.screenHeight = canvas.height;
        gameOver2 = true;
        this.flagR = false;
        // This is the canvas's off-screen Graphics. The translate calls in this class move its
        // origin for everything else that draws through it.
        this.graphics = canvas.bufferGraphics;
        this.random = new Random();
    }

    // Advances the intro frame; once the stage's frame count is reached the intro pauses.
    private final void updateAttackFrame()
    {
        // Maps enemies[0].index to a table slot: 0 goes to 0, 2 to 1, 3 to 2, and any other value,
        // including 1, goes to 3.
        int n = 0;
        // The counter is incremented before the comparison, so after a reset to 0 the first call
        // checks 1. For example, difficulty 4 with enemy index 3 gives slot 2 and animSpeeds[2] =
        // 3, so the pause comes on the third call.
        ++this.attackFrame;
        // These are reset on every call, whether or not the limit is reached.
        this.bottomY = 5;
        this.lastSpawn = 0;
        this.attackQueued = false;
        if (this.difficulty == 4)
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
            // The test is ==, so if attackFrame ever starts above the limit, the pause is never
            // reached and lookupText keeps receiving larger indexes.
            if (this.attackFrame == this.animSpeeds[n])
            {
                this.dragState = STATE_PAUSED;
                
                GameScreen.this.edgeBounce = false;
                GameScreen.this.attackOver = true;
                GameScreen.this.endFlag = (GameScreen.this.enemies[0].index == 0);
            }
            else
            {
                    GameScreen.this.lookupText( GameScreen.this.attackFrame);
            }
        }
        else if (this.difficulty == 5)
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
            if ( GameScreen.this.attackFrame == this.attackCooldownFrames[n])
            {
                this.dragState = STATE_PAUSED;
                GameScreen.this.edgeBounce = false;
                GameScreen.this.attackOver = true;
                GameScreen.this.endFlag = (GameScreen.this.enemies[0].index == 0);
            }
            else
            {
                this.lookupText( GameScreen.this.attackFrame);
            }
        }
        else if ( GameScreen.this.attackFrame == this.idleFrames[this.difficulty])
        {
            this.dragState = STATE_PAUSED;
            GameScreen.this.edgeBounce = false;
            GameScreen.this.attackOver = true;
            if (this.enemies[0].index == 0)
            {
                this.endFlag = false;
            }
            else
            {
                this.endFlag = true;
            }
        
        }
        else
        {
            
            lookupText( GameScreen.this.attackFrame);
        
        }
    
    }

    private final void resetTarget()
    {
        this.dragState = SUBSTATE_STOPPING;
        closeTimer = -1;
    }

    public final void nextStage()
    {
        // The battle is reset before the stage images and effects are released. Objects are
        // dropped and System.gc is requested before difficulty advances and the next stage loads.
        resetBattle( true);
        
        releaseEnemyImages();
        releaseStageImage();
        releaseEffects();
        // Not capped here. Values above 5 reach the idleFrames lookup in updateAttackFrame, and a
        // byte wraps after 127.
        this.difficulty++;
        this.currentSet = 0;
        this.aiControlled = false;
        System.gc();
        // Cancels both accumulated offsets, because startSlide and resetScroll leave the shared
        // Graphics translated.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        setStateRunning();
    }

    private final void resetTimer()
    {
        endOffset = 0;
        this.dragState = SUBSTATE_RUNNING;
    
    }

    private final void beginStageIntro()
    {
        levelIndex = 0;
        // Sets a raw phase code that has no named constant.
        this.dragState = 123;
        if (GameScreen.this.player.substate == (GameScreen.this.player.slotJ))
        {
            GameScreen.this.beginIdle(GameScreen.this.player);
        }
    
    }

    private final void showDialogue()
    {
     GameScreen. this.bottomY = 0;
        attackFrame = 0;
        lastSpawn = 0;
        this.attackQueued = false;
        // This is set before the branch below, so the call to beginStageIntro at difficulty 4 can
        // override it with 123.
        this.dragState = SUBSTATE_INTRO_DELAY;
        // If no case matches, bossName keeps whatever value it already held.
        if (specialMode)
        {
            switch (enemies[0].index)
            {
            case 0:
                bossName = "\u55f7\u55f7\u55f7......";
                break;
            case 1:
                bossName = "\u5514\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\uff01\u504f\u89c1\u7684\u5bb6\u4f19\u4eec\uff01";
                break;
            case 2:
                bossName = "\u55f7\u55f7\u55f7......";
                break;
            case 3:
                bossName = "\u6211\u7684\u88c5\u7f6e\u73b0\u5728\u51fa\u4e86\u70b9\u95ee\u9898\u3002\u4eca\u5929\u6211\u5148\u8d70\u4e86\uff0c\u4e0b\u6b21\u4f60\u4e0d\u4f1a\u8fd9\u4e48\u8d70\u8fd0\u4e86\uff01";
                break;
            }
        
        }
        else if (difficulty == 4)
        {
            if (enemies[0].index == 4)
            {
                bossName = "\u5514\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\u54c8\uff01\u72c2\u5984\u7684\u5bb6\u4f19\u4eec\uff0c\u4f60\u4eec\u8d62\u4e0d\u4e86\u6211\u7684\u3002\u5bfc\u5f39\u5c06\u6467\u6bc1\u4f60\u4eec\u7684\u57ce\u5e02\u3002\u867d\u7136\u4e4b\u524d\u6211\u5c06\u4eb2\u624b\u6467\u6bc1\u4f60\u4eec\uff01";
            }
            else
            {
            
                beginStageIntro();
            }
        }
        else
        {
            switch (difficulty)
            {
            case 1:
                bossName = "\u6211\u7684\u88c5\u7f6e\u73b0\u5728\u51fa\u4e86\u70b9\u95ee\u9898\u3002\u4eca\u5929\u6211\u5148\u8d70\u4e86\uff0c\u4e0b\u6b21\u4f60\u4e0d\u4f1a\u8fd9\u4e48\u8d70\u8fd0\u4e86\uff01";
                break;
            case 2:
                bossName = "\u55f7\u55f7\u55f7......";
                break;
            case 3:
                bossName = "\u4e0d\u8981\u8ba4\u4e3a\u8fd9\u4e48\u8f7b\u6613\u5c31\u80fd\u591f\u6253\u5012\u6211\uff01\u6211\u4f1a\u53d8\u5f97\u66f4\u52a0\u5f3a\u5927\uff01\u540e\u4f1a\u6709\u671f\u3002";
                break;
            }
        
        }
    
    }


    private final void startLevel()
    {
        beginIdle(GameScreen.this.player);
        // Enemy index 0 makes the arena exactly one screen wide, so the later scroll offset
        // arenaWidth - clipWidth becomes 0.
        if (this.enemies[0].index == 0)
        {
            arenaWidth = clipWidth;
        }
        this.bottomY = 0;
        GameScreen.this.attackFrame = 0;
        GameScreen.this.lastSpawn = 0;
        GameScreen.this.attackQueued = false;
        // The script key combines stage and enemy. For example, difficulty 4 with enemy index 2
        // gives 42. Plain difficulty keys stay below 10, so they cannot collide with combined keys
        // while difficulty is 1..9.
        if ( GameScreen.this.specialMode)
        {
           loadBossScript(this.difficulty * 10 + enemies[0].index);
        }
        else if (this.difficulty == 4)
        {
            loadBossScript(this.difficulty * 10 + enemies[0].index);
        }
        else
        {
            this.loadBossScript(this.difficulty);
        }
        lookupText(attackFrame);
        // Cleared again after lookupText, so the flag is always false on entering SUBSTATE_INTRO.
        attackQueued = false;
       GameScreen. this.dragState = SUBSTATE_INTRO;
    }

    private final void resetHealth()
    {
        gapCount = 0;
        dragState = CLEANUP;
    }

    public final void setStateRunning()
    {
        dragState = RUNNING;
    }

    private final void startSlide()
    {
        slideTimer = 0;
        dragState = 101;
        // Graphics.translate adds to the current origin and this method does not reset it first,
        // so the shift stacks on any existing x offset.
        graphics.translate(arenaWidth - clipWidth, 0);
        // Integer division truncates toward zero. For example, an arena of 400 on a 176-wide clip
        // gives an offset of 224 and a step of -22, so ten steps cover 220 and leave 4 pixels.
        // When arenaWidth equals clipWidth the step is 0.
        slideStep = (int) ((arenaWidth - clipWidth) / -10);
    }

    private final void resetScroll()
    {
        this.kills = 0;
        // The first translate cancels the current x origin while keeping y, so the second one
        // lands on the absolute offset arenaWidth - clipWidth whatever shift came before.
        GameScreen.this.graphics.translate(-GameScreen.this.graphics.getTranslateX(), 0);
        GameScreen.this.graphics.translate(GameScreen.this.arenaWidth - clipWidth, 0);
        battleOver = false;
        this.dragState = SUBSTATE_RESET_SCROLL;
    
    }
}
