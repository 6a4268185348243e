package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen state for one battle: the player actor, the enemy actors, the battle timers and the
 * saved profile it loads from and writes to.
 */
public final class GameScreen implements GameListener {
    private String[] bossNames = new String[]{"神奇先生", "隐身女侠", "霹雳火", "岩石巨人"};

    /* game data */
    private Graphics graphics;
    private int screenHeight, hudHeight;

    public static GameCanvas game;
    private AnimationLoader loader;

    /* timers, flags & state */
    private int closeTimer;
    private int delay;
    private boolean flagI;
    private boolean blockFlag;
    private boolean allowBackward;
    private byte blinkCounter;
    private boolean stateFlag;
    private boolean flagA;
    private boolean battleFlag;

    public int playerX, playerY;

    public int score;
    private int experience;
    private int countdownTicks, attackTimer, cooldown, chargeTicks, cameraX;

    private int[] attackSlots;
    public byte combo;
    public int cameraPosition;

    private Random random;
    public PlayerProfile hud;


    private boolean aiControlled;
    public int selectedIndex;
    public byte difficulty;

    public Actor player;
    private Actor[] enemies;
    /**
     * Shared drawing anchor that puts image and text coordinates at the top-left corner.
     */
    public static int anchor = (Graphics.LEFT | Graphics.TOP);

    /**
     * Fills rawData by actor index. Indices 0 to 3 get nine bytes, the last being the actor's
     * score cast to byte, so scores above 127 wrap. Indices 6 to 14 get three bytes, and every
     * other index, 4 and 5 included, gets an empty array.
     */
    private final void initFrameData(Actor actor) {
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
    private final void setHitboxes(Actor actor) {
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
        this.blockFlag = false;
        this.blinkCounter = 0;
        this.flagI = false;
        this.allowBackward = false;
        this.battleFlag = false;
        player.timer = 10;
        if (fullReset) {
            player.x = hudHeight + 73;
        }
        // Runs after the fullReset position, so an AI-controlled game always overrides x.
        if (this.aiControlled) {
            // Reserves three font lines plus padding. For example, a font height of 12 gives (12 +
            // 4) * 3 + 6 = 54, and delay becomes screenHeight - 54.
            this.cooldown = ((graphics.getFont().getHeight() + 4) * 3) + 6;
            this.delay = screenHeight - this.cooldown;
            player.x = this.delay - player.direction;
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
            this.combo = 8;
            attackTimer = 80;
        }
        player.anchorY = -1;
        this.stateFlag = false;
        this.flagA = false;
        player.frame = player.levels[player.substate].frames[0];
        // Uses cooldown, which holds x from a few lines above, plus the start frame's state.
        player.maxHitpoints = player.cooldown + player.frame.state;
        player.target = -1;
        player.aiState = -1;
        if (fullReset) {
            this.experience = 0;
            this.playerY = 0;
        }
        this.closeTimer = -1;
        chargeTicks = -1;
    }

    /**
     * Builds the sound codes for the actor and the frame offsets at which they play. The first
     * table applies when the game is not AI-controlled or the actor is visible, and the second
     * table otherwise. Every first-table case sets codes. In the second table, indices other than
     * 1, 2, 3 and 4 leave codes null, so nothing is sent.
     */
    private final void sendActionCodes(Actor actor) {
        byte[] codes = null;
        if (!this.aiControlled || actor.visible) {
            switch (actor.index) {
                case 0:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 13;
                    codes[2] = 14;
                    setFrameOffset(actor, actor.slotQ, 0, (byte) 1, (byte) 3);
                    setFrameOffset(actor, actor.slotS, 0, (byte) 13, (byte) 3);
                    setFrameOffset(actor, actor.slotL, 0, (byte) 1, (byte) 3);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 14, (byte) 0);
                    break;
                case 1:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 9;
                    codes[2] = 14;
                    setFrameOffset(actor, actor.slotQ, 0, (byte) 1, (byte) 3);
                    setFrameOffset(actor, actor.slotS, 0, (byte) 1, (byte) 3);
                    setFrameOffset(actor, actor.slotL, 0, (byte) 9, (byte) 3);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 14, (byte) 0);
                    break;
                case 2:
                    codes = new byte[4];
                    codes[0] = 5;
                    codes[1] = 6;
                    codes[2] = 14;
                    codes[3] = 17;
                    setFrameOffset(actor, actor.slotQ, 0, (byte) 5, (byte) 3);
                    setFrameOffset(actor, actor.slotS, 0, (byte) 5, (byte) 3);
                    setFrameOffset(actor, actor.slotS, 1, (byte) 5, (byte) 3);
                    setFrameOffset(actor, actor.slotS, 1, (byte) 5, (byte) 3);
                    setFrameOffset(actor, actor.slotK, 3, (byte) 5, (byte) 3);
                    setFrameOffset(actor, actor.slotL, 0, (byte) 5, (byte) 3);
                    setFrameOffset(actor, actor.slotL, 1, (byte) 5, (byte) 3);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 14, (byte) 0);
                    break;
                case 3:
                    codes = new byte[3];
                    codes[0] = 13;
                    codes[1] = 14;
                    codes[2] = 18;
                    setFrameOffset(actor, actor.slotS, 0, (byte) 14, (byte) 3);
                    setFrameOffset(actor, actor.slotS, 1, (byte) 13, (byte) 3);
                    setFrameOffset(actor, actor.slotL, 0, (byte) 18, (byte) 3);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 14, (byte) 0);
                    break;
                case 5:
                case 12:
                case 13:
                    codes = new byte[2];
                    codes[0] = 2;
                    codes[1] = 17;
                    setFrameOffset(actor, actor.slotT, 0, (byte) 2, (byte) 1);
                    setFrameOffset(actor, actor.slotY, 7, (byte) 17, (byte) 2);
                    break;
                case 11:
                    codes = new byte[3];
                    codes[0] = 3;
                    codes[1] = 5;
                    codes[2] = 14;
                    setFrameOffset(actor, actor.slotM, 0, (byte) 3, (byte) 2);
                    setFrameOffset(actor, actor.slotN, 0, (byte) 5, (byte) 2);
                    setFrameOffset(actor, actor.slotN, 1, (byte) 5, (byte) 2);
                    setFrameOffset(actor, actor.slotN, 2, (byte) 5, (byte) 2);
                    setFrameOffset(actor, actor.slotO, 0, (byte) 3, (byte) 2);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 14, (byte) 1);
                    break;
                case 14:
                    codes = new byte[4];
                    codes[0] = 1;
                    codes[1] = 2;
                    codes[2] = 4;
                    codes[3] = 17;
                    setFrameOffset(actor, actor.slotM, 0, (byte) 4, (byte) 2);
                    setFrameOffset(actor, actor.slotO, 0, (byte) 1, (byte) 2);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 2, (byte) 1);
                    setFrameOffset(actor, actor.slotY, 7, (byte) 17, (byte) 2);
                    break;
                default:
                    codes = new byte[1];
                    codes[0] = 14;
                    setFrameOffset(actor, actor.slotT, 0, (byte) 14, (byte) 1);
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
                        for (int j = 0; j < actor.levels[i].count; j++) {
                            setFrameOffset(actor, (byte) i, j, (byte) 7, (byte) 2);
                        }
                    }
                    setFrameOffset(actor, actor.slotZ, 0, (byte) 8, (byte) 2);
                    setFrameOffset(actor, actor.slotAa, 1, (byte) 8, (byte) 2);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 2, (byte) 1);
                    setFrameOffset(actor, actor.slotAb, 0, (byte) 2, (byte) 1);
                    break;
                case 2:
                    codes = new byte[3];
                    codes[0] = 1;
                    codes[1] = 14;
                    codes[2] = 19;
                    setFrameOffset(actor, actor.slotO, 4, (byte) 19, (byte) 2);
                    setFrameOffset(actor, actor.slotP, 4, (byte) 1, (byte) 2);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 14, (byte) 1);
                    setFrameOffset(actor, actor.slotY, 2, (byte) 19, (byte) 2);
                    break;
                case 3:
                    codes = new byte[4];
                    codes[0] = 1;
                    codes[1] = 6;
                    codes[2] = 13;
                    codes[3] = 14;
                    setFrameOffset(actor, actor.slotM, 0, (byte) 1, (byte) 2);
                    setFrameOffset(actor, actor.slotN, 0, (byte) 1, (byte) 2);
                    setFrameOffset(actor, actor.slotO, 2, (byte) 13, (byte) 2);
                    setFrameOffset(actor, actor.slotP, 3, (byte) 6, (byte) 2);
                    setFrameOffset(actor, actor.slotP, 6, (byte) 13, (byte) 2);
                    setFrameOffset(actor, actor.slotQ, 2, (byte) 6, (byte) 2);
                    setFrameOffset(actor, actor.slotQ, 4, (byte) 13, (byte) 2);
                    setFrameOffset(actor, actor.slotQ, 6, (byte) 6, (byte) 2);
                    setFrameOffset(actor, actor.slotQ, 8, (byte) 13, (byte) 2);
                    setFrameOffset(actor, actor.slotR, 2, (byte) 6, (byte) 2);
                    setFrameOffset(actor, actor.slotT, 0, (byte) 14, (byte) 1);
                    break;
                default:
                    break;
            }
        }
        if (codes != null) {
            game.soundPlayer.send(codes);
        }
    }

    /**
     * Creates the player actor. With restore, it takes the index and stats from the saved profile.
     * Without it, it uses per-index defaults and passes them to exportResult.
     */
    private final void initPlayer(boolean restore) {
        if (restore) {
            // This must run before the Actor is built, because the Actor's index comes from
            // selectedIndex.
            this.selectedIndex = this.hud.lastStage;
        }
        player = new Actor(this.selectedIndex);
        if (restore) {
            player.hurtType = this.hud.difficulty;
            this.score = this.hud.gold;
            this.playerX = this.hud.score;
            this.cameraPosition = this.hud.hp;
            this.experience = this.hud.playTime;
            player.deathType = this.hud.flagA;
            player.spawnType = this.hud.flagB;
            player.spawnFlag = this.hud.flagC;
            player.loopFlag = this.hud.flagD;
        } else {
            player.hurtType = 1;
            this.score = 0;
            this.playerX = 0;
            this.cameraPosition = 10;
            this.experience = 0;
            // Only indices 0 to 3 have default stats. Any other index keeps whatever the Actor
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
            exportResult(this.hud);
        }
        attackTimer = 0;
        chargeTicks = -1;
        this.playerY = 0;
        // Slots must be assigned before resetBattle, which takes substate from slotI.
        setHitboxes(player);
        initFrameData(player);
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
            loader.loadLevel(this.levelTexturePaths[player.index]);
            player.levels = loader.levels;
            player.attackAnims = loader.buildLevels(player.idleImages, player.attackImages);
            // Must follow the level load, because resetBattle reads levels and sets the frame that
            // the next two lines index into hitX and hitY.
            resetBattle(true);
            player.currentHitX = player.hitX[player.frame.frame];
            player.direction = player.hitY[player.frame.frame];
        } catch (Exception e) {
        }
    }

    /** Puts the effect into {@code count} randomly chosen free slots of the actor's ten effect slots. */
    private final void scatterTiles(int count, byte effect, Actor actor) {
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
    private final void layoutFirstPlayer() {

        if (this.enemies[0].effectIds == null) {
            this.enemies[0].effectIds = new byte[10];
        }
        // Clearing to -1 is required, because scatterTiles only writes into -1 slots, and a reused
        // array would otherwise keep old effects.
        for (int i = 0; i < 10; i++) {
            this.enemies[0].effectIds[i] = -1;
        }
        switch (this.enemies[0].index) {
            case 1:
                scatterTiles(6, (byte) 0, this.enemies[0]);
                scatterTiles(2, (byte) 1, this.enemies[0]);
                scatterTiles(2, (byte) 5, this.enemies[0]);
                break;
            case 2:
                // Difficulty 4 moves two slots from effect 2 to effect 5, giving 7 and 3 instead
                // of 9 and 1.
                if (this.difficulty == 4) {
                    int[] iArr = new int[]{7, 3};
                    scatterTiles(iArr[0], (byte) 2, this.enemies[0]);
                    scatterTiles(iArr[1], (byte) 5, this.enemies[0]);
                    break;
                } else {
                    int[] iArr2 = new int[]{9, 1};
                    scatterTiles(iArr2[0], (byte) 2, this.enemies[0]);
                    scatterTiles(iArr2[1], (byte) 5, this.enemies[0]);
                    break;
                }
            case 3:
                if (this.difficulty == 4) {
                    int[] iArr3 = new int[]{7, 3};
                    scatterTiles(iArr3[0], (byte) 1, this.enemies[0]);
                    scatterTiles(iArr3[1], (byte) 5, this.enemies[0]);
                    break;
                } else {
                    int[] iArr4 = new int[]{9, 1};
                    scatterTiles(iArr4[0], (byte) 1, this.enemies[0]);
                    scatterTiles(iArr4[1], (byte) 5, this.enemies[0]);
                    break;
                }
            case 4:
                scatterTiles(6, (byte) 0, this.enemies[0]);
                scatterTiles(3, (byte) 1, this.enemies[0]);
                scatterTiles(1, (byte) 5, this.enemies[0]);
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
    private final void layoutPlayer(Actor actor) {
        if (actor.effectIds == null) {
            actor.effectIds = new byte[10];
        }
        // Reset to -1 so scatterTiles sees every slot as free.
        for (int i = 0; i < 10; i++) {
            actor.effectIds[i] = -1;
        }
        // Overwrites the -1 reset directly, so index 5 never goes through scatterTiles.
        if (actor.index == 5) {
            for (int i2 = 0; i2 < 10; i2++) {
                actor.effectIds[i2] = 0;
            }
        } else {
            scatterTiles(actor.soundIds[0], (byte) 0, actor);
            scatterTiles(actor.soundIds[1], (byte) 1, actor);
            scatterTiles(actor.soundIds[2], (byte) 2, actor);
            scatterTiles(actor.soundIds[3], (byte) 5, actor);
        }

        actor.rollTimer = 0;
        actor.blockTimer = 0;
    }
}
