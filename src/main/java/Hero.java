/*
 * Implements the player-controlled hero on top of Actor. Each update reads keys into a pending
 * action through chooseAction, tryUseSkill and handleInput. The per-state handlers (onIdle,
 * onMove, onDash, onUseSkill, onCharge) turn that action into state changes, and attack with
 * attackNearby resolves hits on other actors. Stats live in the inherited short array;
 * refreshState rebuilds them from the level curve, five attribute stages, equipment and buffs,
 * while the fixed-point statMultipliers (128 means ×1) scale damage, healing, experience and SP.
 * Items are Card objects in a Hashtable keyed by String.valueOf(card.bits), referenced from
 * equipIds and quickSlots, and stackable cards carry their count in level.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * How this class reads the shared state array: state[3] is the current action state (0 idle, 1
 * walking, 5 attacking, 6 hurt, 8 dying, 9 dash, 10 skill, 11 charge). state[8] and state[9] are
 * the position, state[15] the facing, state[6] the animation id and state[1] the actor's slot in
 * Game.actors.
 */
public final class Hero extends Actor {
    /**
     * Template ids of the starting gear. equipStartItems wears entry i in equipment slot i, so the
     * seven entries line up with the seven equipIds slots.
     */
    private static final byte[] startItemIds = {50, 9, 19, 19, 19, 29, 29};
    /**
     * Shared by every instance; rest() decrements it each time it runs.
     */
    public static byte cycleCount = 0;
    /**
     * One counter per row of GameDataLoader.monsterStats, allocated in onInit.
     */
    public short[] killCounts = null;
    /**
     * Seven slots, each holding the inventory key (card.bits) of the worn Card, or -1 when empty.
     * refreshEquipFlags and updateEquipLook read slot 0 as the weapon.
     */
    public int[] equipIds = null;
    /**
     * Two rows of six entries. -1 is empty, a value below skills.length is a skill index, and any
     * other value is the inventory key of an item; quickRow picks the active row.
     */
    public int[][] quickSlots = null;
    /**
     * Fixed-point factors: a value is multiplied in and the product shifted right by 7, so 128
     * means ×1. initMultipliers resets them on every refreshState before buffs reapply. Index 1
     * scales damage taken, 2 skill damage, 3 critical damage, 4 experience and 7 SP gain.
     */
    public short[] statMultipliers = null;
    /**
     * Three counters that addMaterials and addMaterial keep at or below 9999, and that craftItem
     * spends.
     */
    public short[] materials = null;
    public Skill[] skills = null;
    /**
     * Four slots, filled first-free by addPet; activePetIndex points into this array.
     */
    public Pet[] pets = null;
    public Hashtable inventory = null;
    /**
     * Spent by craftItem on the recipe cost at index 4, and raised through addActionPoints.
     */
    public int actionPoints = 1;
    public int playTime = 0;
    public Skill activeSkill = null;
    public Pet activePet = null;
    /**
     * Return value of the last Skill.useBy. -1 means no skill fired this update. A non-negative
     * value both starts state 10 and picks the frame row in onStateChanged.
     */
    public byte skillResult = (byte)0;
    /**
     * -1 while no pet is out.
     */
    public byte activePetIndex = (byte)-1;
    /**
     * Phase of the charged attack, advanced by onCharge: 0 wind-up, 1 holding, 2 release.
     */
    public byte chargeStep = (byte)0;
    /**
     * Active quick-slot row, toggled between 0 and 1.
     */
    public byte quickRow = (byte)0;
    /**
     * Source of unique inventory keys for non-stacking items; each copy made in addItem takes the
     * next value.
     */
    public short nextItemKey = (short)0;
    public short visitCount = (short)0;
    /**
     * When set, addHealth and addEnergy use a potion after a loss drops the value below half.
     */
    public boolean autoPotion = true;
    /**
     * Stops playAttackSound from firing twice in one state; setState clears it.
     */
    public boolean attackSoundPlayed = false;
    public Vector storedPets = new Vector(12);
    /**
     * Action picked by chooseAction for this update: -1 none, 1 walk, 2 dash, 3 attack, 4 skill, 5
     * charge.
     */
    private short actionType;
    /**
     * Facing to apply together with the action, or -1 to keep the current facing.
     */
    private short actionTarget;

    /**
     * Flag bit 4 takes priority and plays sfx 4. Bit 2 plays sfx comboStep (0 to 3), so each combo
     * step has its own sound, and having neither bit gives sfx 5. Only states 5 and 11 mark the
     * sound as played, and state 10 plays nothing when neither bit is set.
     */
    private void playAttackSound()
    {
        switch (this.state[3])
        {
            case 5:
                this.attackSoundPlayed = true;
                if (this.hasFlagBit(4))
                {
                    SoundManager.playSfx((byte)4);
                    break;
                }
                if (this.hasFlagBit(2))
                {
                    SoundManager.playSfx((byte)(0 + this.comboStep));
                    break;
                }
                SoundManager.playSfx((byte)5);
                break;
            case 11:
                if (this.canAnimate())
                {
                    this.attackSoundPlayed = true;
                    if (this.hasFlagBit(4))
                    {
                        SoundManager.playSfx((byte)4);
                        break;
                    }
                    if (this.hasFlagBit(2))
                    {
                        SoundManager.playSfx((byte)(0 + this.comboStep));
                        break;
                    }
                    SoundManager.playSfx((byte)5);
                    break;
                }
                break;
            case 10:
                if (this.hasFlagBit(4))
                {
                    SoundManager.playSfx((byte)4);
                    break;
                }
                if (this.hasFlagBit(2))
                {
                    SoundManager.playSfx((byte)(0 + this.comboStep));
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles three cases: hiding the current pet, bringing one out when none is active, or
     * swapping. A shown pet gets flags 16, 8 and 4 set and 128 cleared, is placed on the hero and
     * has its skills applied. A hidden pet gets the reverse and releases its skills. Passing the
     * already-active pet does nothing.
     */
    private void setActivePet(Pet newPet)
    {
        if (this.activePet == newPet)
            return;

        if (newPet == null)
        {
            // activePet is non-null here, because null == null already returned above.
            this.activePet.clearFlag(16);
            this.activePet.clearFlag(8);
            this.activePet.setFlag(128);
            this.activePet.releaseSkills();
            this.activePet = null;
            if (this.activePet != null && Animation.instances[newPet.state[6]] == null)
                Game.loadAnimation(newPet.state[6]);
        }
        else if (this.activePet == null)
        {
            newPet.setFlag(16);
            newPet.setFlag(8);
            newPet.setFlag(4);
            newPet.clearFlag(128);
            newPet.setPosition(this.state[8], this.state[9]);
            newPet.applySkills();
            // Adds the pet only if its recorded slot is out of range or holds a different actor,
            // so a pet shown before is not added twice.
            if (newPet.state[1] >= Game.actors.length || Game.actors[newPet.state[1]] != newPet)
                Game.addActor(newPet);
            this.activePet = newPet;
            if (this.activePet != null && Animation.instances[newPet.state[6]] == null)
                Game.loadAnimation(newPet.state[6]);
        }
        else
        {
            this.activePet.clearFlag(16);
            this.activePet.clearFlag(8);
            this.activePet.setFlag(128);
            this.activePet.releaseSkills();
            newPet.setFlag(16);
            newPet.setFlag(8);
            newPet.setFlag(4);
            newPet.clearFlag(128);
            newPet.setPosition(this.state[8], this.state[9]);
            // The incoming pet takes over the outgoing pet's slot in Game.actors instead of being
            // added as a new actor.
            newPet.state[1] = this.activePet.state[1];
            newPet.applySkills();
            Game.actors[newPet.state[1]] = newPet;
            this.activePet = newPet;
            if (this.activePet != null && Animation.instances[newPet.state[6]] == null)
                Game.loadAnimation(newPet.state[6]);
        }
    }

    /**
     * Adds attribute stats[stage] into derived stats using the (target, weight) pairs from
     * getStageStats; each pair adds stats[stage] × weight >> 7. With stats[17] = 10, pair (4, 100)
     * adds 1000 >> 7 = 7 to stats[4] and pair (5, 50) adds 500 >> 7 = 3 to stats[5]. stage must be
     * 17 to 21, because any other value returns null.
     */
    private void applyStatBonus(byte stage)
    {
        byte pos = 0;
        short[] material = this.getStageStats(stage);
        while (pos < material.length)
        {
            this.stats[material[pos]] += this.stats[stage] * material[pos + 1] >> 7;
            pos += 2;
        }
    }

    /**
     * Used by tryMove when the probed tile is blocked; snaps the probe to a 16-pixel boundary on
     * the moving axis. Directions 0 and 2 snap the current coordinate down to a multiple of 16.
     * Directions 1 and 3 snap the probe down and step one back, so probeX 41 becomes 32 − 1 = 31.
     * Returns true only when the result differs from the current position.
     */
    private boolean alignPosition(int direction)
    {
        switch (direction)
        {
            case 0:
            {
                this.probeX = (short)(this.state[8] >> 4 << 4);
                break;
            }
            case 1:
            {
                this.probeX = (short)(this.probeX >> 4 << 4);
                this.probeX--;
                break;
            }
            case 2:
            {
                this.probeY = (short)(this.state[9] >> 4 << 4);
                break;
            }
            case 3:
            {
                this.probeY = (short)(this.probeY >> 4 << 4);
                this.probeY--;
                break;
            }
        }
        return this.probeX != this.state[8] || this.probeY != this.state[9];
    }

    /**
     * Rebuilds derived stats from scratch while keeping current HP (stats[0]) and MP (stats[2]).
     * Order matters: computeCurve fills the leading stats from level stats[12] and stats[13], and
     * onRefreshed then resets move speed. Multipliers return to base before the five attribute
     * stages, equipment and buffs stack on top, and clampState runs last. spendPoint, levelUp and
     * the equipment methods call this after every change.
     */
    @Override
    public final void refreshState()
    {
        short hp = this.stats[0];
        short mp = this.stats[2];
        short[] material = this.computeCurve(this.stats[12], this.stats[13]);
        // Copies only as many entries as the curve supplies; the rest of stats keeps its values.
        System.arraycopy(material, 0, this.stats, 0, material.length);
        this.onRefreshed();
        this.initMultipliers();
        for (byte i = 17; i <= 21; i++)
            this.applyStatBonus(i);
        this.applyEquipStats();
        this.updateBuffs();
        // Restored after the rebuild, so re-equipping or levelling here does not refill or drain
        // current HP and MP.
        this.stats[0] = hp;
        this.stats[2] = mp;
        this.clampState();
    }

    /**
     * Sets up a fresh hero. initState allocates the containers, SP starts at 0 of 1000 and stats
     * 17 to 21 start at 9. levelUp(1) then raises the level from 0 to 1, brings those stats to 10
     * each, grants 3 unspent points, runs the first refreshState and fills HP and MP.
     */
    @Override
    public final void onInit()
    {
        this.initState();
        this.stats = new short[25];
        this.state[15] = this.state[15];
        this.stats[11] = 0;
        this.stats[23] = 0;
        this.stats[24] = 1000;
        for (byte i = 17; i <= 21; i++)
        {
            this.stats[i] += 9;
        }
        this.levelUp((short)1);
        this.stats[0] = this.stats[1];
        this.stats[2] = this.stats[3];
        this.onRefreshed();
        // One entry per monster type, sized from the loaded data table.
        this.killCounts = new short[GameDataLoader.monsterStats.length];
    }

    /**
     * Turns the action chosen this update into a state. actionTarget is applied first, then: walk
     * (1), attack with the next combo step (3), dash (2), skill (4), or charge starting at phase 0
     * (5). With no action the hero stays idle.
     */
    @Override
    public final void onIdle()
    {
        if (this.actionTarget != -1 && this.state[15] != this.actionTarget)
            this.setDirection(this.actionTarget);
        switch (this.actionType)
        {
            case 1:
            {
                this.setState((short)1);
                break;
            }
            case 3:
            {
                this.comboStep = this.advanceCombo();
                this.setState((short)5);
                break;
            }
            case 2:
            {
                this.setState((short)9);
                break;
            }
            case 4:
            {
                this.setState((short)10);
                break;
            }
            case 5:
            {
                this.setState((short)11);
                this.chargeStep = (byte)0;
                break;
            }
        }
    }

    /**
     * While walking, an attack or skill input switches state, no input returns to idle, and a held
     * direction keeps state 1 and moves. When the step is blocked, two alternative directions are
     * probed and the hero moves along the one with the smaller result. If both probes return 127,
     * the update ends without moving.
     */
    @Override
    public final void onMove()
    {
        switch (this.actionType)
        {
            case 3:
            {
                this.comboStep = this.advanceCombo();
                this.setState((short)5);
                break;
            }
            case 4:
            {
                this.setState((short)10);
                break;
            }
            case -1:
            {
                this.setState((short)0);
                break;
            }
        }
        if (this.state[3] == 1)
        {
            if (this.actionTarget != -1 && this.state[15] != this.actionTarget)
                this.setDirection(this.actionTarget);
            if (!this.tryMove(this.state[15]))
            {
                short frontDir = (short)super.getDirectionIndexA();
                short backDir = (short)super.getDirectionIndexB();
                short frontDist = (short)super.probeDirection(this.state[15], frontDir);
                short backDist = (short)super.probeDirection(this.state[15], backDir);
                if (frontDist == 127 && backDist == 127)
                    return;
                this.tryMove(frontDist < backDist ? frontDir : backDir);
            }
        }
    }

    /**
     * Swings with chainEffect -1, so every connecting hit passes the hero's buffs to the target,
     * and returns to idle once the animation has stopped.
     */
    @Override
    public final void onAttack()
    {
        this.performAttack((byte)-1, (byte)0, (byte)0);
        if (this.isStationary())
            this.setState((short)0);
    }

    /**
     * Each hurt update renews a stun of 3, and the hurt sound plays on tick 1. When the animation
     * ends, the hero gains 10 SP and leaves with facing variant, combo and charge cleared, so the
     * next attack starts a fresh chain.
     */
    @Override
    public final void onHurt()
    {
        this.setStun((short)3);
        this.turnToward(false);
        if (this.idleTicks == (short)1)
            SoundManager.playSfx((byte)6);
        if (this.isStationary())
        {
            this.changeSp((short)10);
            this.setState((short)0);
            this.facing = (byte)0;
            this.comboStep = (byte)0;
            this.chargeStep = (byte)0;
        }
    }

    /**
     * Runs in two phases. On the first tick, flag 64 is raised. On a later tick once the death
     * animation has stopped, flags 16, 64 and 8 are cleared and the game switches to state 4.
     */
    @Override
    public final void updateDying()
    {
        if (this.idleTicks == (short)0)
        {
            this.setFlag(64);
        }
        else
        {
            if (this.idleTicks <= (short)0 || !this.isStationary())
                return;
            this.clearFlag(16);
            this.clearFlag(64);
            this.clearFlag(8);
            Game.changeState((byte)4);
        }
    }

    public final void initMaterials()
    {
        this.materials = new short[3];
    }

    /**
     * Called once per update outside the dying state. The combo window drains only while not in
     * state 5, so it measures time since the last swing ended. data[5] of each skill is its
     * remaining cooldown and stops at 0.
     */
    public final void tickCooldowns()
    {
        if (this.comboWindow > (short)0 && this.state[3] != 5)
            this.comboWindow--;
        for (byte cooldownIdx = (byte)this.skills.length; cooldownIdx > 0; cooldownIdx--)
        {
            if (this.skills[cooldownIdx - 1].data[5] > 0)
            {
                this.skills[cooldownIdx - 1].data[5]--;
            }
        }
        this.tickBuffs();
    }

    /**
     * During a dash, an attack input jumps straight to combo step 3 and a skill input switches to
     * state 10. Otherwise the hero keeps turning toward the target until the animation stops, then
     * idles.
     */
    public final void onDash()
    {
        if (this.idleTicks == (short)1)
            SoundManager.playSfx((byte)8);
        switch (this.actionType)
        {
            case 4:
            {
                this.setState((short)10);
                break;
            }
            case 3:
            {
                this.comboStep = (byte)3;
                this.setState((short)5);
                break;
            }
            default:
            {
                if (this.isStationary())
                    this.setState((short)0);
                else
                    this.turnTowardTarget();
                break;
            }
        }
    }

    /**
     * Runs each update in state 10 on activeSkill. Once the animation has stopped after the first
     * tick, the skill is cleared and the hero idles, and data[3] equal to 0 also shows message 18.
     * For data[0] 0, the first effect id whose propValues row has 1 at index 2 is applied with
     * parameter data[2] at 20 percent; with none, the attack uses -2, adding nothing. data[0] 1
     * attacks only when data[1] is 3 and useBy returned 5.
     */
    public final void onUseSkill()
    {
        this.setStun((short)2);
        if (this.isStationary() && this.idleTicks > (short)0)
        {
            if (this.activeSkill.data[3] == 0)
                Game.showMessage((byte)0, (byte)18);
            this.activeSkill = null;
            this.setState((short)0);
            return;
        }
        if (this.idleTicks == (short)0)
            SoundManager.playSfx((byte)7);
        switch (this.activeSkill.data[0])
        {
            case 0:
            {
                short[] effects = this.activeSkill.getEffects();
                for (byte effectIdx = 0; effectIdx < effects.length; effectIdx += 2)
                    if (GameDataLoader.propValues[effects[effectIdx]][2] == 1)
                    {
                        this.performAttack((byte)effects[effectIdx], (byte)this.activeSkill.data[2], (byte)20);
                        return;
                    }
                this.performAttack((byte)-2, (byte)0, (byte)0);
                return;
            }
            case 1:
            {
                if (this.activeSkill.data[1] == 3 && this.skillResult == 5)
                    this.performAttack((byte)-2, (byte)0, (byte)0);
                return;
            }
        }
    }

    /**
     * Runs three phases driven by chargeStep. Phase 0 waits for the wind-up animation, and
     * releasing the attack key before it ends drops the charge. Phase 1 holds until the key is
     * released. Phase 2 strikes with effect 3, parameter 5, at 35 percent, then returns to idle.
     * onStateChanged runs after each step because the frame row depends on chargeStep.
     */
    public final void onCharge()
    {
        switch (this.chargeStep)
        {
            case 0:
            {
                if (this.isStationary())
                {
                    this.chargeStep++;
                    this.onStateChanged();
                    break;                
                }
                if (this.actionType != 5)
                    this.setState((short)0);
                break;
            }
            case 1:
            {
                if (this.actionType != 5)
                {
                    this.chargeStep++;
                    this.onStateChanged();
                }
                break;
            }
            case 2:
            {
                this.setStun((short)1);
                this.performAttack((byte)3, (byte)5, (byte)35);
                if (this.isStationary())
                {
                    this.chargeStep = (byte)0;
                    this.setState((short)0);
                }
                break;
            }
        }
    }

    /**
     * Reads keys into actionType and actionTarget without moving the hero. With flag 16, 32 or 64
     * set, only menu and quick-slot keys are handled. Otherwise states 0 and 1 accept every input,
     * dash accepts skills and attack, states 5 and 6 accept skills and a held attack, and charging
     * only tracks the held key. A skill that fires switches to state 10 at once. Returns true on
     * every path.
     */
    public final boolean chooseAction()
    {
        this.actionType = -1;
        this.actionTarget = -1;
        if (this.hasFlagBit(16) || this.hasFlagBit(32) || this.hasFlagBit(64))
        {
            this.handleInput();
        }
        else
        {
            switch (this.state[3])
            {
                case 0:
                case 1:
                {
                    if (this.tryUseSkill())
                    {
                        if (this.skillResult >= 0)
                        {
                            this.actionType = 4;
                            this.actionTarget = this.state[15];
                            this.setState((short)10);
                            break;
                        }
                        break;
                    }
                    // A press is tested before a hold, so a fresh press of the attack key is read
                    // as an attack rather than a charge.
                    if (KeyState.matches(16384))
                    {
                        this.actionType = 3;
                        this.actionTarget = this.state[15];
                        break;
                    }
                    if (KeyState.isHeld(16384))
                    {
                        this.actionType = 5;
                        this.actionTarget = this.state[15];
                        break;
                    }
                    // Double taps dash and plain holds walk; key bits 1, 2, 4 and 8 map to facings
                    // 2, 3, 0 and 1 in both cases.
                    if (KeyState.isDoubleTapped(1))
                    {
                        this.actionType = 2;
                        this.actionTarget = 2;
                        break;
                    }
                    if (KeyState.isDoubleTapped(2))
                    {
                        this.actionType = 2;
                        this.actionTarget = 3;
                        break;
                    }
                    if (KeyState.isDoubleTapped(4))
                    {
                        this.actionType = 2;
                        this.actionTarget = 0;
                        break;
                    }
                    if (KeyState.isDoubleTapped(8))
                    {
                        this.actionType = 2;
                        this.actionTarget = 1;
                        break;
                    }
                    if (KeyState.isHeld(1))
                    {
                        this.actionType = 1;
                        this.actionTarget = 2;
                        break;
                    }
                    if (KeyState.isHeld(2))
                    {
                        this.actionType = 1;
                        this.actionTarget = 3;
                        break;
                    }
                    if (KeyState.isHeld(4))
                    {
                        this.actionType = 1;
                        this.actionTarget = 0;
                        break;
                    }
                    if (KeyState.isHeld(8))
                    {
                        this.actionType = 1;
                        this.actionTarget = 1;
                        break;
                    }
                    break;
                }
                case 9:
                {
                    if (this.tryUseSkill())
                    {
                        if (this.skillResult >= 0)
                        {
                            this.actionType = 4;
                            this.actionTarget = this.state[15];
                            this.setState((short)10);
                            break;
                        }
                        break;
                    }
                    if (KeyState.matches(16384))
                    {
                        this.actionType = 3;
                        this.actionTarget = this.state[15];
                        break;
                    }
                    break;
                }
                case 5:
                case 6:
                {
                    if (this.tryUseSkill())
                    {
                        if (this.skillResult >= 0)
                        {
                            this.actionType = 4;
                            this.actionTarget = this.state[15];
                            this.setState((short)10);
                            break;
                        }
                        break;
                    }
                    if (KeyState.isHeld(16384))
                    {
                        this.actionType = 5;
                        this.actionTarget = this.state[15];
                        break;
                    }
                    break;
                }
                case 11:
                {
                    if (KeyState.isHeld(16384))
                    {
                        this.actionType = 5;
                        this.actionTarget = this.state[15];
                        break;
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Returns and stores the next step while the window from the last hit is open and the chain is
     * below step 3. Otherwise it returns 0 without touching comboStep, and callers assign that 0
     * to restart the chain. Step 1 with window 6 gives 2; step 3, or window 0, gives 0.
     */
    public final byte advanceCombo()
    {
        byte nextWeight = 0;
        if (this.comboWindow > (short)0 && this.comboStep < 3)
            this.comboStep = nextWeight = (byte)(this.comboStep + 1);
        return nextWeight;
    }

    /**
     * True only in states 0, 1, 3, 4 and 9.
     */
    public final boolean canAct()
    {
        switch (this.state[3])
        {
            case 0:
            case 1:
            case 3:
            case 4:
            case 9:
                return true;
        }
        return false;
    }

    public final void initPets()
    {
        this.pets = new Pet[4];
    }

    /**
     * Called every attack update, but acts only on frames where canAnimate allows. Flag bits 4 and
     * 2 are cleared first, so only this frame's result sets them. On checkAttackFrame 1, nearby
     * targets are struck and the sound plays once. Then bit 2 opens a 10-update combo window;
     * without it, the frame advances and the window closes. A return of 2 opens the window without
     * striking.
     */
    public final void performAttack(byte effectId, byte effectParam, byte effectChance)
    {
        if (this.canAnimate())
        {
            this.clearFlagBits(4);
            this.clearFlagBits(2);
            this.turnTowardTarget();
            switch (super.checkAttackFrame())
            {
                case 1:
                {
                    this.attackNearby(effectId, effectParam, effectChance);
                    if (!this.attackSoundPlayed)
                        this.playAttackSound();
                    if (this.hasFlagBit(2))
                    {
                        this.comboWindow = (short)10;
                        break;
                    }
                    this.advanceFrame();
                    this.comboWindow = (short)0;
                    break;
                }
                case 2:
                {
                    this.comboWindow = (short)10;
                    break;
                }
            }
            Actor.playStateEffects((byte)this.getFrameFlag(), this.hasFlagBit(2));
        }
    }

    public final void setQuickSlot(byte row, byte slot, int itemId)
    {
        this.quickSlots[row][slot] = itemId;
    }

    /**
     * Adds the same amount to all three counters, then caps each at 9999.
     */
    public final void addMaterials(int amount)
    {
        this.materials[0] += amount;
        this.materials[1] += amount;
        this.materials[2] += amount;
        this.materials[0] = this.materials[0] > 9999 ? (short)9999 : this.materials[0];
        this.materials[1] = this.materials[1] > 9999 ? (short)9999 : this.materials[1];
        this.materials[2] = this.materials[2] > 9999 ? (short)9999 : this.materials[2];
    }

    /**
     * Forwards to this hero's own Animation instance, selected by state[6].
     */
    public final void bindModule(int slot, int kind, int suitBonus)
    {
        Animation.instances[this.state[6]].bindModule(slot, kind, suitBonus);
    }

    /**
     * Draws the slot's icon centred in bounds (x, y, width, height). A skill slot also gets a
     * black bar from the bottom, sized as remaining cooldown over full cooldown times slot height:
     * 20 of 40 left on a 24-pixel slot darkens 12 pixels. An item slot whose key is gone from the
     * inventory is emptied here.
     */
    public final void drawQuickSlot(Graphics g, byte slot, short[] bounds)
    {
        if (this.quickSlots[this.quickRow][slot] == -1)
            return;
        if (this.quickSlots[this.quickRow][slot] < this.skills.length)
        {
            Game.drawPublicIconFrame(g, this.skills[this.quickSlots[this.quickRow][slot]].getIconId(), (short)(bounds[0] + (bounds[2] >> 1)), (short)(bounds[1] + (bounds[3] >> 1)));
            short cooldown = this.skills[this.quickSlots[this.quickRow][slot]].getField((byte)4);
            if (cooldown > 0)
            {
                // darken the part of the slot that is still cooling down
                short dim = (short)(this.skills[this.quickSlots[this.quickRow][slot]].data[5] * bounds[3] / cooldown);
                g.setColor(0);
                g.fillRect(bounds[0], bounds[1] + bounds[3] - dim, bounds[2], dim);
            }
        }
        else
        {
            Card box = (Card)this.inventory.get(String.valueOf(this.quickSlots[this.quickRow][slot]));
            if (box == null)
                this.quickSlots[this.quickRow][slot] = -1;
            else
                Game.drawPublicIconFrame(g, box.getIconId(), (short)(bounds[0] + (bounds[2] >> 1)), (short)(bounds[1] + (bounds[3] >> 1)));
        }
    }

    /**
     * Messages and buffs are drawn after the body so they appear on top.
     */
    @Override
    public final void draw(Graphics g, int cameraX, int cameraY)
    {
        super.draw(g, cameraX, cameraY);
        this.drawMessages(g, cameraX, cameraY);
        this.drawBuffs(g);
    }

    /**
     * A null card unequips the slot. Only cards whose -268435456 field is 0 can be worn; other
     * cards are logged and ignored. A card with 267386880 field 50 may sit in one slot only, so a
     * second one in a different slot shows a message. Otherwise, the old card's bonuses come off,
     * the new card's go on, and stats, element mask and look are refreshed.
     */
    public final void equipItem(Card card, byte slot)
    {
        if (card == null)
            this.unequip(slot);
        else if (card.getField(-268435456) != 0)
            Log.print("XHero.putOnEquip() -> \u8bd5\u56fe\u88c5\u5907\u4e00\u4ef6\u4e0d\u662f\u88c5\u5907\u7684\u7269\u54c1");
        else if (card.getField(267386880) == 50 && this.findEquipSlot((byte)50) >= (byte)0 && this.findEquipSlot((byte)50) != slot)
            Game.showMessage((byte)1, (byte)22);
        else
        {
            // The old card stays in the inventory; only its bonuses and equipped mark are removed.
            if (this.equipIds[slot] != -1)
            {
                Card old = this.getItemByKey(this.equipIds[slot]);
                old.equipped = false;
                old.removeFrom(this);
            }
            this.equipIds[slot] = card.bits;
            card.applyTo(this);
            this.refreshState();
            this.refreshEquipFlags();
            card.equipped = true;
            this.updateEquipLook();
        }
    }

    /**
     * Per-frame entry point. Unless dying, input is read and cooldowns tick before the base Actor
     * update. If the base update returns true, nothing more runs. States 9, 10 and 11 are then
     * driven by their handlers, and any other state returns false.
     */
    @Override
    public final boolean update()
    {
        boolean moved = false;
        if (this.state[3] != 8)
        {
            this.actionType = -1;
            if (!this.chooseAction())
                return true;
            this.tickCooldowns();
        }
        if (super.update())
            return true;
        switch (this.state[3])
        {
            case 10:
            {
                this.onUseSkill();
                return true;
            }
            case 9:
            {
                this.onDash();
                return true;
            }
            case 11:
            {
                this.onCharge();
                return true;
            }
        }
        return moved;
    }

    /**
     * Returns false, changing nothing, when the counter is already at 9999. Otherwise it adds and
     * caps, so an add that overshoots the cap still returns true.
     */
    public final boolean addMaterial(byte type, short amount)
    {
        if (this.materials[type] >= 9999)
            return false;
        this.materials[type] += amount;
        if (this.materials[type] > 9999)
            this.materials[type] = 9999;
        return true;
    }

    /**
     * Takes count off the first card in enumeration order whose two fields match, dropping it at 0
     * or below. Only one stack is touched even if several cards match.
     */
    public final boolean consumeItem(byte equipType, short targetId, short count)
    {
        Enumeration enumeration = this.inventory.keys();
        while (enumeration.hasMoreElements())
        {
            Card box = (Card)this.inventory.get(enumeration.nextElement());
            if (box.getField(-268435456) == equipType && box.getField(267386880) == targetId)
            {
                box.level -= count;
                if (box.level <= 0)
                    this.inventory.remove(String.valueOf(box.bits));
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves one hit of this hero on target and reports whether it counted. Dying targets are
     * skipped. Class type 60 targets take no damage; they only get frame 1 and fire(false), and
     * only while their state[7] is 0. attackType 0 is a weapon hit with a hit check; 1 always
     * lands.
     */
    @Override
    public final boolean attack(Actor target, byte attackType)
    {
        if (target.state[3] == 8)
            return false;
        if (Game.classTypes[target.state[0]] == 60)
        {
            if (target.state[7] == 0)
            {
                target.setFrame((short)1);
                target.idleTicks = 0;
                target.fire(false);
            }
            return false;
        }
        if (target.absorbsHit(this))
            return true;
        short damage = 0;
        short baseDamage = 0;
        switch (attackType)
        {
            case 0:
            {
                // A target facing the same way as the hero is struck from behind and cannot dodge;
                // nor can targets with flag bits 64, 32 or 16.
                boolean isComboHit = target.state[15] == this.state[15];
                // Hit chance is this hero's stats[10] minus the target's stats[9], held to 30..95,
                // and a percent roll above it misses. For example, 80 − 20 = 60, so 61 or more
                // misses, and 20 − 40 = −20 is raised to 30.
                short dodgeRate = (short)(this.stats[10] - target.stats[9]);
                if (dodgeRate < 30)
                    dodgeRate = 30;
                else if (dodgeRate > 95)
                    dodgeRate = 95;
                if (!target.hasFlagBit(64) && !target.hasFlagBit(32) && !target.hasFlagBit(16) && !isComboHit && GfxUtil.randomPercent() > dodgeRate)
                {
                    Game.effects.addAnimation(Game.effectAnimId, (short)37, target.state[8], (short)(target.state[9] - 30), (short)4);
                    target.setStun((short)3);
                    // A dodging target with state[42] equal to 3 turns and counterattacks with a
                    // random combo step from 0 to 3.
                    if (target.state[42] == 3 && target.state[3] != 5)
                    {
                        target.setDirection(target.directionTo(this));
                        target.comboStep = (byte)GfxUtil.randomShortInRange(0, 3);
                        target.setState((short)5);
                    }
                    return false;
                }
                switch (this.state[3])
                {
                    case 5:
                    case 11:
                    {
                        // In states 5 and 11, damage is stats[4] plus half of comboStep ×
                        // stats[12], minus target stats[5]. With 40, step 2, level 10 and 30, that
                        // is 40 + 10 − 30 = 20. The floor is stats[4] >> 3 plus the step (7 here),
                        // so weak hits still land something.
                        damage = (short)(this.stats[4] + (this.comboStep * this.stats[12] >> 1) - target.stats[5]);
                        baseDamage = (short)((this.stats[4] >> 3) + this.comboStep);
                        break;
                    }
                    case 10:
                    {
                        // In state 10, damage is stats[4] scaled by statMultipliers[2] / 128. A
                        // negative multiplier is used by magnitude and ignores target stats[5]:
                        // with 40 and −192, 7680 >> 7 = 60. In any other state both values stay 0.
                        if (this.statMultipliers[2] < 0)
                        {
                            damage = (short)(-this.stats[4] * this.statMultipliers[2] >> 7);
                            baseDamage = (short)(this.stats[4] >> 3);
                        }
                        else
                        {
                            damage = (short)((this.stats[4] * this.statMultipliers[2] >> 7) - target.stats[5]);
                            baseDamage = (short)(this.stats[4] >> 3);
                        }
                        break;
                    }
                }
                this.addFlag(2);
                // The crit chance is stats[8] percent. A crit scales damage by statMultipliers[3],
                // 256 by default, so 20 becomes 40, and shows text style 27 instead of 17.
                short finalDamage = (short)(damage > baseDamage ? damage : baseDamage);
                if (GfxUtil.randomPercent() < this.stats[8])
                {
                    this.addFlag(4);
                    finalDamage = (short)(finalDamage * this.statMultipliers[3] >> 7);
                    target.fire(true);
                    Game.effects.addText(String.valueOf(finalDamage), (byte)27, target.state[8], (short)(target.state[9] - 30));
                }
                else
                {
                    target.fire(false);
                    Game.effects.addText(String.valueOf(finalDamage), (byte)17, target.state[8], (short)(target.state[9] - 30));
                }
                // Each landed weapon hit grants 10 SP, scaled by statMultipliers[7].
                this.changeSp((short)10);
                target.addHealth((short)(-finalDamage));
                // A target at 0 HP goes to state 8. Otherwise it flinches (state 6) only when its
                // stunTimer is 0, taking its reaction variant from the hero's current frame tag.
                if (target.stats[0] <= 0)
                {
                    target.setState((short)8);
                }
                else if (target.stunTimer == 0)
                {
                    target.facing = (byte)this.getFrameTag();
                    target.setDirection(target.directionTo(this));
                    target.setState((short)6);
                }
                return true;
            }
            case 1:
            {
                // Damage is stats[6] minus target stats[7], floored at stats[6] >> 3, with no
                // dodge and no critical.
                baseDamage = (short)(this.stats[6] - target.stats[7]);
                damage = (short)(this.stats[6] >> 3);
                this.addFlag(2);
                short finalDamage = (short)(baseDamage > damage ? baseDamage : damage);
                target.fire(false);
                Game.effects.addText(String.valueOf(finalDamage), (byte)17, target.state[8], (short)(target.state[9] - 30));
                target.addHealth((short)(-finalDamage));
                if (target.stats[0] <= 0)
                {
                    target.setState((short)8);
                }
                else if (target.stunTimer == 0)
                {
                    target.facing = (byte)this.getFrameTag();
                    target.setState((short)6);
                }
                this.changeSp((short)10);
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the first empty of the four slots; when all are full it logs and returns false.
     */
    public final boolean addPet(Pet pet)
    {
        for (byte i = 0; i < pets.length; i++)
        {
            if (pets[i] == null)
            {
                pets[i] = pet;
                return true;
            }
        }
        Log.print("\u5ba0\u7269\u5217\u8868\u5df2\u6ee1");
        return false;
    }

    /**
     * Only cards with -268435456 field 1 and detail type 0 are usable. An icon name containing
     * "pet" creates a pet whose type is parsed after the first three characters, so "pet2" gives
     * 2; if the pet list is full, the item is kept. Each positive requirement among the first
     * twelve applies: 0 heals, 2 restores energy, others add permanently to that stat. Special
     * values are (buff type, value) pairs, and a negative value removes that buff. One unit is
     * then used.
     */
    public final boolean useItem(Card item)
    {
        String iconName;
        if (item == null || item.getField(-268435456) != (short)1)
            return false;
        if (0 != item.getDetailType())
        {
            Game.showMessage((byte)1, (byte)7);
            return false;
        }
        iconName = item.getIconName();
        if (iconName.indexOf("pet") >= 0)
            if (!this.addPet(Pet.create(this, Byte.parseByte(iconName.substring(3)), item.getIconId())))
            {
                Game.showMessage((byte)1, (byte)1);
                return false;
            }
        for (byte i = 0; i < 12; i++)
        {
            if (item.getRequirements()[i] > (short)0)
            {
                if (i == 0)
                {
                    this.addHealth(item.getRequirements()[i]);
                    this.showMessage((byte)2, "\u751f\u547d+" + item.getRequirements()[i]);
                }
                else if (i == 2)
                {
                    this.addEnergy(item.getRequirements()[i]);
                    this.showMessage((byte)2, "\u9b54\u6e90+" + item.getRequirements()[i]);
                }
                else
                {
                    this.stats[i] += item.getRequirements()[i];
                }
            }
        }
        short[] effects = item.getSpecialValues();
        for (byte i = 0; i < effects.length; i += 2)
            if (effects[i + 1] < (short)0)
                this.removeBuffByType((byte)effects[i], (byte)12, (short)1);
        item.level--;
        if (item.level <= 0)
            this.inventory.remove(String.valueOf(item.bits));
        return true;
    }

    /**
     * Takes count units from the stack stored under item's key. It fails without change if the
     * stack is missing or holds fewer than count.
     */
    public final boolean removeItemStack(Card item, short count)
    {
        if (item == null)
            return false;
        Card current;
        current = (Card)this.inventory.get(String.valueOf(item.bits));
        if (current == null || current.level < count)
            return false;
        current.level -= count;
        if (current.level <= 0)
            this.inventory.remove(String.valueOf(item.bits));
        return true;            
    }

    public final void initInventory()
    {
        this.inventory = new Hashtable();
    }

    /**
     * Builds elementMask from the weapon in slot 0: each value from getUpgradeCosts sets that bit,
     * so {1, 3} gives binary 1010 = 10. No weapon gives 0.
     */
    public final void refreshEquipFlags()
    {
        Card weapon = getEquipped((byte)0);
        if (weapon == null)
        {
            this.elementMask = 0;
            return;
        }
        short[] types = weapon.getUpgradeCosts();
        this.elementMask = 0;
        for (byte i = 0; i < types.length; i++)
            this.elementMask |= 1 << types[i];
    }

    public final void initEquipSlots()
    {
        this.equipIds = new int[7];
        for (byte i = 0; i < this.equipIds.length; i++)
            this.equipIds[i] = -1;
    }

    /**
     * Adds bonuses 0 to 11 from every worn card, then raises any of those twelve stats below 1 to
     * 1. refreshState restores HP and MP afterwards, so this floor never changes the current
     * values.
     */
    public final void applyEquipStats()
    {
        for (byte i = 0; i < 7; i++)
        {
            Card equip = this.getItemByKey(this.equipIds[i]);
            if (equip != null)
                for (byte j = 0; j < 12; j++)
                {
                    this.stats[j] += equip.bonuses[j];
                }
        }
        for (byte i = 0; i < 12; i++)
        {
            if (this.stats[i] <= 0)
                this.stats[i] = 1;
        }
    }

    /**
     * Drops every stackable card (field 1) of detail type 1 from the inventory.
     */
    public final void removeSpecialItems()
    {
        Card box;
        Enumeration e = this.inventory.keys();
        while (e.hasMoreElements())
        {
            box = (Card)this.inventory.get(e.nextElement());
            if (box.getField(-268435456) == (short)1 && (box.getDetailType() == 1))
                this.inventory.remove(String.valueOf(box.bits));
        }
    }

    /**
     * Input path used while flag 16, 32 or 64 is set. It handles row switching and menus as
     * tryUseSkill does, plus quick slots, where a skill fires only if one of its (id, value)
     * effect pairs has id 33. The slot is emptied before using the last unit of an item, since
     * useItem then removes the item from the inventory.
     */
    public final void handleInput()
    {
        if (KeyState.matches(16))
        {
            // The row toggles 0 → 1 → 0, and tryUseSkill returns at once while quickRowSwitching
            // stays set.
            this.quickRow = (byte)(this.quickRow + 1);
            this.quickRow = (byte)(this.quickRow % 2);
            GameMenu.quickRowSwitching = true;
        }
        else if (KeyState.matches(4096))
            GameMenu.open((byte)2, (byte)-1);
        else if (KeyState.matches(8192))
            GameMenu.open((byte)0, (byte)0);
        else
        {
            for (byte i = 0; i < TableHolder.quickSlotKeys.length; i++)
            {
                if (KeyState.matches(TableHolder.quickSlotKeys[i]))
                {
                    if (this.quickSlots[this.quickRow][i] < 0)
                        break;
                    if (this.quickSlots[this.quickRow][i] < this.skills.length)
                    {
                        short effects[] = this.skills[this.quickSlots[this.quickRow][i]].getEffects();
                        if (effects == null || effects.length == 0)
                            break;
                        for (byte j = 0; j < effects.length; j += 2)
                            if (effects[j] == 33)
                            {
                                this.skillResult = (byte)this.skills[this.quickSlots[this.quickRow][i]].useBy(this);
                                if (this.skillResult >= 0)
                                    this.activeSkill = this.skills[this.quickSlots[this.quickRow][i]];
                                break;
                            }
                    }
                    else
                    {
                        Card item = (Card)this.inventory.get(String.valueOf(this.quickSlots[this.quickRow][i]));
                        if (item.level <= 1)
                            this.quickSlots[this.quickRow][i] = -1;
                        this.useItem(item);
                    }
                    break;
                }
            }
        }
    }

    public final void initQuickSlots()
    {
        this.quickSlots = new int[2][6];
        for (byte i = 0; i < 2; i++)
            for (byte j = 0; j < 6; j++)
                this.quickSlots[i][j] = -1;
    }

    /**
     * Returns true when this update's input was taken by the quick bar or a menu, so chooseAction
     * reads no other key. Returns false only when no row, menu or slot key matched, and a pressed
     * empty slot still consumes the input. A skill sets skillResult from useBy and becomes
     * activeSkill when that result is non-negative; an item is used at once.
     */
    public final boolean tryUseSkill()
    {
        // While a row switch is pending, every input is swallowed.
        if (GameMenu.quickRowSwitching)
            return true;
        this.skillResult = (byte)-1;
        if (KeyState.matches(16))
        {
            this.quickRow = (byte)(this.quickRow + 1);
            this.quickRow = (byte)(this.quickRow % 2);
            GameMenu.quickRowSwitching = true;
            return true;
        }
        if (KeyState.matches(4096))
        {
            GameMenu.open((byte)2, (byte)-1);
            return true;
        }
        if (KeyState.matches(8192))
        {
            GameMenu.open((byte)0, (byte)0);
            return true;
        }
        byte slotIdx = (byte)-1;
        for (byte i = 0; i < TableHolder.quickSlotKeys.length; i++)
        {
            if (KeyState.matches(TableHolder.quickSlotKeys[i]))
            {
                slotIdx = i;
                break;
            }
        }
        if (slotIdx < 0)
            return false;
        if (this.quickSlots[this.quickRow][slotIdx] < 0)
            return true;
        if (this.quickSlots[this.quickRow][slotIdx] < this.skills.length)
        {
            this.skillResult = (byte)this.skills[this.quickSlots[this.quickRow][slotIdx]].useBy(this);
            if (this.skillResult >= 0)
                this.activeSkill = this.skills[this.quickSlots[this.quickRow][slotIdx]];
        }
        else
        {
            Card item = (Card)this.inventory.get(String.valueOf(this.quickSlots[this.quickRow][slotIdx]));
            if (item.level <= 1)
                this.quickSlots[this.quickRow][slotIdx] = -1;
            this.useItem(item);
            return true;
        }
        return true;
    }

    /**
     * Rebuilds body modules from the worn cards. Index 4 of an item's itemStats row holds a code
     * split into module slot (tens) and kind (ones), so 32 binds slot 3 to kind 2. The type-50
     * card sets its module, or slot 3 falls back to kind 0 when none is worn. The weapon in slot 0
     * then sets its own module, or module 0 gets kind 0. When the type-50 card itself sits in slot
     * 0, module 0 is reset and the weapon step is skipped.
     */
    public final void updateEquipLook()
    {
        short slot = (short)this.findEquipSlot((byte)50);
        if (slot == 0)
        {
            Card body = this.getEquipped((byte)slot);
            short modelCode = GameDataLoader.itemStats[body.getField(267386880)][4];
            this.bindModule(modelCode / 10, modelCode % 10, 0);
            this.bindModule(0, 0, 0);
            return;
        }
        if (slot > 0)
        {
            Card body = this.getEquipped((byte)slot);
            short modelCode = GameDataLoader.itemStats[body.getField(267386880)][4];
            this.bindModule(modelCode / 10, modelCode % 10, 0);
        }
        else
        {
            this.bindModule(3, 0, 0);
        }
        Card weapon = this.getEquipped((byte)0);
        if (weapon == null)
            this.bindModule(0, 0, 0);
        else
        {
            short modelCode = GameDataLoader.itemStats[weapon.getField(267386880)][4];
            this.bindModule(modelCode / 10, modelCode % 10, 0);
        }
    }

    /**
     * After this, every container is null, so initState must run again before the hero is updated
     * or drawn.
     */
    public final void dispose()
    {
        this.clearBuffs();
        this.buffs = null;
        this.pets = null;
        this.skills = null;
        this.activePet = null;
        this.quickSlots = null;
        this.inventory = null;
    }

    /**
     * Fully restores the hero: HP and MP to their maxima, flags 16, 8 and 4 set, idle state, and
     * state[2] set to 1 on each buff carrying flag 1. A stun of 110 follows, and the shared
     * cycleCount drops by one.
     */
    public final void rest()
    {
        this.setFlag(16);
        this.setFlag(8);
        this.setFlag(4);
        this.stats[0] = this.stats[1];
        this.stats[2] = this.stats[3];
        cycleCount--;
        this.setState((short)0);
        for (byte buffIdx = (byte)(this.buffs.length - 1); buffIdx >= 0; buffIdx--)
        {
            if (this.buffs[buffIdx] != null)
                if (this.buffs[buffIdx].hasFlag((short)1))
                    this.buffs[buffIdx].state[2] = 1;
        }
        this.setStun((short)110);
    }

    // bind -> onInit has built the level-1 hero; a new game gives it the start items, worn, as
    // setupStarterHero does without its levels, bonuses and buffs.
    public final void initNew()
    {
        this.equipStartItems((byte)0);
    }

    // The start items at +plus, added and worn, then full HP and MP.
    private final void equipStartItems(byte plus)
    {
        for (byte i = 0; i < startItemIds.length; i++)
        {
            Card item = ItemFactory.createEntry((short)0, (short)startItemIds[i], plus);
            this.addItem(item, (short)1);
            // equipItem rebuilds stats for each piece, so the HP and MP refill below uses the
            // final maxima.
            this.equipItem(item, i);
        }
        this.stats[0] = this.stats[1];
        this.stats[2] = this.stats[3];
    }

    // Every scene entry, for a new, loaded or carried-over hero. A hero loaded from a slot never
    // ran bind, so its message buffers are made here.
    public final void enterScene()
    {
        this.resetMessages();
        this.visitCount++;
    }

    // The scene's animations are loaded afresh: put the equipment parts back on the hero's.
    public final void onSceneReady()
    {
        this.updateEquipLook();
    }

    /**
     * Allocates every container of a new hero in one go: 12 buff slots, messages, quick and
     * equipment slots set to -1, four pet slots, materials, inventory and multipliers. The skill
     * list comes last, and its type-2 skills are bound to the hero.
     */
    public final void initState()
    {
        this.allocBuffs((byte)12);
        this.resetMessages();
        this.initQuickSlots();
        this.initEquipSlots();
        this.initPets();
        this.initMaterials();
        this.initInventory();
        this.initMultipliers();
        this.loadSkills();
    }

    /**
     * Strikes every eligible actor overlapping the attack box and returns whether any hit landed.
     * Candidates come only from the run of Game.sortedIds that findSortedIndex gives for the box's
     * area[3] and area[1] edges, each padded by two tiles. A target must have flag 8, lack 64 and
     * 128, carry class flag 1 and overlap its body box. chainEffect -1 passes on the hero's buffs,
     * -2 adds nothing, and a positive id is added at effectChance percent unless the target has
     * flag 2048.
     */
    public final boolean attackNearby(byte chainEffect, byte childEffect, byte effectChance)
    {
        boolean hit = false;
        short[] area = this.getAttackBox();
        int count = Game.findSortedIndex((short)(area[3] + (Grid.tileSize << 1)), Game.sortedIds, Game.sortedCount);
        int end = Game.findSortedIndex((short)(area[1] - (Grid.tileSize << 1)), Game.sortedIds, Game.sortedCount);
        while (count < end)
        {
            Actor target = Game.actors[Game.sortedIds[count]];
            if (target != null && !target.hasFlag(64) && !target.hasFlag(128) && target.hasFlag(8) && target.hasClassFlag(1) && GfxUtil.rectsOverlap(area, target.getBodyBox()) && this.attack(target, (byte)0))
            {
                hit = true;
                Actor.shownEnemyId = target.state[1];
                if (chainEffect == -1)
                    this.applyBuffsTo(target);
                else if (chainEffect != -2 && chainEffect > 0 && !target.hasFlag(2048) && GfxUtil.randomPercent() < effectChance)
                    target.addBuff(chainEffect, childEffect, (short)1);
            }
            count++;
        }
        return hit;
    }

    /**
     * Uses the stack stored under key id; returns false when there is none or it cannot be used.
     */
    public final boolean useItemById(int id)
    {
        return this.useItem((Card)this.inventory.get(String.valueOf(id)));
    }

    /**
     * Category 0 cards are unique: each copy gets its own key from nextItemKey, written into the
     * field under mask 65535, so copies sit as separate entries. For example, count 3 stores the
     * prefab plus two copies. Category 1 cards stack under their key, with level as the count.
     * Other categories are not stored but still return true.
     */
    public final boolean addItem(Card prefab, short count)
    {
        switch (prefab.getField(-268435456))
        {
            case 0:
            {
                prefab.setField(65535, this.nextItemKey++);
                this.inventory.put(String.valueOf(prefab.bits), prefab);
                // the prefab itself is the first copy; add the remaining ones
                while (--count > 0)
                {
                    Card box = ItemFactory.copyEntry(prefab);
                    box.setField(65535, this.nextItemKey++);
                    this.inventory.put(String.valueOf(box.bits), box);
                }
                break;
            }
            case 1:
            {
                Card current = (Card)this.inventory.get(String.valueOf(prefab.bits));
                if (current == null)
                {
                    prefab.level = count;
                    this.inventory.put(String.valueOf(prefab.bits), prefab);
                }
                else
                {
                    current.level += count;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Moves one step of stats[14] in direction. On a tile with flags 0, or when state[4] is 100,
     * the step is taken only if no actor collides, but true is returned either way. On a blocked
     * tile, alignPosition tries to move to the tile edge instead. A false return means no
     * movement, which sends onMove to its alternative directions.
     */
    @Override
    public final boolean tryMove(short direction)
    {
        this.probeX = this.state[8];
        this.probeY = this.state[9];
        this.moveToward(direction, this.stats[14]);
        boolean zone = this.state[4] == 100 || Grid.tileFlags(this.probeX, this.probeY) == 0;
        if (zone)
        {
            if (Game.findCollision(this, this.probeX, this.probeY) == null)
                this.setPosition(this.probeX, this.probeY);
            return true;
        }
        if (this.alignPosition(direction))
        {
            this.setPosition(this.probeX, this.probeY);
            return true;
        }
        return false;
    }

    /**
     * Recipe layout: [0] result template, [1..3] material costs, [4] action point cost, then
     * (template, count) pairs from index 5. A 9-entry recipe has (9 − 4) >> 1 = 2 ingredients, at
     * 5/6 and 7/8. Every check runs before anything is spent, so a refused craft costs nothing.
     */
    public final boolean craftItem(short[] recipe)
    {
        Card[] sources;
        if (this.actionPoints < recipe[4])
        {
            Game.showMessage((byte)2, (byte)3);
            return false;
        }
        if (this.materials[0] < recipe[1] || this.materials[1] < recipe[2] || this.materials[2] < recipe[3])
        {
            Game.showMessage((byte)1, (byte)4);
            return false;
        }
        sources = new Card[recipe.length - 4 >> 1];
        for (byte i = 5; i < recipe.length; i += 2)
        {
            sources[i - 5 >> 1] = (Card)this.inventory.get(String.valueOf(ItemFactory.goodsBits(recipe[i])));
            if (sources[i - 5 >> 1] == null || sources[i - 5 >> 1].level < recipe[i + 1])
            {
                Game.showMessage((byte)1, (byte)5);
                return false;
            }
        }
        this.actionPoints -= recipe[4];
        this.materials[0] -= recipe[1];
        this.materials[1] -= recipe[2];
        this.materials[2] -= recipe[3];
        for (byte i = 0; i < sources.length; i++)
        {
            sources[i].level -= recipe[i * 2 + 6];
            if (sources[i].level == 0)
                this.inventory.remove(String.valueOf(sources[i].bits));
        }
        byte rarity;
        // Rarity comes from a percent roll: above 95 gives 6, 86–95 gives 5, 71–85 gives 4, 56–70
        // gives 3, 36–55 gives 2, 11–35 gives 1, and 10 or less gives 0. For example, a roll of 72
        // gives 4.
        byte roll = (byte)GfxUtil.randomPercent();
        if (roll > 95)
            rarity = 6;
        else if (roll > 85)
            rarity = 5;
        else if (roll > 70)
            rarity = 4;
        else if (roll > 55)
            rarity = 3;
        else if (roll > 35)
            rarity = 2;
        else if (roll > 10)
            rarity = 1;
        else
            rarity = 0;
        this.addItem(ItemFactory.createEntry((short)0, recipe[0], rarity), (short)1);
        Game.showMessage((byte)1, (byte)6);
        return true;
    }

    /**
     * Bonus table for stats 17 to 21, as (target stat, weight) pairs with weight over 128 per
     * point. The trailing pair (0, 0) in stage 20 adds nothing.
     */
    public final short[] getStageStats(byte stage)
    {
        switch (stage)
        {
            case 17:
                return new short[] {4, 100, 5, 50};
            case 18:
                return new short[] {6, 100, 3, 1000, 7, 50};
            case 19:
                return new short[] {9, 25, 5, 100};
            case 20:
                return new short[] {7, 50, 1, 1000, 0, 0};
            case 21:
                return new short[] {10, 50, 8, 17};
            default:
                return null;
        }
    }

    /**
     * Previews a change without keeping it. It wears newItem (or nothing) in the slot, snapshots
     * the first twelve stats, puts the old card back and rebuilds, then returns new minus current.
     * If stats[4] is 50 with the new card and 42 with the old, entry 4 reads +8. Equipped marks
     * and the look are left untouched.
     */
    public final short[] swapEquip(Card newItem, byte equipSlot)
    {
        Card old;
        short[] delta;
        old = this.getItemByKey(this.equipIds[equipSlot]);
        if (old != null)
            old.removeFrom(this);
        if (newItem != null)
        {
            newItem.applyTo(this);
            this.equipIds[equipSlot] = newItem.bits;
        }
        else
        {
            this.equipIds[equipSlot] = -1;
        }
        this.refreshState();
        delta = new short[12];
        System.arraycopy(this.stats, 0, delta, 0, delta.length);
        if (newItem != null)
            newItem.removeFrom(this);
        if (old != null)
        {
            old.applyTo(this);
            this.equipIds[equipSlot] = old.bits;
        }
        else
        {
            this.equipIds[equipSlot] = -1;
        }
        this.refreshState();
        for (byte i = 0; i < delta.length; i++)
        {
            delta[i] -= this.stats[i];
        }
        return delta;
    }

    /**
     * Starter build: 60 levels at once, then a quarter of the unspent points goes to each of stats
     * 17, 18, 20 and 21, and stats[22] is cleared. For example, 183 points gives 45 each and the
     * remaining 3 are dropped. Two buffs follow, and the +5 start gear is worn, whose equipItem
     * calls rebuild stats.
     */
    public final void setupStarterHero()
    {
        this.levelUp((short)60);
        this.stats[17] += this.stats[22] >> 2;
        this.stats[18] += this.stats[22] >> 2;
        this.stats[20] += this.stats[22] >> 2;
        this.stats[21] += this.stats[22] >> 2;
        this.stats[22] = 0;
        this.addBuff((byte)20, (byte)12, (short)8);
        this.addBuff((byte)35, (byte)12, (short)8);
        this.equipStartItems((byte)5);
    }

    /**
     * Healing is capped at stats[1]. Damage is scaled by statMultipliers[1] / 128 and floored at
     * 0, and the shift rounds toward minus infinity: −50 with multiplier 100 gives −5000 >> 7 =
     * −40. When autoPotion is on and the hero survives below half, the first held item among
     * templates 0 to 3 is used.
     */
    @Override
    public final void addHealth(short amount)
    {
        if (amount > 0)
        {
            this.stats[0] += amount;
            if (this.stats[0] > this.stats[1])
                this.stats[0] = this.stats[1];
        }
        else
        {
            this.clearFlagBits(64);
            this.stats[0] += amount * this.statMultipliers[1] >> 7;
            if (this.stats[0] < 0)
                this.stats[0] = 0;
            else if (this.autoPotion)
                // below half health: use the first available health item (ids 0-3)
                if (this.stats[0] < this.stats[1] >> 1)
                    for (byte i = 0; i < 4; i++)
                        if (this.useItemById(ItemFactory.goodsBits((short)i)))
                            break;
        }
    }

    /**
     * Moves one unspent point from stats[22] into statIdx and rebuilds; does nothing when no
     * points are left.
     */
    public final boolean spendPoint(byte statIdx)
    {
        if (this.stats[22] > 0)
        {
            this.stats[statIdx]++;
            this.stats[22]--;
            this.refreshState();
            return true;
        }
        return false;
    }

    /**
     * Resets the base factors. Index 2 is not written here and keeps its last value. Experience
     * becomes 256 (×2) when GameConfig.flags[3] is set, and critical damage is ×2.
     */
    public final void initMultipliers()
    {
        if (this.statMultipliers == null)
            this.statMultipliers = new short[8];
        this.statMultipliers[0] = 128;
        this.statMultipliers[1] = 128;
        this.statMultipliers[4] = (short)(GameConfig.flags[3] ? 256 : 128);
        this.statMultipliers[3] = 256;
        this.statMultipliers[5] = 128;
        this.statMultipliers[6] = 128;
        this.statMultipliers[7] = 128;
    }

    /**
     * If this pet is out, it is deactivated first and its skills are released; then vanish runs
     * and the slot is freed.
     */
    public final void removePet(byte slotIdx)
    {
        if (this.pets[slotIdx] == this.activePet)
        {
            this.activePet.releaseSkills();
            this.activePet = null;
            this.activePetIndex = (byte)-1;
        }
        if (this.pets[slotIdx] != null)
        {
            this.pets[slotIdx].vanish();
            this.pets[slotIdx] = null;
        }
    }

    /**
     * Follows the addHealth pattern for stats[2] capped by stats[3], except that losses are not
     * scaled. The auto-use of templates 4 to 7 also runs after the value hits 0.
     */
    @Override
    public final void addEnergy(short amount)
    {
        if (amount > 0)
        {
            this.stats[2] += amount;
            if (this.stats[2] > this.stats[3])
                this.stats[2] = this.stats[3];
        }
        else
        {
            this.stats[2] += amount;
            if (this.stats[2] < 0)
                this.stats[2] = 0;
            if (this.autoPotion)
                // below half energy: use the first available energy item (ids 4-7)
                if (this.stats[2] < this.stats[3] >> 1)
                    for (byte i = 4; i < 8; i++)
                        if (this.useItemById(ItemFactory.goodsBits((short)i)))
                            break;
        }
    }

    /**
     * Entries from ItemFactory.createSkills(0) may be null; only type-2 skills are bound to the
     * hero here.
     */
    public final void loadSkills()
    {
        this.skills = ItemFactory.createSkills((short)0);
        for (byte i = 0; i < this.skills.length; i++)
            if (this.skills[i] != null && this.skills[i].getType() == 2)
                this.skills[i].bindTo((Actor)this);
    }

    /**
     * petIndex -1 hides the current pet. Any other index must lie within pets; a null slot also
     * hides the pet but still records the index.
     */
    public final void setActivePetIndex(byte petIndex)
    {
        if (petIndex == -1)
        {
            this.setActivePet((Pet)null);
            this.activePetIndex = (byte)-1;
            return;
        }
        this.setActivePet(this.pets[petIndex]);
        this.activePetIndex = petIndex;
    }

    /**
     * Every state change re-arms the swing sound.
     */
    @Override
    public final void setState(short newState)
    {
        super.setState(newState);
        this.attackSoundPlayed = false;
    }
    
    /**
     * equipType is a slot index from 0 to 6; returns null when no card has the stored key.
     */
    public final Card getEquipped(byte equipType)
    {
        return (Card)this.inventory.get(String.valueOf(this.equipIds[equipType]));
    }

    /**
     * Move speed stats[14] is the cell type of the first frame in heroActions[1], the walking row.
     * refreshState calls this after the curve copy so the value survives.
     */
    @Override
    public final void onRefreshed()
    {
        super.stats[14] = Animation.instances[super.state[6]].getCellType(TableHolder.heroActions[1][0]);
    }
    
    /**
     * The slot is cleared before removeFrom, then stats, element mask and look are rebuilt; an
     * empty slot does nothing.
     */
    public final void unequip(byte equipType)
    {
        if (this.equipIds[equipType] == -1)
            return;
        Card old = (Card)this.inventory.get(String.valueOf(this.equipIds[equipType]));
        old.equipped = false;
        this.equipIds[equipType] = -1;
        old.removeFrom(this);
        this.refreshState();
        this.refreshEquipFlags();
        this.updateEquipLook();
    }

    /**
     * Returns the first slot whose card has that 267386880 field value, or -1 if none does.
     */
    public final byte findEquipSlot(byte equipType)
    {
        for (byte i = 0; i < this.equipIds.length; i++)
        {
            Card equip = this.getEquipped(i);
            if (equip != null && equip.getField(267386880) == equipType)
                return i;
        }
        return (byte)-1;
    }

    /**
     * Returns the stack count of a stackable template, or 0 when absent.
     */
    public final short getItemQuantity(byte templateId)
    {
        Card current = (Card)this.inventory.get(String.valueOf(ItemFactory.goodsBits((short)templateId)));
        return current == null ? (short)0 : current.level;
    }

    /**
     * No gain while dying or at level 99. Gain is scaled by statMultipliers[4] >> 7, a whole
     * factor, so 192 counts as 1. The pool stats[15] is read as unsigned 16-bit, and each
     * stats[11] points buy one level; stats[11] is re-read after every levelUp. With 250 points
     * and a cost that stays 100, the hero gains two levels and keeps 50. Sound and effect play
     * only after at least one level.
     */
    public final void gainExperience(short amount)
    {
        if (this.state[3] == 8 || this.stats[12] >= 99)
            return;
        this.stats[15] += (short)(amount * (this.statMultipliers[4] >> 7));
        int remaining = this.stats[15] & '\uffff';
        if (remaining < this.stats[11])
            return;
        while (remaining >= this.stats[11])
        {
            remaining -= this.stats[11];
            this.levelUp((short)1);
        }
        this.stats[15] = (short)remaining;
        SoundManager.playSfx((byte)9);
        Game.effects.addAnimation(Game.effectAnimId, (short)8, this.state[8], this.state[9], (short)4);
    }

    public final Card getItemByKey(int bits)
    {
        return (Card)this.inventory.get(String.valueOf(bits));
    }

    /**
     * Adds n to level stats[12] and to each of stats 17 to 21, grants 3n unspent points, rebuilds,
     * and refills HP and MP. Message 17 shows only in game state 3, and message 24 when exactly 99
     * is reached.
     */
    public final void levelUp(short n)
    {
        if (this.stats[12] >= 99)
            return;
        this.stats[12] += n;
        for (byte i = 17; i <= 21; i++)
        {
            this.stats[i] += n;
        }
        this.stats[22] += 3 * n;
        this.refreshState();
        this.stats[0] = this.stats[1];
        this.stats[2] = this.stats[3];
        if (Game.gameState == 3)
            Game.showMessage((byte)0, (byte)17);
        Achievements.checkAchievement((byte)41);
        if (this.stats[12] == 99)
            Game.showMessage((byte)1, (byte)24);
    }

    /**
     * The frame comes from heroActions[state], four entries per stage, one per facing. The stage
     * is the combo step, charge phase, hurt variant or skill result, depending on the state.
     * Attack step 2 facing 3 uses entry (2 << 2) + 3 = 11.
     */
    @Override
    public final void onStateChanged()
    {
        byte stage = (byte)0;
        switch (super.state[3])
        {
            case 5: stage = super.comboStep; break;
            case 11: stage = this.chargeStep; break;
            case 6: stage = super.facing; break;
            case 10: stage = this.skillResult; break;
        }
        super.setFrame(TableHolder.heroActions[super.state[3]][(stage << 2) + super.state[15]]);
    }
    
    /**
     * Achievement checks 32 and 33 run on every change.
     */
    public final void addActionPoints(int amount)
    {
        this.actionPoints += amount;
        Achievements.checkAchievement((byte)32);
        Achievements.checkAchievement((byte)33);
    }

    /**
     * Gains are scaled by statMultipliers[7] / 128 and capped at stats[24]; losses apply unscaled
     * and stop at 0.
     */
    public final void changeSp(short sp)
    {
        if (sp > 0)
        {
            this.stats[23] += sp * this.statMultipliers[7] >> 7;
            if (this.stats[23] > this.stats[24])
                this.stats[23] = this.stats[24];
        }
        else
        {
            this.stats[23] += sp;
            if (this.stats[23] < 0)
                this.stats[23] = 0;
        }
    }
}
