package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements GameListener
{
private String[] villainNames =
{
    "\u7eff\u9f99", "\u675c\u59c6\u535a\u58eb", "\u8150\u8680\u4e4b\u738b", "\u6bc1\u706d\u8005", "\u675c\u59c6\u535a\u58eb"
};
private String[] heroNames = new String[] {"\u795e\u5947\u5148\u751f", "\u9690\u8eab\u5973\u4fa0", "\u9739\u96f3\u706b", "\u5ca9\u77f3\u5de8\u4eba"};
private Graphics graphics;
private int clipWidth;
private int screenHeight;
public static GameCanvas game;
private byte[] idleFrames = {4, 6, 2, 6};
private byte[] animSpeeds = {2, 2, 3, 6};
private int closeTimer;
private int endOffset;
private int cooldown;
private int bottomY;
private int kills;
public int selectedIndex;
public Actor player;
private Actor[] enemies;
private int enemyCount;
private Image ghostImage;
private Image hudImage;
private int hudHeight;
private int attackTimer;
public int cameraPosition;
private byte[][] frameTableA;
private byte[][] frameTableB;
private byte[][] frameTableC;
private Player[] effects;
private int currentSet;
private byte[][] mapLayer;
public boolean gameOver;
private int levelIndex;
private Image hitIcon;
private Image bannerImage;
private Image bannerImage2;
public byte difficulty;
private int cameraX;
private boolean fightStarted;
public boolean gameOver2;
public static boolean debugMode;
private boolean edgeBounce;
public PlayerProfile hud;
public int playerX;
public int bonusPoints;
public int score;
public byte combo;
private boolean countered;
private boolean comboReset;
private boolean jumpQueued;
private boolean attackQueued;
private boolean guardQueued;
private int lastKeyCode;
private int lastGameAction;
private boolean menuRequested;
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
/**
 * 20 is Graphics.TOP | Graphics.LEFT.
 */
public static int anchor = 20;
private byte dragState;

/**
 * Switches the actor to the first frame of the action. The net effect is frameCount +=
 * old.direction - new.direction and cooldown += old.state - new.state. This keeps frameCount +
 * frame.direction and cooldown + frame.state unchanged. For example, direction 10 with frameCount
 * 50 becomes direction 4 with frameCount 56; both sum to 60.
 */
private final void changeAction(Actor actor, byte action)
{
    Unit del = actor.frame;
    Unit targ = actor.idleAnims[action].items[0];

    // When animFrame is 3 the first frame comes from attackAnims rather than idleAnims.
    if (actor.animFrame == 3)
    {
        targ = actor.attackAnims[action].items[0];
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
    if (action == actor.idleAction)
    {
        actor.y = actor.hitpoints;
    }

    // Order matters: comboReset takes the old countered value when leaving an attack, before
    // countered is set for the new action.
    if (actor.visible)
    {
        if (this.isAttackAction(actor, actor.substate))
        {
            this.comboReset = this.countered;
        }

        if (this.isAttackAction(actor, action))
        {
            this.countered = true;
        }
    }
}

private final boolean isAttackAction(Actor actor, byte action)
{
    return action == actor.moveAttackAction || action == actor.attackAction || action == actor.secondAttackAction || action == actor.thirdAttackAction || action == actor.fourthAttackAction || action == actor.fifthAttackAction || action == actor.sixthAttackAction || action == actor.seventhAttackAction;
}

/**
 * FIRE sets the jump flag, and DOWN or '8' sets the attack flag. Flags are only set here.
 */
private final void queueJumpInput()
{
    if (lastGameAction == 8)
    {
        this.jumpQueued = true;
    }
    else if (lastGameAction == 6 || lastKeyCode == 56)
    {
        this.attackQueued = true;
    }
}

/**
 * Same key layout as queueJumpInput, but FIRE sets the guard flag.
 */
private final void queueGuardInput()
{
    if (lastGameAction == 8)
    {
        this.guardQueued = true;
    }
    else if (lastGameAction == 6 || lastKeyCode == 56)
    {
        this.attackQueued = true;
    }
}

private final void tryResetPlayer()
{
    if (player.substate == player.walkAction)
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
                    if (player.substate == player.idleAction)
                    {
                        this.changeAction(player, player.walkAction);
                        player.substate = player.walkAction;
                        player.facing = 2;
                        return;
                    }

                    if (player.substate == player.moveAction)
                    {
                        player.x += player.velocityX;
                        player.cooldown += player.velocityX;
                        player.maxHitpoints += player.velocityX;
                    }
                }
            }
            else if (player.substate == player.idleAction)
            {
                this.changeAction(player, player.walkAction);
                player.substate = player.walkAction;
                player.facing = 1;
                return;
            }
            else if (player.substate == player.moveAction)
            {
                player.x -= player.velocityX;
                player.cooldown -= player.velocityX;
                player.maxHitpoints -= player.velocityX;
                return;
            }
        }
        else if (player.substate == player.idleAction)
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
    else if (player.substate == player.idleAction)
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

    switch (this.dragState)
    {
        case 102:
            // While debugMode is on, only '#', '*' and the two negative codes act, and each
            // switches debugMode off. '*' and -6 also request the menu.
            if (debugMode)
            {
                if (keyCode == -7 || keyCode == 35)
                {
                    debugMode = !debugMode;
                    return;
                }
                else if (keyCode == 42 || keyCode == -6)
                {
                	this.menuRequested = true;
                	debugMode = !debugMode;
                    return;
                }

                return;
            }

            this.handleKeyPress();
            return;

        case 110:
            this.queueGuardInput();
            return;

        case 111:
            this.queueJumpInput();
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

    switch (this.dragState)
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

private final void setIdle(Actor actor)
{
    this.changeAction(actor, actor.idleAction);
    actor.substate = actor.idleAction;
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
    if (player.substate == player.walkAction)
    {
        this.setIdle(player);
    }
}

/**
 * An anchorY of -1 marks the first move: the walk action is used once, then anchorY becomes 0 so
 * later calls take moveAction.
 */
private final void startMove(Actor actor)
{
    if (actor.anchorY == -1)
    {
        this.changeAction(actor, actor.walkAction);
        actor.substate = actor.walkAction;
        actor.delay = 0;
        actor.anchorY = 0;
        return;
    }

    this.changeAction(actor, actor.moveAction);
    actor.substate = actor.moveAction;
    actor.delay = 0;
}

/**
 * Key presses in state 102. They are ignored while edgeBounce is set or player.counter is below 1.
 * The branches follow the same key layout as handleMovePress, plus FIRE or '5' and keys 1, 9, '*'
 * and '#'.
 */
private final void handleKeyPress()
{
	if (this.edgeBounce)
	{
		return;
	}
    if (player.counter < 1)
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
                            if (this.combo > 0 && player.jumping > -1)
                            {
                                player.jumping = 127;
                                return;
                            }
                        }
                        else if (lastKeyCode == 57)
                        {
                            // Key '9' needs combo of at least 8 and consumes the whole combo.
                            if (this.combo >= 8)
                            {
                                this.fightStarted = true;
                                this.combo = 0;
                                this.attackTimer = 0;
                                return;
                            }
                        }
                        else if (lastKeyCode == 42 || lastKeyCode == -6)
                        {
                        	this.menuRequested = true;
                        	return;
                        }
                        else if (lastKeyCode == 35 || lastKeyCode == -7)
                        {
                            debugMode = !debugMode;
                        }
                    }
                    else
                    {
                        // FIRE while moving turns into the moving attack. From idle with jumping
                        // -1 it starts the plain attack and sets jumping to 0. When jumping is 0
                        // it advances to 1.
                        if (player.substate == player.moveAction)
                        {
                            this.changeAction(player, player.moveAttackAction);
                            player.substate = player.moveAttackAction;
                            player.delay = 0;
                            return;
                        }

                        if (player.jumping == -1)
                        {
                            if (player.substate == player.idleAction)
                            {
                                this.changeAction(player, player.attackAction);
                                player.substate = player.attackAction;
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
                    if (player.substate == player.idleAction)
                    {
                        this.changeAction(player, player.walkAction);
                        player.substate = player.walkAction;
                        player.facing = 2;
                        return;
                    }

                    if (player.substate == player.moveAction)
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
            else if (player.substate == player.idleAction)
            {
                this.changeAction(player, player.walkAction);
                player.substate = player.walkAction;
                player.facing = 1;
                return;
            }
            else if (player.substate == player.moveAction)
            {
                player.x -= player.velocityX;
                player.cooldown -= player.velocityX;
                player.maxHitpoints -= player.velocityX;
                return;
            }
        }
        else if (player.substate == player.idleAction)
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
    else if (player.substate == player.idleAction)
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
    this.releaseGhostImage();
    this.releaseEffects();
    this.bannerImage2 = null;
    this.bufferImage = null;
    this.hitIcon = null;
    this.bannerImage = null;
    System.gc();
}

private final void releaseGhostImage()
{
    this.ghostImage = null;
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
private final void releaseEffects()
{
    int i = this.effects.length;

    while (i-- != 0)
    {
        this.effects[i] = null;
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
 * shared objects. Otherwise the frame count comes from bonusTable[index - 4], so enemy indices
 * start at 4.
 */
private final void loadEnemyImages(Actor actor) throws Exception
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
        int frameCount = this.bonusTable[actor.index - 4];
        actor.idleImages = new Image[frameCount];
        actor.walkImages = new Image[frameCount];

        for (int frame = 0; frame < frameCount; ++frame)
        {
            actor.idleImages[frame] = this.loadReversibleImage("enemy/", this.enemyNames[actor.imageOffset + frame]);

            // Indices 4, 5, 12 and 13 load no reverse images. Their walk entries are the same
            // Image objects as the idle ones.
            if (actor.index != 4 && actor.index != 5 && actor.index != 12 && actor.index != 13)
            {
                actor.walkImages[frame] = this.loadReversibleImage("enemy/reverse/", this.enemyNames[actor.imageOffset + frame]);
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
private final void loadEnemySprites(Actor actor) throws Exception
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
                if (actor.idleAnims[i].items[item].visible)
                {
                    for (int layer = 0; layer < actor.idleAnims[i].items[item].layer; ++layer)
                    {
                        int imageIndex = actor.idleAnims[i].items[item].data[layer];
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
private final void loadSpritesByType(Actor actor) throws Exception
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
 * Per-frame work chosen by dragState. Exceptions are printed and swallowed, so the caller never
 * sees them.
 */
public final void onComplete()
{
    try
    {
        switch (this.dragState)
        {
            case 98:
                this.drawLoadingScreen();
                this.resetHealth();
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
                if (debugMode)
                {
                    this.drawPauseScreen();
                }
                else
                {
                    this.drawPlayScreen();
                }

                break;

            case 103:
                this.drawFillAnimation();
                break;

            case 104:
                this.drawBattleEnd();
                break;

            case 110:
                this.drawTextEntry();
                break;

            case 111:
                this.drawTextPrompt();
                break;

            case 120:
                this.runSetupStep();
                break;

            case 123:
                this.updateBattle();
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

        stream.read(data);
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
	// The clip is limited to the HUD strip, hudHeight + 1 pixels tall from screenHeight, while the
	// bars are drawn.
	this.graphics.setClip(0, this.screenHeight, this.clipWidth, this.hudHeight + 1);
	this.drawStatusBars();
	this.graphics.setClip(0, 0, 1000, 1000);
	// For example, hudHeight 20 puts the icon at x = cameraX + 32 and y = 208, and the text at x =
	// cameraX + 97 and y = 208.
	int left = this.cameraX + 2;
	int top = 2 * this.hudHeight + 2;
	this.graphics.setColor(0xffffff);
	this.graphics.drawImage(GameCanvas.battleScene.getStatusIcon(), left + 10 + 20, top + 146 + 20, 20);
	this.graphics.setColor(0xffffff);
	this.graphics.drawString(GameCanvas.battleScene.getStatusText(), left + 40 + 30 + 10 + 15, top + 166, 20);
}
}
