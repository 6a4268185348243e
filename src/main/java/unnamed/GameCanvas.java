package unnamed;

import app.MainMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Double-buffered canvas. The loop thread updates the active scene, draws into buffer, and then
 * blocks until paint has copied the buffer to the screen.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    private MainMidlet midlet;
    public static GameScreen worldScene;
    public static GameScreen2 battleScene;
    public static Callback activeScene;
    public SoundPlayer soundPlayer;
    private boolean resetPending;
    public SaveSlot slot;
    private int[] dropLevels = {1, 1, 2, 2, 2, 2, 3, 3, 3};
    private int offsetX;
    private int offsetY;
    private boolean dirty;
    private int mode;
    private Thread thread;
    public int width;
    public int height;
    private Image buffer;
    public Graphics bufferGraphics;
    private int frameDelay = 0;
    private long lastTime;
    private long now;
    private long sleepTime;
    private static int anchor = 20;
    private boolean keyHeld;
    public int showCount;
    
    /**
     * worldScene is not created here. openMenuScreen creates it on first use, so world calls
     * before that would meet null.
     */
    public GameCanvas(MainMidlet midlet) {
        Runtime.getRuntime();
        showCount = 0;
        this.midlet = midlet;
        initBuffer();
        soundPlayer = new SoundPlayer();
        battleScene = new GameScreen2(this);
        activeScene = battleScene;
    }
    
    public final void loadState() {
        worldScene.writeRecord(worldScene.saveSlot);
        slot = worldScene.saveSlot;
    }
    
    public final void setState(SaveSlot slot) {
        this.slot = slot;
        battleScene.saveData = slot;
        battleScene.saveGame();
    }
    
    public final void quit() {
        ((MIDlet) midlet).notifyDestroyed();
    }
    
    public final void requestReset() {
        offsetY = 0;
        offsetX = 0;
        resetPending = true;
    }
    
    public final void applyResult() {
        worldScene.releaseAll();
        
        if (worldScene.stage == 5) {
            slot.score += worldScene.killPoints + worldScene.comboBonus;
        }
    }
    
    public final void refreshScene() {
        worldScene.nextStage();
    }
    
    public final void finishLevel() {
        battleScene.collectGarbage(false);
        battleScene.reloadMenuTracks();

        if (worldScene.stage == 5) {
            slot.score += worldScene.killPoints + worldScene.comboBonus;
        }

        battleScene.resetSelection = true;
        battleScene.openTitleScreen();
    }
    
    public final void setMenu(boolean hasSave) {
        worldScene.coins = battleScene.coins;
        worldScene.applyContinue(hasSave);
    }
    
    public final void applyMenu() {
        battleScene.coins = worldScene.coins;
        battleScene.enterContinuePrompt();
    }
    
    public final void enterResult(SaveSlot hud) {
        slot = hud;
        battleScene.saveData = slot;
        battleScene.killScore = worldScene.killPoints;
        battleScene.comboScore = worldScene.comboBonus;
        battleScene.bossScore = worldScene.bossBonus;
        battleScene.currentGrade = worldScene.grade;
        battleScene.gradeBonus = worldScene.gradeBonus;
        
        if (worldScene.stage == 1) {
            battleScene.totalScore = battleScene.killScore + battleScene.comboScore + battleScene.bossScore + battleScene.gradeBonus;
        } else {
            battleScene.totalScore += battleScene.killScore + battleScene.comboScore + battleScene.bossScore + battleScene.gradeBonus;
        }
        
        slot.score = battleScene.totalScore;

        if (worldScene.stage == 4 || worldScene.stage == 5) {
            worldScene.releaseAll();
            battleScene.enterStageResults(true);
            return;
        }
        
        battleScene.enterStageResults(false);
    }
    
    public final void setStats(int life, int attack, int defense, int energy) {
        worldScene.setPlayerStats(life, attack, defense, energy);
        worldScene.resetPlayerState();
    }
    
    public final void startBattle(Sprite sprite) {
        battleScene.selectedIndex = 0;
        battleScene.level = sprite.level;
        battleScene.currentLife = sprite.life;
        battleScene.fullLife = sprite.fullLife;
        battleScene.currentExp = worldScene.expPoints;
        battleScene.expPerLevel = 100;
        battleScene.currentEnergy = worldScene.energyBars;
        battleScene.fullEnergy = 8;
        battleScene.enterMenu();
    }
    
    /**
     * For level up to 10, dropLevels is indexed at level - 2, so only 2 to 10 are valid (2
     * gives 1, 10 gives 3). Otherwise the result is how many of the four base stats are below 20,
     * capped at 3.
     */
    public final void loadBattleResult(Sprite sprite) {
        battleScene.lifeBase = sprite.lifeStat;
        battleScene.attackBase = sprite.attackStat;
        battleScene.defenseBase = sprite.defenseStat;
        battleScene.energyBase = sprite.energyStat;
        
        if (sprite.level <= 10) {
            battleScene.points = dropLevels[sprite.level - 2];
        } else {
            int index = 0;

            if (sprite.lifeStat < 20) {
                ++index;
            }

            if (sprite.attackStat < 20) {
                ++index;
            }

            if (sprite.defenseStat < 20) {
                ++index;
            }

            if (sprite.energyStat < 20) {
                ++index;
            }

            if (index < 3) {
                battleScene.points = index;
            } else {
                battleScene.points = 3;
            }
        }
        
        battleScene.enterStats();
    }
    
    /**
     * Requests a switch to battleScene on the next frame. The world's current translation is saved
     * so it can be undone now and reapplied later.
     */
    public final void setScreenMode(boolean move) {
        resetPending = move;
        offsetX = bufferGraphics.getTranslateX();
        offsetY = bufferGraphics.getTranslateY();
        dirty = true;
        mode = 0;
    }
    
    public final void startGame() {
        setStats(battleScene.lifeStat, battleScene.attackStat, battleScene.defenseStat, battleScene.energyStat);
        slot = worldScene.saveSlot;
        if (worldScene.levelUpEndsStage) {
            enterResult(slot);
        } else {
            openMenuScreen();
        }
    }
    
    /**
     * mode 1 makes the loop switch to worldScene after the next paint.
     */
    public final void openMenuScreen() {
        if (worldScene == null) {
            worldScene = new GameScreen(this);
        }
        
        worldScene.lookAheadCamera = battleScene.sceneSwitchOption == 0;
        dirty = true;
        mode = 1;
    }
    
    /**
     * A null slot or lastStage -1, the value SaveSlot.reset sets, starts a fresh game instead of
     * resuming.
     */
    public final void enterScreen(boolean isMulti, int index, SaveSlot saveSlot) {
        if (saveSlot == null || saveSlot.lastStage == -1) {
            worldScene.saveSlot = null;
            worldScene.selectedIndex = index;
            worldScene.newGame(isMulti);
            worldScene.setStateRunning();
            return;
        }

        slot = saveSlot;
        worldScene.loadRecord(saveSlot, isMulti);
        worldScene.setStateRunning();
    }
    
    public final void startLoop() {
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * The buffer is fixed at 240x320. If creation fails, buffer stays null.
     */
    public final void initBuffer() {
        width = 240;
        height = 320;
        offsetX = offsetY = 0;

        try {
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        } catch (Exception ignored) {}
    }
    
    // Draws text wrapped to the screen width; ';' forces a line break.
    public final int drawWrappedText(Graphics g, String text, int x, int y, int color, int anchor, boolean bottomAligned, Font font) {
        // Text must be non-empty, since charAt(0) is read. A line ends once its width reaches
        // width - 25 px, so it may overrun by one character. A space, ';', '.' or ',' at the start
        // of a line is skipped.
        int index = 0;
        int lineNumber = 0;
        int fontWidth = 0;
        boolean skipChar = false;
        boolean hasNewline = false;
        int textOffset = 0;
        int textLength = 0;

        g.setColor(color);

        do {
            textLength = textOffset;
            fontWidth = 0;
            int lineChars = 0;

            while (fontWidth < width - 25) {
                if (fontWidth == 0 && (text.charAt(index) == ' ' || text.charAt(index) == ';'
                        || text.charAt(index) == '.' || text.charAt(index) == ',')) {
                    ++index;
                    ++textLength;
                    skipChar = true;
                }

                fontWidth += font.charWidth(text.charAt(index));
                ++index;
                ++lineChars;

                if (index >= text.length() - 1) {
                    if (skipChar) {
                        hasNewline = true;
                    }

                    ++lineChars;
                    break;
                }

                skipChar = false;

                if (text.charAt(index) == ';') {
                    break;
                }
            }

            textOffset = textLength + lineChars;
            if (!hasNewline) {
                if (bottomAligned) {
                    g.drawString(text.substring(textLength, textOffset), x, y + lineNumber++ * battleScene.lineHeight + 2, anchor);
                } else {
                    g.drawString(text.substring(textLength, textOffset), x, y + lineNumber++ * battleScene.lineHeight - 1, anchor);
                }

                hasNewline = false;
            }
        } while (textOffset < text.length() - 1);

        // The bottom-aligned result steps a fixed 18 px per line rather than lineHeight.
        if (bottomAligned) {
            return y + lineNumber * 18;
        } else {
            return y + (lineNumber - 1) * battleScene.lineHeight + font.getHeight();
        }
    }
    
    public final void drawCursorLeft(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawRect(x, y, 1, 6);
        g.drawLine(x + 2, y + 1, x + 2, y + 5);
        g.drawLine(x + 3, y + 2, x + 3, y + 4);
        g.drawLine(x + 4, y + 3, x + 4, y + 3);
    }
    
    public final void drawCursorRight(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawRect(x + 3, y, 1, 6);
        g.drawLine(x + 2, y + 1, x + 2, y + 5);
        g.drawLine(x + 1, y + 2, x + 1, y + 4);
        g.drawLine(x, y + 3, x, y + 3);
    }
    
    /**
     * x and y are moved to the estimated top-left for the given anchor, and the clip starts there.
     * Example: 24 (TOP|RIGHT) shifts x left by the full estimated width. A font other than 0 or 1
     * leaves every width at 0. Text is always drawn in white.
     */
    public final void drawAlignedText(Graphics g, String text, int x, int y, int font, int offset, int anchor) {
        char[] cArray = text.toCharArray();
        int width = 0;
        int height = 0;
        int wI = 0;
        int h = 0;
        int wD0 = 0;
        int w1D = 0;
        int wD = 0;
        int countI = 0;
        int countComma = 0;
        int count1 = 0;
        int countD = 0;
        
        if (font == 0) {
            width = 6;
            height = 5;
            wI = 2;
            h = 2;
            w1D = 2;
            wD0 = 6;
        }else if (font == 1) {
            width = 14;
            height = 11;
            h = 8;
        }
        
        int totalWidth = 0;

        // Estimate the text width from per-character widths of the bitmap font
        for (int i = 0; i < cArray.length; ++i) {
            switch (cArray[i]) {
            case 32:
            case 43:
            case 44:
            case 46:
                ++countComma;
                break;
            case 49:
                ++count1;
                break;
            case 73:
                ++countI;
            }

            if ('0' <= cArray[i] && cArray[i] <= '9') {
                ++countD;
            }
        }

        if (font == 0) {
            totalWidth = wI * countI + wD0 * countD + w1D * count1 + 3 * countComma + width * (cArray.length - countI - countD - count1 - countComma);
        } else {
            totalWidth = wI * countI + h * count1 + 3 * countComma + width * (cArray.length - countI - count1 - countComma);
        }
        
        final int WHITE = 16777215;
        switch (anchor) {
            case 24:
                x -= totalWidth;
                break;
            case 17:
                x -= totalWidth / 2;
                break;
            case 20:
            default:
                break;
            case 33:
                x -= totalWidth / 2;
                y -= height;
                break;
            case 40:
                x -= totalWidth;
                y -= height;
                break;
            case 36:
                y -= height;
        }

        g.setColor(WHITE);
        g.setClip(x, y, 1000, 1000);
        g.drawString(text, x, y, GameCanvas.anchor);
        // The clip is restored to the full screen in untranslated coordinates.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), this.width, this.height);
    }
    
    /**
     * Speed 0 to 4 maps to 200 down to 0 ms per frame; speed 1 gives 150 ms.
     */
    public final void setDelay(int speed) {
        frameDelay = (4 - speed) * 50;
    }
    
    /**
     * Scene switches are applied only after paint returns, so a frame is never split between
     * scenes. The sleep is at least 1 ms so other threads still run. Any exception ends the loop
     * silently.
     */
    @Override
    public final void run() {
        thread.setPriority(10);

        try {
            while (true) {
                this.lastTime = System.currentTimeMillis();
                Thread.yield();
        
                activeScene.onComplete();

                repaintAndWait();
                if (dirty) {
                    if (mode == 0) {
                        activeScene = battleScene;
                        // Undoes the world translation saved in setScreenMode. The offsets are
                        // kept for re-applying on return, unless a reset was requested.
                        bufferGraphics.translate(-offsetX, -offsetY);
                        if (resetPending) {
                            offsetX = offsetY = 0;
                            resetPending = false;
                        }
        
                        bufferGraphics.setClip(0, 0, width, height);
                    } else {
                        activeScene = worldScene;
                        if (offsetX != 0 || offsetY != 0) {
                            worldScene.drawBackdrop();
                            bufferGraphics.translate(offsetX, offsetY);
                            if (resetPending) {
                                offsetX = offsetY = 0;
                                resetPending = false;
                            }
                        }
                    }
                    dirty = false;
                }

                this.now = System.currentTimeMillis();
                this.sleepTime = this.frameDelay - (this.now - this.lastTime);
                if (this.sleepTime < 1L) {
                    this.sleepTime = 1L;
                }
                this.lastTime = this.now + this.sleepTime;
                Thread.sleep(this.sleepTime);
            }
        } catch (Exception ignored) {}
    }
    
    @Override
    public final synchronized void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, anchor);
        try {
            this.notify();
        } catch (Exception ignored) {}
    }
    
    public final synchronized void repaintAndWait() {
        this.repaint(0, 0, width, height);
        this.waitForPaint();
    }
    
    private synchronized void waitForPaint() {
        try {
            this.wait();
        } catch (Exception ignored) {}
    }
    
    @Override
    public final void keyPressed(int key) {
        if (!keyHeld) {
            activeScene.onEvent(key);
            keyHeld = true;
        }
    }
    
    @Override
    public final void keyReleased(int key) {
        activeScene.onTick(key);
        keyHeld = false;
    }
    
    @Override
    public final void showNotify() {
        if (showCount > 0) {
            syncMusic();
        }

        ++showCount;
    }
    
    public final void syncMusic() {
        if ((battleScene.screenMode == 2 || battleScene.screenMode == 41 || battleScene.screenMode == 43) && (soundPlayer.current == 20 || soundPlayer.current == 21 || soundPlayer.current == 22)) {
            // volume is passed as the pause flag, so 0 keeps the music stopped.
            soundPlayer.setPaused(battleScene.volume);
            soundPlayer.play2();
        }
    }
}
