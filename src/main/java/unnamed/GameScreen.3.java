package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗界面：首领与敌人波次的初始化、升级提示、关卡结束与淡出画面。
 */
public final class GameScreen implements Callback {
    private String[] characterNames = {"绿龙", "杜姆博士", "腐蚀之王", "毁灭者", "杜姆博士"};
    private String[] bossNames = {"神奇先生", "隐身女侠", "霹雳火", "岩石巨人"};

    private Graphics g;

    /** 屏幕宽度 */
    private int w;

    /** 屏幕高度 */
    private int h;

    /** 游戏画布实例 */
    public static GameCanvas game;

    private byte[] _stateData = {2, 2, 3, 6};

    /** 关卡结束画面的延迟退出计时器 */
    private int exitTimer;

    /** 淡出画面的进度 */
    private int fadeStep;
    private int frameCounter;

    /** 地面的纵坐标 */
    private int groundY;
    private int scrollOffset;
    private int shakeTimer;
    private boolean storyMode;
    private int comboTimer;
    public int score;
    public Sprite player;

    /** 敌人精灵数组，首领关中第一个元素为首领 */
    private Sprite[] enemies;
    private int enemyCount;
    private int killCount;
    private int[] lanes;

    /** 绘制顺序，0 表示玩家 */
    private int[] drawOrder;
    private Image backgroundImage;
    private Image foregroundImage;
    private int layoutY;
    private int menuIndex;
    public int money;
    private byte[][] lightAiTables;
    private byte[][] mediumAiTables;
    private byte[][] heavyAiTables;
    private Group[] waves;
    private int waveIndex;

    /** 各类敌人的基础属性 */
    private byte[][] baseStats;
    public boolean victory;

    /** 首领退场的步骤计数 */
    private int exitStep;
    private boolean paused;
    private int pauseTimer;
    private LevelLoader loader;
    private boolean soundOn;
    private Image hudImage;
    private Image barImage;
    private Image iconImage;
    private byte dialogIndex;
    private String dialogText;
    private Image portraitImage;
    private int dialogTimer;
    private int bossPhase;
    public byte stageNumber;
    private int originX;
    private boolean dialogShown;
    public boolean running;
    public static boolean debugMode;
    private boolean bossDefeated;
    private boolean bossAlert;
    private int focusIndex;
    private int focusTimer;
    private String titleText;
    private String messageText;
    private boolean messageShown;
    public PlayerRecord record;
    public int experience;
    public int bonus;
    public String resultText;
    public int highScore;
    public int lastScore;

    /** 升级提示动画的帧号，-1 表示不显示 */
    private int levelUpFrame;
    private int levelUpOffset;
    private int levelUpCount;
    private boolean levelUpPending;
    private boolean levelUpShown;
    private boolean levelUpActive;
    private byte levelUpState;
    public byte difficulty;
    private Random random;

    /** 各类敌人的图片数量，用于计算帧图片的偏移 */
    private int[] imageCounts;
    public static int textSize = 20;

    /**
     * Sets up the boss in slot 0 from the previous wave's bossType. Any failure during setup, such
     * as a missing image or file, ends the method silently and leaves the boss only partly set up.
     */
    private final void initBoss() {
        bossPhase = 0;
        enemyCount = 1;
        // The array is created only when absent. A longer array from an earlier wave is kept, and
        // enemyCount = 1 limits use to slot 0.
        if (enemies == null) {
            enemies = new Sprite[enemyCount];
        }
        try {
            // bossType values 1 to 4 map to kinds 0 to 3. Any other value leaves kind at -1, which
            // no branch below handles.
            int kind = -1;
            if (waves[waveIndex - 1].bossType == 1) {
                kind = 0;
            } else if (waves[waveIndex - 1].bossType == 2) {
                kind = 1;
            } else if (waves[waveIndex - 1].bossType == 3) {
                kind = 2;
            } else if (waves[waveIndex - 1].bossType == 4) {
                kind = 3;
            }
            // Kind 4 is the stage 4 form of kind 1. It shares kind 1's stats, levels and assets in
            // every switch below.
            if (kind == 1 && stageNumber == 4) {
                kind = 4;
            }
            bossAlert = false;
            focusIndex = -1;
            focusTimer = 0;
            if (enemies[0] == null) {
                enemies[0] = new Sprite(kind);
            } else {
                enemies[0].reset();
                enemies[0].kind = kind;
            }
            // Every boss starts with stamina above the cap of 20 used by raiseStats, so levelling
            // raises only power and guard.
            switch (enemies[0].kind) {
                case 0:
                    enemies[0].stamina = 30;
                    enemies[0].power = 5;
                    enemies[0].guard = 5;
                    break;
                case 1:
                case 4:
                    enemies[0].stamina = 24;
                    enemies[0].power = 5;
                    enemies[0].guard = 5;
                    break;
                case 2:
                    enemies[0].stamina = 40;
                    enemies[0].power = 4;
                    enemies[0].guard = 4;
                    break;
                case 3:
                    enemies[0].stamina = 24;
                    enemies[0].power = 5;
                    enemies[0].guard = 4;
                    break;
                default:
                    break;
            }
            enemies[0].variant = 0;
            // Hard mode sets level 12 on stages 1 to 3. On stage 4 it sets 14 for kinds 1 and 4
            // and 13 for the rest. Stage 5 is level 9 in either mode.
            switch (stageNumber) {
                case 1:
                    if (!record.hardMode) {
                        enemies[0].level = 4;
                        break;
                    }
                    enemies[0].level = 12;
                    break;
                case 2:
                    if (!record.hardMode) {
                        enemies[0].level = 6;
                        break;
                    }
                    enemies[0].level = 12;
                    break;
                case 3:
                    if (!record.hardMode) {
                        enemies[0].level = 7;
                        break;
                    }
                    enemies[0].level = 12;
                    break;
                case 4:
                    if (!record.hardMode) {
                        switch (enemies[0].kind) {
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
                    if (enemies[0].kind != 1 && enemies[0].kind != 4) {
                        enemies[0].level = 13;
                        break;
                    }
                    enemies[0].level = 14;
                    break;
                case 5:
                    enemies[0].level = 9;
                    break;
                default:
                    break;
            }
            enemies[0].aiMode = 1;
            enemies[0].activated = false;
            // The level must be set before this call, because raiseStats runs level - 1 rounds.
            raiseStats(enemies[0]);
            enemies[0].team = 1;
            if (enemies[0].kind == 0) {
                // Kind 0 enters from the right screen edge. The other kinds start at x = 100.
                enemies[0].x = w;
            } else {
                enemies[0].x = 100;
            }
            enemies[0].baseAltitude = 0;
            enemies[0].altitude = enemies[0].baseAltitude;
            // The boss moves at half the player's speed. For example, a speedX of 6 gives 3.
            enemies[0].speedX = player.speedX >> 1;
            enemies[0].speedY = player.speedY >> 1;
            enemies[0].moveState = 0;
            enemies[0].facing = 4;
            enemies[0].moveSpeed = 2;
            enemies[0].screenX = enemies[0].x;
            enemies[0].screenY = enemies[0].y;
            enemies[0].frame = 0;
            enemies[0].hurt = false;
            // maxHp = 2 * stamina + 2 * level. For kind 0 on stage 1 in normal mode this is 2 * 30
            // + 2 * 4 = 68.
            enemies[0].maxHp = (enemies[0].stamina << 1) + (enemies[0].level << 1);
            enemies[0].hp = enemies[0].maxHp;
            enemies[0].targetIndex = -1;
            enemies[0].imageOffset = 0;
            enemies[0].recoverTime = 5;
            enemies[0].hitStun = 2;
            enemies[0].expReward = 8;
            switch (enemies[0].kind) {
                case 1:
                case 4:
                    {
                        // The three body images are loaded first, because effect slots 9 and 10
                        // reuse images[1] and images[2] instead of loading the same files again.
                        String[] names = {"ff_boss_5-1", "ff_boss_5-2", "ff_boss_5-3"};
                        enemies[0].images = new Image[3];
                        for (int n = 0; n < 3; n++) {
                            enemies[0].images[n] = loadImagePath("boss/", names[n]);
                        }
                        String[] effectNames = {"ff_boss_5a", "ff_boss_5b", "ff_boss_5c", "ff_boss_5d", "ff_boss_5e",
                                "ff_boss_5-hit", "ff_eff_boss_5-at1", "ff_eff_boss_5-at3", "ff_eff_boss_5-hit",
                                "ff_boss_5-2", "ff_boss_5-3"};
                        enemies[0].effectImages = new Image[11];
                        for (int n = 0; n < 11; n++) {
                            if (n == 9) {
                                enemies[0].effectImages[n] = enemies[0].images[1];
                            } else if (n == 10) {
                                enemies[0].effectImages[n] = enemies[0].images[2];
                            } else {
                                enemies[0].effectImages[n] = loadImagePath("boss/", effectNames[n]);
                            }
                        }
                        loader.load("/boss-5_lgt.cif");
                        enemies[0].actions = loader.actions;
                        enemies[0].idleAction = 0;
                        enemies[0].walkAction = 1;
                        enemies[0].attackAction = 2;
                        enemies[0].skillAction = 3;
                        enemies[0].specialAction = 4;
                        enemies[0].escapeAction = 5;
                        enemies[0].hurtAction = 6;
                        enemies[0].effectAction = 7;
                        enemies[0].attackPattern = new byte[2];
                        enemies[0].attackPattern[0] = 2;
                        enemies[0].attackPattern[1] = 1;
                        int[] ranges = {20, 80};
                        enemies[0].attackRanges = ranges;
                        loadBossEffects();
                        break;
                    }
                case 2:
                    {
                        // Effect slots 7 and 8 reuse images[1] and images[2]. Slot 6 is never
                        // loaded and stays null.
                        String[] names = {"ff_boss_3-1", "ff_boss_3-at-2", "ff_boss_3-at-3"};
                        enemies[0].images = new Image[3];
                        for (int n = 0; n < 3; n++) {
                            enemies[0].images[n] = loadImagePath("boss/", names[n]);
                        }
                        String[] effectNames = {"ff_boss_3-1a", "ff_boss_3-at", "ff_boss_3-at-1", "ff_boss_3-hit",
                                "ff_eff_boss_3-at", "ff_eff_boss_3-at-1", "ff_eff_boss_3-at-4", "ff_boss_3-at-2",
                                "ff_boss_3-at-3", "ff_eff_boss_3-down", "ff_eff_boss_3-down2"};
                        enemies[0].effectImages = new Image[11];
                        for (int n = 0; n < 11; n++) {
                            if (n == 7) {
                                enemies[0].effectImages[n] = enemies[0].images[1];
                            } else if (n == 8) {
                                enemies[0].effectImages[n] = enemies[0].images[2];
                            } else if (n != 6) {
                                enemies[0].effectImages[n] = loadImagePath("boss/", effectNames[n]);
                            }
                        }
                        loader.load("/boss-3.cif");
                        enemies[0].actions = loader.actions;
                        enemies[0].idleAction = 0;
                        enemies[0].attackAction = 1;
                        enemies[0].skillAction = 2;
                        enemies[0].skillAction2 = 3;
                        enemies[0].skillAction3 = 4;
                        enemies[0].hurtAction = 5;
                        enemies[0].defeatAction = 6;
                        enemies[0].attackPattern = new byte[4];
                        enemies[0].attackPattern[0] = 0;
                        enemies[0].attackPattern[1] = 2;
                        enemies[0].attackPattern[2] = 3;
                        enemies[0].attackPattern[3] = 2;
                        int[] ranges = {50, 40};
                        enemies[0].attackRanges = ranges;
                        loadBossEffects();
                        break;
                    }
                case 3:
                    {
                        String[] names = {"ff_boss_4-1", "ff_boss_4-2a", "ff_boss_4-2b", "ff_boss_4-3", "ff_boss_4-4",
                                "ff_boss_4-hit", "ff_eff_boss_4-2b_2"};
                        // Image slot 3 is never loaded and stays null.
                        enemies[0].images = new Image[7];
                        for (int n = 0; n < 7; n++) {
                            if (n != 3) {
                                enemies[0].images[n] = loadImagePath("boss/", names[n]);
                            }
                        }
                        String[] effectNames = {"ff_eff_boss_4-1a", "ff_eff_boss_4-1b", "ff_eff_boss_4-1c", "ff_eff_boss_4-1d",
                                "ff_eff_boss_4-2b_1", "ff_eff_boss_4-2b_2", "ff_eff_boss_4-3b", "ff_boss_4-2b",
                                "ff_boss_4-4", "ff_eff_boss_4-3a", "ff_eff_boss_4-5a", "ff_eff_boss_4-5b"};
                        enemies[0].effectImages = new Image[12];
                        // Effect slots 6, 7, 9, 10 and 11 stay null. Slot 5 reuses images[6] and
                        // slot 8 reuses images[4].
                        for (int n = 0; n < 12; n++) {
                            if (n != 6 && n != 7 && n != 9 && n != 10 && n != 11) {
                                if (n == 5) {
                                    enemies[0].effectImages[n] = enemies[0].images[6];
                                } else if (n == 7) {
                                    enemies[0].effectImages[n] = enemies[0].images[2];
                                } else if (n == 8) {
                                    enemies[0].effectImages[n] = enemies[0].images[4];
                                } else {
                                    enemies[0].effectImages[n] = loadImagePath("boss/", effectNames[n]);
                                }
                            }
                        }
                        loader.load("/boss-4.cif");
                        enemies[0].actions = loader.actions;
                        enemies[0].idleAction = 0;
                        enemies[0].attackAction = 1;
                        enemies[0].skillAction = 2;
                        enemies[0].skillAction2 = 3;
                        enemies[0].skillAction3 = 4;
                        enemies[0].skillAction4 = 5;
                        enemies[0].skillAction5 = 6;
                        enemies[0].hurtAction = 7;
                        enemies[0].attackPattern = new byte[6];
                        enemies[0].attackPattern[0] = 0;
                        enemies[0].attackPattern[1] = 0;
                        enemies[0].attackPattern[2] = 3;
                        enemies[0].attackPattern[3] = 2;
                        enemies[0].attackPattern[4] = 1;
                        enemies[0].attackPattern[5] = 1;
                        // Adds 17 to the duration of the last frame of the skill action.
                        enemies[0].actions[enemies[0].skillAction].frames[enemies[0].actions[enemies[0].skillAction].frameCount - 1].duration += 17;
                        int[] ranges = {80, 40, 50, 20};
                        enemies[0].attackRanges = ranges;
                        loadBossEffects();
                        break;
                    }
                default:
                    break;
            }
            enemies[0].action = enemies[0].idleAction;
            enemies[0].currentFrame = enemies[0].actions[enemies[0].action].frames[0];
            // Each non-zero range is shifted by the idle frame's offsetX, and zero entries stay
            // zero. For example, {20, 80} with offsetX 10 becomes {30, 90}. The ranges arrays are
            // new literals on each call, so the shift does not build up across calls.
            for (int n = 0; n < enemies[0].attackRanges.length; n++) {
                if (enemies[0].attackRanges[n] != 0) {
                    enemies[0].attackRanges[n] += enemies[0].currentFrame.offsetX;
                }
            }
            int imageCount = enemies[0].images.length;
            enemies[0].imageWidths = new int[imageCount];
            enemies[0].imageHeights = new int[imageCount];
            // A null image slot keeps width and height 0.
            for (int n = 0; n < imageCount; n++) {
                if (enemies[0].images[n] != null) {
                    enemies[0].imageWidths[n] = enemies[0].images[n].getWidth();
                    enemies[0].imageHeights[n] = enemies[0].images[n].getHeight();
                }
            }
            int effectCount = enemies[0].effectImages.length;
            enemies[0].effectWidths = new int[effectCount];
            enemies[0].effectHeights = new int[effectCount];
            for (int n = 0; n < effectCount; n++) {
                if (enemies[0].effectImages[n] != null) {
                    enemies[0].effectWidths[n] = enemies[0].effectImages[n].getWidth();
                    enemies[0].effectHeights[n] = enemies[0].effectImages[n].getHeight();
                }
            }
            // The idle frame's image must be loaded, or this throws and ends setup.
            enemies[0].width = enemies[0].imageWidths[enemies[0].currentFrame.image];
            enemies[0].height = enemies[0].imageHeights[enemies[0].currentFrame.image];
            // The boss is placed so that its bottom edge sits on groundY.
            enemies[0].y = groundY - enemies[0].height;
            enemies[0].screenY = groundY - enemies[0].height;
            enemies[0].bottomY = enemies[0].screenY + enemies[0].currentFrame.offsetY;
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
        for (int lv = 1; lv < sprite.level; lv++) {
            int skipped = (random.nextInt() >>> 1) % 3;
            if (skipped != 0 && sprite.stamina < 20) {
                sprite.stamina++;
            }
            if (skipped != 1 && sprite.power < 20) {
                sprite.power++;
            }
            if (skipped != 2 && sprite.guard < 20) {
                sprite.guard++;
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
            // Enemy kinds start at 4, so baseStats and imageCounts are indexed by kind - 4.
            kinds[n] = waves[waveIndex].spawns[n].type + 4;
        }
        if (enemies == null) {
            enemies = new Sprite[kinds.length];
        } else if (kinds.length > enemyCount) {
            enemies = new Sprite[kinds.length];
        }
        enemyCount = kinds.length;
        focusIndex = -1;
        focusTimer = 0;
        for (int n = 0; n < enemyCount; n++) {
            if (enemies[n] == null) {
                enemies[n] = new Sprite(kinds[n]);
            } else {
                enemies[n].reset();
                enemies[n].kind = kinds[n];
            }
            enemies[n].slot = (byte) n;
            enemies[n].variant = (byte) (waves[waveIndex].spawns[n].variant - 1);
            if (record.hardMode) {
                // Hard mode fixes the level at 10 for stats and hp. The AI table below still
                // follows the spawn's own level.
                enemies[n].level = 10;
            } else {
                enemies[n].level = waves[waveIndex].spawns[n].level;
            }
            enemies[n].aiMode = waves[waveIndex].spawns[n].aiMode;
            enemies[n].spawnDelay = waves[waveIndex].spawns[n].delay;
            enemies[n].activated = false;
            enemies[n].stamina = baseStats[enemies[n].kind - 4][0];
            enemies[n].power = baseStats[enemies[n].kind - 4][1];
            enemies[n].guard = baseStats[enemies[n].kind - 4][2];
            // raiseStats must run after the base stats are copied in, since it adds to them and
            // caps each at 20.
            raiseStats(enemies[n]);
            adjustStats(enemies[n]);
            switch (kinds[n]) {
                case 6:
                case 12:
                    // The spawn level must be at least 1. Levels 1 to 10 pick table level - 1, and
                    // higher levels use the last table, index 9.
                    if (waves[waveIndex].spawns[n].level > 10) {
                        enemies[n].aiTable = lightAiTables[9];
                        break;
                    }
                    enemies[n].aiTable = lightAiTables[waves[waveIndex].spawns[n].level - 1];
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 13:
                    if (waves[waveIndex].spawns[n].level > 10) {
                        enemies[n].aiTable = mediumAiTables[9];
                        break;
                    }
                    enemies[n].aiTable = mediumAiTables[waves[waveIndex].spawns[n].level - 1];
                    break;
                case 11:
                case 14:
                    if (waves[waveIndex].spawns[n].level > 10) {
                        enemies[n].aiTable = heavyAiTables[9];
                        break;
                    }
                    enemies[n].aiTable = heavyAiTables[waves[waveIndex].spawns[n].level - 1];
                    break;
                default:
                    break;
            }
            initCombat(enemies[n]);
            initBody(enemies[n]);
            initHitboxes(enemies[n]);
            enemies[n].x = waves[waveIndex].spawns[n].x;
            enemies[n].y = waves[waveIndex].spawns[n].y;
            // Only kinds 14, 12 and 5 set a base altitude here. Other kinds keep the value left by
            // reset or the constructor.
            if (enemies[n].kind == 14) {
                enemies[n].baseAltitude = -10;
            } else if (enemies[n].kind == 12 || enemies[n].kind == 5) {
                enemies[n].baseAltitude = -20;
            }
            enemies[n].altitude = enemies[n].baseAltitude;
            enemies[n].speedX = player.speedX >> 1;
            enemies[n].speedY = player.speedY >> 1;
            enemies[n].moveState = 0;
            enemies[n].facing = 3;
            enemies[n].moveSpeed = 2;
            enemies[n].screenX = enemies[n].x;
            enemies[n].screenY = enemies[n].y;
            enemies[n].frame = 0;
            enemies[n].action = enemies[n].idleAction;
            enemies[n].hurt = false;
            // Same formula as the boss. For example, stamina 8 at level 3 gives 16 + 6 = 22. Kind
            // 5 always has 1 hp.
            enemies[n].maxHp = (enemies[n].stamina << 1) + (enemies[n].level << 1);
            if (enemies[n].kind == 5) {
                enemies[n].maxHp = 1;
            }
            enemies[n].hp = enemies[n].maxHp;
            enemies[n].targetIndex = -1;
            enemies[n].imageOffset = 0;
            // imageOffset is the number of images that belong to all lower kinds. For kind 6 it is
            // imageCounts[0] + imageCounts[1].
            for (int k = 0; k < enemies[n].kind - 4; k++) {
                enemies[n].imageOffset += imageCounts[k];
            }
            enemies[n].recoverTime = 3;
            enemies[n].hitStun = 2;
            enemies[n].attackTarget = -1;
            enemies[n].comboStep = -1;
            switch (enemies[n].kind) {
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
                    if (enemies[n].kind == enemies[m].kind) {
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
                    loader.load(animationPaths[enemies[n].kind]);
                    enemies[n].actions = loader.actions;
                    enemies[n].mirroredActions = loader.mirror(enemies[n].images, enemies[n].effectImages);
                    // Frame image indices are rebased by imageOffset so that they index this
                    // kind's own image array. This happens only for the first sprite of a kind.
                    // Sprites that share these arrays must not subtract again.
                    for (int a = 0; a < enemies[n].actions.length; a++) {
                        for (int fr = 0; fr < enemies[n].actions[a].frameCount; fr++) {
                            enemies[n].actions[a].frames[fr].image -= enemies[n].imageOffset;
                            enemies[n].mirroredActions[a].frames[fr].image -= enemies[n].imageOffset;
                        }
                    }
                } else {
                    enemies[n].actions = enemies[sourceIndex].actions;
                    enemies[n].mirroredActions = enemies[sourceIndex].mirroredActions;
                }
                loadEnemySprites(enemies[n]);
                // All wave enemies start facing 3 and so use the mirrored frames.
                if (enemies[n].facing == 3) {
                    enemies[n].currentFrame = enemies[n].mirroredActions[enemies[n].action].frames[0];
                } else {
                    enemies[n].currentFrame = enemies[n].actions[enemies[n].action].frames[0];
                }
                // currentFrame.image is already rebased, so it indexes this sprite's own width and
                // height tables.
                enemies[n].width = enemies[n].imageWidths[enemies[n].currentFrame.image];
                enemies[n].height = enemies[n].imageHeights[enemies[n].currentFrame.image];
                enemies[n].bottomY = enemies[n].screenY + enemies[n].currentFrame.offsetY;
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
        g.setColor(0);
        g.fillRect(left, top, 40, 22);
        game.drawText(g, "升级", left + 1, top + 1, 0, 16777215, textSize);
        g.setClip(originX, layoutY << 2, w, 146);
        g.setClip(0, 0, 1000, 1000);
    }

    private final void drawStageEnd() {
        g.setColor(0);
        g.setClip(originX, 2 * layoutY - 30, w, 176);
        g.fillRect(originX, 2 * layoutY - 30, w, 176);
        drawPlayer(player);
        g.setColor(16777215);
        // Anchor 33 is HCENTER | BOTTOM, so the text is centred on the screen width.
        g.drawString("本关结束", originX + (w >> 1), 2 * layoutY + 73, 33);
        // With exitTimer starting at 0, the exit happens on the twelfth call, when the value
        // tested is 11.
        if (exitTimer++ > 10) {
            if (stageNumber == 5) {
                // Only stage 5 hands the record back to the canvas before leaving.
                game.record = record;
            }
            releaseResources();
            game.setRunning(false);
            game.exitStage();
        }
    }

    private final void drawFadeOut() {
        // fadeStep values 0 to 5 give heights 0, 29, 58, 87, 116 and 146, so the black band grows
        // up from the bottom.
        int fadeHeight = 146 * fadeStep / 5;
        g.setColor(0);
        g.fillRect(originX, h - fadeHeight, w, fadeHeight);
        if (++fadeStep >= 6) {
            if (victory) {
                saveRecord(record);
                game.showUpgrade(player);
                game.setRunning(true);
            } else {
                saveRecord(record);
                // On defeat the translation is reset to the origin before the result screen is
                // shown.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                game.setRunning(true);
                game.showResult(record);
            }
            // fadeStep is held at 5, so any later call draws the full height of 146 and reaches
            // this branch again.
            fadeStep = 5;
        }
    }

    private final void updateStageClear() {
        prepareFrame();
        drawScene();
        // drawOrder holds enemyCount + 1 entries. An entry of 0 is the player, and any other entry
        // draws the boss.
        for (int n = 0; n < enemyCount + 1; n++) {
            if (drawOrder[n] == 0) {
                drawSprite(player);
                if (levelUpFrame > -1) {
                    // The label moves by 4 - levelUpFrame each frame: up 4, 3, 2, 1, 0, then down
                    // 1, 2, 3. After eight frames it sits 4 px higher, and then the offset resets.
                    levelUpOffset -= 3 - (levelUpFrame - 1);
                    if (player.facing == 4) {
                        drawLevelUp(player.x, player.y + player.altitude + levelUpOffset);
                    } else {
                        drawLevelUp(player.x - player.width, player.y + player.altitude + levelUpOffset);
                    }
                    if (++levelUpFrame == 8) {
                        levelUpFrame = 0;
                        levelUpOffset = 0;
                        // Only on stages 4 and 5 against boss kinds 0, 2 or 3 is the loop counted.
                        // The third completed loop opens the upgrade screen and returns before any
                        // exit step runs.
                        if ((stageNumber == 4 || stageNumber == 5)
                                && (enemies[0].kind == 0 || enemies[0].kind == 2 || enemies[0].kind == 3)
                                && ++levelUpCount >= 3) {
                            levelUpFrame = -1;
                            levelUpPending = false;
                            levelUpState = 0;
                            levelUpShown = false;
                            levelUpActive = false;
                            game.showUpgrade(player);
                            game.setRunning(false);
                            return;
                        }
                    }
                }
            } else {
                // The boss leaves the screen with its own exit animation
                switch (enemies[0].kind) {
                    case 1:
                    case 4:
                        // The escape animation loops until the boss has passed the right edge.
                        // After that, each frame adds one exit step.
                        if (exitStep == 0) {
                            resetAction(enemies[0]);
                            setAction(enemies[0], enemies[0].escapeAction);
                            enemies[0].action = enemies[0].escapeAction;
                            enemies[0].frame = 0;
                            exitStep = 1;
                        }
                        updateBossAnimation();
                        if (enemies[0].frame >= enemies[0].actions[enemies[0].action].frameCount) {
                            enemies[0].frame = 0;
                        }
                        if (enemies[0].screenX > originX + w) {
                            exitStep++;
                        }
                        break;
                    case 2:
                        if (exitStep == 0) {
                            resetAction(enemies[0]);
                            setAction(enemies[0], enemies[0].defeatAction);
                            enemies[0].action = enemies[0].defeatAction;
                            enemies[0].frame = 0;
                            exitStep = 1;
                        }
                        // The defeat animation is held on its last frame, and each frame spent
                        // there adds one exit step.
                        if (enemies[0].frame >= enemies[0].actions[enemies[0].action].frameCount) {
                            enemies[0].frame = enemies[0].actions[enemies[0].action].frameCount - 1;
                            exitStep++;
                        }
                        updateBossAnimation();
                        break;
                    case 3:
                        if (exitStep == 0) {
                            resetAction(enemies[0]);
                            setAction(enemies[0], enemies[0].skillAction);
                            enemies[0].action = enemies[0].skillAction;
                            enemies[0].frame = 0;
                            exitStep = 1;
                        }
                        // The boss slides right 8 px per frame. From frame 8 on it is held at
                        // frame 7 and adds one exit step per frame.
                        enemies[0].screenX += 8;
                        if (enemies[0].frame >= 8) {
                            enemies[0].frame = 7;
                            exitStep++;
                        }
                        updateBossAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
        // exitStep starts at 1, so the boss stays five more frames after its exit condition before
        // the stage is resolved.
        if (exitStep > 5) {
            // In story mode only kind 1 ends the stage directly. Otherwise, stage 4 ends directly
            // only for kind 4, and other stages always end. All remaining cases set bossDefeated
            // instead.
            if (storyMode) {
                if (enemies[0].kind == 1) {
                    finishStage();
                } else {
                    bossDefeated = true;
                }
            } else if (stageNumber != 4) {
                finishStage();
            } else if (enemies[0].kind == 4) {
                finishStage();
            } else {
                bossDefeated = true;
            }
        }
        // The victory screen waits until no level-up display is active.
        if (bossDefeated && !levelUpActive) {
            showVictory();
        }
    }
}
