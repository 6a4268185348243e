/*
 * Runs the game's title, menu, setting, help, save and cut-scene screens as one state machine
 * selected by screenMode. The canvas calls onFrame once per frame to draw the current mode into
 * the shared buffer graphics, and onKeyPress for each key. onKeyPress stores keyCode and
 * gameAction, then either handles the key at once or leaves keyPending set so that pollInput,
 * called from inside the list-style draw methods, handles it during the next frame. The enter
 * methods set fields such as cursor, scrollLine, yesSelected and currentText before switching
 * screenMode, while frame and sceneState drive timed animations and confirm delays. Screen text is
 * cut from numbered sections of resource files by loadTextRecord, and options, save slots and a
 * five-entry ranking are kept in RMS record stores through DataInput and DataOutput streams.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Has no drawing surface of its own: width, height and graphics come from the GameCanvas passed
 * in. Its state is plain fields shared by the draw methods, the key handlers and the enter methods
 * that switch screenMode.
 */
public final class GameScreen2 implements Callback {
    /**
     * Static list offset. onTitleMenuKey and onPauseMenuKey lower it when the selection moves
     * above it, and raise it when the selection gets 8 or more rows below it.
     */
    public static int scrollTop = 0;
    /**
     * Buffer Graphics taken from the canvas. Every draw method paints into it, and clip and colour
     * settings carry over from one method to the next, which is why several screens reset the clip
     * to the full screen before drawing.
     */
    public Graphics graphics;
    private int width;
    private int height;
    /**
     * Static, cycles 0, 1, 2 in drawDownloading and gives the number of dots after the downloading
     * label.
     */
    private static int dotCount = 0;
    private int centerX;
    private int centerY;
    private Font font;
    public int lineHeight;
    /**
     * Frame counter whose meaning depends on the mode: the scene timer in the intro, opening and
     * ending, the blink phase of the splash, the confirm delay of list and character screens (they
     * act once it passes 2), and the reveal clock of the stage results.
     */
    private int frame;
    /**
     * Highlighted row of the title, pause and extras menus, and the highlighted stat row on the
     * ability screen. Handlers that go back to a menu set it first so the row just left stays lit;
     * for example, leaving settings sets 3.
     */
    public int selectedIndex;
    /**
     * Character under the cursor, 0 to 3 in characterNames order. It picks the name, the
     * highlighted cell, the large portrait and the stat row on both select screens.
     */
    public int charIndex;
    /**
     * Row cursor of the settings screens (0 to 3, with 3 being the return row) and of the mode
     * menu (0 to 2).
     */
    private int cursor;
    /**
     * One-shot flag. The next call to openTitleScreen, enterExtrasMenu, enterMenu or enterModeMenu
     * resets that screen's selection to 0 and clears the flag.
     */
    public boolean resetSelection;
    /**
     * Which answer of a yes/no box is lit; drawQueryBox paints that answer white and the other
     * blue.
     */
    private boolean yesSelected;
    private Image titleImage1;
    private Image titleImage2;
    private Image titleImage3;
    private Image titleImage4;
    private Image logoImage;
    private Image mainImage;
    private Image smallLogoImage;
    private Image menuBgImage;
    private Image openingImage1;
    private Image openingImage2;
    private Image openingImage3;
    private Image coinImage;
    /**
     * Stat bars of the normal character select. There is one row per character in characterNames
     * order, with columns in attrNames order, and each value is the number of ticks drawStatBar
     * draws. Example: row 0, column 0 is 11, giving 11 ticks spanning 21 pixels.
     */
    private byte[][] statBase = new byte[][]{{11, 3, 4, 4}, {8, 3, 5, 6}, {10, 4, 3, 5}, {15, 5, 2, 2}};
    /**
     * Starts with the same values as statBase and feeds the infinity character select.
     * loadInfinity overwrites the row of each character whose infinity_<n> store loads.
     */
    private byte[][] statTable = new byte[][]{{11, 3, 4, 4}, {8, 3, 5, 6}, {10, 4, 3, 5}, {15, 5, 2, 2}};
    private String[] resultLabels = new String[]{"小怪", "连击", "头目", "等级", "得分"};
    private String[] attrNames = new String[]{"生命", "攻击", "防御", "能量"};
    private String[] mainMenuItems = new String[]{"1. 开始游戏", "2. 继续游戏", "3. 帮助", "4. 环境设定", "5. 关于", "6. 电影简介", "7. 退出"};
    private String[] modeNames = new String[]{"普通模式", "无限模式", "主菜单"};
    private String[] extrasMenuItems = new String[]{"游戏介绍", "赠送给别人", "推荐给别人", "主菜单"};
    private String[] pauseMenuItems = new String[]{"1. 继续游戏", "2. 角色信息", "3. 帮助", "4. 环境设定", "5. 主菜单", "6. 游戏结束"};
    private String[] characterNames = new String[]{"神奇先生", "隐身女侠", "霹雳火", "岩石巨人"};
    private String[] attributeNames = new String[]{"体力", "攻击力", "防御力", "特殊技能"};
    private String[] settingNames = new String[]{"声音", "场景切换", "游戏速度", "返回"};
    /**
     * Only the length of this array is read, as the wrap range of charIndex in the two character
     * select handlers.
     */
    private String[] characterKeys = new String[]{"a", "b", "c", "d"};
    /**
     * Title shown for helpTopic. onHelpKey cycles topics 0 to 12 and steps over 7 and 9, so
     * entries 7, 9 and 13 are never reached through the keys.
     */
    private String[] helpTopics = new String[]{"游戏介绍", "操作方法", "攻击技能 1", "攻击技能 2", "重击", "物品", "升级", "关卡", "游戏币", "排名", "得分", "保存", "屏幕设定", "关于"};
    /**
     * Unspent ability points on the ability screen; onStatAdjust trades them one at a time for
     * stat ticks.
     */
    public int points;
    /**
     * Set when fire confirms a list row or a character. While it is set, the list and character
     * key handlers ignore keys, and the draw methods count frame up and act once frame passes 2.
     */
    public boolean actionPending;
    private Image ffMrfImage;
    private Image ffHtImage;
    private Image ffIwImage;
    private Image ffThImage;
    /**
     * Static sound flag toggled from the settings rows. initAudio sets it true at start-up, and it
     * is not part of the stored options.
     */
    public static boolean soundOn;
    /**
     * Either 0 or 1. It is flipped on the settings screen, shown there as "1" or "2", and stored
     * in the "option" store.
     */
    public int sceneSwitchOption;
    /**
     * Speed level 0 to 2, passed to game.setDelay at start-up and on every change.
     */
    private int gameSpeed;
    /**
     * lifeStat, attackStat, defenseStat and energyStat hold the values edited on the ability
     * screen, each drawn as filled slots of a 20-slot gauge. onStatAdjust keeps each one between
     * its base and one above it.
     */
    public int lifeStat;
    public int attackStat;
    public int defenseStat;
    public int energyStat;
    private int selectedChar;
    /**
     * level and the current/full pairs below are shown by drawStatusPanel, each pair as two
     * numbers with a slash between.
     */
    public int level;
    public int currentLife;
    public int currentExp;
    public int currentEnergy;
    public int fullLife;
    public int expPerLevel;
    public int fullEnergy;
    /**
     * Owning canvas. It supplies the screen size, buffer graphics, sound player, save slot and the
     * game-flow calls such as startRun and showWorldScene.
     */
    private GameCanvas game;
    /**
     * Short label drawn on the ranking screen, picked per row from rankCharIndex. A character
     * index outside 0 to 3 leaves the label of the previous row in place.
     */
    public String rankName;
    /**
     * Index of the first wrapped line that drawWrappedPage draws. Up keys lower it while it is
     * above 0, and down keys raise it while canScrollDown is set.
     */
    private int scrollLine;
    /**
     * Set whenever a text page opens or scrolls up, and cleared by drawWrappedPage once the end of
     * the text is on screen; the down keys test it.
     */
    private boolean canScrollDown;
    /**
     * Section index into the help file and index into helpTopics.
     */
    private int helpTopic;
    /**
     * Continue coins. startNewGame gives 10, onContinueKey spends one for each yes,
     * enterStatusPanel copies the world scene's count, and loadInfinity sets 0.
     */
    public int coins;
    /**
     * killScore, comboScore, bossScore, gradeBonus and totalScore are the figures drawStageResults
     * reveals; currentGrade is drawn there as text and starts as "A".
     */
    public int killScore;
    public int comboScore;
    public int bossScore;
    public String currentGrade = "A";
    public int gradeBonus;
    public int totalScore;
    /**
     * Frames since the current cut-scene text section started. Together with speedFactor it sets
     * how far that text has scrolled up.
     */
    private int frameCounter;
    /**
     * Step of the intro, opening or ending sequence; each sequence method switches on it and moves
     * it forward.
     */
    private int sceneState;
    /**
     * Pixels the cut-scene text rises per frame. It is set to 2 before each text section, and each
     * fire press adds 1.
     */
    private int speedFactor;
    /**
     * Value 0 to 2, wrapped by onListKey's left and right keys.
     */
    private int menuSelection;
    /**
     * Defaults to 5. It is passed to the sound player in initAudio and kept in the "option" store.
     */
    public int volume;
    /**
     * Makes onSelectKey write the save at most once per save question; enterSaveQuery clears it.
     */
    private boolean busy;
    /**
     * lifeBase, attackBase, defenseBase and energyBase are the lower bounds of the allocated
     * stats. enterStats copies them into the stat fields, and onStatAdjust never takes a stat
     * below its base.
     */
    public int lifeBase;
    public int attackBase;
    public int defenseBase;
    public int energyBase;
    /**
     * Point total when the ability screen opened; it is restored when the allocation question is
     * answered no.
     */
    private int savedPoints;
    /**
     * Set by enterStageResults. With it set the save question leads to the ending; without it, to
     * the next stage.
     */
    private boolean runFinished;
    /**
     * keyCode and gameAction describe the key being handled. Handlers test both, so for example
     * the fire action and key code 53 ('5') can do the same thing.
     */
    private int keyCode;
    private int gameAction;
    /**
     * Scratch buffer shared by loadImage and buildResourceKey. Each clears it first and returns a
     * String built from it, so later reuse does not change an earlier result.
     */
    private StringBuffer pathBuffer = new StringBuffer();
    /**
     * Current screen number. onFrame, onKeyPress and pollInput all switch on it; the values used
     * here run from 1 (intro) to 48.
     */
    public byte screenMode;
    /**
     * Set by onKeyPress for every key and cleared by pollInput after dispatch. Several enter
     * methods also clear it so that the key that opened a screen is not handled again there.
     */
    public boolean keyPending;
    /**
     * Whole text of the resource file loaded last. A failed load leaves the previous text here.
     */
    private String resourceText;
    /**
     * Text of the current text screen or cut-scene section, usually set by loadTextRecord.
     */
    private String currentText;
    /**
     * resourceStream and resourceReader are kept as fields so that the finally block of
     * loadResourceText can close the reader.
     */
    private InputStream resourceStream;
    private InputStreamReader resourceReader;
    /**
     * Read buffer that exists only during loadResourceText; the finally block drops it.
     */
    private char[] charBuffer;
    /**
     * Last text produced by readEncryptedText, returned again if a later read fails.
     */
    public String fileText;
    /**
     * Slot filled by loadSaveData. It is created on the first load and reset to the store name on
     * each later load.
     */
    public SaveSlot saveData;
    /**
     * True while an infinity-mode run is under way; openTitleScreen saves the run and the rankings
     * while it is set.
     */
    private boolean infinityRun;
    /**
     * rankCharIndex and rankScore form a five-entry ranking, best first. An entry whose score is 0
     * is drawn as empty. saveRankings and loadRankings move the table to and from the "sr" store.
     */
    private int[] rankCharIndex = new int[5];
    private int[] rankScore = new int[5];

    public GameScreen2(GameCanvas game) {
        this.game = game;
        width = game.width;
        height = game.height;

        try {
            graphics = game.bufferGraphics;
        } catch (Exception e) {
        }

        // setupScreen calls graphics.setFont, so graphics has to be assigned before it runs.
        setupScreen();
    }

    public final void setupScreen() {
        centerX = width / 2;
        centerY = height / 2;
        // Face 0, style 0 and size 8 are the system face, plain style and small size. lineHeight
        // is a fixed 24 rather than a value taken from the font.
        font = Font.getFont(0, 0, 8);
        graphics.setFont(font);
        lineHeight = 24;
        initAudio();
        System.gc();
    }

    /**
     * Defaults are gameSpeed 2, volume 5 and sound on. Tracks 20 to 22 are preloaded, load
     * failures are ignored, and the screen starts at the intro (mode 1).
     */
    public final void initAudio() {
        gameSpeed = 2;
        volume = 5;
        // loadOptions runs after the defaults, so values from a stored "option" record replace
        // them before setDelay and applyVolume receive them.
        loadOptions();
        game.setDelay(gameSpeed);
        game.soundPlayer.applyVolume(volume);

        try {
            byte[] tracks = new byte[]{20, 21, 22};
            game.soundPlayer.loadAll(tracks);
        } catch (Exception e) {
        }

        soundOn = true;
        screenMode = 1;
    }

    /**
     * Loads the tiled menu background and the coin icon. It is called when fire leaves the splash,
     * before any menu screen draws them, and load errors are ignored.
     */
    private final void loadMenuImages() {
        System.gc();

        try {
            menuBgImage = loadImage("mainmenu_bg");
            coinImage = loadImage("menu/coin");
        } catch (Exception e) {
        }

        System.gc();
    }

    /**
     * The flag is not read; the call only requests a garbage collection.
     */
    public final void collectGarbage(boolean flag) {
        System.gc();
    }

    /**
     * Drops every title and splash image reference so the memory can be reclaimed before a run or
     * the ending.
     */
    public final void clearTitleImages() {
        titleImage4 = null;
        titleImage3 = null;
        titleImage2 = null;
        titleImage1 = null;
        mainImage = null;
        logoImage = null;
        smallLogoImage = null;
        System.gc();
    }

    /**
     * Intro sequence, one step per frame: a black frame, then the first image pair for 35 frames
     * with fade bars, 5 black frames, the second pair for 35 frames and 5 more black frames. Last,
     * track 20 plays, the splash images load and the mode becomes 2. Each pair is loaded just
     * before it shows and released right after, so the two pairs are never in memory together.
     */
    public final void updateIntroScene() throws Exception {
        switch (sceneState) {
            case 0:
                graphics.fillRect(0, 0, width, height);
                frame = frame + 1;
                if (frame != 1) {
                    break;
                }

                frame = 0;
                sceneState = 1;
                titleImage1 = loadImage("menu/title/mf1");
                titleImage2 = loadImage("menu/title/activision");
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                // Both images are centred (anchor 3) a quarter of the screen height above and
                // below the centre; with centerY 160 they land at y 90 and 230.
                graphics.drawImage(titleImage1, centerX, centerY - centerY / 2 + 10, 3);
                graphics.drawImage(titleImage2, centerX, centerY + centerY / 2 - 10, 3);
                drawFadeBars();
                frame = frame + 1;
                if (frame != 35) {
                    break;
                }

                frame = 0;
                sceneState = 2;
                titleImage1 = null;
                titleImage2 = null;
                System.gc();
                break;
            case 2:
                graphics.fillRect(0, 0, width, height);
                frame = frame + 1;
                if (frame != 5) {
                    break;
                }

                frame = 0;
                sceneState = 3;
                titleImage3 = loadImage("menu/title/marvel");
                titleImage4 = loadImage("menu/title/fox");
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(titleImage3, centerX, centerY - centerY / 2, 3);
                graphics.drawImage(titleImage4, centerX, centerY + centerY / 2 - 10, 3);
                drawFadeBars();
                frame = frame + 1;
                if (frame != 35) {
                    break;
                }

                frame = 0;
                sceneState = 4;
                titleImage3 = null;
                titleImage4 = null;
                System.gc();
                break;
            case 4:
                graphics.fillRect(0, 0, width, height);
                frame = frame + 1;
                if (frame != 5) {
                    break;
                }

                frame = 0;
                sceneState = 5;
                break;
            case 5:
                game.soundPlayer.trySelect((byte) 20, (byte) 0);

                game.soundPlayer.playCurrent();
                mainImage = loadImage("menu/title/main");
                logoImage = loadImage("menu/title/logo");
                smallLogoImage = loadImage("menu/title/smalllogo");
                screenMode = 2;
                frame = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Fades through drawFadeStripes within each 35-frame image page. Frames 0 to 4 draw bars 6
     * down to 2 pixels high, so the image appears; frames 30 to 34 draw bars 1 up to 5 pixels
     * high, so it disappears; frames 5 to 29 leave the image untouched.
     */
    public final void drawFadeBars() {
        int i;
        for (i = 0; i < 5; ++i) {
            if (frame == i) {
                drawFadeStripes(6 - i);
            }
        }

        for (i = 30; i < 35; ++i) {
            if (frame == i) {
                drawFadeStripes(i - 29);
            }
        }
    }

    /**
     * Draws a black bar barHeight pixels high at the top of every 6-pixel band. A barHeight of 6 or
     * more blacks out the whole screen; a barHeight of 1 darkens one line in six.
     */
    public final void drawFadeStripes(int barHeight) {
        graphics.setColor(0);

        for (int y = 0; y < height; y += 6) {
            graphics.fillRect(0, y, width, barHeight);
        }
    }

    /**
     * Frame 0 draws the whole splash once and releases its three images, because later frames
     * never repaint that area. After that only the prompt blinks: frames 1 and 2 draw it, frames 3
     * and 4 paint it black, and frame 4 sends the counter back to 1, giving two frames on and two
     * frames off.
     */
    public final void updateSplash() {
        if (this.frame == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, this.width, this.height);
            this.graphics.drawImage(this.mainImage, this.centerX, this.centerY - 65, 17);
            this.graphics.drawImage(this.logoImage, this.centerX, this.centerY + 20, 17);
            this.graphics.drawImage(this.smallLogoImage, this.centerX, this.centerY + this.centerY / 2 + 14, 17);
            ++this.frame;
            this.mainImage = null;
            this.logoImage = null;
            this.smallLogoImage = null;
            System.gc();
            return;
        }

        if (this.frame <= 2) {
            this.graphics.setClip(this.centerX + 15, this.centerY + this.centerY / 2 + 22, 15, 22);
            this.game.drawAlignedText(this.graphics, "\u6309\u786E\u5b9a\u952E", this.centerX - 35, this.centerY + this.centerY / 2 + 22 + 2, 0, 0xFFFFFF, 20);
            ++this.frame;
            return;
        }

        if (this.frame >= 2) {
            this.graphics.setColor(0);
            this.graphics.fillRect(this.centerX - 35, this.centerY + this.centerY / 2 + 22 - 2, 75, 24);
            this.frame = this.frame == 4 ? 1 : this.frame + 1;
        }
    }

    /**
     * Tiles menuBgImage with its top-left corner (anchor 20) on a 43 by 16 pixel grid, with one
     * extra column and row so that the edges are covered; a 240 by 320 screen takes 6 columns by
     * 21 rows.
     */
    public final void drawTiledBackground() {
        for (int col = 0; col < width / 43 + 1; ++col) {
            for (int row = 0; row < height / 16 + 1; ++row) {
                this.graphics.drawImage(this.menuBgImage, col * 43, row * 16, 20);
            }
        }
    }

    /**
     * Title menu (mode 3). drawMenuList draws the list and polls keys. After fire, frame counts up
     * so the chosen row blinks, and the choice runs only when frame reaches 3.
     */
    public final void updateMainMenu() {
        this.graphics.setColor(0);
        this.graphics.setClip(0, 0, this.width, this.height);
        this.graphics.fillRect(0, 0, this.width, this.height);
        this.drawTiledBackground();
        // With lineHeight 24 the first item sits at centerY - 74, and the items are 22 pixels
        // apart.
        this.drawMenuList(this.mainMenuItems, this.centerX - 45, this.centerY - this.lineHeight * 4 + 22);
        if ((this.frame <= 2) || (!this.actionPending)) {
            return;
        }

        switch (this.selectedIndex) {
            // New game: resetSelection makes enterModeMenu start its cursor at row 0.
            case 0:
                this.game.requestReset();
                this.resetSelection = true;
                this.enterModeMenu();
                break;
            // Continue: if a "normal" store exists, its slot is loaded and the run starts from it
            // without the opening. Otherwise the new-game path with the opening runs. Exceptions
            // from the store check are swallowed.
            case 1:
                this.game.requestReset();
                this.game.soundPlayer.stopCurrent();
                try {
                    if (this.hasRecordStore("normal")) {
                        this.actionPending = false;
                        this.loadSaveData(false, "normal");
                        this.clearTitleImages();
                        this.game.soundPlayer.releaseAll();
                        this.frame = 0;
                        this.game.showWorldScene();
                        // loadSaveData has just set charIndex from the save, so the run resumes
                        // with the saved character.
                        this.game.startRun(false, this.charIndex, this.saveData);
                        return;
                    }

                    this.startNewGame();
                    this.charIndex = 0;
                } catch (Exception e) {
                }
                break;
            case 2:
                this.enterHelpScreen();
                break;
            case 3:
                this.enterSettingsScreen();
                break;
            case 4:
                this.enterAboutPage();
                break;
            case 5:
                this.enterMovieIntro();
                break;
            case 6:
                this.game.quit();
                break;
        }
    }

    /**
     * Draws a framed list centred on centerY, with items 22 pixels apart from y and the item at
     * selectedIndex redrawn in white. selectedIndex must be a valid index into items. For 7
     * items the frame is 24*7+14 = 182 pixels tall and starts 88 pixels above centerY.
     */
    public final void drawMenuList(String[] items, int x, int y) {
        this.graphics.setColor(0);
        this.graphics.fillRect(this.centerX - 43 - 12, this.centerY - this.lineHeight * items.length / 2 - 4, 110, this.lineHeight * items.length + 0xE);
        this.graphics.setColor(0x146DB8);
        this.graphics.drawRect(this.centerX - 43 - 12, this.centerY - this.lineHeight * items.length / 2 - 4, 110, this.lineHeight * items.length + 0xE);

        for (int i = 0; i < items.length; ++i) {
            this.graphics.drawString(items[i], x, y + i * 22, 20);
        }

        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawString(items[this.selectedIndex], x, y + this.selectedIndex * 22, 20);
        // pollInput clears keyPending after dispatching, so the second call does anything only if
        // onKeyPress set keyPending again between the two calls.
        this.pollInput();
        this.pollInput();
        this.graphics.setColor(0x146DB8);
        // While a choice is pending, frame 0 repaints the chosen row in the frame blue, so it
        // blinks once before the caller acts at frame 3.
        if (this.actionPending) {
            if (this.frame == 0) {
                this.graphics.drawString(items[this.selectedIndex], x, y + this.selectedIndex * 22, 20);
            }

            ++this.frame;
        }
    }

    /**
     * Outlines a box in borderColor with 45-degree cut corners at top-left and bottom-right, then
     * fills it with fillColor. innerWidth and innerHeight give the inner size;
     * the outer extent is innerWidth+5 by innerHeight+5 pixels from (posX, posY).
     */
    public final void drawFrameBox(int posX, int posY, int innerWidth, int innerHeight, int borderColor, int fillColor) {
        this.graphics.setColor(borderColor);
        this.graphics.drawLine(4 + posX, 0 + posY, 4 + innerWidth + posX, 0 + posY);
        this.graphics.drawLine(0 + posX, 4 + innerHeight + posY, innerWidth + posX, 4 + innerHeight + posY);
        this.graphics.drawLine(0 + posX, 4 + posY, 0 + posX, 3 + innerHeight + posY);
        this.graphics.drawLine(4 + innerWidth + posX, 0 + posY, 4 + innerWidth + posX, innerHeight + posY);
        this.graphics.drawLine(3 + posX, 1 + posY, 3 + posX, 1 + posY);
        this.graphics.drawLine(2 + posX, 2 + posY, 2 + posX, 2 + posY);
        this.graphics.drawLine(1 + posX, 3 + posY, 1 + posX, 3 + posY);
        this.graphics.drawLine(3 + innerWidth + posX, 1 + innerHeight + posY, 3 + innerWidth + posX, 1 + innerHeight + posY);
        this.graphics.drawLine(2 + innerWidth + posX, 2 + innerHeight + posY, 2 + innerWidth + posX, 2 + innerHeight + posY);
        this.graphics.drawLine(1 + innerWidth + posX, 3 + innerHeight + posY, 1 + innerWidth + posX, 3 + innerHeight + posY);
        this.graphics.setColor(fillColor);
        this.graphics.fillRect(4 + posX, 1 + posY, innerWidth - 3, innerHeight + 3);
        this.graphics.fillRect(1 + posX, 4 + posY, 3, innerHeight);
        this.graphics.fillRect(innerWidth + 1 + posX, 1 + posY, 3, innerHeight);
        this.graphics.drawLine(2 + posX, 3 + posY, 2 + posX, 3 + posY);
        this.graphics.drawLine(3 + posX, 2 + posY, 3 + posX, 2 + posY + 1);
        this.graphics.drawLine(1 + innerWidth + posX, 1 + innerHeight + posY, 1 + innerWidth + posX, 1 + innerHeight + posY + 1);
        this.graphics.drawLine(2 + innerWidth + posX, 1 + innerHeight + posY, 2 + innerWidth + posX, 1 + innerHeight + posY);
    }

    /**
     * Normal character select (mode 4). It draws a strip of four 21-pixel cells with the
     * portraits, the name of charIndex, the coin count, a large portrait and the statBase bars of
     * that character. Fire, through onCharCycle, starts the same blink delay as the menus, and
     * once frame passes 2 the run starts with the chosen character.
     */
    public final void drawCharacterSelect() {
        graphics.setColor(0);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        drawTiledBackground();
        drawTitleTab("\u9009\u62e9\u89d2\u8272");
        // alignX has no case for mode 16 and alignY none for mode 4, so the strip frame sits at
        // (4, 39) and covers the four cells that start at x 4.
        drawFrameBox(alignX(4, 16), alignY(39, 4), 80, 17, 0x146DB8, 0x18294D);
        graphics.setColor(0x146DB8);
        for (int i = 1; i < 4; i++) {
            // Dividers at x 25, 46 and 67 split the strip into the cells that drawCharHighlight
            // outlines.
            graphics.drawLine(4 + i * 21, 40, 4 + i * 21, 59);
        }
        // Each clip limits a sprite to its own cell, so only the part of the image inside the cell
        // shows; each sprite has its own draw offset.
        graphics.setClip(6, 41, 18, 18);
        graphics.drawImage(ffMrfImage, 4, 41, 20);
        graphics.setClip(27, 41, 18, 18);
        graphics.drawImage(ffIwImage, 25, 41, 20);
        graphics.setClip(48, 41, 18, 18);
        graphics.drawImage(ffHtImage, 40, 40, 20);
        graphics.setClip(69, 41, 17, 17);
        graphics.drawImage(ffThImage, 58, 41, 20);
        graphics.setClip(0, 0, width, height);
        pollInput();
        game.drawAlignedText(graphics, characterNames[charIndex], 5, 72, 0, 0xFFFFFF, 20);
        drawCharHighlight(charIndex, 0xFFFFFF);
        graphics.drawImage(coinImage, centerX + 31, 134, 20);
        game.drawAlignedText(graphics, new StringBuffer("* ").append(String.valueOf(coins)).toString(), centerX + 41, centerY - 29, 0, 0xFFFFFF, 20);
        drawGridLines(alignY(10, 1), 8, 23, 12, 0x18294D, 0x146DB8);
        drawFrameBox(alignX(12, 2), alignY(6, 1), 90, 80, 0x146DB8, 0);
        switch (charIndex) {
            case 0:
                graphics.drawImage(ffMrfImage, centerX / 2, centerY + 40, 3);
                break;
            case 1:
                graphics.drawImage(ffIwImage, centerX / 2, centerY + 40, 3);
                break;
            case 2:
                graphics.drawImage(ffHtImage, centerX / 2 - 3, centerY + 40, 3);
                break;
            case 3:
                graphics.drawImage(ffThImage, centerX / 2 - 3, centerY + 40, 3);
                break;
            default:
                break;
        }
        // One bar per attribute, starting at x 153 and 18 pixels apart.
        for (int i = 0; i < 4; i++) {
            game.drawAlignedText(graphics, attrNames[i], centerX - 6, 161 + 18 * i, 0, 0xFFFFFF, GameScreen.anchor);
            drawStatBar(153, 171 + i * 18, statBase[charIndex][i], 0x94C4F2);
        }
        pollInput();
        // On frame 0 of the pending state the highlight is redrawn in the cell fill colour, which
        // hides it for that frame.
        if (actionPending) {
            if (frame == 0) {
                drawCharHighlight(charIndex, 0x18294D);
            }
            frame++;
        }
        if (frame > 2 && actionPending) {
            // Keep only the chosen character's sprite in memory.
            switch (charIndex) {
                case 0:
                    ffIwImage = null;
                    ffHtImage = null;
                    ffThImage = null;
                    break;
                case 1:
                    ffMrfImage = null;
                    ffHtImage = null;
                    ffThImage = null;
                    break;
                case 2:
                    ffMrfImage = null;
                    ffIwImage = null;
                    ffThImage = null;
                    break;
                case 3:
                    ffMrfImage = null;
                    ffIwImage = null;
                    ffHtImage = null;
                    break;
                default:
                    break;
            }
            System.gc();
            game.soundPlayer.releaseAll();
            frame = 0;
            actionPending = false;
            game.showWorldScene();
            // null save data starts a fresh run. infinityRun is cleared so returning to the
            // title does not write an infinity save.
            game.startRun(false, charIndex, null);
            infinityRun = false;
        }
        drawBackHint(62);
    }

    /**
     * Outlines cell index of the character strip, between x 4 + 21 * index and x 4 + 21 * (index +
     * 1). Cell 0 gets the cut top-left corner and cell 3 the cut bottom-right corner of the
     * strip's frame shape; indexes outside 0 to 3 draw nothing.
     */
    public final void drawCharHighlight(int index, int color) {
        switch (index) {
            case 0:
                graphics.setColor(color);
                graphics.drawLine(4 + index * 21, 43, 4 + index * 21, 59);
                graphics.drawLine(4 + (index + 1) * 21, 40, 4 + (index + 1) * 21, 59);
                graphics.drawLine(8 + index * 21, 39, 4 + (index + 1) * 21, 39);
                graphics.drawLine(4 + index * 21, 60, 4 + (index + 1) * 21, 60);
                graphics.drawLine(5 + index * 21, 42, 5 + index * 21, 42);
                graphics.drawLine(6 + index * 21, 41, 6 + index * 21, 41);
                graphics.drawLine(7 + index * 21, 40, 7 + index * 21, 40);
                return;
            case 1:
            case 2:
                graphics.setColor(color);
                graphics.drawLine(4 + index * 21, 40, 4 + index * 21, 59);
                graphics.drawLine(4 + (index + 1) * 21, 40, 4 + (index + 1) * 21, 59);
                graphics.drawLine(4 + index * 21, 39, 4 + (index + 1) * 21, 39);
                graphics.drawLine(4 + index * 21, 60, 4 + (index + 1) * 21, 60);
                return;
            case 3:
                graphics.setColor(color);
                graphics.drawLine(4 + index * 21, 40, 4 + index * 21, 59);
                graphics.drawLine(4 + (index + 1) * 21, 40, 4 + (index + 1) * 21, 56);
                graphics.drawLine(4 + index * 21, 39, 4 + (index + 1) * 21, 39);
                graphics.drawLine(4 + index * 21, 60, (index + 1) * 21, 60);
                graphics.drawLine(3 + (index + 1) * 21, 57, 3 + (index + 1) * 21, 57);
                graphics.drawLine(2 + (index + 1) * 21, 58, 2 + (index + 1) * 21, 58);
                graphics.drawLine(1 + (index + 1) * 21, 59, 1 + (index + 1) * 21, 59);
                break;
            default:
                break;
        }
    }

    /**
     * Fills a band rows * rowHeight pixels high across the screen and rules rows + 1 horizontal
     * lines. Vertical lines come in pairs 12 pixels apart, one set at -7 + spacing * i and one at
     * 5 + spacing * i. Example: spacing 23 gives lines at 16 and 28, 39 and 51, and so on.
     */
    public final void drawGridLines(int top, int rows, int spacing, int rowHeight, int fillColor, int lineColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(0, top, width, rowHeight * rows);
        graphics.setColor(lineColor);
        for (int i = 0; i < rows + 1; i++) {
            graphics.drawLine(0, top + rowHeight * i, width, top + rowHeight * i);
        }
        for (int i = 0; i < width / spacing + 1; i++) {
            graphics.drawLine(-7 + spacing * i, top, -7 + spacing * i, top + rowHeight * rows);
        }
        for (int i = 0; i < width / spacing + 1; i++) {
            graphics.drawLine(5 + spacing * i, top, 5 + spacing * i, top + rowHeight * rows);
        }
    }

    /**
     * Draws count vertical ticks, each 5 pixels tall and 2 pixels apart. Count 0 draws nothing,
     * and a bar spans 2 * count - 1 pixels.
     */
    public final void drawStatBar(int x, int y, int count, int color) {
        graphics.setColor(color);
        for (int i = 0; i < count; i++) {
            graphics.drawLine(x + 2 * i, y, x + 2 * i, y + 4);
        }
    }

    /**
     * Settings opened from the title (mode 5): a black band 118 pixels high from centerY - 70,
     * framed by two blue rules, with the rows drawn by drawSettingsItems.
     */
    public final void drawSettingsScreen() {
        drawTiledBackground();
        graphics.setColor(0);
        graphics.fillRect(0, centerY - 70, width, 118);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, centerY - 70, width, centerY - 70);
        graphics.drawLine(0, centerY - 70 + 118, width, centerY - 70 + 118);
        drawSettingsItems();
    }

    /**
     * Draws all four rows in blue and the current values in white, then redraws the row at cursor
     * in white. The sound value is part of the row string after padding spaces, so it changes
     * colour with its row. Arrows 22 pixels apart flank rows 0 to 2; the return row gets none.
     */
    public final void drawSettingsItems() {
        graphics.setColor(0x146DB8);
        graphics.drawString(new StringBuffer(settingNames[0]).append(soundOn ? "              \u5f00" : "              \u5173")
                .toString(), centerX - 56, centerY - 46, 20);
        graphics.drawString(settingNames[1], centerX - 56, centerY - 24, 20);
        if (sceneSwitchOption == 0) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("1", centerX + 40, centerY - 24, 20);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("2", centerX + 40, centerY - 24, 20);
        }
        graphics.setColor(0x146DB8);
        graphics.drawString(settingNames[2], centerX - 56, centerY - 2, 20);
        graphics.drawString(settingNames[3], centerX, centerY + 20, 17);
        graphics.setColor(0xFFFFFF);
        // gameSpeed is the value passed to game.setDelay, kept in 0 to 2 by onOptionCycle. Any
        // other value shows no label.
        switch (gameSpeed) {
            case 0:
                graphics.drawString(" \u7f13\u6162", centerX + 24, centerY - 2, 20);
                break;
            case 1:
                graphics.drawString(" \u4e2d\u7b49", centerX + 24, centerY - 2, 20);
                break;
            case 2:
                graphics.drawString(" \u75af\u72c2", centerX + 24, centerY - 2, 20);
                break;
            default:
                break;
        }
        graphics.setColor(0xFFFFFF);
        switch (cursor) {
            case 0:
                graphics.drawString(new StringBuffer(settingNames[0])
                        .append(soundOn ? "              \u5f00" : "              \u5173").toString(), centerX - 56, centerY - 46, 20);
                break;
            case 1:
                graphics.drawString(settingNames[1], centerX - 56, centerY - 24, 20);
                break;
            case 2:
                graphics.drawString(settingNames[2], centerX - 56, centerY - 2, 20);
                break;
            case 3:
                graphics.drawString(settingNames[3], centerX, centerY + 20, 17);
                break;
            default:
                break;
        }
        if (cursor < 3) {
            game.drawArrowRight(graphics, centerX - 68, centerY - 43 + cursor * 22, 0x146DB8);
            game.drawArrowLeft(graphics, centerX + 70, centerY - 43 + cursor * 22, 0x146DB8);
        }
    }

    /**
     * Help pages for mode 6 (from the title) and mode 34 (from the pause menu). In mode 6 keys are
     * polled before the page is drawn, so a topic or scroll change shows in the same frame. In
     * mode 34 onKeyPress handles the keys, so the pollInput calls do nothing there.
     */
    public final void drawHelpScreen() {
        drawTiledBackground();
        graphics.setColor(0);
        graphics.fillRect(0, 4, width, height - 29);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, 3, width, 3);
        graphics.drawLine(0, height - 25, width, height - 25);
        drawBackHint(height - 33);
        game.drawArrowRight(graphics, centerX - 50, 11, 0xFFFFFF);
        game.drawArrowLeft(graphics, centerX + 46, 11, 0xFFFFFF);
        pollInput();
        drawHelpPage();
        pollInput();
        drawScrollArrows(29, 40);
        drawBackLabel();
    }

    /**
     * Shows the up arrow while scrollLine is above 0 and the down arrow while canScrollDown is set.
     * drawWrappedPage clears canScrollDown when the last line is shown, so it has to run before
     * this call.
     */
    public final void drawScrollArrows(int top, int bottomMargin) {
        graphics.setColor(0x146DB8);
        if (scrollLine != 0) {
            graphics.drawRect(width - 9, top, 6, 1);
            graphics.drawLine(width - 8, top - 1, width - 4, top - 1);
            graphics.drawLine(width - 7, top - 2, width - 5, top - 2);
            graphics.drawLine(width - 6, top - 3, width - 6, top - 3);
        }
        if (canScrollDown) {
            graphics.drawRect(width - 9, height - bottomMargin - 4, 6, 1);
            graphics.drawLine(width - 8, height - bottomMargin - 2, width - 4, height - bottomMargin - 2);
            graphics.drawLine(width - 7, height - bottomMargin - 1, width - 5, height - bottomMargin - 1);
            graphics.drawLine(width - 6, height - bottomMargin, width - 6, height - bottomMargin);
        }
    }

    /**
     * Topic title centred at the top, then the wrapped topic text from (6, 28).
     */
    public final synchronized void drawHelpPage() {
        graphics.setColor(0xFFFFFF);
        graphics.drawString(helpTopics[helpTopic], centerX, 8, 17);
        drawWrappedPage(currentText, 6, 28, 0xFFFFFF, 20);
    }

    /**
     * The box supplies the frame and the yes/no answers, and currentText is wrapped into it. The
     * last flag passed to drawWrappedText is true only in modes 41 and 43, so it is false on this
     * screen.
     */
    public final void drawOverwriteQuery() {
        drawQueryBox("", centerY - 70, 118, true);
        game.drawWrappedText(graphics, currentText, centerX, centerY - 60, 0xFFFFFF, 17, screenMode == 41 || screenMode == 43, font);
    }

    /**
     * Ranking screen (mode 12): five rows 14 pixels apart, numbered "01" to "05". A row whose
     * score is 0 shows the empty marker; any other row shows the character label and the score.
     */
    public final void drawRanking() {
        drawTiledBackground();
        graphics.setColor(0);
        graphics.fillRect(0, centerY - 70, width, 118);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, centerY - 70, width, centerY - 70);
        graphics.drawLine(0, centerY - 70 + 118, width, centerY - 70 + 118);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u6392\u884c\u699c", centerX, centerY - 52, 17);
        for (int i = 0; i < 5; i++) {
            game.drawAlignedText(graphics, new StringBuffer("0").append(i + 1).toString(), centerX - 53, centerY - 28 + i * 14, 0, 0xFFFFFF, 20);
            if (rankScore[i] == 0) {
                game.drawAlignedText(graphics, "\u7a7a", centerX - 10, centerY - 28 + i * 14, 0, 0x111111, 20);
            } else {
                switch (rankCharIndex[i]) {
                    case 0:
                        rankName = "MR F";
                        break;
                    case 1:
                        rankName = "I W";
                        break;
                    case 2:
                        rankName = "H T";
                        break;
                    case 3:
                        rankName = "THI";
                        break;
                    default:
                        break;
                }
                game.drawAlignedText(graphics, rankName, centerX - 30, centerY - 28 + i * 14, 0, 0x111111, 20);
                game.drawAlignedText(graphics, String.valueOf(rankScore[i]), centerX + 2, centerY - 28 + i * 14, 0, 0xFFFFFF, 20);
            }
        }
        drawBackHint(height - 33);
        drawBackLabel();
    }

    /**
     * Same layout as drawOverwriteQuery, used for mode 13.
     */
    public final void drawRankPrompt() {
        drawQueryBox("", centerY - 70, 118, true);
        game.drawWrappedText(graphics, currentText, centerX, centerY - 60, 0xFFFFFF, 17, screenMode == 41 || screenMode == 43, font);
    }

    /**
     * Mode menu (mode 20). The rows sit at offsets 0, 18 and 54 from centerY - 38, and the row at
     * cursor is redrawn as the highlight. The infinity row checks the "hardcore" store every
     * frame: without the store it is drawn from its own literal and, when highlighted, in grey
     * instead of white.
     */
    public final void drawModeMenu() {
        drawTiledBackground();
        graphics.setColor(0);
        graphics.fillRect(0, centerY - 70, width, 118);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, centerY - 70, width, centerY - 70);
        graphics.drawLine(0, centerY - 70 + 118, width, centerY - 70 + 118);
        graphics.drawString(modeNames[0], centerX, centerY - 38, 17);
        if (!hasRecordStore("hardcore")) {
            graphics.drawString("\u65e0\u9650\u6a21\u5f0f", centerX, centerY - 38 + 18, 17);
        } else {
            graphics.drawString(modeNames[1], centerX, centerY - 38 + 18, 17);
        }
        graphics.drawString(modeNames[2], centerX, centerY - 38 + 54, 17);
        graphics.setColor(0xFFFFFF);
        switch (cursor) {
            case 0:
                graphics.drawString(modeNames[0], centerX, centerY - 38, 17);
                break;
            case 1:
                if (!hasRecordStore("hardcore")) {
                    graphics.setColor(0xAAAAAA);
                    graphics.drawString("\u65e0\u9650\u6a21\u5f0f", centerX, centerY - 38 + 18 * cursor, 17);
                    break;
                }
                graphics.drawString(modeNames[1], centerX, centerY - 38 + 18, 17);
                break;
            case 2:
                graphics.drawString(modeNames[2], centerX, centerY - 38 + 18 * (cursor + 1), 17);
                break;
            default:
                break;
        }
        graphics.setColor(0x106DBC);
    }

    /**
     * Infinity intro (mode 21). The query box spans y 4 to height - 25 with the yes/no answers at
     * its bottom, and the scrolled text starts at (10, 10).
     */
    public final void drawInfinityIntro() {
        drawTiledBackground();
        drawQueryBox("", 4, height - 29, true);
        drawWrappedPage(currentText, 10, 10, 0xFFFFFF, 20);
        drawScrollArrows(13, 60);
        drawBackLabel();
    }

    /**
     * Infinity character select (mode 22). The layout matches drawCharacterSelect, but the bars
     * come from statTable, which holds the saved stats. Confirming resumes the character's
     * infinity_<n> save when one exists, and sets infinityRun so that leaving later saves
     * the run.
     */
    public final void drawInfinityCharSelect() {
        graphics.setColor(0);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        drawTiledBackground();
        drawTitleTab("\u9009\u62e9\u89d2\u8272");
        drawFrameBox(alignX(4, 16), alignY(39, 4), 80, 17, 0x146DB8, 0x18294D);
        graphics.setColor(0x146DB8);
        for (int i = 1; i < 4; i++) {
            graphics.drawLine(4 + i * 21, 40, 4 + i * 21, 59);
        }
        graphics.setClip(6, 41, 18, 18);
        graphics.drawImage(ffMrfImage, 4, 41, 20);
        graphics.setClip(27, 41, 18, 18);
        graphics.drawImage(ffIwImage, 25, 41, 20);
        graphics.setClip(48, 41, 18, 18);
        graphics.drawImage(ffHtImage, 40, 40, 20);
        graphics.setClip(69, 41, 18, 18);
        graphics.drawImage(ffThImage, 58, 41, 20);
        graphics.setClip(0, 0, width, height);
        pollInput();
        game.drawAlignedText(graphics, characterNames[this.charIndex], 5, 72, 0, 0xFFFFFF, 20);
        drawCharHighlight(this.charIndex, 0xFFFFFF);
        drawGridLines(alignY(2, 1), 8, 23, 12, 0x18294D, 0x146DB8);
        drawFrameBox(alignX(12, 2), alignY(-2, 1), 90, 77, 0x146DB8, 0);
        switch (this.charIndex) {
            case 0:
                graphics.drawImage(ffMrfImage, centerX / 2, centerY + 27, 3);
                break;
            case 1:
                graphics.drawImage(ffIwImage, centerX / 2, centerY + 27, 3);
                break;
            case 2:
                graphics.drawImage(ffHtImage, centerX / 2 - 3, centerY + 27, 3);
                break;
            case 3:
                graphics.drawImage(ffThImage, centerX / 2 - 3, centerY + 27, 3);
                break;
            default:
                break;
        }
        for (int i = 0; i < 4; i++) {
            game.drawAlignedText(graphics, attrNames[i], centerX - 6, 161 + 18 * i + 5, 0, 0xFFFFFF, GameScreen.anchor);
            drawStatBar(153, 171 + i * 18, statTable[this.charIndex][i], 0x94C4F2);
        }
        pollInput();
        if (actionPending) {
            if (frame == 0) {
                drawCharHighlight(this.charIndex, 0x18294D);
            }
            frame++;
        }
        if (frame > 2 && actionPending) {
            clearTitleImages();
            game.soundPlayer.releaseAll();
            frame = 0;
            actionPending = false;
            infinityRun = true;
            try {
                if (hasRecordStore(new StringBuffer("infinity_").append(this.charIndex).toString())) {
                    loadSaveData(false, new StringBuffer("infinity_").append(this.charIndex).toString());
                    game.showWorldScene();
                    game.startRun(true, this.charIndex, saveData);
                } else {
                    game.showWorldScene();
                    game.startRun(true, this.charIndex, null);
                }
            } catch (Exception e) {
            }
        }
        drawBackHint(62);
    }

    // Draws the text one line at a time, breaking at the screen width or at ';', starting at line scrollLine.
    private final void drawWrappedPage(String text, int x, int y, int color, int anchor) {
        int drawnLines = 0;
        int lineCount = 0;
        // The line budget counts 22 pixels per line, so a 320-pixel screen allows (320 - 60) / 22
        // = 11 lines, drawn lineHeight pixels apart.
        int maxLines = (height - 60) / 22;
        boolean finished = false;
        boolean skippedLead = false;
        y -= 2;
        int lineEnd = 0;
        int pos = 0;
        graphics.setColor(color);
        while (true) {
            int lineStart = lineEnd;
            int lineWidth = 0;
            int lineLength = 0;
            // A line grows until its measured width reaches width - 28 pixels (212 on a 240-pixel
            // screen). The character that crosses the limit stays on the line.
            while (lineWidth < width - 28) {
                // A space, ';', ',' or '.' at the start of a line is skipped by moving lineStart
                // past it, so it is not drawn at the line start.
                if (lineWidth == 0 && (text.charAt(pos) == ' ' || text.charAt(pos) == ';' || text.charAt(pos) == ','
                        || text.charAt(pos) == '.')) {
                    pos++;
                    lineStart++;
                    skippedLead = true;
                }
                // ';' is a forced break. One met at this point is stepped over, and one met after
                // a character ends the line. Example: "AB;CD" gives the line "AB", and the next
                // line starts after the ';'.
                if (text.charAt(pos) == ';') {
                    pos++;
                    lineStart++;
                }
                lineWidth += font.charWidth(text.charAt(pos));
                pos++;
                lineLength++;
                // Near the end of the text, one more character is counted, so that the substring
                // reaches the last character.
                if (pos >= text.length() - 1) {
                    if (skippedLead) {
                        finished = true;
                    }
                    lineLength++;
                    break;
                }
                skippedLead = false;
                if (text.charAt(pos) == ';') {
                    break;
                }
            }
            lineEnd = lineStart + lineLength;
            if (!finished) {
                // Lines above scrollLine are measured but not drawn, so every frame re-wraps the
                // text from its start.
                if (scrollLine <= lineCount++) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawString(text.substring(lineStart, lineEnd), x, y + drawnLines++ * lineHeight + 3, anchor);
                    graphics.setClip(0, 0, 1000, 1000);
                }
                // Keeps wrapping while text remains and the line budget is not used up.
                if (lineEnd < text.length() - 1 && drawnLines < maxLines) {
                    continue;
                }
                // The down arrow turns off only when this page's last line ends within three
                // characters of the text end; otherwise canScrollDown keeps its value.
                if (lineEnd >= text.length() - 3) {
                    canScrollDown = false;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Movie introduction text (mode 7), in the same frame as the help screen with a fixed title.
     * onKeyPress routes its keys to onMovieIntroKey, so this screen does not poll.
     */
    public final void drawMovieIntro() {
        drawTiledBackground();
        graphics.setColor(0);
        graphics.fillRect(0, 4, width, height - 29);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, 3, width, 3);
        graphics.drawLine(0, height - 25, width, height - 25);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u7535\u5f71\u4ecb\u7ecd", centerX, 8, 17);
        drawWrappedPage(currentText, 6, 28, 0xFFFFFF, 20);
        drawScrollArrows(29, 40);
        drawBackLabel();
    }

    /**
     * Draws a 120-pixel tab at the top left whose right edge slants, each row one pixel shorter
     * than the one above. The title is drawn with a 1-pixel black shadow down and to the right.
     */
    private final void drawTitleTab(String title) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 120, lineHeight + 4);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, 1, 0 + width, 1);
        graphics.setColor(0x182A68);
        for (int i = 0; i < lineHeight; i++) {
            graphics.drawLine(0, 2 + i, 120 - i, 2 + i);
        }
        graphics.setColor(0);
        graphics.drawString(title, 11, 4, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(title, 10, 3, 20);
    }

    /**
     * Ability screen (mode 24): the chosen character's portrait, the unspent points, and four
     * 20-slot gauges filled to lifeStat, attackStat, defenseStat and energyStat. All gauges are
     * first drawn unselected; then the row at selectedIndex is drawn again in white, together with
     * its label and its name in the lower-right box.
     */
    public final void drawAbilityScreen() {
        graphics.setColor(0);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        drawTiledBackground();
        drawTitleTab("\u80fd\u529b");
        drawGridLines(35, 5, 23, 12, 0x18294D, 0x146DB8);
        drawFrameBox(alignX(7, 2), alignY(35, 16), 60, 47, 0x146DB8, 0);
        game.drawAlignedText(graphics, "\u80fd\u529b\u70b9", alignX(10, 2) + 11, alignY(35, 16) + 7, 0, 0xFF, 20);
        switch (selectedChar) {
            case 0:
                graphics.drawImage(ffMrfImage, centerX / 2, 58, 3);
                break;
            case 1:
                graphics.drawImage(ffIwImage, centerX / 2, 58, 3);
                break;
            case 2:
                graphics.drawImage(ffHtImage, centerX / 2 - 3, 58, 3);
                break;
            case 3:
                graphics.drawImage(ffThImage, centerX / 2 - 3, 58, 3);
                break;
            default:
                break;
        }
        drawFrameBox(alignX(85, 8), alignY(24, 32), 80, 17, 0x146DB8, 0);
        graphics.setColor(0xFFFFFF);
        // selectedIndex must stay within 0 to 3 to index attributeNames; onStatAdjust wraps it
        // within that range.
        graphics.drawString(attributeNames[selectedIndex], width - 45, height - 22, 17);
        drawStatGauge(false, 0, centerX - 16, centerY + 14 + 3, 20, lifeStat);
        drawStatGauge(false, 1, centerX - 16, centerY + 14 + 3, 20, attackStat);
        drawStatGauge(false, 2, centerX - 16, centerY + 14 + 3, 20, defenseStat);
        drawStatGauge(false, 3, centerX - 16, centerY + 14 + 3, 20, energyStat);
        for (int i = 0; i < 4; i++) {
            game.drawAlignedText(graphics, attrNames[i], centerX - 60, centerY + 12 + i * 22 + 3, 0, 0xFF, 20);
        }
        switch (selectedIndex) {
            case 0:
                drawStatGauge(true, selectedIndex, centerX - 16, centerY + 14 + 3, 20, lifeStat);
                break;
            case 1:
                drawStatGauge(true, selectedIndex, centerX - 16, centerY + 14 + 3, 20, attackStat);
                break;
            case 2:
                drawStatGauge(true, selectedIndex, centerX - 16, centerY + 14 + 3, 20, defenseStat);
                break;
            case 3:
                drawStatGauge(true, selectedIndex, centerX - 16, centerY + 14 + 3, 20, energyStat);
                break;
            default:
                break;
        }
        game.drawAlignedText(graphics, attrNames[selectedIndex], centerX - 60, centerY + 12 + selectedIndex * 22 + 3, 0, 0xFFFFFF, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(String.valueOf(points), centerX + 21, 62, 17);
    }

    /**
     * Draws slots outlines 4 pixels apart, each a drawRect covering 3 by 6 pixels, and a 4-pixel
     * tick inside each of the first filled slots; rows are 22 pixels apart from y. Example: filled
     * 7 lights slots 0 to 6, with ticks from x + 1 to x + 25.
     */
    public final void drawStatGauge(boolean selected, int row, int x, int y, int slots, int filled) {
        graphics.setColor(0x146DB8);
        for (int i = 0; i < slots; i++) {
            graphics.drawRect(x + i * 4, y + row * 22, 2, 5);
        }
        if (selected) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0x5EADF2);
        }
        for (int i = 0; i < filled; i++) {
            graphics.drawLine(x + 1 + i * 4, y + 1 + row * 22, x + 1 + i * 4, y + 1 + row * 22 + 3);
        }
    }

    /**
     * The allocation question sits in a 60-pixel box starting at y 18.
     */
    public final void drawAllocateQuery() {
        drawQueryBox("\u8fd9\u6837\u5206\u914d\u5417\uff1f", 18, 60, true);
    }

    /**
     * Clears a full-width band between two blue rules and writes text 13 pixels below top, or 28
     * pixels below in mode 40. With withChoices the two answers go 18 pixels above the bottom
     * rule, the one named by yesSelected in white and the other in blue.
     */
    public final void drawQueryBox(String text, int top, int boxHeight, boolean withChoices) {
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, top, width, top);
        graphics.drawLine(0, top + boxHeight, width, top + boxHeight);
        graphics.setColor(0);
        graphics.fillRect(0, top + 1, width + 1, boxHeight - 1);
        graphics.setColor(0xFFFFFF);
        if (screenMode == 40) {
            graphics.drawString(text, centerX - 51, top + 28, 20);
        } else {
            graphics.drawString(text, centerX - 51, top + 13, 20);
        }
        if (withChoices) {
            int yesColor;
            int noColor;
            if (yesSelected) {
                yesColor = 0xFFFFFF;
                noColor = 0x146DB8;
            } else {
                yesColor = 0x146DB8;
                noColor = 0xFFFFFF;
            }
            graphics.setColor(yesColor);
            graphics.drawString("1.\u662f", centerX - 40, top + boxHeight - 18, 20);
            graphics.setColor(noColor);
            graphics.drawString("2.\u5426", centerX - 4, top + boxHeight - 18, 20);
        }
    }

    /**
     * Pause menu (mode 30). It shares drawMenuList's polling and confirm blink with the title menu
     * and dispatches once frame passes 2; row 0 resumes the world scene and row 5 quits.
     */
    public final void drawPauseMenu() {
        graphics.setColor(0);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        drawTiledBackground();
        drawMenuList(pauseMenuItems, centerX - 34 - 10, centerY - lineHeight * 3 + 8);
        if (frame > 2 && actionPending) {
            switch (selectedIndex) {
                case 0:
                    game.showWorldScene();
                    return;
                case 1:
                    enterStatusPanel();
                    return;
                case 2:
                    enterPauseHelp();
                    return;
                case 3:
                    enterPauseSettings();
                    return;
                case 4:
                    enterExitConfirm();
                    return;
                case 5:
                    game.quit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A 4 by 4 diagonal that separates the current and full values on the status panel.
     */
    public final void drawSlash(int x, int y) {
        graphics.setColor(0x94C4F2);
        graphics.drawLine(x + 4 - 1, y + 1, x - 1, y + 5);
    }

    /**
     * Save question (mode 32); its text is section 2 of the question file, loaded by
     * enterSaveQuery.
     */
    public final void drawSaveQuery() {
        drawQueryBox("", centerY - 60, 108, true);
        game.drawWrappedText(graphics, currentText, centerX, centerY - 49, 0xFFFFFF, 17, screenMode == 41 || screenMode == 43, font);
    }

    /**
     * Settings opened from the pause menu (mode 33). The layout is the same as drawSettingsScreen,
     * and onOptionCycle sends its return row back to the pause menu.
     */
    public final void drawPauseSettings() {
        drawTiledBackground();
        graphics.setColor(0);
        graphics.fillRect(0, centerY - 70, width, 118);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, centerY - 70, width, centerY - 70);
        graphics.drawLine(0, centerY - 70 + 118, width, centerY - 70 + 118);
        drawSettingsItems();
    }

    /**
     * About page (mode 9).
     */
    public final void drawAboutPage() {
        drawTiledBackground();
        graphics.setColor(0);
        graphics.fillRect(0, 4, width, height - 29);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, 3, width, 3);
        graphics.drawLine(0, height - 25, width, height - 25);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u5173\u4e8e", centerX, 8, 17);
        // An exception while wrapping is printed, together with the text, to standard output
        // instead of reaching onFrame, so the arrows and the back label still draw this frame.
        try {
            drawWrappedPage(currentText, 6, 28, 0xFFFFFF, 20);
        } catch (Exception e) {
            System.out.println(currentText);
            System.out.println(e.toString());
        }
        drawScrollArrows(29, 40);
        drawBackLabel();
    }

    /**
     * Exit question (mode 35); enterExitConfirm may replace the loaded text during an infinity
     * run.
     */
    public final void drawExitConfirm() {
        drawQueryBox("", centerY - 70, 118, true);
        game.drawWrappedText(graphics, currentText, centerX, centerY - 55, 0xFFFFFF, 17, screenMode == 41 || screenMode == 43, font);
    }

    /**
     * Stage results (mode 42), revealed over frames by drawStageResults; onResultsKey skips ahead
     * or moves on.
     */
    public final void drawEndScene() {
        graphics.setColor(0);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        drawTiledBackground();
        drawTitleTab("\u672c\u5173\u7ed3\u675f");
        drawStageResults();
        drawBackLabel();
    }

    /**
     * Draws a band 20 pixels high. With slantRight each row is one pixel shorter on the right,
     * from 130 down to 111 pixels; otherwise each row starts one pixel further right and ends at x
     * + 120.
     */
    private final void drawResultBand(boolean slantRight, int x, int y) {
        graphics.setColor(0x1F1F7F);
        for (int i = 0; i < 20; i++) {
            if (slantRight) {
                graphics.drawLine(x, y + i, x + 130 - i, y + i);
            } else {
                graphics.drawLine(x + i, y + i, x + 120, y + i);
            }
        }
    }

    /**
     * Reveals the results over time by frame: the three rows once frame passes 4, 8 and 12, the
     * grade label past 16, the grade past 20, and the two bonus rows past 24 and 28. frame
     * advances once per call, and onResultsKey jumps it to 41 so everything shows at once.
     */
    public final void drawStageResults() {
        graphics.setColor(0xFFFFFF);
        for (int row = 0; row < 3; row++) {
            if (frame > (row + 1) * 4) {
                drawResultBand(true, centerX - 60, centerY - 54 + 31 * row);
                graphics.setColor(0x1F1F7F);
                graphics.fillRect(0, centerY - 54 + 31 * row, centerX - 60, 20);
                game.drawAlignedText(graphics, resultLabels[row], centerX - 45, centerY - 44 + 31 * row - 10, 0, 0xFF, 20);
                switch (row) {
                    case 0:
                        game.drawAlignedText(graphics, String.valueOf(killScore), centerX + 20, centerY - 44 - 10, 0, 0x111111, 20);
                        break;
                    case 1:
                        game.drawAlignedText(graphics, String.valueOf(comboScore), centerX + 20, centerY - 44 + 31 - 10, 0, 0x111111, 20);
                        break;
                    case 2:
                        game.drawAlignedText(graphics, String.valueOf(bossScore), centerX + 20, centerY - 44 + 62 - 10, 0, 0x111111, 20);
                        break;
                    default:
                        break;
                }
            }
        }
        if (frame > 16) {
            game.drawAlignedText(graphics, resultLabels[3], centerX + 8, centerY + 40, 0, 0xFF, GameScreen.anchor);
        }
        if (frame > 20) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(currentGrade, centerX + 45, centerY + 3 + 35, GameScreen.anchor);
        }
        for (int row = 0; row < 2; row++) {
            if (frame > (row + 6) * 4) {
                drawResultBand(false, centerX - 46, centerY + 18 + 31 * row + 40);
                graphics.setColor(0x9FBFFF);
                graphics.drawLine(centerX + 14, centerY + 68, centerX + 18, centerY + 68);
                graphics.drawLine(centerX + 16, centerY + 66, centerX + 16, centerY + 70);
                graphics.setColor(0x1F1F7F);
                graphics.fillRect(centerX + 60, centerY + 18 + 31 * row + 40, width, 20);
                if (row == 1) {
                    game.drawAlignedText(graphics, resultLabels[4], centerX - 31, centerY + 31 + 22 + 37, 0, 0xFF, GameScreen.anchor);
                }
                switch (row) {
                    case 0:
                        game.drawAlignedText(graphics, String.valueOf(gradeBonus), centerX + 20, centerY + 31 + 28, 0, 0x111111, 20);
                        break;
                    case 1:
                        game.drawAlignedText(graphics, String.valueOf(totalScore), centerX + 20, centerY + 22 + 31 + 37, 0, 0x111111, 20);
                        break;
                    default:
                        break;
                }
            }
        }
        frame++;
    }

    /**
     * Draws the skip label at the top left, followed by a '#' shape made of two horizontal and two
     * vertical lines, matching key code 35 that the skip handlers test.
     */
    public final void drawSkipButton() {
        game.drawAlignedText(graphics, "\u8df3\u8fc7-", 2, 5, 0, 0x111111, 20);
        graphics.setColor(0x146DB8);
        graphics.drawLine(47, 11, 53, 11);
        graphics.drawLine(47, 14, 53, 14);
        graphics.drawLine(49, 9, 49, 16);
        graphics.drawLine(51, 9, 51, 16);
    }

    public final void drawBackHint(int y) {
        game.drawAlignedText(graphics, "\u8fd4\u56de", width - 2, y, 0, 0x111111, 24);
    }

    /**
     * Opening for a new game (mode 41), one step per frame. Black curtains spread from the centre,
     * a title card shows, track 21 starts during a pause, and four text sections scroll up beneath
     * pictures with black gaps between them. The logo then slides in, holds and slides out, and
     * state 14 opens the character select.
     */
    public final void updateOpeningScene() {
        int textBottom;
        // step is recomputed on every call; with width 240 it is 16.
        int step = this.width / 15;
        switch (this.sceneState) {
            case 0:
                this.graphics.setColor(0);
                // Frame f covers f * step pixels on each side of the centre. On a 240-pixel screen
                // frame 8 (128 pixels) already covers each half, and the state ends after frame
                // 10.
                this.graphics.fillRect(this.centerX - this.frame * step, 0, this.frame * step, this.height);
                this.graphics.fillRect(this.centerX, 0, this.frame * step, this.height);
                ++this.frame;
                if (this.frame != 11) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 1;
                break;
            case 1:
                this.clearScreen();
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString("\u795E\u5947\u56DB\u4FA0", this.centerX, this.centerY - 5, 17);
                this.graphics.setColor(0);
                ++this.frame;
                if (this.frame != 11) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 2;
                break;
            case 2:
                // Track 21 starts on the sixth frame of this pause, and only when trySelect reports
                // success.
                if ((this.frame == 5) && (this.game.soundPlayer.trySelect((byte) 21, (byte) 3))) {
                    this.game.soundPlayer.playCurrent();
                }

                this.clearScreen();
                ++this.frame;
                if (this.frame != 11) {
                    break;
                }

                this.frame = 0;
                this.speedFactor = 2;
                this.sceneState = 3;
                break;
            case 3:
                if (this.frame == 0) {
                    // Section 0 of the opening file; the later text states load sections 1, 2 and
                    // 3.
                    this.loadTextRecord(2, 0, true);
                    this.frameCounter = 0;
                    this.clearScreen();

                    try {
                        this.openingImage1 = this.loadImage("menu/opening/op1");
                    } catch (Exception e) {
                    }

                    // The picture is drawn only on the first frame and its reference is dropped on
                    // the next. It stays visible because later frames repaint only the text band
                    // below centerY + 10.
                    this.graphics.drawImage(this.openingImage1, this.centerX, this.centerY - 20, 3);
                }

                if (this.frame == 1) {
                    this.openingImage1 = null;
                }

                this.graphics.setColor(0);
                // This band, from centerY + 10 and centerY - 20 pixels high, is cleared and
                // clipped every frame, so the rising text never paints over the picture above it.
                this.graphics.fillRect(0, this.centerY + 10, this.width, this.centerY - 20);
                this.graphics.setClip(0, this.centerY + 10, this.width, this.centerY - 20);
                // The text starts at height - 10 and rises speedFactor pixels per frame; fire
                // raises speedFactor through onOpeningKey. The section ends once the returned
                // bottom reaches centerY, and the next section starts back at speed 2.
                textBottom = this.game.drawWrappedText(this.graphics, this.currentText, 5, this.height - 10 - this.frameCounter * this.speedFactor, 0xFFFFFF, 20, this.screenMode == 41 || this.screenMode == 43, this.font);
                this.graphics.setClip(0, 0, this.width, this.height);
                ++this.frameCounter;
                ++this.frame;
                if (textBottom > this.centerY) {
                    break;
                }

                this.frame = 0;
                this.speedFactor = 2;
                this.sceneState = 4;
                break;
            case 4:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 9) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 5;
                break;
            case 5:
                if (this.frame == 0) {
                    this.loadTextRecord(2, 1, true);
                    this.frameCounter = 0;
                    this.clearScreen();

                    try {
                        this.openingImage2 = this.loadImage("menu/opening/op2");
                    } catch (Exception e) {
                    }

                    this.graphics.drawImage(this.openingImage2, this.centerX, this.centerY - 30, 3);
                }

                if (this.frame == 1) {
                    this.openingImage2 = null;
                }

                this.graphics.setColor(0);
                this.graphics.fillRect(0, this.centerY + 10, this.width, this.centerY - 20);
                this.graphics.setClip(0, this.centerY + 10, this.width, this.centerY - 20);
                textBottom = this.game.drawWrappedText(this.graphics, this.currentText, 5, this.height - 10 - this.frameCounter * this.speedFactor, 0xFFFFFF, 20, this.screenMode == 41 || this.screenMode == 43, this.font);
                this.graphics.setClip(0, 0, this.width, this.height);
                ++this.frameCounter;
                ++this.frame;
                if (textBottom > this.centerY) {
                    break;
                }

                this.frame = 0;
                this.speedFactor = 2;
                this.sceneState = 6;
                break;
            case 6:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 9) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 7;
                // mainImage is loaded here only if it is null, and it is kept for the text section
                // of state 7.
                if (this.mainImage != null) {
                    break;
                }

                try {
                    this.mainImage = this.loadImage("menu/title/main");
                } catch (Exception e) {
                }

                break;
            case 7:
                if (this.frame == 0) {
                    this.loadTextRecord(2, 2, true);
                    this.frameCounter = 0;
                    this.clearScreen();
                    this.graphics.setClip(0, 0, this.width, this.centerY);
                    this.graphics.drawImage(this.mainImage, this.centerX, this.centerY - 20, 3);
                }

                this.graphics.setColor(0);
                this.graphics.fillRect(0, this.centerY + 10, this.width, this.centerY - 20);
                this.graphics.setClip(0, this.centerY + 10, this.width, this.centerY - 20);
                textBottom = this.game.drawWrappedText(this.graphics, this.currentText, 5, this.height - 10 - this.frameCounter * this.speedFactor, 0xFFFFFF, 20, this.screenMode == 41 || this.screenMode == 43, this.font);
                this.graphics.setClip(0, 0, this.width, this.height);
                ++this.frameCounter;
                ++this.frame;
                if (textBottom > this.centerY) {
                    break;
                }

                this.frame = 0;
                this.speedFactor = 2;
                this.sceneState = 8;
                break;
            case 8:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 9) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 9;
                break;
            case 9:
                if (this.frame == 0) {
                    this.loadTextRecord(2, 3, true);
                    this.frameCounter = 0;
                    this.clearScreen();

                    try {
                        this.openingImage3 = this.loadImage("menu/opening/op4");
                    } catch (Exception e) {
                    }

                    this.graphics.drawImage(this.openingImage3, this.centerX, this.centerY - 30, 3);
                }

                if (this.frame == 1) {
                    this.openingImage3 = null;
                }

                this.graphics.setColor(0);
                this.graphics.fillRect(0, this.centerY + 10, this.width, this.centerY - 20);
                this.graphics.setClip(0, this.centerY + 10, this.width, this.centerY - 20);
                textBottom = this.game.drawWrappedText(this.graphics, this.currentText, 5, this.height - 10 - this.frameCounter * this.speedFactor, 0xFFFFFF, 20, this.screenMode == 41 || this.screenMode == 43, this.font);
                this.graphics.setClip(0, 0, this.width, this.height);
                ++this.frameCounter;
                ++this.frame;
                if (textBottom > this.centerY) {
                    break;
                }

                this.frame = 0;
                this.speedFactor = 2;
                this.sceneState = 10;
                break;
            case 10:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 9) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 11;
                // The logo is loaded only if it is missing, and it stays loaded for the three logo
                // states.
                if (this.logoImage != null) {
                    break;
                }

                try {
                    this.logoImage = this.loadImage("menu/title/logo");
                } catch (Exception e) {
                }

                break;
            case 11:
                this.clearScreen();
                // Anchor 6 places the logo's left edge and vertical centre. step is raised by one
                // after the draw, so the end test uses step + 1. On a 240-pixel screen the left
                // edge is drawn at -100, -68, -36, -4 and 28, and -100 + (frame + 2) * 34 first
                // reaches centerX 120 after the fifth frame.
                this.graphics.drawImage(this.logoImage, -100 + this.frame * step * 2, this.centerY, 6);
                ++step;
                ++this.frame;
                if (-100 + (this.frame + 2) * step * 2 < this.centerX) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 12;
                break;
            case 12:
                this.clearScreen();
                // The logo holds centred for 11 frames.
                this.graphics.drawImage(this.logoImage, this.centerX, this.centerY, 3);
                ++this.frame;
                if (this.frame != 11) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 13;
                break;
            case 13:
                this.clearScreen();
                // The logo slides out to the right at 2 * step pixels per frame (32 on a 240-pixel
                // screen) for 15 frames.
                this.graphics.drawImage(this.logoImage, this.centerX + this.frame * step * 2, this.centerY, 3);
                ++this.frame;
                if (this.frame != 15) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 14;
                break;
            case 14:
                this.screenMode = 2;
                this.frame = 0;
                this.charIndex = 0;
                this.enterCharSelect();
                break;
            default:
                break;
        }

        // The skip button shows from state 2 on, after the curtains and the title card.
        if (this.sceneState > 1) {
            this.drawSkipButton();
        }
    }

    public final void clearScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.width, this.height);
    }

    /**
     * Continue question (mode 40), with the coin count under it; onContinueKey spends a coin on
     * yes.
     */
    public final void drawContinuePrompt() {
        this.drawQueryBox("\u662F\u5426\u7EE7\u7EED\u6E38\u620F\uFF1F", this.centerY - 70, 118, true);
        this.graphics.drawImage(this.coinImage, this.centerX - 20, this.centerY, 20);
        this.game.drawAlignedText(this.graphics, new StringBuffer("* ").append(String.valueOf(this.coins)).toString(), this.centerX - 10, this.centerY - 3, 0, 0xFFFFFF, 20);
    }

    /**
     * Ending (mode 43). After 11 black frames, sections 4 to 7 of the opening file scroll up as in
     * the opening. Then come 15 black frames and a closing caption for 20 frames before the title
     * screen. State 1 passes to state 3, and state 5 passes to state 7.
     */
    public final void updateEndingScene() {
        int textBottom;
        switch (this.sceneState) {
            case 0:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 11) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 1;
                this.speedFactor = 2;
                break;
            case 1:
                if (this.frame == 0) {
                    this.loadTextRecord(2, 4, true);
                    this.frameCounter = 0;
                    this.clearScreen();

                    try {
                        // The picture goes into openingImage1; state 3 draws the same image again
                        // at its first frame and only then drops it.
                        this.openingImage1 = this.loadImage("menu/opening/op4");
                    } catch (Exception e) {
                    }

                    this.graphics.drawImage(this.openingImage1, this.centerX, this.centerY - 20, 3);
                }

                this.graphics.setColor(0);
                this.graphics.fillRect(0, this.centerY + 10, this.width, this.centerY - 20);
                this.graphics.setClip(0, this.centerY + 10, this.width, this.centerY - 20);
                textBottom = this.game.drawWrappedText(this.graphics, this.currentText, 5, this.height - 10 - this.frameCounter * this.speedFactor, 0xFFFFFF, 20, this.screenMode == 41 || this.screenMode == 43, this.font);
                this.graphics.setClip(0, 0, this.width, this.height);
                ++this.frameCounter;
                ++this.frame;
                if (textBottom > this.centerY) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 3;
                this.speedFactor = 2;
                break;
            case 2:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 9) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 3;
                this.speedFactor = 2;
                break;
            case 3:
                if (this.frame == 0) {
                    this.loadTextRecord(2, 5, true);
                    this.frameCounter = 0;
                    this.clearScreen();
                    this.graphics.drawImage(this.openingImage1, this.centerX, this.centerY - 20, 3);
                }

                if (this.frame == 1) {
                    this.openingImage1 = null;
                }

                this.graphics.setColor(0);
                this.graphics.fillRect(0, this.centerY + 10, this.width, this.centerY - 20);
                this.graphics.setClip(0, this.centerY + 10, this.width, this.centerY - 20);
                textBottom = this.game.drawWrappedText(this.graphics, this.currentText, 5, this.height - 10 - this.frameCounter * this.speedFactor, 0xFFFFFF, 20, this.screenMode == 41 || this.screenMode == 43, this.font);
                this.graphics.setClip(0, 0, this.width, this.height);
                ++this.frameCounter;
                ++this.frame;
                if (textBottom > this.centerY) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 4;
                this.speedFactor = 2;
                break;
            case 4:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 9) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 5;
                this.speedFactor = 2;
                break;
            case 5:
                if (this.frame == 0) {
                    this.loadTextRecord(2, 6, true);
                    this.frameCounter = 0;
                    this.clearScreen();
                }

                this.graphics.setColor(0);
                this.graphics.fillRect(0, this.centerY + 10, this.width, this.centerY - 20);

                try {
                    // mainImage is loaded once if it is missing and redrawn every frame of this
                    // section.
                    if (this.mainImage == null) {
                        this.mainImage = this.loadImage("menu/title/main");
                    }
                } catch (Exception e) {
                }

                this.graphics.drawImage(this.mainImage, this.centerX, this.centerY - 50, 3);
                this.graphics.setClip(0, this.centerY + 10, this.width, this.centerY - 20);
                textBottom = this.game.drawWrappedText(this.graphics, this.currentText, 5, this.height - 10 - this.frameCounter * this.speedFactor, 0xFFFFFF, 20, this.screenMode == 41 || this.screenMode == 43, this.font);
                this.graphics.setClip(0, 0, this.width, this.height);
                ++this.frameCounter;
                ++this.frame;
                if (textBottom > this.centerY) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 7;
                this.speedFactor = 2;
                break;
            case 6:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 9) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 7;
                this.speedFactor = 2;
                break;
            case 7:
                if (this.frame == 0) {
                    this.loadTextRecord(2, 7, true);
                    this.frameCounter = 0;
                    this.clearScreen();
                }

                this.graphics.setColor(0);
                this.graphics.fillRect(0, this.centerY + 10, this.width, this.centerY - 20);
                // Relies on mainImage from state 5. A null image makes drawImage throw, and
                // onFrame then drops the frame.
                this.graphics.drawImage(this.mainImage, this.centerX, this.centerY - 50, 3);
                this.graphics.setClip(0, this.centerY + 10, this.width, this.centerY - 20);
                textBottom = this.game.drawWrappedText(this.graphics, this.currentText, 5, this.height - 10 - this.frameCounter * this.speedFactor, 0xFFFFFF, 20, this.screenMode == 41 || this.screenMode == 43, this.font);
                this.graphics.setClip(0, 0, this.width, this.height);
                ++this.frameCounter;
                ++this.frame;
                if (textBottom > this.centerY) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 8;
                this.speedFactor = 2;
                break;
            case 8:
                this.clearScreen();
                ++this.frame;
                if (this.frame != 15) {
                    break;
                }

                this.frame = 0;
                this.sceneState = 9;
                this.speedFactor = 2;
                break;
            case 9:
                this.clearScreen();
                this.graphics.setColor(0xFFFFFF);
                this.graphics.drawString("\u6E38\u620F\u7ED3\u675F", this.centerX, this.centerY - 5, 17);
                ++this.frame;
                if (this.frame != 20) {
                    break;
                }

                this.frame = 0;
                this.speedFactor = 2;
                // openTitleScreen also stops the music and, if infinityRun is still set, saves the
                // run.
                this.openTitleScreen();
                break;
            default:
                break;
        }

        // The skip button shows from state 1 on.
        if (this.sceneState > 0) {
            this.drawSkipButton();
        }
    }

    /**
     * Up and down move the title selection without wrapping, stopping at the first and last items.
     * Fire or key code -6 arms the confirm delay, and further keys are ignored until the choice
     * runs.
     */
    public final void onTitleMenuKey() {
        if (this.actionPending) {
            return;
        }

        if (this.gameAction == 1) {
            this.selectedIndex = this.selectedIndex == 0 ? 0 : this.selectedIndex - 1;
            if (this.selectedIndex <= scrollTop - 1 && scrollTop != 0) {
                --scrollTop;
            }
            return;
        }

        if (this.gameAction == 6) {
            this.selectedIndex = this.selectedIndex == this.mainMenuItems.length - 1 ? this.selectedIndex : this.selectedIndex + 1;
            if (this.selectedIndex - 8 >= scrollTop && scrollTop != this.mainMenuItems.length - 1) {
                ++scrollTop;
            }
            return;
        }

        if ((this.gameAction == 8) || (this.keyCode == -6)) {
            this.actionPending = true;
            this.frame = 0;
        }
    }

    /**
     * Left and right wrap charIndex over the four characters; for example, left from 0 gives 3.
     * Fire arms the confirm delay and records selectedChar. Key code -6 returns to the title with
     * its first row selected.
     */
    public final void onCharCycle() {
        if (this.actionPending) {
            return;
        }

        if (this.gameAction == 2) {
            this.charIndex = this.charIndex == 0 ? this.characterKeys.length - 1 : this.charIndex - 1;
            return;
        }

        if (this.gameAction == 5) {
            this.charIndex = this.charIndex == this.characterKeys.length - 1 ? 0 : this.charIndex + 1;
            return;
        }

        if (this.gameAction == 8) {
            this.actionPending = true;
            this.frame = 0;
            this.selectedChar = this.charIndex;
            return;
        }

        if (this.keyCode == -6) {
            this.selectedIndex = 0;
            this.openTitleScreen();
        }
    }

    /**
     * Settings keys for both mode 5 and mode 33. Up and down wrap the cursor over the four rows.
     * Left changes the value on the cursor row one way, and right or fire on rows 0 to 2 change it
     * the other way, which differs only for the three-step speed. Fire or -6 on the return row
     * saves the options and goes back to the title or to the pause menu, with row 3 selected.
     */
    public final void onOptionCycle() {
        if (this.gameAction == 1) {
            this.cursor = this.cursor == 0 ? this.settingNames.length - 1 : this.cursor - 1;
        } else if (this.gameAction == 6) {
            this.cursor = this.cursor == this.settingNames.length - 1 ? 0 : this.cursor + 1;
        } else if ((this.gameAction == 8) || (this.keyCode == -6)) {
            if (this.cursor == 3) {
                this.saveOptions();
                if (this.screenMode == 5) {
                    this.selectedIndex = 3;
                    this.openTitleScreen();
                } else {
                    this.selectedIndex = 3;
                    this.enterMenu();
                }
            }
        } else if (this.gameAction == 2) {
            if (this.cursor == 0) {
                soundOn = !soundOn;
            } else if (this.cursor == 1) {
                this.sceneSwitchOption = this.sceneSwitchOption == 0 ? 1 : 0;
            } else if (this.cursor == 2) {
                // gameSpeed steps 2, 1, 0 and then wraps to 2. game.setDelay gets every new value
                // at once.
                this.gameSpeed = this.gameSpeed == 0 ? 2 : this.gameSpeed - 1;
                this.game.setDelay(this.gameSpeed);
            }
        }

        // Also reached after the chain above, so right and fire change the cursor row's value
        // here; with the cursor on row 3 nothing below changes.
        if ((this.gameAction != 5) && (this.gameAction != 8)) {
            return;
        }

        if (this.cursor == 0) {
            soundOn = !soundOn;
            return;
        }

        if (this.cursor == 1) {
            this.sceneSwitchOption = this.sceneSwitchOption == 1 ? 0 : 1;
            return;
        }

        if (this.cursor == 2) {
            // Right steps gameSpeed 0, 1, 2 and wraps back to 0; setDelay receives the new value
            // at once.
            this.gameSpeed = this.gameSpeed == 2 ? 0 : this.gameSpeed + 1;
            this.game.setDelay(this.gameSpeed);
        }
    }

    /**
     * Up and down scroll the page. Left and right step helpTopic over 0 to 12 with wrapping and
     * step over 7 and 9: right from 6 gives 8, left from 10 gives 8, and left from 0 gives 12.
     * Each topic change reloads that section of the help file and scrolls back to the top. Fire or
     * -6 returns to the title in mode 6, or to the pause menu otherwise, with row 2 selected.
     */
    public final void onHelpKey() {
        if (this.gameAction == 1) {
            if (this.scrollLine > 0) {
                // After a scroll up there is text below again, so the down arrow comes back on.
                this.canScrollDown = true;
                --this.scrollLine;
            }
        } else if (this.gameAction == 6) {
            if (this.canScrollDown) {
                ++this.scrollLine;
            }
        } else if (this.gameAction == 2) {
            this.canScrollDown = true;
            this.helpTopic = this.helpTopic == 0 ? 12 : this.helpTopic - 1;
            if ((this.helpTopic == 7) || (this.helpTopic == 9)) {
                --this.helpTopic;
            }

            this.scrollLine = 0;
            this.loadTextRecord(0, this.helpTopic, true);
        } else if (this.gameAction == 5) {
            this.canScrollDown = true;
            this.helpTopic = this.helpTopic == 12 ? 0 : this.helpTopic + 1;
            if ((this.helpTopic == 7) || (this.helpTopic == 9)) {
                ++this.helpTopic;
            }

            this.scrollLine = 0;
            this.loadTextRecord(0, this.helpTopic, true);
        } else if ((this.gameAction == 8) || (this.keyCode == -6)) {
            if (this.screenMode == 6) {
                this.selectedIndex = 2;
                this.openTitleScreen();
            } else {
                this.selectedIndex = 2;
                this.enterMenu();
            }
        }
    }

    /**
     * Up or key '2' scrolls up, down or '8' scrolls down while more text remains, and fire or -6
     * returns to the title with row 5 selected.
     */
    public final void onMovieIntroKey() {
        if ((this.gameAction != 1) && (this.keyCode != 50)) {
            if ((this.gameAction != 6) && (this.keyCode != 56)) {
                if ((this.gameAction == 8) || (this.keyCode == -6)) {
                    this.selectedIndex = 5;
                    this.openTitleScreen();
                }
            } else if (this.canScrollDown) {
                ++this.scrollLine;
            }
        } else if (this.scrollLine > 0) {
            this.canScrollDown = true;
            --this.scrollLine;
        }
    }

    /**
     * Overwrite question (mode 23). Left and right flip the answer. Fire or '5' with yes deletes
     * the "normal" save and starts a new game with the opening; with no it returns to the title.
     * Key '1' deletes the save and starts a run at once with no save data, using charIndex as
     * loaded from the "normal" store by enterModeMenu. Key '2' returns to the title.
     */
    public final void onConfirmKey() {
        if (this.gameAction == 2) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 5) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if ((this.gameAction != 8) && (this.keyCode != 53)) {
            if (this.keyCode == 49) {
                this.deleteNormalSave();
                this.clearTitleImages();
                this.game.soundPlayer.releaseAll();
                this.frame = 0;
                this.actionPending = false;
                this.game.showWorldScene();
                this.game.startRun(false, this.charIndex, null);
                return;
            }

            if (this.keyCode != 50) {
                return;
            }

            this.selectedIndex = 0;
            this.openTitleScreen();
            return;
        }

        if (this.yesSelected) {
            this.deleteNormalSave();
            this.startNewGame();
            return;
        }

        this.selectedIndex = 0;
        this.openTitleScreen();
    }

    /**
     * Ability keys (mode 24). Fire or '5' with no points left opens the allocation question with
     * yes preselected. Right, '6' or fire with points left raises the selected stat by one while
     * it is at its base and below 20; left or '4' gives the point back while the stat is above its
     * base. Up/'2' and down/'8' wrap the row. Example: base 5 with 2 points: right gives 6 with 1
     * point, another right changes nothing, and left returns to 5 with 2 points.
     */
    public final void onStatAdjust() {
        if (((this.gameAction == 8) || (this.keyCode == 53)) && (this.points <= 0)) {
            this.enterAllocateQuery();
            this.yesSelected = true;
        }

        if ((this.gameAction != 2) && (this.keyCode != 52)) {
            if ((this.gameAction != 5) && (this.keyCode != 54) && (this.gameAction != 8)) {
                if ((this.gameAction == 1) || (this.keyCode == 50)) {
                    this.selectedIndex = this.selectedIndex == 0 ? this.attributeNames.length - 1 : this.selectedIndex - 1;
                    return;
                }

                if ((this.gameAction == 6) || (this.keyCode == 56)) {
                    this.selectedIndex = this.selectedIndex == this.attributeNames.length - 1 ? 0 : this.selectedIndex + 1;
                }
            } else if (this.points > 0) {
                if (this.selectedIndex == 0) {
                    if (this.lifeBase + 1 > this.lifeStat && this.lifeStat < 20) {
                        this.lifeStat = this.lifeStat == 20 ? 0 : this.lifeStat + 1;
                        --this.points;
                    }
                } else if (this.selectedIndex == 1 && this.attackStat < 20) {
                    if (this.attackBase + 1 > this.attackStat) {
                        this.attackStat = this.attackStat == 20 ? 0 : this.attackStat + 1;
                        --this.points;
                    }
                } else if (this.selectedIndex == 2 && this.defenseStat < 20) {
                    if (this.defenseBase + 1 > this.defenseStat) {
                        this.defenseStat = this.defenseStat == 20 ? 0 : this.defenseStat + 1;
                        --this.points;
                    }
                } else if (this.selectedIndex == 3 && this.energyStat < 20 && this.energyBase + 1 > this.energyStat) {
                    this.energyStat = this.energyStat == 20 ? 0 : this.energyStat + 1;
                    --this.points;
                }
            }
        } else if (this.selectedIndex == 0) {
            if (this.lifeBase < this.lifeStat) {
                this.lifeStat = this.lifeStat == 0 ? 20 : this.lifeStat - 1;
                ++this.points;
            }
        } else if (this.selectedIndex == 1) {
            if (this.attackBase < this.attackStat) {
                this.attackStat = this.attackStat == 0 ? 20 : this.attackStat - 1;
                ++this.points;
            }
        } else if (this.selectedIndex == 2) {
            if (this.defenseBase < this.defenseStat) {
                this.defenseStat = this.defenseStat == 0 ? 20 : this.defenseStat - 1;
                ++this.points;
            }
        } else if (this.selectedIndex == 3 && this.energyBase < this.energyStat) {
            this.energyStat = this.energyStat == 0 ? 20 : this.energyStat - 1;
            ++this.points;
        }
    }

    /**
     * Left flips the answer and right sets no. Fire with yes, or key '1', hands the result to
     * game.finishStatAllocation. Fire with no, or key '2', restores the saved point total and
     * reopens the ability screen with every stat back at its base.
     */
    public final void onAllocateQueryKey() {
        if (this.gameAction == 2) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 5) {
            this.yesSelected = false;
            return;
        }

        if (this.gameAction == 8) {
            if (this.yesSelected) {
                this.game.finishStatAllocation();
            } else {
                this.points = this.savedPoints;
                this.enterStats();
            }

            return;
        }

        if (this.keyCode == 49) {
            this.game.finishStatAllocation();
            return;
        }

        if (this.keyCode != 50) {
            return;
        }

        this.points = this.savedPoints;
        this.enterStats();
    }

    /**
     * Same movement and confirm rules as onTitleMenuKey, over the six pause items; key code 42
     * ('*') resumes the world scene at once.
     */
    public final void onPauseMenuKey() {
        if (this.actionPending) {
            return;
        }

        if (this.gameAction == 1) {
            this.selectedIndex = this.selectedIndex == 0 ? 0 : this.selectedIndex - 1;
            if (this.selectedIndex <= scrollTop - 1 && scrollTop != 0) {
                --scrollTop;
            }
            return;
        }

        if (this.gameAction == 6) {
            this.selectedIndex = this.selectedIndex == this.pauseMenuItems.length - 1 ? this.pauseMenuItems.length - 1 : this.selectedIndex + 1;
            if (this.selectedIndex - 8 >= scrollTop && scrollTop != this.pauseMenuItems.length - 1) {
                ++scrollTop;
            }
            return;
        }

        if ((this.gameAction == 8) || (this.keyCode == -6)) {
            this.actionPending = true;
            this.frame = 0;
            return;
        }

        if (this.keyCode == 42) {
            this.game.showWorldScene();
        }
    }

    /**
     * Status panel (mode 31): fire or -6 returns to the pause menu.
     */
    public final void onStatusPanelKey() {
        if ((this.gameAction == 8) || (this.keyCode == -6)) {
            this.enterMenu();
        }
    }

    /**
     * Save question (mode 32). Left picks yes and right picks no. Yes or '1' saves the slot and
     * the rankings, and busy blocks a repeated save until enterSaveQuery clears it. With
     * runFinished unset the game resumes. With it set, an infinity run (infinityRun) plays the
     * ending scene through enterInfinityEnding; otherwise the "hardcore" store is created and the
     * ending plays.
     */
    public final void onSelectKey() {
        if (this.gameAction == 2) {
            this.yesSelected = true;
            return;
        }

        if (this.gameAction == 5) {
            this.yesSelected = false;
            return;
        }

        // Keys '1' and '2' act directly as yes and no; fire and -6 use the highlighted answer
        // further down.
        if ((this.gameAction != 8) && (this.keyCode != -6)) {
            if (this.keyCode == 49) {
                if (!this.busy) {
                    this.busy = true;
                    if (this.runFinished) {
                        if (this.infinityRun) {
                            this.saveGame();
                            this.saveRankings();
                            this.frame = 0;
                            byte[] tracks = new byte[]{21, 22};
                            this.game.soundPlayer.loadAll(tracks);
                            this.collectGarbage(false);
                            this.enterInfinityEnding();
                        } else {
                            try {
                                // An empty "hardcore" store is only a marker. drawModeMenu greys
                                // the infinity row and onModeMenuKey refuses it while the store is
                                // absent. Errors while creating it are ignored.
                                RecordStore.openRecordStore("hardcore", true).closeRecordStore();
                            } catch (Exception e) {
                            }

                            // hardMode is set on the slot before saveGame, so the written record
                            // carries it.
                            this.game.slot.hardMode = true;
                            this.saveGame();
                            this.saveRankings();
                            this.startEnding();
                        }
                    } else {
                        this.saveGame();
                        this.saveRankings();
                        this.game.nextStage();
                        this.game.showWorldScene();
                    }

                    this.busy = false;
                }
            } else if (this.keyCode == 50) {
                if (this.runFinished) {
                    this.startEnding();
                    return;
                }

                this.game.nextStage();
                this.game.showWorldScene();
            }

            return;
        }

        // No skips saving: a finished run goes to the ending, and an unfinished one to the next
        // stage.
        if (!this.yesSelected) {
            if (this.runFinished) {
                this.startEnding();
            } else {
                this.game.nextStage();
                this.game.showWorldScene();
            }

            return;
        }

        if (this.busy) {
            return;
        }

        this.busy = true;
        if (!this.runFinished) {
            this.saveGame();
            this.saveRankings();
            this.game.nextStage();
            this.game.showWorldScene();
        } else if (this.infinityRun) {
            this.saveGame();
            this.saveRankings();
            this.frame = 0;
            byte[] tracks = new byte[]{21, 22};
            this.game.soundPlayer.loadAll(tracks);
            this.collectGarbage(false);
            this.enterInfinityEnding();
        } else {
            try {
                RecordStore.openRecordStore("hardcore", true).closeRecordStore();
            } catch (Exception e) {
            }

            this.game.slot.hardMode = true;
            this.saveGame();
            this.saveRankings();
            this.startEnding();
        }
    }

    /**
     * Loads tracks 21 and 22, requests a garbage collection and starts the ending from its first
     * state with frame 0.
     */
    public final void startEnding() {
        this.frame = 0;
        byte[] tracks = new byte[]{21, 22};
        this.game.soundPlayer.loadAll(tracks);
        this.collectGarbage(false);
        this.enterEndingScene();
    }

    /**
     * Up and down wrap over the four extras items. Fire opens the about page, the gift question or
     * the recommend question, or returns to the title; -6 also returns. Each return selects row 5
     * of the title list.
     */
    public final void onExtrasMenuKey() {
        if (this.gameAction == 1) {
            this.selectedIndex = this.selectedIndex == 0 ? this.extrasMenuItems.length - 1 : this.selectedIndex - 1;
            return;
        }

        if (this.gameAction == 6) {
            this.selectedIndex = this.selectedIndex == this.extrasMenuItems.length - 1 ? 0 : this.selectedIndex + 1;
            return;
        }

        if (this.gameAction == 8) {
            switch (this.selectedIndex) {
                case 0:
                    this.enterAboutPage();
                    break;
                case 1:
                    this.enterGiftQuery();
                    break;
                case 2:
                    this.enterRecommendQuery();
                    break;
                case 3:
                    this.selectedIndex = 5;
                    this.openTitleScreen();
                    break;
            }

            return;
        }

        if (this.keyCode != -6) {
            return;
        }

        this.selectedIndex = 5;
        this.openTitleScreen();
    }

    /**
     * Scrolls the about text; fire or -6 returns to the title with row 4 selected.
     */
    public final void onAboutKey() {
        if (this.gameAction == 1) {
            if (this.scrollLine > 0) {
                this.canScrollDown = true;
                --this.scrollLine;
            }
        } else if (this.gameAction == 6) {
            if (this.canScrollDown) {
                ++this.scrollLine;
            }
        } else if ((this.gameAction == 8) || (this.keyCode == -6)) {
            this.selectedIndex = 4;
            this.openTitleScreen();
        }
    }

    /**
     * Left or '4' picks yes, and right or '6' picks no. Fire, '5' or -6 return to the extras menu
     * only when no is picked; with yes they do nothing further here. Keys '#', '2' and -7 return
     * to the extras menu whichever answer is picked.
     */
    public final void onGiftQueryKey() {
        if ((this.gameAction != 2) && (this.keyCode != 52)) {
            if ((this.gameAction == 5) || (this.keyCode == 54)) {
                this.yesSelected = false;
                return;
            }

            if ((this.gameAction == 8) || (this.keyCode == 53) || (this.keyCode == -6)) {
                if (!this.yesSelected) {
                    this.enterExtrasMenu();
                }
                return;
            }

            if ((this.keyCode != 49) && ((this.keyCode == -6) || (this.keyCode == 35) || (this.keyCode == 50) || (this.keyCode == -7))) {
                this.enterExtrasMenu();
            }

            return;
        }

        this.yesSelected = true;
    }

    /**
     * Same key rules as onGiftQueryKey, for the recommend question (mode 11).
     */
    public final void onRecommendQueryKey() {
        if ((this.gameAction != 2) && (this.keyCode != 52)) {
            if ((this.gameAction == 5) || (this.keyCode == 54)) {
                this.yesSelected = false;
                return;
            }

            if ((this.gameAction == 8) || (this.keyCode == 53) || (this.keyCode == -6)) {
                if (!this.yesSelected) {
                    this.enterExtrasMenu();
                }
                return;
            }

            if ((this.keyCode != 49) && ((this.keyCode == -6) || (this.keyCode == 35) || (this.keyCode == 50) || (this.keyCode == -7))) {
                this.enterExtrasMenu();
            }

            return;
        }

        this.yesSelected = true;
    }

    /**
     * Ranking screen (mode 12): fire or -6 returns to the title with row 4 selected.
     */
    public final void onCancelKey() {
        if ((this.keyCode == -6) || (this.gameAction == 8)) {
            this.selectedIndex = 4;
            this.openTitleScreen();
        }
    }

    /**
     * Left and right flip the answer. Fire with yes, or key '1', opens the waiting screen (mode
     * 14); fire with no, or key '2', opens the ranking.
     */
    public final void onRankPromptKey() {
        if (this.gameAction == 2) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 5) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 8) {
            if (this.yesSelected) {
                this.enterWaitScreen();
            } else {
                this.enterRanking();
            }

            return;
        }

        if (this.keyCode == 49) {
            this.enterWaitScreen();
            return;
        }

        if (this.keyCode != 50) {
            return;
        }

        this.enterRanking();
    }

    /**
     * Same rules as onRankPromptKey, used for mode 18.
     */
    public final void onFireButton() {
        if (this.gameAction == 2) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 5) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction != 8) {
            if (this.keyCode == 49) {
                this.enterWaitScreen();
            } else if (this.keyCode == 50) {
                this.enterRanking();
            }

            return;
        }

        if (this.yesSelected) {
            this.enterWaitScreen();
        } else {
            this.enterRanking();
        }
    }

    /**
     * Mode 19: only fire leaves, to the title screen.
     */
    public final void onFireCancel() {
        if (this.gameAction != 8) {
            return;
        }

        this.openTitleScreen();
    }

    /**
     * Up and down wrap the cursor over the three rows. Fire on row 0 asks before overwriting an
     * existing "normal" save, or else starts a new game at once. Row 1 opens the infinity intro
     * only while the "hardcore" store exists, and row 2 returns to the title.
     */
    public final void onModeMenuKey() {
        if (this.gameAction == 1) {
            this.cursor = this.cursor == 0 ? 2 : this.cursor - 1;
            return;
        }

        if (this.gameAction == 6) {
            this.cursor = this.cursor == 2 ? 0 : this.cursor + 1;
            return;
        }

        if (this.gameAction != 8) {
            return;
        }

        switch (this.cursor) {
            case 0:
                try {
                    if (this.hasRecordStore("normal")) {
                        this.enterOverwriteQuery();
                    } else {
                        this.startNewGame();
                    }
                } catch (Exception e) {
                }

                break;
            case 1:
                if (this.hasRecordStore("hardcore")) {
                    this.enterInfinityIntro();
                }

                break;
            case 2:
                this.openTitleScreen();
                this.selectedIndex = 0;
                break;
        }
    }

    /**
     * Up and down scroll the intro text and then fall through the checks below without matching
     * any. Left and right flip the answer. Fire with yes, or key '1', loads the infinity saves and
     * opens their character select. Fire with no returns to the mode menu with row 1 highlighted,
     * and key '2' returns to the mode menu.
     */
    public final void onInfinityIntroKey() {
        if (this.gameAction == 1) {
            if (this.scrollLine > 0) {
                this.canScrollDown = true;
                --this.scrollLine;
            }
        } else if ((this.gameAction == 6) && (this.canScrollDown)) {
            ++this.scrollLine;
        }

        if (this.gameAction == 2) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 5) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 8) {
            if (this.yesSelected) {
                this.selectedIndex = 0;
                this.loadInfinity();
            } else {
                this.cursor = 1;
                this.enterModeMenu();
            }

            return;
        }

        if (this.keyCode == 49) {
            this.loadInfinity();
            return;
        }

        if (this.keyCode != 50) {
            return;
        }

        this.enterModeMenu();
    }

    /**
     * Infinity character select keys (mode 22). Left and right wrap over the four characters. -6
     * clears infinityRun before leaving, so backing out writes no save.
     */
    public final void onInfinityCharSelectKey() {
        if (this.actionPending) {
            return;
        }

        if (this.gameAction == 2) {
            this.charIndex = this.charIndex == 0 ? this.characterKeys.length - 1 : this.charIndex - 1;
            return;
        }

        if (this.gameAction == 5) {
            this.charIndex = this.charIndex == this.characterKeys.length - 1 ? 0 : this.charIndex + 1;
            return;
        }

        if (this.gameAction == 8) {
            this.actionPending = true;
            this.frame = 0;
            this.selectedChar = this.charIndex;
            return;
        }

        if (this.keyCode != -6) {
            return;
        }

        this.selectedIndex = 0;
        this.infinityRun = false;
        this.openTitleScreen();
    }

    /**
     * Releases every loaded sound before loading tracks 21 and 22.
     */
    public final void reloadMenuTracks() {
        byte[] tracks = new byte[]{21, 22};
        this.game.soundPlayer.releaseAll();
        this.game.soundPlayer.loadAll(tracks);
    }

    /**
     * Exit question (mode 35). Left and right flip the answer. Yes (fire or key '1') records
     * progress through game.captureProgress, leaves the world, loads tracks 21 and 22 and opens
     * the title with its selection reset, and openTitleScreen then saves a run that is still
     * flagged as infinity. No (fire or key '2') returns to the pause menu with row 4 selected.
     */
    public final void onYesNoKey() {
        if (this.gameAction == 2) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 5) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 8) {
            if (this.yesSelected) {
                this.game.captureProgress();
                this.game.leaveWorld();
                this.resetSelection = true;
                this.reloadMenuTracks();
                this.collectGarbage(false);
                this.openTitleScreen();
            } else {
                this.selectedIndex = 4;
                this.enterMenu();
            }

            return;
        }

        if (this.keyCode == 49) {
            this.game.captureProgress();
            this.game.leaveWorld();
            this.resetSelection = true;
            byte[] tracks = new byte[]{21, 22};
            this.game.soundPlayer.loadAll(tracks);
            this.collectGarbage(false);
            this.openTitleScreen();
            return;
        }

        if (this.keyCode != 50) {
            return;
        }

        this.selectedIndex = 4;
        this.enterMenu();
    }

    /**
     * The first fire or -6 before frame 41 jumps frame to 41, so drawStageResults shows every row
     * at once. The next press opens the save question with yes preselected. The reveal completes
     * at frame 29, so once frame is past 40 a single press moves straight on.
     */
    public final void onResultsKey() {
        if ((this.gameAction != 8) && (this.keyCode != -6)) {
            return;
        }

        if (this.frame <= 40) {
            this.frame = 41;
            return;
        }

        this.frame = 0;
        this.yesSelected = true;
        this.enterSaveQuery();
    }

    /**
     * Fire adds 1 to speedFactor, so the current text scrolls faster until the next section resets
     * it; '#' jumps to the character select.
     */
    public final void onOpeningKey() {
        if (this.gameAction == 8) {
            ++this.speedFactor;
            return;
        }

        if (this.keyCode != 35) {
            return;
        }

        this.charIndex = 0;
        this.enterCharSelect();
    }

    /**
     * Left and right flip the answer. Yes (fire or '1') spends one coin and calls
     * applyContinue(true); no (fire or '2') calls applyContinue(false). Both return to the world
     * scene.
     */
    public final void onContinueKey() {
        if (this.gameAction == 2) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 5) {
            this.yesSelected = !this.yesSelected;
            return;
        }

        if (this.gameAction == 8) {
            if (this.yesSelected) {
                --this.coins;
                this.game.applyContinue(true);
                this.game.showWorldScene();
            } else {
                this.game.applyContinue(false);
                this.game.showWorldScene();
            }

            return;
        }

        if (this.keyCode == 49) {
            --this.coins;
            this.game.applyContinue(true);
            this.game.showWorldScene();
            return;
        }

        if (this.keyCode != 50) {
            return;
        }

        this.game.applyContinue(false);
        this.game.showWorldScene();
    }

    /**
     * Ending keys (mode 43): '#' leaves for the title, and fire speeds up the scrolling text.
     */
    public final void onSkipKey() {
        if (this.keyCode == 35) {
            this.openTitleScreen();
            return;
        }

        if (this.gameAction == 8) {
            ++this.speedFactor;
        }
    }

    /**
     * Mode 44: '#' before state 11 loads section 13 of the opening file and jumps to state 11.
     */
    public final void onOpeningSkip() {
        if (((this.sceneState < 11) && (this.keyCode == 35))) {
            this.loadTextRecord(2, 13, true);
            this.sceneState = 11;
        }
    }

    /**
     * menuSelection wraps over 0 to 2 with left and right. Fire stops the current sound and opens
     * the title with its first row selected.
     */
    public final void onListKey() {
        if (this.gameAction == 2) {
            --this.menuSelection;
            if (this.menuSelection <= -1) {
                this.menuSelection = 2;
            }
            return;
        }

        if (this.gameAction == 5) {
            ++this.menuSelection;
            if (this.menuSelection > 2) {
                this.menuSelection = 0;
            }
            return;
        }

        if (this.gameAction != 8) {
            return;
        }

        this.selectedIndex = 0;
        this.frame = 0;
        this.game.soundPlayer.stopCurrent();
        this.openTitleScreen();
    }

    /**
     * Switches to the title menu (mode 3). An active infinity run (infinityRun) is saved
     * first, with its rankings, and only once because the flag is cleared here.
     */
    public final void openTitleScreen() {
        this.game.soundPlayer.stopCurrent();
        if (this.infinityRun) {
            this.saveGame();
            this.saveRankings();
            this.infinityRun = false;
        }

        // Clearing keyPending keeps the key that opened the title from being handled again by the
        // list's pollInput in the next frame.
        this.keyPending = false;
        if (this.resetSelection) {
            this.selectedIndex = 0;
        }

        this.resetSelection = false;
        this.screenMode = 3;
        this.actionPending = false;
        // Character select releases the three sprites not chosen. Any single null sprite attackRanges
        // a reload of all four. If one load fails, the sprites after it keep their old references.
        if ((this.ffMrfImage == null) || (this.ffIwImage == null) || (this.ffHtImage == null) || (this.ffThImage == null)) {
            System.gc();

            try {
                this.ffMrfImage = this.loadImage("ff_mrf_sp");
                this.ffIwImage = this.loadImage("ff_iw_sp");
                this.ffHtImage = this.loadImage("ff_ht_sp");
                this.ffThImage = this.loadImage("ff_th_sp");
            } catch (Exception e) {
            }
        }
    }

    public final void enterExtrasMenu() {
        if (this.resetSelection) {
            this.selectedIndex = 0;
        }

        this.resetSelection = false;
        this.yesSelected = true;
        this.screenMode = 8;
        this.actionPending = false;
    }

    /**
     * Loads section 3 of the question file and opens it at the top with scrolling down allowed.
     */
    public final void enterAboutPage() {
        this.keyPending = false;
        this.scrollLine = 0;
        this.canScrollDown = true;
        this.loadTextRecord(1, 3, true);
        this.screenMode = 9;
    }

    public final void enterGiftQuery() {
        this.loadTextRecord(1, 4, true);
        this.yesSelected = true;
        this.screenMode = 10;
    }

    public final void enterRecommendQuery() {
        this.loadTextRecord(1, 5, true);
        this.yesSelected = true;
        this.screenMode = 11;
    }

    public final void enterSettingsScreen() {
        this.cursor = 0;
        this.screenMode = 5;
    }

    public final void enterHelpScreen() {
        this.keyPending = false;
        this.scrollLine = 0;
        this.canScrollDown = true;
        this.helpTopic = 0;
        this.loadTextRecord(0, this.helpTopic, true);
        this.screenMode = 6;
    }

    /**
     * The ranking loads only when the "sr" store exists. Otherwise the table keeps its in-memory
     * values, which are all zero before the first save and show as empty rows.
     */
    public final void enterRanking() {
        try {
            if (this.hasRecordStore("sr")) {
                this.loadRankings();
            }
        } catch (Exception e) {
        }

        this.screenMode = 12;
    }

    public final void enterWaitScreen() {
        this.screenMode = 14;
    }

    /**
     * Loads the "normal" slot first, so saveData and charIndex hold the continue data while the
     * menu shows. A missing store makes loadSaveData return false, which is ignored here.
     */
    public final void enterModeMenu() {
        if (this.resetSelection) {
            this.cursor = 0;
        }

        this.resetSelection = false;
        this.yesSelected = true;
        this.actionPending = false;
        this.loadSaveData(false, "normal");
        this.screenMode = 20;
    }

    public final void enterInfinityIntro() {
        this.yesSelected = true;
        this.keyPending = false;
        this.scrollLine = 0;
        this.canScrollDown = true;
        this.loadTextRecord(1, 9, true);
        this.screenMode = 21;
    }

    /**
     * Tries each of the four infinity_<n> stores; the row of a character without a save keeps its
     * current values.
     */
    public final void loadInfinity() {
        for (int i = 0; i < 4; ++i) {
            if (this.loadSaveData(false, new StringBuffer("infinity_").append(i).toString())) {
                // The four stats fill the columns in attrNames order.
                this.statTable[i][0] = this.saveData.lifeStat;
                this.statTable[i][1] = this.saveData.attackStat;
                this.statTable[i][2] = this.saveData.defenseStat;
                this.statTable[i][3] = this.saveData.energyStat;
            }
        }

        this.coins = 0;
        // loadSaveData set charIndex from each store's charIndex, so it is reset here.
        this.charIndex = 0;
        this.screenMode = 22;
    }

    public final void enterMovieIntro() {
        this.keyPending = false;
        this.scrollLine = 0;
        this.canScrollDown = true;
        this.loadTextRecord(1, 1, true);
        this.screenMode = 7;
    }

    public final void enterOverwriteQuery() {
        this.yesSelected = true;
        this.loadTextRecord(1, 0, true);
        this.screenMode = 23;
    }

    /**
     * Stops the music and opens the normal character select (mode 4) with the first character
     * highlighted.
     */
    public final void enterCharSelect() {
        this.game.soundPlayer.stopCurrent();
        this.keyPending = false;
        this.charIndex = 0;
        this.actionPending = false;
        this.screenMode = 4;
    }

    /**
     * savedPoints keeps the point total so a no in the allocation confirmation can undo the
     * session. Every stat restarts at its base.
     */
    public final void enterStats() {
        this.savedPoints = this.points;
        this.selectedIndex = 0;
        this.lifeStat = this.lifeBase;
        this.attackStat = this.attackBase;
        this.defenseStat = this.defenseBase;
        this.energyStat = this.energyBase;
        this.screenMode = 24;
    }

    public final void enterAllocateQuery() {
        this.screenMode = 25;
    }

    /**
     * Pause menu (mode 30). keyPending and actionPending are cleared so that the list waits for a
     * fresh key.
     */
    public final void enterMenu() {
        this.keyPending = false;
        if (this.resetSelection) {
            this.selectedIndex = 0;
        }

        this.resetSelection = false;
        this.screenMode = 30;
        this.actionPending = false;
    }

    /**
     * Copies the world scene's static coin count for drawStatusPanel to show.
     */
    public final void enterStatusPanel() {
        this.coins = GameCanvas.worldScene.coins;
        this.screenMode = 31;
    }

    public final void enterSaveQuery() {
        // Cleared so that the new question can write the save once.
        this.busy = false;
        this.yesSelected = true;
        this.loadTextRecord(1, 2, true);
        this.screenMode = 32;
    }

    public final void enterPauseSettings() {
        this.screenMode = 33;
        this.cursor = 0;
    }

    public final void enterPauseHelp() {
        this.keyPending = false;
        this.scrollLine = 0;
        this.canScrollDown = true;
        this.helpTopic = 0;
        this.loadTextRecord(0, this.helpTopic, true);
        this.screenMode = 34;
    }

    public final void enterExitConfirm() {
        this.yesSelected = true;
        this.screenMode = 35;
        this.loadTextRecord(1, 6, true);
        // For an infinity run the loaded section is replaced by a fixed text; the replacement must
        // come after loadTextRecord, which would otherwise overwrite it.
        if (this.infinityRun) {
            this.currentText = "\u50A8\u5B58\u89D2\u8272\u4FE1\u606F\u548C\u5F97\u5206\u3002;\u662F\u5426;\u7EC8\u6B62\u6E38\u620F\uFF1F";
        }
    }

    /**
     * runFinished decides what the save question does next: false resumes the game, true goes on to
     * the ending.
     */
    public final void enterStageResults(boolean runFinished) {
        this.runFinished = runFinished;
        this.screenMode = 42;
        this.frame = 0;
    }

    /**
     * Stops the current music and starts the opening at state 0 with 10 coins; the opening starts
     * track 21 itself.
     */
    public final void startNewGame() {
        this.game.soundPlayer.stopCurrent();
        this.sceneState = 0;
        this.coins = 10;
        this.frame = 0;
        this.screenMode = 41;
    }

    /**
     * Continue question (mode 40), with yes preselected.
     */
    public final void enterContinuePrompt() {
        this.yesSelected = true;
        this.screenMode = 40;
    }

    /**
     * Ending scene from its first state at scroll speed 2. Track 22 starts only when trySelect
     * reports success.
     */
    public final void enterEndingScene() {
        this.sceneState = 0;
        this.frame = 0;
        this.screenMode = 43;
        this.speedFactor = 2;
        if (!this.game.soundPlayer.trySelect((byte) 22, (byte) 3)) {
            return;
        }

        this.game.soundPlayer.playCurrent();
    }

    /**
     * Starting frame at -1 makes the first black state of the ending last 12 frames instead of 11.
     * Section 4 is loaded here, and state 1 loads it again on its first frame. The music starts
     * only during an infinity run and only when trySelect succeeds.
     */
    public final void enterInfinityEnding() {
        this.sceneState = 0;
        this.frame = -1;
        this.loadTextRecord(2, 4, true);
        this.screenMode = 43;
        if ((this.infinityRun) && (this.game.soundPlayer.trySelect((byte) 22, (byte) 3))) {
            this.game.soundPlayer.playCurrent();
        }
        // The run was just saved and ranked; the title must not do it a second time.
        this.infinityRun = false;
    }

    public final void onKeyPress(int keyCode) {
        this.keyCode = keyCode;
        this.gameAction = this.game.getGameAction(keyCode);
        // keyPending also means "a key is waiting" for pollInput, which clears it once the key is
        // used.
        this.keyPending = true;
        // Every key prints the current mode to standard output.
        System.out.println(new StringBuffer("mode--").append(this.screenMode).toString());
        // Modes 3, 4, 6, 30 and 46 have no case here, so their keys wait in keyPending for
        // pollInput during the next frame's drawing. Mode 48 is handled here and, because
        // keyPending stays set, once more by the pollInput call in drawDownloadFail; both calls
        // run the same handler. Modes 14 and 15 ignore keys.
        switch (this.screenMode) {
            case 2:
                // On the splash only fire reacts: it loads the menu images and opens the title.
                if ((this.gameAction == 8)) {
                    this.loadMenuImages();
                    this.openTitleScreen();
                    return;
                }

                break;
            case 5:
                this.onOptionCycle();
                return;
            case 7:
                this.onMovieIntroKey();
                return;
            case 8:
                this.onExtrasMenuKey();
                return;
            case 9:
                this.onAboutKey();
                return;
            case 10:
                this.onGiftQueryKey();
                return;
            case 11:
                this.onRecommendQueryKey();
                return;
            case 12:
                this.onCancelKey();
                return;
            case 13:
                this.onRankPromptKey();
                return;
            case 14:
                return;
            case 15:
                return;
            case 18:
                this.onFireButton();
                return;
            case 19:
                this.onFireCancel();
                return;
            case 20:
                this.onModeMenuKey();
                return;
            case 21:
                this.onInfinityIntroKey();
                return;
            case 22:
                this.onInfinityCharSelectKey();
                return;
            case 23:
                this.onConfirmKey();
                return;
            case 24:
                this.onStatAdjust();
                return;
            case 25:
                this.onAllocateQueryKey();
                return;
            case 31:
                this.onStatusPanelKey();
                return;
            case 32:
                this.onSelectKey();
                return;
            case 33:
                this.onOptionCycle();
                return;
            case 34:
                this.onHelpKey();
                return;
            case 35:
                this.onYesNoKey();
                return;
            case 40:
                this.onContinueKey();
                return;
            case 41:
                this.onOpeningKey();
                return;
            case 42:
                this.onResultsKey();
                return;
            case 43:
                this.onSkipKey();
                return;
            case 44:
                this.onOpeningSkip();
                return;
            case 45:
                this.onListKey();
                return;
            case 47:
                this.onPromptKey();
                return;
            case 48:
                this.onRetryKey();
                break;
            default:
                break;
        }
    }

    public final void onKeyRelease(int releasedKey) {
    }

    /**
     * Builds "/img/<key>.png" in pathBuffer and loads it as a resource. A missing file throws to
     * the caller, which decides whether to ignore it.
     */
    private final Image loadImage(String key) throws IOException {
        this.pathBuffer.delete(0, this.pathBuffer.length());
        this.pathBuffer.append("/img/");
        this.pathBuffer.append(key);
        this.pathBuffer.append(".png");
        return Image.createImage(this.pathBuffer.toString());
    }

    /**
     * Per-frame draw dispatch on screenMode. Key handling for the same mode numbers lives in
     * onKeyPress and pollInput, so a new mode needs entries in both places. Exceptions from any
     * screen are swallowed, so a failed image load or text lookup drops only that frame.
     */
    public final void onFrame() {
        try {
            switch (this.screenMode) {
                case 1:
                    this.updateIntroScene();
                    break;
                case 2:
                    this.updateSplash();
                    break;
                case 3:
                    this.updateMainMenu();
                    break;
                case 4:
                    this.drawCharacterSelect();
                    break;
                case 5:
                    this.drawSettingsScreen();
                    break;
                case 6:
                    this.drawHelpScreen();
                    break;
                case 7:
                    this.drawMovieIntro();
                    break;
                case 9:
                    this.drawAboutPage();
                    break;
                case 12:
                    this.drawRanking();
                    break;
                case 13:
                    this.drawRankPrompt();
                    break;
                case 20:
                    this.drawModeMenu();
                    break;
                case 21:
                    this.drawInfinityIntro();
                    break;
                case 22:
                    this.drawInfinityCharSelect();
                    break;
                case 23:
                    this.drawOverwriteQuery();
                    break;
                case 24:
                    this.drawAbilityScreen();
                    break;
                case 25:
                    this.drawAllocateQuery();
                    break;
                case 30:
                    this.drawPauseMenu();
                    break;
                case 31:
                    this.drawStatusPanel();
                    break;
                case 32:
                    this.drawSaveQuery();
                    break;
                case 33:
                    this.drawPauseSettings();
                    break;
                case 34:
                    this.drawHelpScreen();
                    break;
                case 35:
                    this.drawExitConfirm();
                    break;
                case 40:
                    this.drawContinuePrompt();
                    break;
                case 41:
                    this.updateOpeningScene();
                    break;
                case 42:
                    this.drawEndScene();
                    break;
                case 43:
                    this.updateEndingScene();
                    break;
                case 46:
                    this.drawPrompt();
                    break;
                case 47:
                    this.drawDownloading();
                    break;
                case 48:
                    this.drawDownloadFail();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Mode 2 measures offset back from the horizontal centre and mode 8 from the right edge; any other
     * mode returns offset unchanged. Example: on a 240-pixel screen alignX(12, 2) = 108.
     */
    public final int alignX(int offset, int mode) {
        switch (mode) {
            case 2: {
                offset = this.centerX - offset;
                break;
            }
            case 8: {
                offset = this.width - offset;
                break;
            }
        }
        return offset;
    }

    /**
     * Mode 1 measures offset back from the vertical centre and mode 32 from the bottom; any other mode
     * returns offset unchanged.
     */
    public final int alignY(int offset, int mode) {
        switch (mode) {
            case 1: {
                offset = this.centerY - offset;
                break;
            }
            case 32: {
                offset = this.height - offset;
                break;
            }
        }
        return offset;
    }

    /**
     * Builds the section key from the index; for example, 12 with hasEquals gives "12=".
     */
    private String buildResourceKey(int index, boolean hasEquals) {
        pathBuffer.delete(0, pathBuffer.length());
        pathBuffer.append(index);
        if (hasEquals) {
            pathBuffer.append("=");
        }
        return pathBuffer.toString();
    }

    // Text sections look like "<index>=...]" inside the resource file.
    private void loadTextRecord(int resourceType, int sectionIndex, boolean hasEquals) {
        String key = buildResourceKey(sectionIndex, hasEquals);

        loadResourceText(resourceType);

        // indexOf takes the first match anywhere in the text, so key "3=" would also match inside
        // "13=". The wanted key must be the first occurrence.
        int keyStart = resourceText.indexOf(key);
        int textEnd = resourceText.indexOf("]", keyStart);

        // One more character after the key is skipped. Example: with key "2=" and text
        // "2=xHello]", currentText becomes "Hello".
        currentText = resourceText.substring(keyStart + key.length() + 1, textEnd);
    }

    /**
     * Types 0, 1 and 2 read the help, question and opening files as UTF-8, and type 3 takes the
     * text from readEncryptedText. Errors are swallowed and leave resourceText at its previous
     * value.
     */
    private void loadResourceText(int resourceType) {
        try {
            if (resourceType == 3) {
                resourceText = readEncryptedText();
                return;
            }

            String resourcePath = null;
            switch (resourceType) {
                case 0:
                    resourcePath = "/helps.t";
                    break;
                case 1:
                    resourcePath = "/question.t";
                    break;
                case 2:
                    resourcePath = "/opening.t";
                    break;
            }

            resourceStream = getClass().getResourceAsStream(resourcePath);
            resourceReader = new InputStreamReader(resourceStream, "UTF-8");

            // available() gives a byte count, which is used as the char buffer size; a stream that
            // reports 0 falls back to 1070 chars.
            int available = resourceStream.available();
            if (available == 0) {
                available = 1070;
            }

            charBuffer = new char[available];
            // read may return fewer chars than asked, so it repeats until the buffer is full or
            // the stream ends. The String is built from the whole buffer, so slots left unfilled
            // stay as zero chars at the end of resourceText. loadTextRecord only takes text
            // between a key and the next ']'.
            for (int n = 0, got; n < available && (got = resourceReader.read(charBuffer, n, available - n)) > 0; n += got) {
            }
            resourceText = new String(charBuffer);
        } catch (Exception e) {
        } finally {
            try {
                if (charBuffer != null) {
                    charBuffer = null;
                }
                // The reader is closed only when both fields are set; closing the reader also
                // closes the stream under it.
                if (resourceStream != null && resourceReader != null) {
                    resourceReader.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Handles a waiting key for the modes whose draw methods call this while drawing (title,
     * character select, help, pause menu, prompt and retry). keyPending is cleared afterwards
     * whether or not the mode has a handler.
     */
    public final void pollInput() {
        if (keyPending) {
            switch (screenMode) {
                case 3:
                    this.onTitleMenuKey();
                    break;
                case 4:
                    this.onCharCycle();
                    break;
                case 6:
                    this.onHelpKey();
                    break;
                case 30:
                    this.onPauseMenuKey();
                    break;
                case 46:
                    this.onPromptKey();
                    break;
                case 48:
                    this.onRetryKey();
                    break;
            }

            keyPending = false;
        }
    }

    /**
     * Reads all of "/file.t" in one read of available() bytes and XORs each byte with 0x7A, then
     * builds the String with the platform's default encoding. On any failure the previous fileText
     * is returned, which is null before the first success.
     */
    public final String readEncryptedText() {
        try {
            resourceStream = getClass().getResourceAsStream("/file.t");
            byte[] data = new byte[resourceStream.available()];
            resourceStream.read(data);
            resourceStream = null;

            int dataLength = data.length;
            int[] xorValues = new int[dataLength];

            for (int i = 0; i < dataLength; ++i) {
                xorValues[i] = data[i] ^ 0x7A;
            }
            for (int i = 0; i < dataLength; ++i) {
                data[i] = (byte) xorValues[i];
            }

            fileText = new String(data, 0, dataLength);
        } catch (Exception e) {
            resourceStream = null;
        }
        return fileText;
    }

    /**
     * listRecordStores returns null when the suite has no record stores, which counts as not
     * found.
     */
    private final boolean hasRecordStore(String storeName) {
        String[] stores = RecordStore.listRecordStores();

        if (stores != null) {
            for (String name : stores) {
                if (name.equals(storeName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Deletion errors, such as a missing store, are ignored, so callers use this to clear a store
     * before rewriting it.
     */
    private final void deleteRecord(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 of the named store into saveData in the order saveGame writes it: two
     * booleans, score and charIndex as ints, level as a byte, experience, coins and continues as
     * ints, then five bytes, 28 bytes in all. It returns true only after every field was read. A
     * missing store gives false, with saveData already reset to the new name.
     */
    private final boolean loadSaveData(boolean flag, String storeName) {
        boolean success = false;
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        try {
            if (saveData == null) {
                saveData = new SaveSlot(storeName);
            } else {
                saveData.reset(storeName);
            }

            if (hasRecordStore(storeName)) {
                // Loading any store whose name starts with "i" (the infinity_<n> stores) sets
                // infinityRun, so the next openTitleScreen saves progress and rankings.
                // Loading "normal" clears it.
                infinityRun = storeName.startsWith("i");
                store = RecordStore.openRecordStore(storeName, false);

                byte[] record = store.getRecord(1);
                byteStream = new ByteArrayInputStream(record);
                dataStream = new DataInputStream(byteStream);

                saveData.hasProgress = dataStream.readBoolean();
                saveData.hardMode = dataStream.readBoolean();
                saveData.score = dataStream.readInt();
                saveData.charIndex = dataStream.readInt();
                // charIndex also becomes the current and chosen character. A caller that loads
                // several stores in a row must reset charIndex afterwards, as loadInfinity does.
                charIndex = saveData.charIndex;
                selectedChar = saveData.charIndex;
                saveData.level = dataStream.readByte();
                saveData.expPoints = dataStream.readInt();
                saveData.coins = dataStream.readInt();
                saveData.continuesUsed = dataStream.readInt();
                saveData.lifeStat = dataStream.readByte();
                saveData.attackStat = dataStream.readByte();
                saveData.defenseStat = dataStream.readByte();
                saveData.energyStat = dataStream.readByte();
                saveData.clearedStage = dataStream.readByte();

                success = true;
                store.closeRecordStore();

                dataStream.close();
                byteStream.close();
            }
            return success;
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }

                if (dataStream != null) {
                    dataStream.close();
                }

                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (Exception e) {
            }
        }

        return success;
    }

    /**
     * Writes game.slot, not saveData, to the store the slot names. The store is deleted and
     * created again first, so its single record gets id 1, the id loadSaveData reads.
     */
    public final void saveGame() {
        deleteRecord(game.slot.name);
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;

        try {
            store = RecordStore.openRecordStore(game.slot.name, true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);

            dataStream.writeBoolean(game.slot.hasProgress);
            dataStream.writeBoolean(game.slot.hardMode);
            dataStream.writeInt(game.slot.score);
            dataStream.writeInt(game.slot.charIndex);
            dataStream.writeByte(game.slot.level);
            dataStream.writeInt(game.slot.expPoints);
            dataStream.writeInt(game.slot.coins);
            dataStream.writeInt(game.slot.continuesUsed);
            dataStream.writeByte(game.slot.lifeStat);
            dataStream.writeByte(game.slot.attackStat);
            dataStream.writeByte(game.slot.defenseStat);
            dataStream.writeByte(game.slot.energyStat);
            dataStream.writeByte(game.slot.clearedStage);

            byte[] bytes = byteStream.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();

            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }

                if (dataStream != null) {
                    dataStream.close();
                }

                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the hard-mode flag and resets saveData to "normal" before deleting the store; any
     * error is ignored.
     */
    public final void deleteNormalSave() {
        try {
            saveData.hardMode = false;
            saveData.reset("normal");
            RecordStore.deleteRecordStore("normal");
        } catch (Exception e) {
        }
    }

    /**
     * When an "sr" store exists, the table is reloaded and the slot's score goes in before the
     * first lower score, shifting later entries down and dropping the fifth. Example: [900, 500,
     * 300, 0, 0] with 600 gives [900, 600, 500, 300, 0]; a tie goes below the existing entry. The
     * store is then rewritten with five pairs, or, while the top score is 0, with the slot's score
     * alone as one 8-byte pair.
     */
    public final void saveRankings() {
        if (hasRecordStore("sr")) {
            this.loadRankings();
            for (int i = 0; i < 5; ++i) {
                if (rankScore[i] >= game.slot.score) {
                    continue;
                }

                for (int j = 3; j >= i; --j) {
                    rankCharIndex[j + 1] = rankCharIndex[j];
                    rankScore[j + 1] = rankScore[j];
                }

                rankCharIndex[i] = game.slot.charIndex;
                rankScore[i] = game.slot.score;
                break;
            }
        }

        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            deleteRecord("sr");
            store = RecordStore.openRecordStore("sr", true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            if (rankScore[0] != 0) {
                for (int i = 0; i < 5; ++i) {
                    dataStream.writeInt(rankCharIndex[i]);
                    dataStream.writeInt(rankScore[i]);
                }
            } else {
                rankCharIndex[0] = game.slot.charIndex;
                rankScore[0] = game.slot.score;
                dataStream.writeInt(rankCharIndex[0]);
                dataStream.writeInt(rankScore[0]);
            }

            byte[] bytes = byteStream.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (dataStream != null) {
                    dataStream.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads five (character, score) int pairs, 40 bytes, from record 1 of "sr". A shorter record
     * ends in an EOFException after the pairs it holds; the exception is caught, the later entries
     * keep their values, and false is returned.
     */
    public final boolean loadRankings() {
        boolean loaded = false;
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            store = RecordStore.openRecordStore("sr", false);
            byte[] record = store.getRecord(1);
            byteStream = new ByteArrayInputStream(record);
            dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < 5; ++i) {
                rankCharIndex[i] = dataStream.readInt();
                rankScore[i] = dataStream.readInt();
            }

            loaded = true;
            dataStream.close();
            byteStream.close();
            store.closeRecordStore();
            return loaded;
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (dataStream != null) {
                    dataStream.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (Exception e) {
            }
        }

        return loaded;
    }

    /**
     * Reads back the three ints saveOptions stores. Without an "option" store the values already
     * set stay.
     */
    private final void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("option", false);
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            volume = dataStream.readInt();
            sceneSwitchOption = dataStream.readInt();
            gameSpeed = dataStream.readInt();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Stores volume, sceneSwitchOption and gameSpeed as three ints (12 bytes) in a freshly recreated
     * "option" store, so the record is id 1.
     */
    private final void saveOptions() {
        deleteRecord("option");
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            store = RecordStore.openRecordStore("option", true);
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(volume);
            dataStream.writeInt(sceneSwitchOption);
            dataStream.writeInt(gameSpeed);
            byte[] bytes = byteStream.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            dataStream.close();
            byteStream.close();
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the back label at the fixed point (2, 300) rather than from width and height, then
     * resets the clip to 240 by 320; mode 5 skips it.
     */
    public final void drawBackLabel() {
        if (screenMode == 5) return;
        graphics.setClip(2, 300, 100, 100);
        graphics.setColor(0xffffff);
        graphics.drawString("返回", 2, 300, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Prompt screen (mode 46) at fixed 240 by 320 coordinates. The message is centred with its
     * bottom at y 160 (anchor 33), and the two answers sit in the bottom corners (anchors 36 and
     * 40). Keys are polled here.
     */
    public final void drawPrompt() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("dddddddddd", 120, 160, 33);
        graphics.drawString("是", 1, 319, 36);
        graphics.drawString("否", 239, 319, 40);
        pollInput();
    }

    /**
     * Key code -7 or '*' switches to the downloading screen (mode 47), and -6 or '#' quits.
     */
    public final void onPromptKey() {
        if (keyCode == -7 || keyCode == 42) {
            screenMode = 47;
        } else if (keyCode == -6 || keyCode == 35) {
            game.quit();
        }
    }

    /**
     * Failure screen (mode 48), with the same answer layout and keys as the prompt.
     */
    public final void drawDownloadFail() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("下载失败", 120, 140, 33);
        graphics.drawString("是否重新下载？", 120, 160, 33);
        graphics.drawString("是", 1, 319, 36);
        graphics.drawString("否", 239, 319, 40);
        pollInput();
    }

    public final void onRetryKey() {
        if (keyCode == -7 || keyCode == 42) {
            screenMode = 47;
        } else if (keyCode == -6 || keyCode == 35) {
            game.quit();
        }
    }

    /**
     * Appends dotCount dots to the label and then advances dotCount, so successive frames show 0,
     * 1, 2, 0 dots and so on. This screen does not poll; onKeyPress sends its keys to onPromptKey.
     */
    public final void drawDownloading() {
        String label = "下载中";

        for (int i = 0; i < dotCount; ++i) {
            label = new StringBuffer(label).append(".").toString();
        }

        dotCount = (dotCount + 1) % 3;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString(label, 120, 140, 33);
    }

    /**
     * Status panel (mode 31): a 158-pixel band with a grid, the chosen character's portrait and
     * the coin count. Level, life, experience and energy rows follow, 22 pixels apart, and the
     * last three each show current and full values with drawSlash between them.
     */
    public final void drawStatusPanel() {
        drawTiledBackground();
        graphics.setColor(0);
        graphics.fillRect(0, centerY - 70, width, 158);
        graphics.setColor(0x146DB8);
        graphics.drawLine(0, centerY - 70, width, centerY - 70);
        graphics.drawLine(0, centerY - 70 + 158, width, centerY - 70 + 158);
        drawGridLines(alignY(40, 1), 9, 23, 12, 0x18294D, 0x146DB8);
        drawFrameBox(alignX(12, 2) + 10, alignY(33, 1) - 1, 90, 90, 0x146DB8, 0);
        graphics.drawImage(coinImage, centerX + 28, centerY - 53, 20);
        game.drawAlignedText(graphics, new StringBuffer("* ").append(String.valueOf(coins)).toString(), centerX + 38, centerY - 53 - 3, 0, 0xffffff, 20);
        switch (selectedChar) {
            case 0:
                graphics.drawImage(ffMrfImage, centerX / 2 + 10, centerY + 5, 3);
                break;
            case 1:
                graphics.drawImage(ffIwImage, centerX / 2 + 10, centerY + 5, 3);
                break;
            case 2:
                graphics.drawImage(ffHtImage, centerX / 2 - 3 + 10, centerY + 5, 3);
                break;
            case 3:
                graphics.drawImage(ffThImage, centerX / 2 - 3 + 10, centerY + 5, 3);
                break;
        }

        game.drawAlignedText(graphics, "级别", centerX - 6 + 10, centerY - 20 - 10, 0, 0x111111, 20);
        game.drawAlignedText(graphics, "生命", centerX - 6 + 10, centerY - 20 + 1 - 10 + 22, 0, 0x111111, 20);
        game.drawAlignedText(graphics, "经验", centerX - 6 + 10, centerY - 20 + 2 - 10 + 44, 0, 0x111111, 20);
        game.drawAlignedText(graphics, "能量", centerX - 6 + 10, centerY - 20 + 3 - 10 + 66, 0, 0x111111, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(String.valueOf(level), centerX + 35 + 10 + 5, centerY - 20 - 10, 17);
        graphics.drawString(String.valueOf(currentLife), centerX + 35 + 10 + 5, centerY - 20 + 1 - 10 + 22, 17);
        graphics.drawString(String.valueOf(fullLife), centerX + 35 + 21 + 10 + 9, centerY - 20 + 1 - 10 + 22, 17);
        graphics.setColor(0xffffff);
        graphics.drawString(String.valueOf(currentExp), centerX + 35 + 10 + 5, centerY - 20 + 2 - 10 + 44, 17);
        graphics.drawString(String.valueOf(expPerLevel), centerX + 35 + 21 + 10 + 9, centerY - 20 + 2 - 10 + 44, 17);
        graphics.drawString(String.valueOf(currentEnergy), centerX + 35 + 10 + 3, centerY - 20 + 3 - 10 + 66, 17);
        graphics.drawString(String.valueOf(fullEnergy), centerX + 35 + 21 + 10 + 9, centerY - 20 + 3 - 10 + 66, 17);
        drawSlash(centerX + 26 + 10 + 8 + 10 + 5, centerY - 20 + 1 - 10 + 22 + 0 + 5);
        drawSlash(centerX + 26 + 10 + 8 + 10 + 5, centerY - 20 + 2 - 10 + 44 + 0 + 5);
        drawSlash(centerX + 26 + 10 + 8 + 10 + 5, centerY - 20 + 3 - 10 + 66 + 0 + 5);
        graphics.setColor(0xffffff);
        graphics.drawString("状态", 34, 100, 17);
    }

    /**
     * Portrait for selectedChar, falling back to character 0 for other values. After a confirmed
     * normal character select, the only sprite still loaded is the one selectedChar names.
     */
    public final Image getCurrentImage() {
        switch (this.selectedChar) {
            case 0: {
                return this.ffMrfImage;
            }
            case 1: {
                return this.ffIwImage;
            }
            case 2: {
                return this.ffHtImage;
            }
            case 3: {
                return this.ffThImage;
            }
            default: {
                return this.ffMrfImage;
            }
        }
    }

    /**
     * Name for selectedChar, with the same fallback to character 0.
     */
    public final String getCurrentName() {
        switch (this.selectedChar) {
            case 0: {
                return this.characterNames[0];
            }
            case 1: {
                return this.characterNames[1];
            }
            case 2: {
                return this.characterNames[2];
            }
            case 3: {
                return this.characterNames[3];
            }
            default: {
                return this.characterNames[0];
            }
        }
    }
}
