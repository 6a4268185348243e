package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen drawing and stepping: staged loading, dialog panels, HUD bars, the stage-name
 * transition and two AI routines that drive enemies[0].
 */
public final class GameScreen implements Callback {
    private String[] characterNames = {"\u7eff\u9f99", "\u675c\u59c6\u535a\u58eb", "\u8150\u8680\u4e4b\u738b",
            "\u6bc1\u706d\u8005", "\u675c\u59c6\u535a\u58eb"};
    private String[] bossNames = {"\u795e\u5947\u5148\u751f", "\u9690\u8eab\u5973\u4fa0", "\u9739\u96f3\u706b",
            "\u5ca9\u77f3\u5de8\u4eba"};
    private Graphics graphics;
    private int clipWidth;
    private int screenHeight;
    public static GameCanvas game;
    private byte[] idleFrames = {4, 6, 2, 6};
    private byte[] animSpeeds = {2, 2, 3, 6};
    private byte[] attackCooldownFrames = {2, 2, 2, 4};
    private int closeTimer;
    private int inputX;
    private int cooldown;
    private int delay;
    private int bottomY;
    private int attackFrame;
    private int lastSpawn;
    private int gapCount;
    private boolean downFlag;
    private int kills;
    public int selectedIndex;
    public Sprite player;
    private Sprite[] enemies;
    private int enemyCount;
    private int arenaWidth;
    private int[] drawKeys;
    private int[] drawOrder;
    private Image ghostImage;
    private Image bgTileImage;
    private int hudHeight;
    public int player_index;
    private Group[] effects;
    private int currentSet;
    private byte[][] mapLayer;
    public boolean gameOver;
    private int statBonus;
    private LevelLoader loader;
    private boolean aiControlled;
    private Image hitIcon;
    private Image iconImage;
    private Image frameImage;
    private Image imageHP1;
    private String comboText;
    private Image energyBarImage;
    private Image bannerImage2;
    private int attackCount;
    private int slideTimer;
    private int slideStep;
    private int hitCount1;
    private int rowIndex;
    public byte difficulty;
    private int cameraX;
    public static boolean debugMode;
    private boolean battleOver;
    private boolean endFlag;
    private int attackPower;
    private String bossName;
    private boolean initArgument;
    private boolean initPending;
    public SaveSlot hud;
    public int cameraPosition;
    public byte combo;
    private Random random;
    private boolean dialogClosePending;
    private boolean attackQueued;
    private boolean dialogSkipPending;
    private boolean resumePending;
    private Image bufferImage;
    private byte dragState;
    /**
     * 20 is Graphics.TOP|LEFT.
     */
    public static int anchor = 20;

    private final void drawTextPrompt() {
        int preBottomY = bottomY;
        if (preBottomY < 5) { // 黑底由下方展開
            graphics.setColor(0);
            // For five frames the panel grows by a fifth of cooldown each: cooldown 60 gives
            // heights 0, 12, 24, 36 and 48.
            graphics.fillRect(cameraX, screenHeight -
                              (cooldown * preBottomY / 5),
                              clipWidth,
                              cooldown * preBottomY / 5);
            bottomY++;
        } else if (dialogClosePending) {
            dialogClosePending = false;
            resetTarget();
            return;
        } else {
            // The header strip starts 15 above delay; the text clip starts at delay + 7 so
            // scrolled lines never cover the header.
            graphics.setClip(cameraX, delay - 15, clipWidth, cooldown + 15);
            graphics.setColor(0);
            graphics.fillRect(cameraX, delay - 15, clipWidth, cooldown + 15);
            graphics.setClip(cameraX, delay + 7, clipWidth, cooldown - 13);
            // lastSpawn is the scroll offset; the value drawWrappedText returns is kept in
            // statBonus and checked against the bottom margin.
            statBonus = GameScreen.game.
                        drawWrappedText(graphics, bossName, cameraX + 5,
                                        delay + 8 + lastSpawn, 0xFFFFFF,
                                        anchor, false, graphics.getFont());
            // Even attackFrame shows the name for enemies[0], odd the name for player.
            if ((attackFrame & 1) == 0)
                GameScreen.game.
                drawAlignedText(graphics, characterNames[enemies[0].index],
                                cameraX + 5, delay + 1 - 15, 0, 0xFF, 20);
            else
                GameScreen.game.
                drawAlignedText(graphics, bossNames[player.index], cameraX + 5,
                                delay + 1 - 15, 0, 0xFF, 20);
            bottomY++;
            // Text reaching within 6 pixels of the bottom gets a different key hint; anchor 33 is
            // HCENTER|BOTTOM.
            if (statBonus > screenHeight - 6) {
                GameScreen.game.
                drawAlignedText(graphics, "\u6309\u4e0b\u952e", cameraX + (clipWidth >> 1),
                                screenHeight - 1, 0, 0xFF, 33);
                if (attackQueued) {
                    // Scrolls 1 pixel when only 1 is left, else 2, and undoes this frame's bottomY
                    // increment.
                    if (statBonus - (screenHeight - 6) < 2)
                        lastSpawn--;
                    else
                        lastSpawn -= 2;
                    bottomY--;
                }
            } else
                GameScreen.game.
                drawAlignedText(graphics, "\u6309\u786e\u5b9a\u952e", cameraX + (clipWidth >> 1),
                                screenHeight - 1, 0, 0xFF, 33);
        }
        // Handled after the frame is drawn, on every path that does not return early.
        if (resumePending) {
            GameScreen.game.setScreenMode(false);
            GameScreen.game.startBattle(player);
            resumePending = false;
        }
    }

    private final void drawTextEntry() {
        int preBottomY = bottomY;
        if (preBottomY < 5) { // 黑底由下方展開
            // The sound is tried only on the first opening frame, for enemy index 1 or 4.
            if (((preBottomY == 0) && (enemies[0].index == 1 || enemies[0].index == 4)) &&
                    GameScreen.game.soundPlayer.tryPlay((byte) 8, (byte) 2))
                GameScreen.game.soundPlayer.play2();
            graphics.setColor(0);
            graphics.fillRect(cameraX, screenHeight -
                              (cooldown * preBottomY / 5),
                              clipWidth,
                              cooldown * preBottomY / 5);
            bottomY++;
        } else {
            // Empty text skips the panel and moves on at once.
            if (bossName.length() < 1) {
                updateAttackFrame();
                return;
            }
            graphics.setClip(cameraX, delay - 15, clipWidth, cooldown + 15);
            graphics.setColor(0);
            graphics.fillRect(cameraX, delay - 15, clipWidth, cooldown + 15);
            graphics.setClip(cameraX, delay + 7, clipWidth, cooldown - 13);
            statBonus = GameScreen.game.
                        drawWrappedText(graphics, bossName, cameraX + 5,
                                        delay + 8 + lastSpawn, 0xFFFFFF,
                                        anchor, false, graphics.getFont());
            if ((attackFrame & 1) == 0)
                GameScreen.game.
                drawAlignedText(graphics, characterNames[enemies[0].index],
                                cameraX + 5, delay + 1 - 15, 0, 0xFF, 20);
            else
                GameScreen.game.
                drawAlignedText(graphics, bossNames[player.index], cameraX + 5,
                                delay + 1 - 15, 0, 0xFF, 20);
            bottomY++;
            if (statBonus > screenHeight - 6) {
                GameScreen.game.
                drawAlignedText(graphics, "\u6309\u4e0b\u952e", cameraX + (clipWidth >> 1),
                                screenHeight - 1, 0, 0xFF, 33);
                if (attackQueued) {
                    if (statBonus - (screenHeight - 6) < 2)
                        lastSpawn--;
                    else
                        lastSpawn -= 2;
                    bottomY--;
                }
            } else
                GameScreen.game.
                drawAlignedText(graphics, "\u6309\u786e\u5b9a\u952e", cameraX + (clipWidth >> 1),
                                screenHeight - 1, 0, 0xFF, 33);
            // The skip takes effect only after this frame's text has been drawn.
            if (dialogSkipPending) {
                updateAttackFrame();
                dialogSkipPending = false;
                return;
            }
        }
        if (resumePending) {
            GameScreen.game.setScreenMode(false);
            GameScreen.game.startBattle(player);
            resumePending = false;
        }
    }

    // 分步載入關卡資源，每次呼叫處理一步
    private final void loadStep() throws Exception {
        System.gc();
        // gapCount is raised before the switch, so the first call runs step 1 and the gauge grows
        // a tenth per call; step 4 has no case and only advances the gauge.
        drawGauge(++gapCount, 0, screenHeight - 5);
        switch (gapCount) {
        case 1:
            // The multiply binds before the shift: 240 wide gives 600, two and a half screens.
            arenaWidth = clipWidth * 5 >> 1;
            endFlag = false;
            aiControlled = false;
            currentSet = 0;
            // Difficulty 0 matches no case and leaves ghostImage as it was.
            switch (difficulty) {
            case 1:
                ghostImage = loadPngImage("bg/stage_02_1");
                break;
            case 2:
                ghostImage = loadPngImage("bg/stage_03_1");
                break;
            case 3:
                ghostImage = loadPngImage("bg/stage_04_1");
                break;
            case 4:
            case 5:
                ghostImage = loadPngImage("bg/stage_05_1");
                break;
            }
            break;
        case 2:
            // Screens taller than the 146-pixel play area get a tiled border of half the extra
            // height: 176 tall gives hudHeight 15.
            if (screenHeight > 146) {
                bgTileImage = loadPngImage("bg/bg");
                hudHeight = (screenHeight - 146) >> 1;
            }
            bannerImage2 = loadPngImage("bg/goMark");
            attackCount = 0;
            if (loader == null)
                loader = new LevelLoader();
            break;
        case 3:
            if (hud == null)
                if (difficulty == 5)
                    hud = new SaveSlot("infinity_" + selectedIndex);
                else
                    hud = new SaveSlot("normal");
            else {
                // An existing hud supplies selectedIndex before the name is built, so the infinity
                // slot is named after its saved last stage.
                selectedIndex = hud.lastStage;
                if (difficulty == 5)
                    hud.name = "infinity_" + selectedIndex;
                else
                    hud.name = "normal";
            }
            // Runs only once hud exists, in the same step.
            if (initPending) {
                initPlayer(initArgument);
                initPending = false;
            }
            break;
        case 5:
            GameScreen.game.soundPlayer.releaseAll();
            sendActionCodes(player);
            break;
        case 6:
            loader.loadStage(difficulty);
            effects = loader.groups;
            setupBossGroup();
            break;
        case 7:
            for (int idx = 0; idx < enemyCount; idx++)
                sendActionCodes(enemies[idx]);
            break;
        case 8:
            bufferImage = loadPngImage("hitToEnemy_01");
            hitIcon = loadPngImage("potion");
            iconImage = loadPngImage("potion_sp");
            energyBarImage = loadPngImage("energy_bar");
            frameImage = loadPngImage("soft_l");
            imageHP1 = loadPngImage("soft_r1");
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
            // Step 10 is the last one and sets dragState to 100.
            dragState = 100;
            break;
        }
    }

    private final void drawCounter() {
        // Capped at two digits to fit the 57-pixel box.
        if (attackPower > 99) attackPower = 99;
        graphics.setClip(cameraX + clipWidth - 66, screenHeight - 37, 57, 22);
        graphics.setColor(0);
        graphics.fillRect(cameraX + clipWidth - 66, screenHeight - 37, 57, 22);
        graphics.setColor(0xffffff);
        graphics.drawString(attackPower + " " + comboText,
                            cameraX + clipWidth - 9, screenHeight - 37 + 1,
                            Graphics.TOP | Graphics.RIGHT);
        // Restores the full-view clip for later drawing.
        graphics.setClip(cameraX, 0, clipWidth, screenHeight);
    }

    private final void drawStatusBars() {
        graphics.setClip(0, 350, 1000, 200);
        int mid_x = cameraX + 2;
        int drawY = 2 * hudHeight + 2;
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
            if (idx < combo)
                graphics.setColor(0x00FF00);
            else
                graphics.setColor(0);
            graphics.drawLine(mid_x + 100 - 10, drawY + 150 + 20 - 5 + 2 + 10 + 10 + 5,
                              mid_x + 5 + 100 - 10, drawY + 150 + 20 - 5 + 2 + 10 + 10 + 5);
            mid_x += 7;
        }

        mid_x = cameraX + 2;
        drawY = 2 * hudHeight + 2;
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
     * Value is in tenths of clipWidth and the line is two pixels thick: 3 on a 240-wide screen
     * draws 72.
     */
    private final void drawGauge(int leftGaugeValue, int x, int y) {
        graphics.setColor(0xFF);
        for (int idx = 0; idx < 2; idx++) {
            int lineY = y + idx;
            graphics.drawLine(x, lineY,
                              x + clipWidth * leftGaugeValue / 10, lineY);
        }
    }

    private final void drawLoadingScreen() {
        graphics.setClip(0, 0, clipWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, clipWidth, screenHeight);
        GameScreen.game.drawAlignedText(graphics, "\u8f7d\u5165\u4e2d", 5,
                                        293, 0, 0xFFFFFF, anchor);
    }

    // 分步準備下一組敵人，每次呼叫處理一步
    private final void runSetupStep() {
        System.gc();
        // kills is the step counter here: it is raised after the switch, so the first call runs
        // case 0 and step n draws a gauge of n tenths; steps with no case only move the gauge.
        switch (kills) {
        case 0:
            // Undoes the current translation so this step draws in screen coordinates.
            cameraX = -graphics.getTranslateX();
            graphics.setColor(0);
            graphics.fillRect(cameraX, screenHeight - 9, clipWidth, 9);
            GameScreen.game.drawAlignedText(graphics, "\u8f7d\u5165\u4e2d", cameraX + 5,
                                            295, 0, 0xFFFFFF, anchor);
            graphics.setClip(cameraX, hudHeight << 1, clipWidth, 146);
            // The group's index chooses which setup runs at step 5; currentSet then points at the
            // next group.
            aiControlled = (effects[currentSet].index != 0);
            currentSet++;
            break;
        case 2:
            resetBattle(false);
            GameScreen.game.soundPlayer.releaseAll();
            sendActionCodes(player);
            break;
        case 4:
            releaseEnemyImages();
            break;
        case 5:
            if (aiControlled) setupFirstBoss();
            else setupBossGroup();
            break;
        case 6:
            for (int idx = 0; idx < enemyCount; idx++)
                sendActionCodes(enemies[idx]);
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
            arenaWidth = clipWidth * 5 / 2;
            endFlag = false;
            System.gc();
            beginIdle(player);
            // Ends setup with the same dragState the stage transition ends with.
            dragState = 102;
            break;
        }
        drawGauge(kills, cameraX, screenHeight - 2);
        kills++;
    }

    private final void drawMarker() {
        int beginX = player.frameCount - cameraX;
        // Once the player is past the right edge of the view, scrolling resets and no marker is
        // drawn.
        if (beginX > clipWidth) {
            resetScroll();
            return;
        }
        // x moves out by attackCount squared, 0, 1, 4, 9, repeating every four frames; anchor 24
        // is TOP|RIGHT.
        graphics.drawImage(bannerImage2,
                           cameraX + clipWidth - 10 +
                           attackCount * attackCount,
                           (hudHeight << 1) + 10, 24);
        attackCount++;
        if (attackCount > 3) attackCount = 0;
    }

    private final void drawStageTransition() {
        renderBackground();
        sortDrawOrder();
        // Slot 0 of drawOrder is the player and slot k is enemies[k-1]; actors are updated in the
        // order sortDrawOrder leaves.
        for (int idx = 0; idx < enemyCount + 1; idx++)
            if (drawOrder[idx] == 0)
                updateActor(player);
            else if (aiControlled)
                updateActorStates();
            else
                updateActor(enemies[drawOrder[idx] - 1]);
        // Pixel widths of the stage names, indexed by difficulty 0..5; the band starts 4 pixels
        // left of that width from the right edge.
        int[] stageNameWidths = {82, 89, 113, 101, 91, 63};
        int mHNameRemoveBackground_StartY = clipWidth - (stageNameWidths[difficulty] + 4);
        slideTimer++;
        if (slideTimer <= 10) { // from timer= 0-10
            // translate adds to the current offset, so each of frames 1..10 shifts the view by
            // slideStep more.
            graphics.translate(slideStep, 0);
            graphics.setColor(0);
            int mFusionNameRemoveBackground_StartY = (hudHeight << 1) + 50;
            int oldTransX = graphics.getTranslateX();
            // Drawing at -oldTransX cancels the translation so the strip covers the visible
            // screen.
            graphics.fillRect(-oldTransX, mFusionNameRemoveBackground_StartY,
                              clipWidth, 96);
            if (slideTimer >= 5) {
                graphics.setColor(0x2A1FAA);
                // The start x falls by one per row, giving the band a slanted left edge; the name
                // appears from frame 5 on, with anchor 24 being TOP|RIGHT.
                for (int idx = 0; idx < 18; idx++)
                    graphics.drawLine(-oldTransX +
                                      mHNameRemoveBackground_StartY - idx,
                                      (mFusionNameRemoveBackground_StartY + 5) +
                                      idx, -oldTransX + clipWidth,
                                      (mFusionNameRemoveBackground_StartY + 5) +
                                      idx);
                GameScreen.game.
                drawAlignedText(graphics, stageNames[difficulty],
                                clipWidth - oldTransX - 8,
                                mFusionNameRemoveBackground_StartY + 6, 0,
                                0xFFFFFF, 24);
            }
        } else {
            if (slideTimer <= 10 + 10) { // from timer= 10-20
                int oldTransX = graphics.getTranslateX();
                // Frames 11..20 slide the strip down and shorten it: at slideTimer 15 it starts 48
                // lower and is 48 tall, and at 20 it is gone.
                int mFusionNameRemoveBackground_StartY =
                    (hudHeight << 1) + 50 + 96 * (slideTimer - 10) / 10;
                int tmpCustom = 96 - 96 * (slideTimer - 10) / 10;
                // Drops the slide offset so the rest of the transition draws in screen
                // coordinates.
                if (oldTransX != 0) graphics.translate(-oldTransX, 0);
                graphics.setColor(0);
                graphics.fillRect(0, mFusionNameRemoveBackground_StartY,
                                  clipWidth, tmpCustom);
                graphics.setColor(0x2A1FAA);
                for (int idx = 0; idx < 15; idx++)
                    graphics.drawLine(mHNameRemoveBackground_StartY - 15 - idx,
                                      (mFusionNameRemoveBackground_StartY + 5) +
                                      idx, clipWidth,
                                      (mFusionNameRemoveBackground_StartY + 5) +
                                      idx);
                GameScreen.game.
                drawAlignedText(graphics, stageNames[difficulty],
                                mHNameRemoveBackground_StartY -
                                15, mFusionNameRemoveBackground_StartY +
                                6, 0, 0xFFFFFF, anchor);
                graphics.setClip(0, screenHeight - 1, clipWidth,
                                 hudHeight + 1);
                // Tiles 43 wide and 16 high refill the border under the play area; the extra
                // column and row cover partial tiles, and anchor 36 is BOTTOM|LEFT.
                if (screenHeight > 146) {
                    int j2CarryOver = clipWidth / 43 + 1;
                    int k2CarryOver = (hudHeight >> 4) + 1;
                    for (int j2 = 0; j2 < j2CarryOver; j2++)
                        for (int k2 = 0; k2 < k2CarryOver; k2++)
                            graphics.drawImage(bgTileImage, j2 * 43,
                                               hudHeight + screenHeight -
                                               (k2 << 4), 36);
                }
                // Restores the 146-pixel play area clip, which starts at twice hudHeight.
                graphics.setClip(0, hudHeight << 1, clipWidth, 146);
            } else
                dragState = 102;
        }
    }

    private final void updateEnemyAiA() {
        int myLeftEdge = 0;
        int myRightEdge = 0;
        int enemyRightEdge = 0;
        myLeftEdge = enemies[0].frameCount + enemies[0].frame.offsetX;
        int enemyLeftEdge;
        enemyRightEdge = player.frameCount + player.frame.offsetX;
        // While the player's animFrame is 4, its edge is pushed out by its velocityY.
        if (player.animFrame == 4) enemyRightEdge += player.velocityY;
        if (enemies[0].substate == enemies[0].slotI) {
            // Within a quarter of velocityY of the player the enemy backs off with slotN;
            // hitCount1 is the distance the slotN move later takes off frameCount in eleventh
            // parts.
            if ((myRightEdge = myLeftEdge - enemyRightEdge) <=
                (enemies[0].velocityY) >> 2) {
                hitCount1 = myLeftEdge -
                            (enemyRightEdge + (enemies[0].velocityY << 1));
                rowIndex = enemies[0].maxHitpoints - player.maxHitpoints;
                // random.nextInt() % 5 keeps the sign of nextInt, so this adds between -4 and 4.
                rowIndex += random.nextInt() % 5;
                advanceAlongPath(enemies[0], enemies[0].slotN);
                enemies[0].substate = enemies[0].slotN;
                enemies[0].delay = 0;
                enemies[0].lastHit = -2;
            } else if (absValue(enemies[0].maxHitpoints -
                                player.maxHitpoints) < 4) {
                // An effectIds entry of 5 picks an attack at random; any other entry names the
                // attack, reading triggers one below it and starting the action two above it.
                if (enemies[0].effectIds[enemies[0].rollTimer] == 5) {
                    // Shifting out the sign bit first keeps the remainder in 0..3, so actId is
                    // 1..4 and triggers[i] stays within its first four entries.
                    byte i = (byte)((random.nextInt() >>> 1) % 4);
                    int j = enemies[0].triggers[i]; // max distance
                    byte actId = (byte)(1 + i);
                    if (absValue(myRightEdge) <= j && enemies[0].lastHit == -1 &&
                            (enemies[0].substate == enemies[0].slotI)) {
                        advanceAlongPath(enemies[0], actId);
                        enemies[0].substate = actId;
                        enemies[0].delay = 0;
                        enemies[0].lastHit = -2;
                    }
                } else {
                    int j = enemies[0].triggers[enemies[0].effectIds[enemies[0].
                             rollTimer] - 1];
                    if (absValue(myRightEdge) <= j && enemies[0].lastHit == -1 &&
                            (enemies[0].substate == enemies[0].slotI)) {
                        byte action = (byte)(enemies[0].effectIds[enemies[0].
                                rollTimer] + 2);
                        advanceAlongPath(enemies[0], action);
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
                hitCount1 = random.nextInt() % 20;
                hitCount1 += hitCount1 >= 0 ? 20 : -20;
                rowIndex = random.nextInt() % 20;
                rowIndex += rowIndex >= 0 ? 20 : -20;
                actionCode = enemies[0].slotN;
            } else {
                hitCount1 = myLeftEdge - enemies[0].velocityY - enemyRightEdge;
                rowIndex = enemies[0].maxHitpoints - player.maxHitpoints;
                // Within two screen widths across and 292 of maxHitpoints difference the enemy
                // uses slotM; beyond that it uses slotN.
                if (hitCount1 <= clipWidth * 2 && rowIndex <= 146 * 2) {
                    actionCode = enemies[0].slotM;
                    hitCount1 += random.nextInt() % 5;
                    rowIndex += random.nextInt() % 5;
                } else {
                    actionCode = enemies[0].slotN;
                    int randomRightEdge = 0, randomBottomEdge = 0;
                    randomRightEdge = 5 + (random.nextInt() >>> 1) % 6;
                    randomBottomEdge = random.nextInt() % 2 == 0 ?
                                       5 + (random.nextInt() >>> 1) % 6 :
                                       -5 - (random.nextInt() >>> 1) % 6;
                    hitCount1 += randomRightEdge;
                    rowIndex += randomBottomEdge;
                    hitCount1 = myLeftEdge - enemies[0].velocityY - enemyRightEdge;
                }
            }
            advanceAlongPath(enemies[0], actionCode);
            enemies[0].substate = actionCode;
            enemies[0].delay = 0;
            enemies[0].lastHit = -2;
        }
        if (enemies[0].substate == enemies[0].slotM) {
            // slotM spreads the move over delay 1..5 in fifths; integer division drops the
            // remainder, so hitCount1 23 moves 4 per frame, 20 in all.
            if (enemies[0].delay > 0 && enemies[0].delay < 6) {
                enemies[0].frameCount -= hitCount1 / 5;
                // cooldown and maxHitpoints take the same step so the two stay in step.
                enemies[0].cooldown -= rowIndex / 5;
                enemies[0].maxHitpoints -= rowIndex / 5;
            }
        } else if (enemies[0].substate == enemies[0].slotN) {
            if (enemies[0].delay > 0 && enemies[0].delay < 12) {
                enemies[0].frameCount -= hitCount1 / 11;
                enemies[0].cooldown -= rowIndex / 11;
                enemies[0].maxHitpoints -= rowIndex / 11;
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
            if (enemies[0].rollTimer == 10)layoutFirstPlayer();
        }
    }

    private final void updateEnemyAiB() {
        int myLeftEdge = 0;
        int myRightEdge = 0;
        int enemyRightEdge = 0;
        myLeftEdge = enemies[0].frameCount + enemies[0].frame.offsetX;
        int enemyLeftEdge;
        enemyRightEdge = player.frameCount + player.frame.offsetX;
        if (player.animFrame == 4) enemyRightEdge += player.velocityY;
        if (enemies[0].substate == enemies[0].slotI) {
            if ((myRightEdge = myLeftEdge - enemyRightEdge) <=
                (enemies[0].velocityY) >> 2) {
                hitCount1 = myLeftEdge -
                            (enemyRightEdge + (enemies[0].velocityY << 1));
                rowIndex = enemies[0].maxHitpoints - player.maxHitpoints;
                rowIndex += random.nextInt() % 5;
                advanceAlongPath(enemies[0], enemies[0].slotN);
                enemies[0].substate = enemies[0].slotN;
                enemies[0].delay = 0;
                enemies[0].lastHit = -2;
            } else if (absValue(enemies[0].maxHitpoints -
                                player.maxHitpoints) < 4) {
                // Here a 5 always uses triggers[0] and action 2; other entries read triggers two
                // below and add slotM to form the action.
                if (enemies[0].effectIds[enemies[0].rollTimer] == 5) {
                    int i = 0;
                    int j = enemies[0].triggers[i]; // max distance
                    int actId = i + 2;
                    if (absValue(myRightEdge) <= j && enemies[0].lastHit == -1 &&
                            (enemies[0].substate == enemies[0].slotI)) {
                        advanceAlongPath(enemies[0], (byte)actId);
                        enemies[0].substate = (byte)actId;
                        enemies[0].delay = 0;
                        enemies[0].lastHit = -2;
                    }
                } else {
                    int j = enemies[0].triggers[enemies[0].effectIds[enemies[0].
                             rollTimer] - 2];
                    if (absValue(myRightEdge) <= j && enemies[0].lastHit == -1 &&
                            (enemies[0].substate == enemies[0].slotI)) {
                        byte action = (byte)(enemies[0].effectIds[enemies[0].
                                rollTimer] + enemies[0].slotM);
                        advanceAlongPath(enemies[0], action);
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
                hitCount1 = random.nextInt() % 20;
                hitCount1 += hitCount1 >= 0 ? 20 : -20;
                rowIndex = random.nextInt() % 20;
                rowIndex += rowIndex >= 0 ? 20 : -20;
                actionCode = enemies[0].slotN;
            } else {
                hitCount1 = myLeftEdge - enemyRightEdge;
                rowIndex = enemies[0].maxHitpoints - player.maxHitpoints;
                // This routine closes in only within half a screen width and 73 of maxHitpoints
                // difference, a quarter of the other routine's range.
                if (hitCount1 <= clipWidth >> 1 && rowIndex <= 146 / 2) {
                    actionCode = enemies[0].slotM;
                    hitCount1 += random.nextInt() % 5;
                    rowIndex += random.nextInt() % 5;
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
                    hitCount1 += randomRightEdge;
                    rowIndex += randomBottomEdge;
                }
            }
            advanceAlongPath(enemies[0], actionCode);
            enemies[0].substate = actionCode;
            enemies[0].delay = 0;
            enemies[0].lastHit = -2;
        }
        if (enemies[0].substate == enemies[0].slotM) {
            // slotM moves over delay 1..3 in quarters; shifts round toward negative infinity, so
            // hitCount1 -5 moves -2 per frame, not -1.
            if (enemies[0].delay > 0 && enemies[0].delay <  4) {
                enemies[0].frameCount -= hitCount1 >> 2;
                enemies[0].cooldown -= rowIndex >> 2;
                enemies[0].maxHitpoints -= rowIndex >> 2;
            }
        } else if (enemies[0].substate == enemies[0].slotN) {
            // slotN moves over delay 1..7 in eighths, with the same rounding.
            if (enemies[0].delay > 0 && enemies[0].delay < 8) {
                enemies[0].frameCount -= hitCount1 >> 3;
                enemies[0].cooldown -= rowIndex >> 3;
                enemies[0].maxHitpoints -= rowIndex >> 3;
            }
        }
        if (enemies[0].lastHit > -1)
            if (++enemies[0].lastHit >= enemies[0].comboCount)
                enemies[0].lastHit = -1;
        //AI 動作控制變換
        if (++enemies[0].blockTimer >= 1 * 30) {
            enemies[0].rollTimer++;
            enemies[0].blockTimer = 0;
            if (enemies[0].rollTimer == 10)layoutFirstPlayer();
        }
    }
}
