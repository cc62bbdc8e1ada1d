/*
 * Runs one status effect on an actor each tick, with its data in the short array state. tick sends
 * effects with flag 1 to tickHarmful and the rest to tickHelpful. A one-time change is made on the
 * first tick, and flag 4 keeps it from repeating. state[2] counts down until the effect removes
 * itself through actor.removeBuff, unless flag 8 holds the count. Most strengths come from
 * getMagnitude and act as a fraction over 128 of a stat. procOn can copy an effect onto a struck
 * actor, while paint and paintAt draw its animation and its blinking icon.
 */
import javax.microedition.lcdui.Graphics;

public final class Buff {
    public static final byte[] addEffectActions = new byte[]{38, 39, 40, 41, 42, 43, 44, 45, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 50, 51, 48, 49, -1};
    // [0] effect type, [1] level, [2] remaining ticks, [3] animation, [4] flags
    public short[] state = null;
    public Actor actor = null;
    /**
     * Step and tick pair that Animation.drawAnimated reads and advances, so it needs at least two
     * entries.
     */
    public short[] animTimer = null;

    // Harmful effects (flag 1): flag 4 marks the effect as applied, flag 8 stops the countdown
    private final void tickHarmful() {
        switch (this.state[0]) {
            // Type 0 holds actor flag 64 while it lasts, and its first tick only sets that flag.
            // After that the effect ends as soon as flag 64 is gone from the actor or, without
            // flag 8, its count runs out: with state[2] at 2 it waits two ticks and ends on the
            // third.
            case 0:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.addFlag(64);
                    return;
                }
                if (this.actor.hasFlagBit(64)) {
                    if (this.hasFlag((short) 8)) {
                        return;
                    }
                    if (this.state[2]-- > 0) {
                        return;
                    }
                }
                this.actor.clearFlagBits(64);
                this.actor.removeBuff(this);
                return;
            // Every 24th count deals current health over 128 times (3 + level): 256 health at
            // level 1 loses 256*4>>7 = 8. A damage of zero shows nothing.
            case 1:
                if (this.state[2] % 24 == 0) {
                    int damage = (this.actor.stats[0] * getMagnitude()) >> 7;
                    if (damage > 0) {
                        Game.effects.addText(String.valueOf(damage), (byte) 17, this.actor.state[8], (short) (this.actor.state[9] - 30));
                        this.actor.addHealth((short) (-damage));
                    }
                }
                break;
            // One-time cut of stats[14] by (20 + 3*level)/128: a value of 100 at level 0 loses 15.
            case 2:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[14] = (short) (this.actor.stats[14] - ((this.actor.stats[14] * getMagnitude()) >> 7));
                }
                break;
            // Types 3 and 4 work like type 0 with actor flags 16 and 32, but they end only on
            // their count and never check the flag.
            case 3:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.addFlag(16);
                    return;
                }
                if (!this.hasFlag((short) 8) && this.state[2]-- <= 0) {
                    this.actor.clearFlagBits(16);
                    this.actor.removeBuff(this);
                }
                return;
            case 4:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.addFlag(32);
                    return;
                }
                if (!this.hasFlag((short) 8) && this.state[2]-- <= 0) {
                    this.actor.clearFlagBits(32);
                    this.actor.removeBuff(this);
                }
                return;
            // Every 12th count deals a quarter of the remaining count plus stats[1]*(1+level)/256.
            // With 48 left, stats[1] at 200 and level 1, that is 12 + 1 = 13. A health of 0 or
            // less then puts the actor in state 8.
            case 5:
                if (this.state[2] % 12 == 0) {
                    int damage = (this.state[2] >> 2) + ((this.actor.stats[1] * getMagnitude()) >> 8);
                    Game.effects.addText(String.valueOf(damage), (byte) 17, this.actor.state[8], (short) (this.actor.state[9] - 30));
                    this.actor.addHealth((short) (-damage));
                    if (this.actor.stats[0] <= 0) {
                        this.actor.setState((short) 8);
                    }
                }
                break;
            case 6:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[5] = (short) (this.actor.stats[5] - ((this.actor.stats[5] * getMagnitude()) >> 7));
                }
                break;
            case 7:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    // Cuts each of stats 4 to 10 by (20 + level)/128, once.
                    for (byte stat = 4; stat < 11; stat++) {
                        this.actor.stats[stat] -= (this.actor.stats[stat] * getMagnitude()) >> 7;
                    }
                }
                break;
            default:
                break;
        }
        // Shared countdown: the effect ends on the tick that finds state[2] at 0, so a count of n
        // lasts n more ticks and ends on the next. Flag 8 skips this and the effect stays.
        if (!this.hasFlag((short) 8)) {
            if (this.state[2]-- <= 0) {
                this.actor.removeBuff(this);
            }
        }
    }

    /**
     * Helpful effects mostly raise a stat once by stat*mag/128 on the first tick: stats[4] at 100
     * gains 20 at level 2 with the default magnitude 26. Types 13, 23, 24, 25 and 29 add the
     * magnitude to the hero's statMultipliers even when this effect sits on another actor, and
     * type 35 subtracts it.
     */
    private final void tickHelpful() {
        switch (this.state[0]) {
            case 9:
            case 31:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[4] = (short) (this.actor.stats[4] + ((this.actor.stats[4] * getMagnitude()) >> 7));
                }
                break;
            case 10:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[6] = (short) (this.actor.stats[6] + ((this.actor.stats[6] * getMagnitude()) >> 7));
                }
                break;
            case 11:
            case 32:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[5] = (short) (this.actor.stats[5] + ((this.actor.stats[5] * getMagnitude()) >> 7));
                }
                break;
            case 12:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[7] = (short) (this.actor.stats[7] + ((this.actor.stats[7] * getMagnitude()) >> 7));
                }
                break;
            case 13:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    Game.hero.statMultipliers[6] = (short) (Game.hero.statMultipliers[6] + getMagnitude());
                }
                break;
            case 14:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[10] = (short) (this.actor.stats[10] + ((this.actor.stats[10] * getMagnitude()) >> 7));
                }
                break;
            case 15:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[9] = (short) (this.actor.stats[9] + ((this.actor.stats[9] * getMagnitude()) >> 7));
                }
                break;
            case 17:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    for (byte stat = 4; stat < 11; stat++) {
                        this.actor.stats[stat] += (this.actor.stats[stat] * getMagnitude()) >> 7;
                    }
                }
                break;
            case 18:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[1] = (short) (this.actor.stats[1] + ((this.actor.stats[1] * getMagnitude()) >> 7));
                }
                break;
            case 19:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[3] = (short) (this.actor.stats[3] + ((this.actor.stats[3] * getMagnitude()) >> 7));
                }
                break;
            // Types 20 to 22 act whenever the count is a multiple of 24. With flag 8 they keep
            // their own cycle: 20 and 21 count 120 down to 0 and back to 120, while 22 counts 0 up
            // to 120 and back to 0. Without flag 8 only the shared countdown moves state[2].
            case 20:
                if (this.hasFlag((short) 8)) {
                    this.state[2] = this.state[2] <= 0 ? (short) 120 : (short) (this.state[2] - 1);
                }
                if (this.state[2] % 24 == 0) {
                    // Heals 5 + 4*level, which is 9 at level 1.
                    this.actor.addHealth(getMagnitude());
                }
                break;
            case 21:
                if (this.hasFlag((short) 8)) {
                    this.state[2] = this.state[2] <= 0 ? (short) 120 : (short) (this.state[2] - 1);
                }
                if (this.state[2] % 24 == 0) {
                    this.actor.addEnergy(getMagnitude());
                }
                break;
            case 22:
                if (this.hasFlag((short) 8)) {
                    this.state[2] = this.state[2] >= 120 ? (short) 0 : (short) (this.state[2] + 1);
                }
                if (this.state[2] % 24 == 0) {
                    Game.hero.changeSp(getMagnitude());
                }
                break;
            case 23:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    Game.hero.statMultipliers[7] = (short) (Game.hero.statMultipliers[7] + getMagnitude());
                }
                break;
            case 24:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    Game.hero.statMultipliers[5] = (short) (Game.hero.statMultipliers[5] + getMagnitude());
                }
                break;
            case 25:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    Game.hero.statMultipliers[4] = (short) (Game.hero.statMultipliers[4] + getMagnitude());
                }
                break;
            case 26:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[14] = (short) (this.actor.stats[14] + ((this.actor.stats[14] * getMagnitude()) >> 7));
                }
                break;
            case 29:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    Game.hero.statMultipliers[3] = (short) (Game.hero.statMultipliers[3] + getMagnitude());
                }
                break;
            // Flat gain: stats[8] rises by the level itself.
            case 30:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.stats[8] = (short) (this.actor.stats[8] + getMagnitude());
                }
                break;
            // Type 33 shortens every harmful effect on the actor and holds actor flag 2048 until
            // its own count runs out.
            case 33:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    // let every harmful effect on the actor run out on its next tick
                    for (byte slot = (byte) (this.actor.buffs.length - 1); slot >= 0; slot--) {
                        if (this.actor.buffs[slot] != null && this.actor.buffs[slot].hasFlag((short) 1)) {
                            this.actor.buffs[slot].state[2] = 1;
                        }
                    }
                    this.actor.setFlag(2048);
                    return;
                }
                if (!this.hasFlag((short) 8) && this.state[2]-- <= 0) {
                    this.actor.clearFlag(2048);
                    this.actor.removeBuff(this);
                }
                return;
            // Type 34 sets actor flag 8 and raises stats 4 to 10 by (20 + level)/128. Each later
            // tick drains 5 from the hero's stats[23], and the effect ends when that reaches 0, so
            // 100 lasts 20 ticks. It has no time limit of its own.
            case 34:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    this.actor.addFlag(8);
                    for (byte stat = 4; stat < 11; stat++) {
                        this.actor.stats[stat] += (this.actor.stats[stat] * getMagnitude()) >> 7;
                    }
                    return;
                }
                Game.hero.stats[23] -= 5;
                if (Game.hero.stats[23] <= 0) {
                    this.actor.clearFlagBits(8);
                    this.actor.removeBuff(this);
                }
                return;
            case 35:
                if (!this.hasFlag((short) 4)) {
                    this.setFlag((short) 4);
                    Game.hero.statMultipliers[1] = (short) (Game.hero.statMultipliers[1] - getMagnitude());
                }
                break;
            default:
                break;
        }
        if (!this.hasFlag((short) 8)) {
            if (this.state[2]-- <= 0) {
                this.actor.removeBuff(this);
            }
        }
    }

    /**
     * Chance before scaling, (10 + level) * 2, which is 30 at level 5.
     */
    private final short getProcChance() {
        return (short) ((10 + this.state[1]) << 1);
    }

    /**
     * Strength by type and level. Most values are fractions over 128 of a stat. Types 13, 23-25,
     * 29 and 35 are added to hero multipliers, 20-22 are amounts per pulse, and 30 is a flat
     * amount. Types without a case, such as 9 or 10, use 22 + 2*level.
     */
    private final short getMagnitude() {
        switch (this.state[0]) {
            case 1:
                return (short) (3 + this.state[1]);
            case 2:
                return (short) (20 + this.state[1] * 3);
            case 5:
                return (short) (1 + this.state[1]);
            case 6:
                return (short) (20 + this.state[1] * 3);
            case 7:
                return (short) (20 + this.state[1]);
            case 8:
                return (short) ((5 + this.state[1]) << 1);
            case 13:
                return (short) (5 + (this.state[1] << 1));
            case 20:
                return (short) (5 + (this.state[1] << 2));
            case 21:
                return (short) (2 + (this.state[1] << 1));
            case 22:
                return this.state[1];
            case 29:
                return (short) (32 + (this.state[1] << 4));
            case 30:
                return this.state[1];
            case 34:
                return (short) (20 + this.state[1]);
            case 35:
                return (short) (35 + (this.state[1] << 2));
            default:
                return (short) (22 + (this.state[1] << 1));
        }
    }

    /**
     * clearFlag writes state[4], so it must run before state is dropped; the buff cannot be ticked
     * or drawn afterwards.
     */
    public final void release() {
        this.clearFlag((short) 4);
        this.actor = null;
        this.state = null;
    }

    /**
     * Only effects with flag 2 proc, at a chance scaled by the hero's statMultipliers[6] over 128:
     * 30 with 128 stays 30. Types 0-7 put the same type and level on a with third argument 1. Type
     * 8 instead heals this effect's own actor by stats[4]*(10+2*level)/128, doubled when actor bit
     * 4 is set, so stats[4] 64 at level 0 heals 5, or 10.
     */
    public final void procOn(Actor a) {
        if (this.hasFlag((short) 2) && GfxUtil.randomPercent() <= (getProcChance() * Game.hero.statMultipliers[6]) >> 7) {
            switch (this.state[0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    a.addBuff((byte) this.state[0], (byte) this.state[1], (short) 1);
                    break;
                case 8:
                    if (this.actor.hasFlagBit(4)) {
                        this.actor.addHealth((short) ((this.actor.stats[4] * getMagnitude()) >> 6));
                        break;
                    }
                    this.actor.addHealth((short) ((this.actor.stats[4] * getMagnitude()) >> 7));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws only in game state 3, when the effect has an animation and its property row enables
     * it. The animation sits at the actor's position less the camera and is mirrored when the
     * actor faces 1.
     */
    public final void paint(Graphics g) {
        if (Game.gameState == 3 && this.state[3] >= 0 && GameDataLoader.propValues[this.state[0]][0] > 0) {
            Animation.instances[Game.effectAnimId].drawAnimated(g, this.state[3], this.animTimer, this.actor.state[8] - Game.cameraX, this.actor.state[9] - Game.cameraY, this.actor.state[15] == 1);
        }
    }

    /**
     * Timed icons blink: the icon is skipped whenever bits 1 and 2 of the count are both clear, as
     * at 8 or 9, so it hides 2 ticks in every 8. Flag 8 keeps it always shown.
     */
    public final void paintAt(Graphics g, short x, short y) {
        if (hasFlag((short) 8) || (this.state[2] & 6) != 0) {
            Game.drawPublicIcon(g, getIconId(), x, y);
        }
    }

    public final void clearFlag(short f) {
        this.state[4] &= ~f;
    }

    public final void tick() {
        if (hasFlag((short) 1)) {
            tickHarmful();
        } else {
            tickHelpful();
        }
    }

    public final void setFlag(short f) {
        this.state[4] |= f;
    }

    /**
     * Returns -1 when the property is negative; otherwise value*16 with the low bits set to 6, so
     * 5 gives 86, whose bits 1 and 2 start the icon visible.
     */
    public final short getDuration() {
        if (GameDataLoader.propValues[this.state[0]][3] < 0) {
            return (short) -1;
        }
        return (short) ((GameDataLoader.propValues[this.state[0]][3] << 4) | 6);
    }

    /**
     * Flag 0 always counts as set.
     */
    public final boolean hasFlag(short f) {
        if (f == 0 || (this.state[4] & f) != 0) {
            return true;
        }
        return false;
    }

    public final short getIconId() {
        return ItemFactory.getBuffIcon(this.state[0]);
    }
}
