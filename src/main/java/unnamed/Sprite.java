package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Mutable per-entity record. reset() restores the initializer values, except for state, flagB and
 * flagC.
 */
public final class Sprite
{
    public int index = -1;
    public byte flagB;
    public byte flagC;
    public int timer = 0;
    public int x = 0;
    public int y = 0;
    public int hitpoints = 0;
    public int maxHitpoints = 0;
    public int speed = 0;
    public int velocityX = 0;
    public int velocityY = 0;
    public int direction = 0;
    public byte facing = -1;
    public byte animFrame = -1;
    public byte animTimer = 0;
    public int frameCount = 0;
    public int cooldown = 0;
    public int delay = 0;
    public Unit frame = null;
    public boolean visible = false;
    public int lifetime = 0;
    // Not cleared by reset()
    public int state = 0;
    /**
     * Field initializers run in order, so timer is already 0 here. reset() likewise sets timer
     * before copying it.
     */
    public int score = timer;
    public byte anchorX = -1;
    public byte anchorY = -1;
    public int target = -1;
    public int stunTime = 0;
    public int knockback = 0;
    public Image[] idleImages = null;
    public Image[] walkImages = null;
    public Image[] attackImages = null;
    public Image[] hurtImages = null;
    public UnitGroup[] idleAnims = null;
    public UnitGroup[] attackAnims = null;
    /**
     * -128 is the byte minimum. All twenty slot fields start at it and are reset to it.
     */
    public byte slotI = -128;
    public byte slotJ = -128;
    public byte slotK = -128;
    public byte slotL = -128;
    public byte slotM = -128;
    public byte slotN = -128;
    public byte slotO = -128;
    public byte slotP = -128;
    public byte slotQ = -128;
    public byte slotR = -128;
    public byte slotS = -128;
    public byte slotT = -128;
    public byte slotU = -128;
    public byte slotV = -128;
    public byte slotW = -128;
    public byte slotX = -128;
    public byte slotY = -128;
    public byte slotZ = -128;
    public byte slotAa = -128;
    public byte slotAb = -128;
    public int counter = 0;
    public byte flagAd = 0;
    public byte flagAe = 0;
    public byte flagAf = 0;
    public byte[] rawData = null;
    public int[] hitX = null;
    public int[] hitY = null;
    public int[] boxX = null;
    public int[] boxY = null;
    public int comboCount = 0;
    public int lastHit = -1;
    public int lastState = -1;
    public boolean grounded = false;
    public boolean airborne = false;
    public byte landing = -1;
    public byte jumping = -1;
    public byte[] soundIds = null;
    public byte[] effectIds = null;
    public byte rollTimer = -1;
    public byte blockTimer = -1;
    public byte guard = -1;
    public int hitStun = 0;
    public int hitCount = 0;
    public byte hurtType = -1;
    public byte deathType = 0;
    public byte spawnType = 0;
    public byte spawnFlag = 0;
    public byte loopFlag = 0;
    public int startFrame = 0;
    /**
     * active defaults to true, unlike the other boolean flags.
     */
    public boolean active = true;
    public boolean paused = false;
    public int[] triggers = null;
    public byte aiMode = 0;
    public byte aiTimer = 0;
    public int aiTarget = 0;
    public byte aiState = -1;
    public byte aiStep = 0;
    public byte aiMode2 = 0;
    public byte substate = 0;
    public int height = 0;
    public byte knockDirection = 0;
    public int damage = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int lives = 0;
    public int spawnIndex = 0;
    public int expReward = 0;
    public int dropLevel = 0;
    public int team = 0;
    public int spawnDelay = 0;

    /**
     * reset() sets index to -1, so index must be assigned after it. Swapping these two lines would
     * leave every sprite at -1.
     */
    public Sprite(int index)
    {
        reset();
        this.index = index;
    }

    /**
     * Keep this in step with the initializers above. A field set there but not here keeps its old
     * value when the sprite is reset. Arrays and images are dropped, not cleared element by
     * element.
     */
    public final void reset()
    {
        index = -1;
        timer = 0;
        x = 0;
        y = 0;
        hitpoints = 0;
        maxHitpoints = 0;
        speed = 0;
        velocityX = 0;
        velocityY = 0;
        direction = 0;
        facing = -1;
        animFrame = -1;
        animTimer = 0;
        frameCount = 0;
        cooldown = 0;
        delay = 0;
        frame = null;
        visible = false;
        lifetime = 0;
        score = timer;
        anchorX = -1;
        anchorY = -1;
        target = -1;
        stunTime = 0;
        knockback = 0;
        idleImages = null;
        walkImages = null;
        attackImages = null;
        hurtImages = null;
        idleAnims = null;
        attackAnims = null;
        counter = 0;
        flagAd = 0;
        flagAe = 0;
        flagAf = 0;
        rawData = null;
        hitX = null;
        hitY = null;
        boxX = null;
        boxY = null;
        comboCount = 0;
        lastHit = -1;
        lastState = -1;
        grounded = false;
        airborne = false;
        landing = -1;
        jumping = -1;
        soundIds = null;
        effectIds = null;
        rollTimer = -1;
        blockTimer = -1;
        guard = -1;
        hitStun = 0;
        hitCount = 0;
        hurtType = -1;
        deathType = 0;
        spawnType = 0;
        spawnFlag = 0;
        loopFlag = 0;
        startFrame = 0;
        active = true;
        paused = false;
        triggers = null;
        slotI = -128;
        slotJ = -128;
        slotK = -128;
        slotL = -128;
        slotM = -128;
        slotN = -128;
        slotO = -128;
        slotP = -128;
        slotQ = -128;
        slotR = -128;
        slotS = -128;
        slotT = -128;
        slotU = -128;
        slotV = -128;
        slotW = -128;
        slotX = -128;
        slotY = -128;
        slotZ = -128;
        slotAa = -128;
        slotAb = -128;
        aiMode = 0;
        aiTimer = 0;
        aiTarget = 0;
        aiState = -1;
        aiStep = 0;
        aiMode2 = 0;
        substate = 0;
        height = 0;
        knockDirection = 0;
        damage = 0;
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
