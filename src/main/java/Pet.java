/*
 * Models a companion actor bound to a hero, either built fresh with random skills or restored from
 * a stream. update runs each tick: it drains loyalty on a timer, then dispatches on state[3] to
 * idle, move, attack or follow handlers. These handlers steer through setState and setDirection.
 * Position lives in state[8] and state[9] and facing in state[15]. In stats, index 12 is the
 * level, 16 accumulated experience against the threshold at 11, 19 loyalty, and 13 the row used
 * for curves, skills and texts. write and read mirror each other's byte layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class Pet extends Actor {
    private Hero host = null;
    public Actor target = null;
    public Skill[] skills = null;

    /**
     * Attempts three learns, each reading the skill id at offset 3 + pick*2 of the monster stats
     * row for stats[13]; learnSkill rejects ids already held, so a repeated pick leaves a slot
     * empty.
     */
    private void initSkills() {
        this.skills = new Skill[3];
        for (byte i = 0; i < 3; i++) {
            short pick = GfxUtil.randomShortInRange(0, 5);
            this.learnSkill((byte) GameDataLoader.monsterStats[this.stats[13]][3 + pick * 2]);
        }
    }

    // Walks back toward the owner, trying both side directions when blocked
    private void updateFollow() {
        short dx;
        short dy;
        if (this.state[15] != this.directionTo(this.host)) {
            this.setDirection(this.directionTo(this.host));
        }
        if (!this.tryMove(this.state[15])) {
            dx = (short) this.getDirectionIndexA();
            dy = (short) this.getDirectionIndexB();
            short costA = (short) this.probeDirection(this.state[15], dx);
            short costB = (short) this.probeDirection(this.state[15], dy);
            // When both side probes return 127 the pet is treated as boxed in and is placed
            // directly on the host's position.
            if (costA == 127 && costB == 127) {
                this.setPosition(this.host.state[8], this.host.state[9]);
            } else if (costA < costB) {
                // The cheaper side is used only if isTargetOffset accepts it relative to the host;
                // otherwise the pet also snaps onto the host.
                if (this.isTargetOffset(this.host, dx)) {
                    this.tryMove(dx);
                } else {
                    this.setPosition(this.host.state[8], this.host.state[9]);
                }
            } else if (this.isTargetOffset(this.host, dy)) {
                this.tryMove(dy);
            } else {
                this.setPosition(this.host.state[8], this.host.state[9]);
            }
        }
        // Distances are squared, so 100 means within 10 units; once that close, following ends and
        // the pet starts wandering in state 1.
        if (!this.isFarther((short) 100)) {
            this.setState((short) 1);
            this.setDirection((short) this.getDirectionIndexB());
        }
    }

    /**
     * Builds a level-1 pet with loyalty 100. Type 10 maps to row 14 and any other type to type +
     * 2, e.g. type 3 gives 5. computeCurve's result is copied over the leading stats entries so
     * derived values match level and row.
     */
    public static final Pet create(Hero hero, byte type, short index) {
        Pet pet = new Pet();
        pet.state = new short[16];
        pet.state[6] = TableHolder.petAnimIds[type];
        pet.state[5] = -1;
        pet.stats = new short[20];
        pet.stats[14] = hero.stats[14];
        pet.stats[12] = 1;
        pet.stats[15] = index;
        pet.stats[13] = (type == (byte) 10) ? (short) 14 : (short) (type + 2);
        pet.stats[19] = 100;
        pet.stats[18] = 0;
        short[] cx = pet.computeCurve(pet.stats[12], pet.stats[13]);
        System.arraycopy(cx, 0, pet.stats, 0, cx.length);
        pet.host = hero;
        pet.initSkills();
        return pet;
    }

    /**
     * A leading byte of -1 yields null. Any other byte is followed by state, stats and a
     * byte-sized skill count, in the order write emits them.
     */
    public static final Pet read(DataInputStream dis, Hero hero) throws Exception {
        Pet pet = null;
        if (dis.readByte() == -1) {
            return pet;
        }
        pet = new Pet();
        pet.host = hero;
        pet.state = GfxUtil.readShortArray(dis);
        pet.stats = GfxUtil.readShortArray(dis);
        byte size = dis.readByte();
        pet.skills = new Skill[size];
        for (int i = 0; i < size; i++) {
            pet.skills[i] = ItemFactory.readSkill(dis);
        }
        return pet;
    }

    /**
     * A null pet is written as the single byte -1. The skill count goes out as one byte, so only
     * the low 8 bits of the array length are kept.
     */
    public static final void write(Pet pet, DataOutputStream dos) throws Exception {
        if (pet == null) {
            dos.writeByte(-1);
            return;
        }
        dos.writeByte(1);
        GfxUtil.writeShortArray(dos, pet.state);
        GfxUtil.writeShortArray(dos, pet.stats);
        dos.writeByte(pet.skills.length);
        for (byte i = (byte) 0; i < pet.skills.length; i = (byte) (i + 1)) {
            ItemFactory.writeSkill(pet.skills[i], dos);
        }
    }

    /**
     * Compares squared distance to the host without a square root; 1600 corresponds to 40 units,
     * e.g. dx 30 and dy 30 give 1800, which exceeds 1600.
     */
    private boolean isFarther(short dist) {
        short dx = (short) (this.host.state[8] - this.state[8]);
        short dy = (short) (this.host.state[9] - this.state[9]);
        return Math.abs((dx * dx) + (dy * dy)) > dist;
    }

    /**
     * The same squared-distance test, but strict less-than, so exactly dist counts as not near.
     */
    private boolean isNear(short dist) {
        short dx = (short) (this.host.state[8] - this.state[8]);
        short dy = (short) (this.host.state[9] - this.state[9]);
        return Math.abs((dx * dx) + (dy * dy)) < dist;
    }

    @Override
    public final void onIdle() {
        // Any of flag bits 16, 32 or 64 suppresses all idle behaviour.
        if (!this.hasFlagBit(16) && !this.hasFlagBit(32) && !this.hasFlagBit(64)) {
            byte roll;
            if (this.isFarther((short) 1600)) {
                this.setState((short) 9);
            }
            // After 15 idle ticks a roll above 30 starts walking, and the roll's low bit picks one
            // of the two side directions.
            if (this.idleTicks >= 15) {
                roll = GfxUtil.randomPercent();
                if (roll > (byte) 30) {
                    if ((roll & 1) != 0) {
                        this.setDirection((short) this.getDirectionIndexA());
                    } else {
                        this.setDirection((short) this.getDirectionIndexB());
                    }
                    this.setState((short) 1);
                }
            }
        }
    }

    @Override
    public final void onMove() {
        // After a successful step the checks run in priority order. Beyond 40 units the pet
        // switches to follow. Within 10 units it turns away from the host. Otherwise a roll above
        // 85 stops it, and 81 to 85 turns it sideways by the roll's parity. A blocked step turns
        // it toward direction A.
        if (this.tryMove(this.state[15])) {
            byte roll = GfxUtil.randomPercent();
            if (this.isFarther((short) 1600)) {
                this.setState((short) 9);
            } else if (this.isNear((short) 100)) {
                this.setDirection((short) Actor.reverseDirection(this.directionTo(this.host)));
            } else if (roll > (byte) 85) {
                this.setState((short) 0);
            } else if (roll > (byte) 80) {
                if ((roll & 1) == 1) {
                    this.setDirection((short) this.getDirectionIndexB());
                } else {
                    this.setDirection((short) this.getDirectionIndexA());
                }
            }
        } else {
            this.setDirection((short) this.getDirectionIndexA());
        }
    }

    @Override
    public final void onAttack() {
        // Without flag 128 the target no longer counts as attackable and the pet returns to idle.
        if (this.target.hasFlag(128)) {
            if (this.idleTicks == 0 || this.isStationary()) {
                this.setDirection(this.directionTo(this.target));
            }
            if (this.canAnimate()) {
                this.prepareAction();
                // Result 1 sets comboWindow to 10 only if the attack box overlaps the target;
                // otherwise it advances a frame and clears the window. Result 2 sets the window
                // unconditionally.
                switch (this.checkAttackFrame()) {
                    case 1:
                        if (this.isTargetInRange()) {
                            this.comboWindow = 10;
                        } else {
                            this.advanceFrame();
                            this.comboWindow = 0;
                        }
                        break;
                    case 2:
                        this.comboWindow = 10;
                        break;
                    default:
                        break;
                }
            }
            Actor.playStateEffects((byte) this.getFrameFlag(), this.hasFlagBit(2));
            // Once stationary, a reachable target advances comboStep through 0, 1, 2 and back to 0
            // (2 becomes 0). onStateChanged then selects the next attack row. An unreachable
            // target drops the pet back to idle.
            if (this.isStationary()) {
                if (this.isFarther((short) 1600)) {
                    this.setState((short) 9);
                } else if (this.canReachTarget()) {
                    byte b = (byte) (this.comboStep + 1);
                    this.comboStep = b;
                    this.comboStep = (byte) (b % 3);
                    this.setDirection(this.directionTo(this.target));
                    this.onStateChanged();
                } else {
                    this.setState((short) 0);
                }
            }
        } else {
            this.setState((short) 0);
        }
    }

    @Override
    public final void draw(Graphics g, int x, int y) {
        // Drawing happens only while Game.gameState is 3, with the first monsterTexts entry for
        // stats[13] drawn 30 pixels above the given point.
        if (Game.gameState == 3) {
            super.draw(g, x, y);
            TextUtil.drawString(g, GameDataLoader.monsterTexts[this.stats[13]][0], x, y - 30, 33, 0);
        }
    }

    @Override
    public final boolean update() {
        // every 1000 ticks the pet loses one point of loyalty
        if (this.timer-- <= 0) {
            // The timer is post-decremented, so it fires when it held 0 or less and then resets.
            // When loyalty reaches 0, the host's active pet index is set to -1.
            this.timer = (short) 1000;
            this.stats[19]--;
            if (this.stats[19] <= (short) 0) {
                this.host.setActivePetIndex((byte) -1);
            }
        }
        this.idleTicks++;
        // States other than 0, 1, 5 and 9 do nothing here, and update always returns false.
        switch (this.state[3]) {
            case (byte) 0:
                onIdle();
                break;
            case (byte) 1:
                onMove();
                break;
            case (byte) 5:
                onAttack();
                break;
            case (byte) 9:
                updateFollow();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only skills whose type is 2 are bound to the host, after which the host refreshes its state;
     * releaseSkills detaches exactly the same set.
     */
    public final void applySkills() {
        for (byte i = (byte) 0; i < this.skills.length; i = (byte) (i + 1)) {
            if (this.skills[i] != null && this.skills[i].getType() == (byte) 2) {
                this.skills[i].bindTo((Actor) this.host);
            }
        }
        this.host.refreshState();
    }

    /**
     * Slots are scanned in order: the first empty slot takes the new skill, and a slot whose
     * data[1] already equals skillId rejects it. Negative ids and three filled slots return false.
     */
    public final boolean learnSkill(byte skillId) {
        if (skillId >= (byte) 0) {
            for (byte slot = (byte) 0; slot < 3; slot = (byte) (slot + 1)) {
                if (this.skills[slot] == null) {
                    this.skills[slot] = ItemFactory.createSkill((short) skillId);
                    System.out.println(new StringBuffer().append("你的宠物学会了技能").append(this.skills[slot].getName()).toString());
                    return true;
                } else if (this.skills[slot].data[1] == skillId) {
                    Log.print("PET->learnSkill() 已经学会的技能");
                    return false;
                }
            }
        }
        return false;
    }

    public final void releaseSkills() {
        for (byte i = (byte) 0; i < this.skills.length; i = (byte) (i + 1)) {
            if (this.skills[i] != null && this.skills[i].getType() == (byte) 2) {
                this.skills[i].detachFrom(this.host);
            }
        }
    }

    public final boolean isTargetInRange() {
        return GfxUtil.rectsOverlap(this.getAttackBox(), this.target.getBodyBox());
    }

    public final boolean canReachTarget() {
        return GfxUtil.isInFanRange(Actor.directionToSpriteFlag(this.state[15]), this.state[8], this.state[9], 270, 30, this.target.state[8], this.target.state[9]);
    }

    /**
     * Experience is ignored while the pet is more than 5 levels above its host. Otherwise surplus
     * carries across level-ups, e.g. 90 plus 50 against threshold 60 subtracts 60 and levels up.
     * The loop then rechecks against the threshold that levelUp recomputed.
     */
    public final void addExperience(short amount) {
        if (this.stats[12] > this.host.stats[12] + 5) {
            return;
        }
        this.stats[16] += amount;
        if (this.stats[16] >= this.stats[11]) {
            while (this.stats[16] >= this.stats[11]) {
                this.stats[16] -= this.stats[11];
                levelUp((short) 1);
            }
        }
    }

    /**
     * The result is clamped to 0 through 100, e.g. 95 plus 10 becomes 100.
     */
    public final void addLoyalty(short amount) {
        this.stats[19] += amount;
        this.stats[19] = this.stats[19] < 0 ? (short) 0 : this.stats[19] > 100 ? (short) 100 : this.stats[19];
    }

    @Override
    public final void onStateChanged() {
        // The frame index is direction + row*4, with row taken from comboStep in state 5, facing
        // in state 6, and 0 otherwise; e.g. direction 2 with comboStep 1 gives index 6.
        byte frameRow = 0;
        switch (this.state[3]) {
            case (byte) 5:
                frameRow = this.comboStep;
                break;
            case (byte) 6:
                frameRow = this.facing;
                break;
            default:
                break;
        }
        this.setFrame(TableHolder.unitActions[this.state[3]][this.state[15] + (frameRow << 2)]);
    }

    /**
     * The bonus is added once per call regardless of levels, e.g. loyalty 100 gives (100 >> 4) + 1
     * = 7. Stats are then recomputed for the new level.
     */
    public final void levelUp(short levels) {
        this.stats[12] += levels;
        short bonus = (short) ((this.stats[19] >> 4) + 1);
        this.stats[18] += bonus;
        short[] cx = computeCurve(this.stats[12], this.stats[13]);
        System.arraycopy(cx, 0, this.stats, 0, cx.length);
    }
}
