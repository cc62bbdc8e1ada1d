/*
 * Models one unit on the map. bind attaches a shared short record as state, and update, the
 * per-tick driver, counts down timers, lets ScriptRunner take over, then dispatches on the mode in
 * state[3] to overridable hooks or to the built-in chase, dying and stop logic. Position lives in
 * state[8]/state[9] and facing in state[15]; every move is first tried on the probeX/probeY pair,
 * which moveToward shifts and Grid.tileFlags tests before anything is committed. stats holds
 * current/maximum health and energy plus combat values that refreshState rebuilds from a level
 * curve and the buffs, and attack turns those values into damage and the target's hurt or dying
 * mode. There are two independent flag sets: bits of state[2], and the byte flags field.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses fill the empty hooks (onInit, onIdle, onMove, onAttack, onHurt, onRefreshed,
 * onStateChanged); the final methods are the shared movement, combat, animation and message
 * machinery.
 */
public class Actor implements TableHolder
{
    /**
     * Indices used here: 0 class id, 1 actor id (logged), 2 flag bits, 3 mode, 4 action, 5 script
     * slot (> -1 enables triggers), 6 animation id, 7 sequence, 8/9 position, 10-13 bounds, 15
     * direction.
     */
    public short[] state;
    /**
     * Indices used here: 0 health capped by 1, 2 energy capped by 3, 4/5 and 6/7 the
     * attack/defence pairs for attack types 0 and 1, 8 critical percent, 10 hit against the
     * target's 9, 12 level, 13 curve row, 14 step size; refreshState rewrites 0-11.
     */
    public short[] stats;
    /**
     * Stays null until allocBuffs; an empty slot is null, and the buff loops run from the last
     * index down.
     */
    public Buff[] buffs;
    /**
     * homeY and homeX are the position captured by bind; reset leaves them untouched.
     */
    public short homeY;
    public short homeX;
    /**
     * Added to type-0 damage as comboStep * level / 2.
     */
    public byte comboStep;
    /**
     * Set on the target of a hit from the attacker's current frame tag modulo 3, so it is always
     * 0-2 there.
     */
    public byte facing;
    /**
     * Counts blocked steps in stepTowardTarget; spawn zeroes it and chase stops once it equals 4.
     */
    public int stuckCount;
    /**
     * Counted down once per update; setStun only raises it, at 20 or more attack refuses the
     * target, and any value above 0 blocks applyBuffsTo.
     */
    public short stunTimer;
    public boolean shielded;
    public byte[][] dataRows;
    public byte[][] extraRows;
    public short extraValue;
    public byte[] extraBytes;
    /**
     * Index into Game.trailerData for the current trailer; playTrailerTrack sets it to -1 when a
     * record ends the track.
     */
    public int trailerTrack;
    /**
     * Used as byte-flag bit 1 by spawn and chase, as a buff flag in drawBuffs, and as a return
     * code of checkActive's sibling checkAttackFrame.
     */
    static final byte TRIGGERED = 1;
    /**
     * Shared count of actors spawned with glow that have not yet arrived; spawn increments it and
     * chase decrements it on arrival.
     */
    public static byte unitCount;
    public static short shownEnemyId = 0;

    /**
     * state and stats stay null until bind or readState, and the message arrays until
     * resetMessages; idleTicks starts at -1 so the first update makes it 0.
     */
    public Actor()
    {
        buffs = null;
        elementMask = 0;
        idleTicks = -1;
        waitTimer = 0;
        stunTimer = 0;
        comboWindow = 0;
        flags = 0;
        scratch = new short[4];
        offset = new short[2];
        timer = 0;
        trailerRecord = 0;
        shield = 0;
        shielded = false;
    }

    /**
     * Capacity of the floating-message ring.
     */
    static final byte MSG_MAX = 4;
    /**
     * Number of live messages, 0 to MSG_MAX, kept per actor.
     */
    private byte messageHead;
    /**
     * Index of the oldest message; being static, it is shared by every actor.
     */
    private static byte messageTail = 0;
    /**
     * Fixed texts chosen by showMessage when its type is below the table length.
     */
    public static final String[] messageTable = {
            "\u9b54\u6e90\u4e0d\u8db3", "\u539f\u751f\u4e4b\u529b\u4e0d\u8db3"
        };
    /**
     * messageTexts and messageTimers are parallel ring slots; a timer starts at 20 and
     * drawMessages counts it down.
     */
    private String[] messageTexts;
    private short[] messageTimers;

    /**
     * Type 3 and 4 always fire one screen effect each, type 2 fires the first only when strong,
     * type 5 fires both only when strong, and any other type does nothing.
     */
    public static final void playStateEffects(byte type, boolean strong)
    {
        switch (type)
        {
            case 2:
                if (strong)
                    Game.setScreenEffect((byte) 0, (short) 5, (short) 2);
                break;

            case 3:
                Game.setScreenEffect((byte) 0, (short) 5, (short) 2);
                break;

            case 4:
                Game.setScreenEffect((byte) 1, (short) 1, (short) 2);
                break;

            case 5:
                if (strong)
                {
                    Game.setScreenEffect((byte) 0, (short) 5, (short) 2);
                    Game.setScreenEffect((byte) 1, (short) 1, (short) 2);
                }
                break;
        }
    }

    /**
     * update dispatches modes 0, 1, 5 and 6 to onIdle, onMove, onAttack and onHurt; onInit runs at
     * the end of bind and reset.
     */
    public void onInit()
    {
    }

    public void onIdle()
    {
    }

    public void onMove()
    {
    }

    public void onAttack()
    {
    }

    public void onHurt()
    {
    }

    /**
     * Runs in mode 8; idleTicks is -1 right after setState, so this waits at least one tick and
     * then until both animation offsets are back at zero.
     */
    public void updateDying()
    {
        if (idleTicks > 0 && isStationary())
            vanish();
    }

    /**
     * An actor with a script slot (state[5] > -1) that lacks state flag 64 is only hidden and
     * marked with 64, so it takes a second call to reach the final branch, which hides it, clears
     * 64 and 8 and sets 128.
     */
    public void vanish()
    {
        if (state[5] > -1 & (!hasFlag(64)))
        {
            clearFlag(16);
            setFlag(64);
        }
        else
        {
            clearFlag(16);
            clearFlag(64);
            setFlag(128);
            clearFlag(8);
        }
    }

    /**
     * Returns a direction index 0-3 from this actor toward the other, via classifyAngle on the
     * coordinate differences.
     */
    public final short directionTo(Actor other)
    {
        return classifyAngle(other.state[8] - state[8], other.state[9] - state[9]);
    }

    public final void allocBuffs(byte size)
    {
        buffs = new Buff[size];
    }

    /**
     * One scan from the last slot down both finds the highest-index free slot and looks for a buff
     * of the same type whose state[4] bits 1 and 8 equal attr. On a match the level only ever
     * rises (then stats are rebuilt), the duration always restarts, and nothing is added. With no
     * match and no free slot it only logs; otherwise a new buff fills the free slot, is linked to
     * this actor, and plays its add animation 10 pixels above the actor if its type has one, it
     * lacks flag 8 and Game.gameState is 3. Nothing happens while buffs is null.
     */
    public final void addBuff(byte buffType, byte level, short attr)
    {
        if (buffs != null)
        {
            byte emptyIdx = (byte) - 1;
            for (byte i = (byte)(buffs.length - 1); i >= 0; --i)
                if (buffs[i] == null)
                {
                    if (emptyIdx < 0)
                        emptyIdx = i;
                }
                else if (buffs[i].state[0] == buffType && (buffs[i].state[4] & 9) == attr)
                {
                    if (buffs[i].state[1] < level)
                    {
                        buffs[i].state[1] = (short) level;
                        refreshState();
                    }
                    buffs[i].state[2] = buffs[i].getDuration();
                    return;
                }
            if (emptyIdx == (byte) - 1)
                Log.print((new StringBuffer()).append("buffList\u5df2\u6ee1\uff0cACTOR_ID:").append(state[1]).toString());
            else
            {
                buffs[emptyIdx] = ItemFactory.createBuff(buffType, level, attr);
                buffs[emptyIdx].actor = this;
                if (Buff.addEffectActions[buffType] > 0 && !buffs[emptyIdx].hasFlag((short) 8) && Game.gameState == 3)
                    Game.effects.addAnimation(Game.effectAnimId, (short) Buff.addEffectActions[buffType], state[8], (short)(state[9] - 10), (short)4);
            }
        }
    }

    /**
     * Needs resetMessages first. The count grows up to MSG_MAX; once full it stays there and the
     * slot (tail + MSG_MAX - 1) % MSG_MAX is the newest one, which gets overwritten, e.g. tail 0
     * and four messages reuse slot 3.
     */
    public final void showMessage(byte type, String text)
    {
        if (messageHead >= MSG_MAX)
            messageHead = MSG_MAX;
        else
            messageHead++;
        int slot = (messageTail + messageHead - 1) % MSG_MAX;
        messageTexts[slot] = null;
        // A type inside messageTable picks the fixed text and ignores text; any larger type shows
        // text.
        messageTexts[slot] = type < messageTable.length ? messageTable[type] : text;
        messageTimers[slot] = 20;
    }

    /**
     * Maps direction 0-3 to the values below; direction 1 yields 0, as any out-of-range value
     * does.
     */
    public static final short directionToSpriteFlag(int dir)
    {
        switch (dir)
        {
            case 0: // '\0'
                return 128;

            case 1: // '\001'
                return 0;

            case 2: // '\002'
                return 192;

            case 3: // '\003'
                return 64;
        }
        return 0;
    }

    /**
     * Compares by identity, releasing and emptying each matching slot and rebuilding stats after
     * each; a null buff is ignored, but a non-null one needs buffs to be allocated.
     */
    public final void removeBuff(Buff buff)
    {
        if (buff != null)
        {
            for (byte i = (byte)(buffs.length - 1); i >= 0; --i)
                if (buffs[i] == buff)
                {
                    buffs[i].release();
                    buffs[i] = null;
                    refreshState();
                }

        }
    }

    /**
     * Removes at most one buff, the highest-index one with the given type and flag and a level no
     * higher than maxLevel.
     */
    public final void removeBuffByType(byte buffType, byte maxLevel, short flag)
    {
        for (byte i = (byte)(buffs.length - 1); i >= 0; --i)
        {
            if (buffs[i] != null && buffs[i].state[0] == buffType && buffs[i].hasFlag(flag) && buffs[i].state[1] <= maxLevel)
            {
                removeBuff(buffs[i]);
                break;
            }
        }
    }

    /**
     * Each held buff gets procOn on the target unless the target carries state flag 2048 or is
     * still stunned.
     */
    public final void applyBuffsTo(Actor target)
    {
        if (buffs != null && !target.hasFlag(2048) && target.stunTimer <= 0)
        {
            for (byte i = (byte)(buffs.length - 1); i >= 0; --i)
                if (buffs[i] != null)
                {
                    buffs[i].procOn(target);
                }
        }
    }

    /**
     * The level curve overwrites stats[0..11], but current health and energy are saved first and
     * restored afterwards, so only the maxima and combat values change; buffs and onRefreshed run
     * after the base copy so their changes sit on top of it. E.g. health 50 with a new maximum of
     * 40 is restored to 50, then clampState cuts it to 40. Needs buffs allocated, because
     * updateBuffs does not check for null.
     */
    public void refreshState()
    {
        short attrs[] = computeCurve(stats[12], stats[13]);
        short health = stats[0];
        short energy = stats[2];
        System.arraycopy(attrs, 0, stats, 0, attrs.length);
        updateBuffs();
        onRefreshed();
        stats[0] = health;
        stats[2] = energy;
        clampState();
    }

    public void onRefreshed()
    {
    }

    /**
     * Keeps health in 0..stats[1] and energy in 0..stats[3].
     */
    public final void clampState()
    {
        if (stats[0] < 0)
            stats[0] = 0;
        else
        if (stats[0] > stats[1])
            stats[0] = stats[1];
        if (stats[2] < 0)
            stats[2] = 0;
        else
        if (stats[2] > stats[3])
            stats[2] = stats[3];
    }

    /**
     * Reads state then stats; writeState writes them in the same order, so the two must stay in
     * step.
     */
    public void readState(DataInputStream inputstream)
        throws Exception
    {
        state = GfxUtil.readShortArray(inputstream);
        stats = GfxUtil.readShortArray(inputstream);
    }

    public void writeState(DataOutputStream outputstream)
        throws Exception
    {
        GfxUtil.writeShortArray(outputstream, state);
        GfxUtil.writeShortArray(outputstream, stats);
    }

    /**
     * Draws only while state flag 16 is set; a negative or missing animation logs and skips the
     * frame, direction 1 draws flipped, and buffs are painted after the frame so they appear on
     * top.
     */
    public void draw(Graphics g, int x, int y)
    {
        Animation aminations;
        if (hasFlag(16))
        {
            if (state[6] < 0)
            {
                Log.print((new StringBuffer()).append("aminationID < 0  !!! actorID=").append(state[1]).toString());
                return;
            }
            aminations = Animation.instances[state[6]];
            if (aminations == null)
            {
                Log.print((new StringBuffer()).append("amination == null!!! ,actorID=").append(state[1]).append(",\n\tanimationID=").append(state[6]).toString());
                return;
            }
            aminations.drawFrame(g, state[7], offset[0], x, y, state[15] == 1);
            drawBuffs(g);
        }
    }

    public final void setAction(short action)
    {
        state[4] = action;
    }

    /**
     * Shifts the probe by i: 0 left, 1 right, 2 up, 3 down. A shift that would leave the grid is
     * skipped rather than clamped, e.g. probeX 5 with i 8 leftwards stays 5.
     */
    public final void moveToward(short dirIndex, short i)
    {
        switch (dirIndex)
        {
            case 0: // '\0'
                if (probeX >= i)
                    probeX -= i;
                break;

            case 1: // '\001'
                if (probeX < Grid.getWidth() - i)
                    probeX += i;
                break;

            case 2: // '\002'
                if (probeY >= i)
                    probeY -= i;
                break;

            case 3: // '\003'
                if (probeY < Grid.getHeight() - i)
                    probeY += i;
                break;
        }
    }

    /**
     * targetX and targetY are the chase destination.
     */
    public short targetX;
    public short targetY;
    /**
     * Passed to setDirection when chase arrives, so it holds a direction index.
     */
    public short targetRange;
    public byte elementMask;
    /**
     * Ticks since the last setState, saturating at Short.MAX_VALUE; -1 right after setState.
     */
    public short idleTicks;
    public short waitTimer;
    public short comboWindow;
    /**
     * Byte flags, separate from state[2]: 1 set by spawn with glow and by scripts and blocks
     * checkActive, 2 and 4 mark a landed hit and a critical, 16/32/64 on a target skip the miss
     * roll, 32 also freezes animation offsets and turnToward, and 64 is cleared by damage and
     * clearBuffs.
     */
    public byte flags;
    /**
     * Four-short buffer reused by getBounds, getBodyBoxAt and getFrameBox, so each returned array
     * is overwritten by the next of those calls.
     */
    public short scratch[];
    /**
     * offset[0] is the frame position within sequence state[7] and offset[1] the tick within that
     * frame; both zero count as stationary.
     */
    public short offset[];
    public short timer;
    /**
     * Index of the current 9-byte record in the trailer track.
     */
    public int trailerRecord;
    public short shield;

    /**
     * Sets the walk target and enters mode 4, which update drives through act and chase. With glow
     * the actor gets state flag 256, byte bit 1 (which also suspends script trigger checks) and a
     * place in unitCount until it arrives.
     */
    public final void spawn(short x, short y, short range, boolean glow)
    {
        targetX = x;
        targetY = y;
        targetRange = range;
        stuckCount = 0;
        setState((short)4);
        if (glow)
        {
            setFlag(256);
            addFlag(TRIGGERED);
            unitCount++;
        }
    }

    /**
     * Fails outright against a dying target (mode 8) or one stunned for 20 or more. Type 0 can
     * miss, crit and turn the target to face the attacker; type 1 uses stats 6/7 and never misses,
     * crits or turns the target; any other type does nothing.
     */
    public boolean attack(Actor target, byte attackType)
    {
        if (target.state[3] == 8 || target.stunTimer >= 20)
        {
            return false;
        }
        switch (attackType)
        {
            case 0: // '\0'
            {
                // Same facing on both actors means the attacker is behind the target, which skips
                // the miss roll.
                boolean backstab = target.state[15] == state[15];
                // 命中率
                short critRate = (short)(stats[10] - target.stats[9]);
                // 命中率保底30
                if (critRate < 30)
                {
                    critRate = 30;
                }
                // 命中率最高95
                if (critRate > 95)
                {
                    critRate = 95;
                }
                // A target carrying byte bit 16, 32 or 64 is hit without a roll.
                if (!target.hasFlagBit(64) && !target.hasFlagBit(32) && !target.hasFlagBit(16))
                {
                    // A miss shows the miss animation 30 pixels above the target and stuns it for
                    // 3 ticks.
                    if (!backstab && GfxUtil.randomPercent() > critRate)
                    {
                        // 攻击未命中
                        Game.effects.addAnimation(Game.effectAnimId, (short)37, target.state[8], (short)(target.state[9] - 30), (short)4);
                        target.setStun((short)3);
                        return false;
                    }
                }
                // 普攻伤害 = 攻击 + (comboStep * 级别) / 2 - 防御
                short rawDamage = (short)(stats[4] + ((comboStep * stats[12]) >> 1) - target.stats[5]);
                // 最小值是攻击力 / 8
                short minDamageLimit = (short)(stats[4] >> 3);
                addFlag(2);
                // Damage never drops below an eighth of attack. E.g. attack 40, comboStep 2, level
                // 10, defence 30: 40 + 10 - 30 = 20, floor 5, so 20, or 40 on a critical.
                short damage = rawDamage > minDamageLimit ? rawDamage : minDamageLimit;
                // stats[8] is the critical chance in percent; a critical doubles the damage,
                // shakes the screen via fire(true) and uses a different text style.
                if (GfxUtil.randomPercent() < stats[8])
                {
                    // 会心一击伤害 x 2
                    addFlag(4);
                    damage <<= 1;
                    target.fire(true);
                    Game.effects.addText(String.valueOf(damage), (byte)27, target.state[8], (short)(target.state[9] - 30));
                }
                else
                {
                    target.fire(false);
                    Game.effects.addText(String.valueOf(damage), (byte)17, target.state[8], (short)(target.state[9] - 30));
                }
                target.addHealth((short)-damage);
                // Zero health sends the target into mode 8; otherwise only an unstunned target
                // enters the hurt mode 6.
                if (target.stats[0] <= 0)
                {
                    target.setState((short)8);
                }
                else
                if (target.stunTimer == 0)
                {
                    // Picks the hurt variant from this attacker's frame tag, then turns the target
                    // toward the attacker.
                    target.facing = (byte) (getFrameTag() % 3);
                    target.setDirection(target.directionTo(this));
                    target.setState((short)6);
                }
                return true;
            }
            case 1: // '\001'
            {
                short rawDamage = (short)(stats[6] - target.stats[7]);
                short minDamageLimit = (short)(stats[6] >> 3);
                addFlag(2);
                short damage = rawDamage > minDamageLimit ? rawDamage : minDamageLimit;
                target.fire(false);
                Game.effects.addText(String.valueOf(damage), (byte)17, target.state[8], (short)(target.state[9] - 30));
                target.addHealth((short)-damage);
                if (target.stats[0] <= 0)
                {
                    target.setState((short)8);
                }
                else
                if (target.stunTimer == 0)
                {
                    target.facing = (byte) (getFrameTag() % 3);
                    target.setState((short)6);
                }
                return true;
            }
            default:
                return false;
        }
    }

    public final void act()
    {
        chase();
    }

    /**
     * Moves one step of stats[14] toward the target along one axis without overshooting, e.g. x
     * 100, target 104, step 8 going right gives 108, clamped to 104. A blocked destination tile
     * counts as stuck and leaves the position unchanged.
     */
    private final void stepTowardTarget(short facing)
    {
        short startX;
        short startY;
        probeX = startX = state[8];
        probeY = startY = state[9];
        // free the own cell while probing so it does not block the step
        byte backup = Grid.getCell((byte) 1, startX, startY);
        // Frees the actor's own cell in grid layer 1 during the probe; the restore at the end must
        // run, or the grid would lose the occupant.
        Grid.setCell((byte) 1, startX, startY, (byte) -1);
        moveToward(facing, stats[14]);
        switch (facing)
        {
        case 0: // '\0'
            if (probeX < targetX)
                probeX = targetX;
            break;

        case 1: // '\001'
            if (probeX > targetX)
                probeX = targetX;
            break;

        case 2: // '\002'
            if (probeY < targetY)
                probeY = targetY;
            break;

        case 3: // '\003'
            if (probeY > targetY)
                probeY = targetY;
            break;
        }
        if (Grid.tileFlags(probeX, probeY) != 0)
        {
            stuckCount++;
            probeX = state[8];
            probeY = state[9];
        }
        else
        {
            state[8] = probeX;
            state[9] = probeY;
        }
        Grid.setCell((byte) 1, startX, startY, backup);
    }

    /**
     * Closes the x gap before the y gap and defaults to direction 1 once on target; it calls
     * setDirection only on a change, because that runs onStateChanged.
     */
    public final void chase()
    {
        short facing;
        if (state[8] < targetX)
            facing = 1;
        else
        if (state[8] > targetX)
            facing = 0;
        else
        if (state[9] < targetY)
            facing = 3;
        else
        if (state[9] > targetY)
            facing = 2;
        else
            facing = 1;
        if (facing != state[15])
            setDirection(facing);
        stepTowardTarget(state[15]);
        // Arrival is four blocked steps or a position with x in (targetX-8, targetX+8] and y
        // strictly within 8 of targetY; the actor then idles, faces targetRange and gives up its
        // glow count.
        if (stuckCount == 4 || targetX - 8 < state[8] && state[8] <= targetX + 8 && state[9] > targetY - 8 && state[9] < targetY + 8)
        {
            setState((short) 0);
            setDirection(targetRange);
            if (hasFlag(256))
            {
                clearFlag(256);
                clearFlagBits(1);
                unitCount--;
            }
        }
    }

    /**
     * Mode 7 waits for the animation offsets to return to zero, then idles.
     */
    public final void stopIfIdle()
    {
        if (isStationary())
            setState((short) 0);
    }

    /**
     * With L = level - 1, each of the 12 values is a*L^3/100 + b*L^2/100 + c*L/100 + d/100, each
     * term integer-divided on its own, e.g. level 3 (L 2) with a 0, b 100, c 50, d 1000 gives 0 +
     * 4 + 1 + 10 = 15. Level 0 or less, or a negative jobClass, yields all zeros; a negative
     * result at index 1 or 11, as after a short wrap, becomes 0x7fff.
     */
    public final short[] computeCurve(short level, short jobClass)
    {
        short result[] = new short[12];
        if ((level = (short)(level - 1)) >= 0 && jobClass >= 0)
        {
            for (int i = 0; i < result.length; i++)
            {
                short a = GameDataLoader.monsterGroupData[jobClass][i][0];
                short b = GameDataLoader.monsterGroupData[jobClass][i][1];
                short c = GameDataLoader.monsterGroupData[jobClass][i][2];
                short d = GameDataLoader.monsterGroupData[jobClass][i][3];
                result[i] = (short)((a * level * level * level) / 100 + (b * level * level) / 100 + (c * level) / 100 + (d / 100));
            }

            if (result[1] < 0)
                result[1] = 0x7fff;
            if (result[11] < 0)
                result[11] = 0x7fff;
        }
        return result;
    }

    /**
     * setFlag, clearFlag and hasFlag work on the bits of state[2], not on the byte flags.
     */
    public final void setFlag(int bitmask)
    {
        state[2] |= bitmask;
    }

    public final void clearFlag(int bitmask)
    {
        state[2] &= ~bitmask;
    }

    public final boolean hasFlag(int bitmask)
    {
        return (state[2] & bitmask) != 0;
    }

    /**
     * Damage floors health at 0 and clears byte bit 64; healing caps it at stats[1].
     */
    public void addHealth(short diff)
    {
        if (diff < 0)
        {
            stats[0] += diff;
            if (stats[0] < 0)
                stats[0] = 0;
            clearFlagBits(64);
        }
        else
        {
            stats[0] += diff;
            if (stats[0] > stats[1])
                stats[0] = stats[1];
        }
    }

    /**
     * Any change is clamped to 0..stats[3].
     */
    public void addEnergy(short diff)
    {
        stats[2] += diff;
        if (stats[2] < 0)
            stats[2] = 0;
        else
        if (stats[2] > stats[3])
            stats[2] = stats[3];
    }

    /**
     * Looks for a sidestep around an obstacle: for 1 then 2 tiles along newDir, a blocked side
     * tile gives up with 127, and if the tile one step further along oldDir is free that distance
     * is returned. Neither distance working also gives 127. The probe is left at the last tested
     * point.
     */
    public final byte probeDirection(short oldDir, short newDir)
    {
        byte distance = 1;
        do
        {
            if (distance > 2)
                return 127;
            probeX = state[8];
            probeY = state[9];
            moveToward(newDir, (short)(distance * Grid.tileSize));
            if (Grid.tileFlags(probeX, probeY) != 0)
                return 127;
            moveToward(oldDir, (short) Grid.tileSize);
            if (Grid.tileFlags(probeX, probeY) == 0)
                return distance;
            distance++;
        }
        while (true);
    }

    /**
     * clearFlagBits, addFlag and hasFlagBit work on the byte flags only.
     */
    public final void clearFlagBits(int bitmask)
    {
        flags &= ~bitmask;
    }

    public final void addFlag(int bitmask)
    {
        flags |= bitmask;
    }

    public final boolean hasFlagBit(int bitmask)
    {
        return (flags & bitmask) != 0;
    }

    /**
     * Maps direction 2,3,1,0 to 0,1,2,3; anything else gives -1.
     */
    public final byte getDirectionIndexA()
    {
        switch (state[15])
        {
            default:
                return -1;

            case 2: // '\002'
                return 0;

            case 3: // '\003'
                return 1;

            case 1: // '\001'
                return 2;

            case 0: // '\0'
                return 3;
        }
    }

    /**
     * Maps direction 2,3,1,0 to 1,0,3,2; anything else gives -1.
     */
    public final byte getDirectionIndexB()
    {
        switch (state[15])
        {
            default:
                return -1;

            case 2: // '\002'
                return 1;

            case 3: // '\003'
                return 0;

            case 1: // '\001'
                return 3;

            case 0: // '\0'
                return 2;
        }
    }

    /**
     * cacheX and cacheY are set to -1 by resetCache after each script trigger check.
     */
    public int cacheX;
    public int cacheY;

    public final void resetCache()
    {
        cacheX = (cacheY = -1);
    }

    // 硬直时间只延长不缩短
    public final void setStun(short duration)
    {
        if (stunTimer < duration)
        {
            stunTimer = duration;
        }
    }

    /**
     * True when the other actor lies on the dir side of this one; see isBeyond.
     */
    public final boolean isTargetOffset(Actor other, short dir)
    {
        return isBeyond(dir, other.state[8], other.state[9]);
    }

    /**
     * Strict test on one axis, e.g. dir 0 with own x 50 and x 40 is true, since 0 means the
     * lower-x side; an equal coordinate or unknown dir is false.
     */
    public final boolean isBeyond(short dir, short x, short y)
    {
        switch (dir)
        {
        case 0: // '\0'
            if (state[8] > x)
                return true;
            break;

        case 1: // '\001'
            if (state[8] < x)
                return true;
            break;

        case 2: // '\002'
            if (state[9] > y)
                return true;
            break;

        case 3: // '\003'
            if (state[9] < y)
                return true;
            break;
        }
        return false;
    }

    /**
     * Tests the class-wide bits stored in Game.classKindFlags for class id state[0].
     */
    public final boolean hasClassFlag(int bitmask)
    {
        return testFlagBits(Game.classKindFlags[state[0]], bitmask);
    }

    public final void setPosition(short x, short y)
    {
        state[8] = x;
        state[9] = y;
    }

    /**
     * Clears state flag 512, which otherwise stops updateAnimOffset, and restarts the sequence at
     * frame 0, tick 0.
     */
    public final void setFrame(short frame)
    {
        if (hasFlag(512))
            clearFlag(512);
        state[7] = frame;
        offset[1] = (offset[0] = 0);
    }

    /**
     * Copies state[10..13] into the shared scratch buffer.
     */
    public final short[] getBounds()
    {
        scratch[0] = state[10];
        scratch[1] = state[11];
        scratch[2] = state[12];
        scratch[3] = state[13];
        return scratch;
    }

    /**
     * Plays a random hit spark at this actor's position, from ids 0-2 for a normal hit or 3-5 for
     * a critical, which also fires both screen effects.
     */
    public final void fire(boolean critical)
    {
        short effectId = 0;
        if (critical)
        {
            effectId = (short)(effectId + GfxUtil.randomShortInRange(3, 5));
            Game.setScreenEffect((byte) 0, (short) 5, (short) 2);
            Game.setScreenEffect((byte) 1, (short) 1, (short) 2);
        }
        else
        {
            effectId = (short)(effectId + GfxUtil.randomShortInRange(0, 2));
        }
        Game.effects.addAnimation(Game.effectAnimId, effectId, state[8], state[9], (short)4);
    }

    public boolean absorbsHit(Actor other)
    {
        return false;
    }

    /**
     * Returns true for every known mode and false for any other. A script trigger that sets byte
     * bit 1 makes the actor skip its mode handling for that tick; modes 2 and 3 do nothing.
     */
    public boolean update()
    {
        if (idleTicks < Short.MAX_VALUE)
            idleTicks++;
        if (stunTimer > 0)
            stunTimer--;
        if (checkActive())
            return true;
        switch (state[3])
        {
        case 0: // '\0'
            onIdle();
            return true;

        case 1: // '\001'
            onMove();
            return true;

        case 5: // '\005'
            onAttack();
            return true;

        case 6: // '\006'
            onHurt();
            return true;

        case 2: // '\002'
        case 3: // '\003'
            return true;

        case 4: // '\004'
            act();
            return true;

        case 8: // '\b'
            updateDying();
            return true;

        case 7: // '\007'
            stopIfIdle();
            return true;
        }
        return false;
    }

    public final short directionToPoint(short x, short y)
    {
        return classifyAngle(x - state[8], y - state[9]);
    }

    /**
     * Saves the offsets around onStateChanged, so a turn keeps the current animation position even
     * if the hook resets it.
     */
    public void setDirection(short newDir)
    {
        state[15] = newDir;
        short oldOffsetY = offset[1];
        short oldOffsetX = offset[0];
        onStateChanged();
        offset[1] = (offset[0] = 0);
        offset[1] = oldOffsetY;
        offset[0] = oldOffsetX;
    }

    public final short[] getBodyBox()
    {
        return getBodyBoxAt(state[8], state[9]);
    }

    /**
     * Any change resets idleTicks to -1 and runs onStateChanged; entering mode 8 also resets the
     * action to 0.
     */
    public void setState(short newState)
    {
        state[3] = newState;
        idleTicks = -1;
        onStateChanged();
        if (newState == 8)
            setAction((short)0);
    }

    public void onStateChanged()
    {
    }

    /**
     * Jumps to the last tick of the last frame of the current sequence.
     */
    public final void resetAnimFrame()
    {
        Animation animation = getAnimation();
        int frameCount = animation.getSeqLength(state[7]);
        setOffset((short)(frameCount - 1), (short)(animation.getFrameDelay(state[7], frameCount) - 1));
    }

    public final void setOffset(short x, short y)
    {
        offset[0] = x;
        offset[1] = y;
    }

    /**
     * Moves the actor by the current frame's step distance (nibble 2), forward or backward from
     * its facing, but only at tick 0 of a flagged frame and never while byte bit 32 is set.
     * stats[14] is swapped in because tryMove steps by it, and restored afterwards.
     */
    public final void turnToward(boolean forward)
    {
        if (hasFlagBit(32))
            return;
        short flatness = (short) frameLength();
        if (canAnimate() && flatness != 0)
        {
            short hips = stats[14];
            stats[14] = flatness;
            tryMove(forward ? state[15] : (short) reverseDirection(state[15]));
            stats[14] = hips;
        }
    }

    /**
     * Same frame-driven step, always forward and without the frame-flag or bit-32 checks.
     */
    public final void turnTowardTarget()
    {
        short flatness = (short) frameLength();
        if (flatness != 0)
        {
            short hips = stats[14];
            stats[14] = flatness;
            tryMove(state[15]);
            stats[14] = hips;
        }
    }

    /**
     * A blocked tile makes the move fail unless the action is 100; hitting another actor keeps the
     * old position but still returns true.
     */
    public boolean tryMove(short direction)
    {
        probeX = state[8];
        probeY = state[9];
        moveToward(direction, stats[14]);
        if (state[4] != 100 && Grid.tileFlags(probeX, probeY) != 0)
        {
            return false;
        }
        if (Game.findCollision(this, probeX, probeY) == null)
            setPosition(probeX, probeY);
        return true;
    }

    /**
     * Nibble 2 of the current frame, used as a step distance.
     */
    public final int frameLength()
    {
        return Animation.instances[state[6]].getNibble2(state[7], offset[0]);
    }

    /**
     * Fills scratch with box kind 1 of the current frame shifted to x, y; returns null while there
     * is no animation id.
     */
    public final short[] getBodyBoxAt(short x, short y)
    {
        if (state[6] < 0)
        {
            return null;
        }
        else
        {
            Animation.instances[state[6]].fillPalette((byte) 1, state[7], offset[0], scratch);
            GfxUtil.offsetRect(scratch, x, y);
            return scratch;
        }
    }

    public final short[] getAttackBox()
    {
        return getFrameBox(state[6], state[7], offset[0], state[8], state[9]);
    }

    /**
     * Fills scratch with box kind 2; facing 1 mirrors the box horizontally, e.g. x extents 2..12
     * become -12..-2, before it is shifted to the base point.
     */
    public final short[] getFrameBox(short animId, short slot, short dir, short baseX, short baseY)
    {
        Animation.instances[animId].fillPalette((byte) 2, slot, dir, scratch);
        if (state[15] == 1)
        {
            short temp = scratch[0];
            scratch[0] = (short)-scratch[2];
            scratch[2] = (short)-temp;
        }
        GfxUtil.offsetRect(scratch, baseX, baseY);
        return scratch;
    }

    /**
     * A frame tag of 3 or more hands action tag - 3 to Ai (tag 5 gives action 2) and returns 2;
     * otherwise it returns 1 only at tick 0 of a frame whose flag nibble is set, else 0.
     */
    public final byte checkAttackFrame()
    {
        byte code = (byte) getFrameTag();
        if (code >= 3)
        {
            Ai.triggerAction((short)(code - 3), this);
            return 2;
        }
        else
        {
            return offset[1] == 0 && getFrameFlag() != 0 ? TRIGGERED : 0;
        }
    }

    /**
     * Walks the live messages oldest first, keeping text of width length * 6 inside the 240-pixel
     * span; a clamped x carries over to later lines. Each live timer drops by one per call and its
     * text rises: y = bottom - 80 + timer * 2 + line * 6, so 20 gives bottom - 40 and 1 gives
     * bottom - 78.
     */
    public final void drawMessages(Graphics g, int x, int y)
    {
        int bottom = y;
        int line = 0;
        do
        {
            if (line >= messageHead)
                break;
            int slot = (messageTail + line) % MSG_MAX;
            if (x + messageTexts[slot].length() * 6 >= 240)
                x = 240 - messageTexts[slot].length() * 6;
            else if (x - messageTexts[slot].length() * 6 <= 0)
                x = messageTexts[slot].length() * 6;
            if (messageTimers[slot] > 0)
            {
                messageTimers[slot]--;
                TextUtil.drawStringOutlined(g, messageTexts[slot], x, bottom - 80 + messageTimers[slot] * 2 + line * 6, Graphics.HCENTER | Graphics.TOP, 0x52231f, 0xd5b58d);
            }
            line++;
        } while (true);
        // At most one expired message, the oldest, is dropped per call.
        if (messageTimers[messageTail] == 0 && messageTexts[messageTail] != null)
        {
            messageTexts[messageTail] = null;
            messageHead--;
            messageTail = (byte)((messageTail + 1) % MSG_MAX);
        }
    }

    /**
     * A buff carrying flag 2 is painted only if it also carries flag 1.
     */
    public final void drawBuffs(Graphics g)
    {
        if (buffs != null)
        {
            for (byte i = (byte)(buffs.length - 1); i >= 0; --i)
            {
                if (buffs[i] == null || buffs[i].hasFlag((short) 2) && !buffs[i].hasFlag((short)TRIGGERED))
                    continue;
                buffs[i].paint(g);
            }
        }
    }

    /**
     * Releases every buff and drops the array, so allocBuffs is needed before buffs can be added
     * again; also clears byte bits 64, 32 and 16.
     */
    public final void clearBuffs()
    {
        if (buffs != null)
        {
            for (byte i = (byte)(buffs.length - 1); i >= 0; --i)
            {
                if (buffs[i] != null)
                {
                    buffs[i].release();
                    buffs[i] = null;
                }
            }

            buffs = null;
            clearFlagBits(64);
            clearFlagBits(32);
            clearFlagBits(16);
        }
    }

    /**
     * Clears flag 4 on every buff before ticking them all; buffs must be allocated.
     */
    public final void updateBuffs()
    {
        for (byte i = (byte)(buffs.length - 1); i >= 0; --i)
        {
            if (buffs[i] != null)
            {
                buffs[i].clearFlag((short) 4);
            }
        }

        tickBuffs();
    }

    public final void tickBuffs()
    {
        if (buffs != null)
        {
            for (byte i = (byte)(buffs.length - 1); i >= 0; --i)
                if (buffs[i] != null)
                {
                    buffs[i].tick();
                }
        }
    }

    /**
     * Empties the ring (the tail is shared by all actors) and allocates the arrays only the first
     * time.
     */
    public final void resetMessages()
    {
        messageHead = (messageTail = 0);
        if (messageTexts == null)
        {
            messageTexts = new String[MSG_MAX];
            messageTimers = new short[MSG_MAX];
        }
    }

    /**
     * The track is a run of 9-byte records: step at bytes 0-1, action at 2, x at 4-5, y at 6-7,
     * mask at 8. The loop moves trailerRecord until it matches Game.trailerStep; on an exact match
     * every third trailerFrame applies the mask and position. Afterwards, unless on the last
     * record, the position is interpolated between this record and the next.
     */
    public final void playTrailerTrack()
    {
        byte data[] = Game.trailerData[Game.currentTrailer][trailerTrack];
        int count = data.length / 9;
        int base;
        do
        {
            base = trailerRecord * 9;
            byte mask = data[base + 8];
            if (Game.trailerStep == Game.makeShort(data[base + 0], data[base + 0 + 1]))
            {
                if (Game.trailerFrame % 3 == 0)
                {
                    // Mask bit 2 or 4 hides the actor, otherwise it is shown; bit 1 faces
                    // direction 1, else 3; bit 8 ends the track.
                    if ((mask & 2) == 2 || (mask & 4) == 4)
                    {
                        clearFlag(16);
                        clearFlag(8);
                    }
                    else
                    {
                        setFlag(16);
                    }
                    if ((mask & 1) == 1)
                    {
                        setDirection((short) 1);
                    }
                    else
                    {
                        setDirection((short) 3);
                    }
                    if ((mask & 8) == 8)
                    {
                        trailerTrack = -1;
                        return;
                    }
                    int action = data[base + 2] & 255;
                    state[8] = Game.makeShort(data[base + 4], data[base + 4 + 1]);
                    state[9] = Game.makeShort(data[base + 6], data[base + 6 + 1]);
                    setFrame((short)action);
                }
                break;
            }
            // Stops searching when past the last record's step or strictly between this record and
            // the next.
            if (Game.trailerStep > Game.makeShort(data[data.length - 9 + 0], data[data.length - 9 + 0 + 1]) || Game.trailerStep > Game.makeShort(data[base + 0], data[base + 0 + 1]) && Game.trailerStep < Game.makeShort(data[base + 9 + 0], data[base + 9 + 0 + 1]))
            {
                break;
            }
            // Steps back a record; before the first record the actor is hidden and the index
            // rewinds to 0.
            if (Game.trailerStep < Game.makeShort(data[base + 0], data[base + 0 + 1]))
            {
                if (--trailerRecord >= 0)
                {
                    continue;
                }
                clearFlag(16);
                trailerRecord = 0;
                return;
            }
            if (Game.trailerStep >= Game.makeShort(data[base + 9 + 0], data[base + 9 + 0 + 1]))
                trailerRecord++;
        } while (true);
        if (trailerRecord < count - 1)
        {
            short sx = Game.makeShort(data[base + 4], data[base + 4 + 1]);
            short sy = Game.makeShort(data[base + 6], data[base + 6 + 1]);
            short ex = Game.makeShort(data[base + 4 + 9], data[base + 4 + 9 + 1]);
            short ey = Game.makeShort(data[base + 6 + 9], data[base + 6 + 9 + 1]);
            // Steps are three frames each. E.g. records at step 10 x 0 and step 12 x 60 span 6
            // frames; at trailerFrame 33, elapsed 3 gives x 30.
            int duration = (Game.makeShort(data[base + 9 + 0], data[base + 9 + 0 + 1]) - Game.makeShort(data[base + 0], data[base + 0 + 1])) * 3;
            int elapsed = Game.trailerFrame - Game.makeShort(data[base + 0], data[base + 0 + 1]) * 3;
            state[8] = (short)(sx + ((ex - sx) * elapsed) / duration);
            state[9] = (short)(sy + ((ey - sy) * elapsed) / duration);
        }
    }

    /**
     * Nibble 3 of the current frame, read by checkAttackFrame.
     */
    public final int getFrameFlag()
    {
        return Animation.instances[state[6]].getNibble3(state[7], offset[0]);
    }

    /**
     * Nibble 0 of the current frame; attack and checkAttackFrame read it.
     */
    public final int getFrameTag()
    {
        return Animation.instances[state[6]].getNibble0(state[7], offset[0]);
    }

    public static final boolean testFlagBits(int state, int flag)
    {
        return (state & flag) != 0;
    }

    /**
     * Angles from 32 to 96 give 3 (down), above 96 to 160 give 0 (left), above 160 and below 224
     * give 2 (up), and everything else, including values near 0, gives 1 (right).
     */
    public static final short classifyAngle(int dx, int dy)
    {
        int angle = GfxUtil.atan2Angle(dx, dy);
        if (32 <= angle && angle <= 96)
            return 3;
        if (96 < angle && angle <= 160)
            return 0;
        if (160 < angle && angle < 224)
            return 2;
        return 1;
    }

    /**
     * Swaps 0 with 1 and 2 with 3; anything else gives -1.
     */
    public static final byte reverseDirection(int dirIndex)
    {
        switch (dirIndex)
        {
            default:
                return -1;

            case 0: // '\0'
                return 1;

            case 1: // '\001'
                return 0;

            case 2: // '\002'
                return 3;

            case 3: // '\003'
                return 2;
        }
    }

    /**
     * Adds the frame's nibble 1 to the tick counter only when positive.
     */
    public final void advanceFrame()
    {
        int distance = Animation.instances[state[6]].getNibble1(state[7], offset[0]);
        offset[1] += distance <= 0 ? 0 : distance;
    }

    public final boolean isStationary()
    {
        return offset[1] == 0 && offset[0] == 0;
    }

    /**
     * Lets the animation advance both offsets unless state flag 512 or byte bit 32 is set, or the
     * animation or sequence id is negative.
     */
    public final void updateAnimOffset()
    {
        if (!hasFlag(512) && !hasFlagBit(32))
        {
            short actionID = state[6];
            short frameIdx = state[7];
            if (actionID >= 0 && frameIdx >= 0)
                Animation.instances[actionID].advanceFrame(frameIdx, offset);
        }
    }

    /**
     * True only at tick 0 of a frame whose flag is set.
     */
    public final boolean canAnimate()
    {
        boolean anim = Animation.instances[state[6]].isFlagSet(state[7], offset[0]);
        return offset[1] == 0 && anim;
    }

    /**
     * Logs and returns null for a negative or empty animation id; any exception, such as an id
     * past the table, is printed and also gives null.
     */
    public final Animation getAnimation()
    {
        try
        {
            short actionID = state[6];
            if (actionID < 0)
            {
                Log.print((new StringBuffer()).append("aminationID <0!!! actorID=").append(state[1]).append("classID=").append(state[0]).toString());
                return null;
            }
            Animation aminations = Animation.instances[actionID];
            if (aminations == null)
            {
                Log.print((new StringBuffer()).append("amination == null!!! actorID=").append(state[1]).append(",\n\tclassID=").append(state[0]).append(",\n\tanimationID=").append(actionID).toString());
                return null;
            }
            else
            {
                return aminations;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public final byte getReverseDirection()
    {
        return reverseDirection(state[15]);
    }

    /**
     * Counts tiles along dir up to the first blocked one, from 1 to a cap of 6; a free path
     * returns 6.
     */
    public final byte probeSteps(short dir)
    {
        byte distance = 1;
        do
        {
            if (distance > 6)
                return 6;
            probeX = state[8];
            probeY = state[9];
            moveToward(dir, (short)(distance * Grid.tileSize));
            if (Grid.tileFlags(probeX, probeY) != 0)
                return distance;
            distance++;
        }
        while (true);
    }

    /**
     * Checks triggers only with a script slot, byte bit 1 clear and no script running; it returns
     * true when the trigger set bit 1.
     */
    public final boolean checkActive()
    {
        if (state[5] > -1 && !hasFlagBit(1) && ScriptRunner.currentScript == null)
        {
            ScriptRunner.checkTrigger(this);
            resetCache();
            if (hasFlagBit(1))
            {
                return true;
            }
        }
        return false;
    }

    // Back to the state bind gives (idle, stats anew from onInit), keeping the spawn point
    // homeX/homeY (respawn, clone).
    public final void reset()
    {
        flags = 0;
        stunTimer = 0;
        shielded = false;
        offset[1] = (offset[0] = 0);
        setState((short) 0);
        ScriptRunner.initActorScript(this);
        onInit();
    }

    // The start of an attack's hit frame: clear the hit and critical marks, step forward.
    public final void prepareAction()
    {
        clearFlagBits(4);
        clearFlagBits(2);
        turnTowardTarget();
    }

    /**
     * Adopts the caller's array itself, so writes here show up in that array. Mode 0 is written
     * directly, skipping setState, its idleTicks reset and onStateChanged. Home is taken after
     * script init.
     */
    public final void bind(short[] state)
    {
        this.state = state;
        this.state[3] = 0;
        ScriptRunner.initActorScript(this);
        homeX = this.state[8];
        homeY = this.state[9];
        onInit();
    }

    /**
     * probeX and probeY are scratch coordinates shared by every movement probe and overwritten on
     * each call.
     */
    public short probeX;
    public short probeY;
}
