/*
 * Holds one actor's whole state as public fields: position and speed, life and stats, AI and combo
 * counters, per-action indexes into its animation groups, and its images with their mirrored
 * copies. The only logic is reset(), which restores start values so one object can be reused for
 * another actor. The constructor runs reset() before taking actorKind.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    public int actorKind = -1;
    /**
     * flagB and flagC have no initializer, so they start at 0. reset() does not touch them, so,
     * like state, they carry over.
     */
    public byte flagB;
    public byte flagC;
    public int baseX = 0;
    public int baseY = 0;
    public int y = 0;
    public int restY = 0;
    public int groundY = 0;
    public int speed = 0;
    public int speedY = 0;
    public int speedX = 0;
    public int bodyWidth = 0;
    /**
     * moveDirection and facingSide start at -1, and reset() restores that value.
     */
    public byte moveDirection = -1;
    public byte facingSide = -1;
    public byte doubleTapWindow = 0;
    public int posX = 0;
    public int posY = 0;
    public int actionTick = 0;
    /**
     * Starts null, and reset() nulls it again, so a sprite has no current frame until one is set.
     */
    public Unit frame = null;
    public boolean isPlayer = false;
    /**
     * life and fullLife both start at 0.
     */
    public int life = 0;
    // Not cleared by reset()
    public int state = 0;
    /**
     * Field initializers run in order, so baseX is already 0 here. reset() likewise sets baseX
     * before copying it.
     */
    public int fullLife = baseX;
    /**
     * launchStep and doubleTapTimer start at -1, while the knockbackStep and doubleTapWindow
     * counters start at 0.
     */
    public byte launchStep = -1;
    public byte doubleTapTimer = -1;
    public int target = -1;
    public int hitSparkX = 0;
    public int hitSparkY = 0;
    /**
     * The image and animation arrays start null, and reset() drops the references again rather
     * than clearing their contents.
     */
    public Image[] bodyImages = null;
    public Image[] mirroredBodyImages = null;
    public Image[] overlayImages = null;
    public Image[] mirroredOverlayImages = null;
    public UnitGroup[] actionAnims = null;
    public UnitGroup[] mirroredActionAnims = null;
    /**
     * -128 is the byte minimum. All twenty action fields start at it and are reset to it.
     */
    public byte idleAction = -128;
    public byte walkAction = -128;
    public byte dashAction = -128;
    public byte dashAttackAction = -128;
    public byte attack1Action = -128;
    public byte attack2Action = -128;
    public byte attack3Action = -128;
    public byte attack4Action = -128;
    public byte attack5Action = -128;
    public byte attack6Action = -128;
    public byte attack7Action = -128;
    public byte hurtAction = -128;
    public byte hurtSlideAction = -128;
    public byte knockdownAction = -128;
    public byte specialAction = -128;
    public byte lyingAction = -128;
    public byte deathAction = -128;
    public byte runAction = -128;
    public byte escapeAction = -128;
    public byte pushedAction = -128;
    public int hurtTicks = 0;
    public byte knockbackStep = 0;
    public byte hurtDuration = 0;
    public byte flagAf = 0;
    /**
     * These per-sprite tables start null and reset() nulls them, so they must be assigned after
     * each reset before any use.
     */
    public byte[] attackBonuses = null;
    public int[] bodyWidths = null;
    public int[] bodyHeights = null;
    public int[] overlayWidths = null;
    public int[] overlayHeights = null;
    public int attackCooldownTicks = 0;
    /**
     * attackCooldown and invulnerableTicks start at -1, unlike attackCooldownTicks, which starts
     * at 0.
     */
    public int attackCooldown = -1;
    public int invulnerableTicks = -1;
    public boolean inRangeX = false;
    public boolean inRow = false;
    /**
     * hitReaction and queuedCombo start at -1, as guard and aiState below also do.
     */
    public byte hitReaction = -1;
    public byte queuedCombo = -1;
    public byte[] tacticCounts = null;
    public byte[] tactics = null;
    /**
     * tacticIndex and tacticTicks start at -1 while tactics and tacticCounts are null, so the
     * tactic fields start empty.
     */
    public byte tacticIndex = -1;
    public byte tacticTicks = -1;
    public byte guard = -1;
    public int hitStun = 0;
    public int hitCount = 0;
    /**
     * level starts at -1, while the four stat bytes after it start at 0.
     */
    public byte level = -1;
    public byte lifeStat = 0;
    public byte attackStat = 0;
    public byte defenseStat = 0;
    public byte energyStat = 0;
    public int firstImageIndex = 0;
    /**
     * defeated defaults to true, unlike the other boolean flags.
     */
    public boolean defeated = true;
    public boolean blinkHidden = false;
    public int[] attackRanges = null;
    public byte dropItem = 0;
    public byte hitScoreWeight = 0;
    public int hitComboBonus = 0;
    public byte aiState = -1;
    public byte inPositionTicks = 0;
    public byte attackDelay = 0;
    /**
     * currentAction starts at 0, not at the -128 used by the action index fields.
     */
    public byte currentAction = 0;
    public int height = 0;
    public byte knockDirection = 0;
    public int walkOffsetX = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int lives = 0;
    public int spawnIndex = 0;
    public int expReward = 0;
    public int dropLevel = 0;
    public int team = 0;
    public int spawnDelay = 0;

    /**
     * reset() sets actorKind to -1, so actorKind must be assigned after it. Swapping these two
     * lines would leave every sprite at -1.
     */
    public Sprite(int actorKind)
    {
        reset();
        this.actorKind = actorKind;
    }

    /**
     * Images, animations and tables assigned for the previous actor are all nulled, so they must
     * be assigned again for the new actor.
     */
    public final void reset()
    {
        actorKind = -1;
        baseX = 0;
        baseY = 0;
        y = 0;
        restY = 0;
        groundY = 0;
        speed = 0;
        speedY = 0;
        speedX = 0;
        bodyWidth = 0;
        moveDirection = -1;
        facingSide = -1;
        doubleTapWindow = 0;
        posX = 0;
        posY = 0;
        actionTick = 0;
        frame = null;
        isPlayer = false;
        life = 0;
        fullLife = baseX;
        launchStep = -1;
        doubleTapTimer = -1;
        target = -1;
        hitSparkX = 0;
        hitSparkY = 0;
        bodyImages = null;
        mirroredBodyImages = null;
        overlayImages = null;
        mirroredOverlayImages = null;
        actionAnims = null;
        mirroredActionAnims = null;
        hurtTicks = 0;
        knockbackStep = 0;
        hurtDuration = 0;
        flagAf = 0;
        attackBonuses = null;
        bodyWidths = null;
        bodyHeights = null;
        overlayWidths = null;
        overlayHeights = null;
        attackCooldownTicks = 0;
        attackCooldown = -1;
        invulnerableTicks = -1;
        inRangeX = false;
        inRow = false;
        hitReaction = -1;
        queuedCombo = -1;
        tacticCounts = null;
        tactics = null;
        tacticIndex = -1;
        tacticTicks = -1;
        guard = -1;
        hitStun = 0;
        hitCount = 0;
        level = -1;
        lifeStat = 0;
        attackStat = 0;
        defenseStat = 0;
        energyStat = 0;
        firstImageIndex = 0;
        defeated = true;
        blinkHidden = false;
        attackRanges = null;
        idleAction = -128;
        walkAction = -128;
        dashAction = -128;
        dashAttackAction = -128;
        attack1Action = -128;
        attack2Action = -128;
        attack3Action = -128;
        attack4Action = -128;
        attack5Action = -128;
        attack6Action = -128;
        attack7Action = -128;
        hurtAction = -128;
        hurtSlideAction = -128;
        knockdownAction = -128;
        specialAction = -128;
        lyingAction = -128;
        deathAction = -128;
        runAction = -128;
        escapeAction = -128;
        pushedAction = -128;
        dropItem = 0;
        hitScoreWeight = 0;
        hitComboBonus = 0;
        aiState = -1;
        inPositionTicks = 0;
        attackDelay = 0;
        currentAction = 0;
        height = 0;
        knockDirection = 0;
        walkOffsetX = 0;
        targetX = 0;
        targetY = 0;
        lives = 0;
        spawnIndex = 0;
        expReward = 0;
        dropLevel = 0;
        team = 0;
        spawnDelay = 0;
    }
}
