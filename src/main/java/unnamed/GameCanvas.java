/*
 * Runs the game on a 240x320 off-screen image. A loop thread calls onFrame on activeScene,
 * requests a repaint that copies the image to the screen, and blocks until paint wakes it. Two
 * scenes share the canvas through static fields: menuScene is built in the constructor and
 * worldScene on the first showWorldScene, and key events go to whichever scene is active. Most
 * public methods move data between the two scenes, such as score, coins, stats and the save slot,
 * and then ask one of them to enter a state. Scene switches are only queued, and the loop applies
 * them after the frame's paint, removing or restoring the buffer translation the world uses.
 */
package unnamed;

import app.MainMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    private MainMidlet midlet;
    /**
     * Static like menuScene and activeScene, so every GameCanvas instance shares the same scene
     * objects.
     */
    public static GameScreen worldScene;
    public static GameScreen2 menuScene;
    /**
     * Receives every onFrame call and key event; apart from the constructor, only the run loop
     * changes it, while applying a queued switch.
     */
    public static Callback activeScene;
    public SoundPlayer soundPlayer;
    /**
     * When set, the saved translation is used once more at the next switch and then cleared to
     * zero.
     */
    private boolean resetPending;
    public SaveSlot slot;
    /**
     * Stat points for levels 2 to 10 in order, read by openStatAllocation.
     */
    private int[] levelUpPoints = {1, 1, 2, 2, 2, 2, 3, 3, 3};
    /**
     * Buffer translation at the moment showMenuScene ran; the loop removes it on entering the menu
     * and applies it again on returning to the world.
     */
    private int savedTranslateX;
    private int savedTranslateY;
    /**
     * Set by showMenuScene and showWorldScene; nextScene 0 means the menu and 1 means the world.
     */
    private boolean sceneSwitchPending;
    private int nextScene;
    private Thread thread;
    public int width;
    public int height;
    private Image buffer;
    public Graphics bufferGraphics;
    /**
     * Target milliseconds per frame, set by setDelay; at 0 each frame sleeps only the 1 ms
     * minimum.
     */
    private int frameDelay = 0;
    private long lastTime;
    private long now;
    private long sleepTime;
    /**
     * 20 is Graphics.TOP | Graphics.LEFT (16 + 4), the anchor that paint and drawAlignedText draw
     * with.
     */
    private static int anchor = 20;
    /**
     * Blocks further presses until a release, so a held key reaches the scene only once.
     */
    private boolean keyHeld;
    /**
     * Counts showNotify calls; only calls after the first resume music.
     */
    public int showCount;
    
    /**
     * worldScene is not created here. showWorldScene creates it on first use, so world calls
     * before that would meet null.
     */
    public GameCanvas(MainMidlet midlet) {
        showCount = 0;
        this.midlet = midlet;
        initBuffer();
        soundPlayer = new SoundPlayer();
        menuScene = new GameScreen2(this);
        activeScene = menuScene;
    }
    
    /**
     * Has the world write its record into its own saveSlot, then keeps that same object as slot.
     */
    public final void captureProgress() {
        worldScene.writeRecord(worldScene.saveSlot);
        slot = worldScene.saveSlot;
    }
    
    /**
     * Makes slot the menu's save data before asking the menu to save it.
     */
    public final void saveProgress(SaveSlot slot) {
        this.slot = slot;
        menuScene.saveData = slot;
        menuScene.saveGame();
    }
    
    public final void quit() {
        midlet.notifyDestroyed();
    }
    
    /**
     * Zeroes the saved translation now; resetPending makes the loop zero it again after the next
     * switch uses it.
     */
    public final void requestReset() {
        savedTranslateY = 0;
        savedTranslateX = 0;
        resetPending = true;
    }
    
    public final void leaveWorld() {
        worldScene.releaseAll();
        
        // Stage 5 adds kill and combo points to the slot's score, so slot must be non-null here.
        if (worldScene.stage == 5) {
            slot.score += worldScene.killPoints + worldScene.comboBonus;
        }
    }
    
    public final void nextStage() {
        worldScene.nextStage();
    }
    
    public final void returnToTitle() {
        menuScene.collectGarbage(false);
        menuScene.reloadMenuTracks();

        // Same stage 5 score addition as leaveWorld, done after the menu reloads its tracks and
        // before the title screen opens.
        if (worldScene.stage == 5) {
            slot.score += worldScene.killPoints + worldScene.comboBonus;
        }

        menuScene.resetSelection = true;
        menuScene.openTitleScreen();
    }
    
    public final void applyContinue(boolean continued) {
        // Copies the menu's coin count back into the world before the world applies the choice;
        // openContinuePrompt copies it the other way.
        worldScene.coins = menuScene.coins;
        worldScene.applyContinue(continued);
    }
    
    public final void openContinuePrompt() {
        menuScene.coins = worldScene.coins;
        menuScene.enterContinuePrompt();
    }
    
    public final void openStageResults(SaveSlot saveSlot) {
        slot = saveSlot;
        menuScene.saveData = slot;
        menuScene.killScore = worldScene.killPoints;
        menuScene.comboScore = worldScene.comboBonus;
        menuScene.bossScore = worldScene.bossBonus;
        menuScene.currentGrade = worldScene.grade;
        menuScene.gradeBonus = worldScene.gradeBonus;
        
        // Stage 1 starts a fresh total, and later stages add to the menu's running total. Example:
        // 100 kill, 20 combo, 50 boss and 30 grade points give 200 on stage 1, and the same scores
        // on stage 2 make 400.
        if (worldScene.stage == 1) {
            menuScene.totalScore = menuScene.killScore + menuScene.comboScore + menuScene.bossScore + menuScene.gradeBonus;
        } else {
            menuScene.totalScore += menuScene.killScore + menuScene.comboScore + menuScene.bossScore + menuScene.gradeBonus;
        }
        
        slot.score = menuScene.totalScore;

        // Stages 4 and 5 free the world before the results screen opens and pass true to it.
        if (worldScene.stage == 4 || worldScene.stage == 5) {
            worldScene.releaseAll();
            menuScene.enterStageResults(true);
            return;
        }
        
        menuScene.enterStageResults(false);
    }
    
    public final void setStats(int life, int attack, int defense, int energy) {
        worldScene.setPlayerStats(life, attack, defense, energy);
        // Stats are applied before the player state is reset.
        worldScene.resetPlayerState();
    }
    
    public final void openPauseMenu(Sprite player) {
        menuScene.selectedIndex = 0;
        menuScene.level = player.level;
        menuScene.currentLife = player.life;
        menuScene.fullLife = player.fullLife;
        menuScene.currentExp = worldScene.expPoints;
        // Experience per level and full energy are fixed at 100 and 8 here.
        menuScene.expPerLevel = 100;
        menuScene.currentEnergy = worldScene.energyBars;
        menuScene.fullEnergy = 8;
        menuScene.enterMenu();
    }
    
    /**
     * For level up to 10, levelUpPoints is indexed at level - 2, so only 2 to 10 are valid (2
     * gives 1, 10 gives 3). Otherwise the result is how many of the four base stats are below 20,
     * capped at 3.
     */
    public final void openStatAllocation(Sprite sprite) {
        menuScene.lifeBase = sprite.lifeStat;
        menuScene.attackBase = sprite.attackStat;
        menuScene.defenseBase = sprite.defenseStat;
        menuScene.energyBase = sprite.energyStat;
        
        if (sprite.level <= 10) {
            menuScene.points = levelUpPoints[sprite.level - 2];
        } else {
            // Example at level 12 with life 15, attack 25, defense 10 and energy 30: two stats are
            // below 20, so 2 points.
            int lowStats = 0;

            if (sprite.lifeStat < 20) {
                ++lowStats;
            }

            if (sprite.attackStat < 20) {
                ++lowStats;
            }

            if (sprite.defenseStat < 20) {
                ++lowStats;
            }

            if (sprite.energyStat < 20) {
                ++lowStats;
            }

            if (lowStats < 3) {
                menuScene.points = lowStats;
            } else {
                menuScene.points = 3;
            }
        }
        
        menuScene.enterStats();
    }
    
    /**
     * Requests a switch to menuScene on the next frame. The world's current translation is saved
     * so it can be undone now and reapplied later.
     */
    public final void showMenuScene(boolean resetOffsets) {
        // Decides whether the saved offsets are cleared after the loop uses them.
        resetPending = resetOffsets;
        savedTranslateX = bufferGraphics.getTranslateX();
        savedTranslateY = bufferGraphics.getTranslateY();
        sceneSwitchPending = true;
        nextScene = 0;
    }
    
    public final void finishStatAllocation() {
        setStats(menuScene.lifeStat, menuScene.attackStat, menuScene.defenseStat, menuScene.energyStat);
        slot = worldScene.saveSlot;
        // levelUpEndsStage chooses between the results screen and going straight back to the
        // world.
        if (worldScene.levelUpEndsStage) {
            openStageResults(slot);
        } else {
            showWorldScene();
        }
    }
    
    /**
     * nextScene 1 makes the loop switch to worldScene after the next paint.
     */
    public final void showWorldScene() {
        if (worldScene == null) {
            worldScene = new GameScreen(this);
        }
        
        // The menu's sceneSwitchOption 0 turns lookAheadCamera on; any other value turns it off.
        worldScene.lookAheadCamera = menuScene.sceneSwitchOption == 0;
        sceneSwitchPending = true;
        nextScene = 1;
    }
    
    /**
     * A null slot or charIndex -1, the value SaveSlot.reset sets, starts a fresh game instead of
     * resuming.
     */
    public final void startRun(boolean infinity, int charIndex, SaveSlot saveSlot) {
        if (saveSlot == null || saveSlot.charIndex == -1) {
            // A fresh game clears the world's save slot and selects the character by charIndex
            // before newGame runs.
            worldScene.saveSlot = null;
            worldScene.selectedIndex = charIndex;
            worldScene.newGame(infinity);
            worldScene.setStateRunning();
            return;
        }

        // Resuming keeps the given slot here and loads it into the world, passing infinity
        // through.
        slot = saveSlot;
        worldScene.loadRecord(saveSlot, infinity);
        worldScene.setStateRunning();
    }
    
    public final void startLoop() {
        // Each call starts another thread running the same loop on this canvas.
        thread = new Thread(this);
        thread.start();
    }
    
    public final void initBuffer() {
        // Fixed at 240x320 whatever the device screen size. If image creation throws, buffer and
        // bufferGraphics keep their previous values, which are null on the first call.
        width = 240;
        height = 320;
        savedTranslateX = savedTranslateY = 0;

        try {
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        } catch (Exception ignored) {}
    }
    
    // Draws text wrapped to the screen width; ';' forces a line break.
    public final int drawWrappedText(Graphics g, String text, int x, int y, int color, int anchor, boolean bottomAligned, Font font) {
        // text must be non-empty, because charAt(0) throws on an empty string.
        int pos = 0;
        int lineNumber = 0;
        int lineWidth = 0;
        boolean skippedLeading = false;
        boolean skipLine = false;
        int lineEnd = 0;
        int lineStart = 0;

        g.setColor(color);

        // Each pass builds one line from lineStart, adding character widths until the line reaches
        // width - 25 (215 px), a ';' comes next, or the text ends. Lines break at any character,
        // not at word ends, and the last character added can push a line past the limit.
        do {
            lineStart = lineEnd;
            lineWidth = 0;
            int lineChars = 0;

            while (lineWidth < width - 25) {
                // Only one space, ';', '.' or ',' at the start of a line is skipped, so a ';'
                // break or a split just before punctuation does not begin the next line.
                if (lineWidth == 0 && (text.charAt(pos) == ' ' || text.charAt(pos) == ';'
                        || text.charAt(pos) == '.' || text.charAt(pos) == ',')) {
                    ++pos;
                    ++lineStart;
                    skippedLeading = true;
                }

                lineWidth += font.charWidth(text.charAt(pos));
                ++pos;
                ++lineChars;

                // Stopping at length - 1 and counting one extra character puts the last character
                // into this line. If a leading skip happened on this same step, the line is marked
                // not to be drawn.
                if (pos >= text.length() - 1) {
                    if (skippedLeading) {
                        skipLine = true;
                    }

                    ++lineChars;
                    break;
                }

                skippedLeading = false;

                if (text.charAt(pos) == ';') {
                    break;
                }
            }

            // lineEnd is exclusive. The next line starts here, which after a ';' break is the ';'
            // itself, and the leading skip then drops it.
            lineEnd = lineStart + lineChars;
            if (!skipLine) {
                if (bottomAligned) {
                    // Line spacing comes from menuScene.lineHeight; bottomAligned shifts each line
                    // down 2 px, otherwise up 1 px.
                    g.drawString(text.substring(lineStart, lineEnd), x, y + lineNumber++ * menuScene.lineHeight + 2, anchor);
                } else {
                    g.drawString(text.substring(lineStart, lineEnd), x, y + lineNumber++ * menuScene.lineHeight - 1, anchor);
                }

                skipLine = false;
            }
        } while (lineEnd < text.length() - 1);

        // Returns the y just below the text. bottomAligned uses a fixed 18 px per line; otherwise
        // the result is the last line's top plus the font height. Example: 3 lines, lineHeight 16,
        // font height 14 and y 100 give 100 + 32 + 14 = 146.
        if (bottomAligned) {
            return y + lineNumber * 18;
        } else {
            return y + (lineNumber - 1) * menuScene.lineHeight + font.getHeight();
        }
    }
    
    /**
     * Draws a solid right-pointing triangle 5 px wide and 7 px high with its top-left at x, y: two
     * full columns, then columns of 5, 3 and 1 px.
     */
    public final void drawArrowRight(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawRect(x, y, 1, 6);
        g.drawLine(x + 2, y + 1, x + 2, y + 5);
        g.drawLine(x + 3, y + 2, x + 3, y + 4);
        g.drawLine(x + 4, y + 3, x + 4, y + 3);
    }
    
    /**
     * Mirror of drawArrowRight in the same 5 by 7 box, pointing left.
     */
    public final void drawArrowLeft(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawRect(x + 3, y, 1, 6);
        g.drawLine(x + 2, y + 1, x + 2, y + 5);
        g.drawLine(x + 1, y + 2, x + 1, y + 4);
        g.drawLine(x, y + 3, x, y + 3);
    }
    
    public final void drawAlignedText(Graphics g, String text, int x, int y, int font, int color, int anchor) {
        char[] chars = text.toCharArray();
        int charWidth = 0;
        int charHeight = 0;
        int iWidth = 0;
        int largeOneWidth = 0;
        int digitWidth = 0;
        int oneWidth = 0;
        int iCount = 0;
        int narrowCount = 0;
        int oneCount = 0;
        int digitCount = 0;
        
        // Font 0 gives 6 px characters and 2 px for 'I' and '1'. Font 1 gives 14 px, with 8 px for
        // '1' and 0 px for 'I' because iWidth stays 0. Any other font value leaves every width at
        // 0 except the 3 px narrow characters.
        if (font == 0) {
            charWidth = 6;
            charHeight = 5;
            iWidth = 2;
            largeOneWidth = 2;
            oneWidth = 2;
            digitWidth = 6;
        }else if (font == 1) {
            charWidth = 14;
            charHeight = 11;
            largeOneWidth = 8;
        }
        
        int totalWidth = 0;

        // Estimate the text width from per-character widths of the bitmap font
        for (int i = 0; i < chars.length; ++i) {
            // Narrow characters (space, '+', ',' and '.') count 3 px each.
            switch (chars[i]) {
            case 32:
            case 43:
            case 44:
            case 46:
                ++narrowCount;
                break;
            case 49:
                ++oneCount;
                break;
            case 73:
                ++iCount;
            }

            if ('0' <= chars[i] && chars[i] <= '9') {
                ++digitCount;
            }
        }

        if (font == 0) {
            totalWidth = iWidth * iCount + digitWidth * digitCount + oneWidth * oneCount + 3 * narrowCount + charWidth * (chars.length - iCount - digitCount - oneCount - narrowCount);
        } else {
            totalWidth = iWidth * iCount + largeOneWidth * oneCount + 3 * narrowCount + charWidth * (chars.length - iCount - oneCount - narrowCount);
        }
        
        final int WHITE = 16777215;
        // anchor holds Graphics constants, and each case moves x and y to the top-left corner so
        // the string can be drawn with TOP | LEFT. Example: font 0 text "A.B" is 6 + 3 + 6 = 15 px
        // wide, so 24 (TOP | RIGHT) moves x left by 15 and 17 (TOP | HCENTER) by 7; the BOTTOM
        // cases also raise y by charHeight.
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
                y -= charHeight;
                break;
            case 40:
                x -= totalWidth;
                y -= charHeight;
                break;
            case 36:
                y -= charHeight;
        }

        g.setColor(WHITE);
        // The clip starts at the text's corner, so nothing left of or above it is drawn. The next
        // line restores a full-screen clip in translated coordinates.
        g.setClip(x, y, 1000, 1000);
        g.drawString(text, x, y, GameCanvas.anchor);
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), this.width, this.height);
    }
    
    public final void setDelay(int speed) {
        // Speed 0 to 4 gives 200, 150, 100, 50 or 0 ms per frame. A speed above 4 gives a negative
        // delay, which the loop's 1 ms minimum absorbs.
        frameDelay = (4 - speed) * 50;
    }
    
    @Override
    public final void run() {
        thread.setPriority(Thread.MAX_PRIORITY);

        // Any exception, including one thrown by a scene's onFrame, leaves the loop and ends the
        // thread.
        try {
            while (true) {
                this.lastTime = System.currentTimeMillis();
                Thread.yield();
        
                activeScene.onFrame();

                // Blocks until paint has shown this frame, so the next onFrame does not draw into
                // the buffer while it is being copied.
                repaintAndWait();
                // Switches happen here, between a finished paint and the next onFrame, so the
                // scene never changes in the middle of a frame.
                if (sceneSwitchPending) {
                    if (nextScene == 0) {
                        activeScene = menuScene;
                        // Undoes the world translation saved in showMenuScene. The offsets are
                        // kept for re-applying on return, unless a reset was requested.
                        bufferGraphics.translate(-savedTranslateX, -savedTranslateY);
                        if (resetPending) {
                            savedTranslateX = savedTranslateY = 0;
                            resetPending = false;
                        }
        
                        bufferGraphics.setClip(0, 0, width, height);
                    } else {
                        activeScene = worldScene;
                        // Nonzero saved offsets mean the world was left while translated: its
                        // backdrop is drawn first, then the translation is restored.
                        if (savedTranslateX != 0 || savedTranslateY != 0) {
                            worldScene.drawBackdrop();
                            bufferGraphics.translate(savedTranslateX, savedTranslateY);
                            if (resetPending) {
                                savedTranslateX = savedTranslateY = 0;
                                resetPending = false;
                            }
                        }
                    }
                    sceneSwitchPending = false;
                }

                this.now = System.currentTimeMillis();
                // Sleeps for whatever is left of frameDelay after this frame's work, and at least
                // 1 ms. Example: frameDelay 100 and a 30 ms frame sleep 70 ms; a 120 ms frame
                // sleeps 1 ms.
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
            // Wakes the loop thread blocked in waitForPaint.
            this.notify();
        } catch (Exception ignored) {}
    }
    
    /**
     * Synchronized, so the lock is held from the repaint request until wait releases it. paint is
     * also synchronized, so it cannot run and notify before the loop is waiting, and the wake-up
     * is not lost.
     */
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
            activeScene.onKeyPress(key);
            keyHeld = true;
        }
    }
    
    @Override
    public final void keyReleased(int key) {
        // Releases are always forwarded, and clearing keyHeld lets the next press through.
        activeScene.onKeyRelease(key);
        keyHeld = false;
    }
    
    @Override
    public final void showNotify() {
        // The first showNotify comes with the initial display; later ones follow a hide, so music
        // is resumed.
        if (showCount > 0) {
            resumeMusic();
        }

        ++showCount;
    }
    
    public final void resumeMusic() {
        // Resumes only in menu screen modes 2, 41 and 43, and only while the current sound is 20,
        // 21 or 22, the three tracks SoundPlayer.loadAll loads by file name.
        if ((menuScene.screenMode == 2 || menuScene.screenMode == 41 || menuScene.screenMode == 43) && (soundPlayer.current == 20 || soundPlayer.current == 21 || soundPlayer.current == 22)) {
            // volume 0 keeps the music stopped.
            soundPlayer.applyVolume(menuScene.volume);
            soundPlayer.playCurrent();
        }
    }
}
