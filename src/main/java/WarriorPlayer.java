/**
 * State callbacks for a melee BattleUnit that targets Game.hero. Idle counts down waitTimer, then
 * picks a combo row with rollOutcome and enters state 5 once the hero is in sight. During the
 * attack, a landed strike or check result 2 opens a 10-tick comboWindow; once stationary, the unit
 * returns to state 0 with a 30-tick wait. onStateChanged selects the animation column from
 * TableHolder.unitActions.
 */
public final class WarriorPlayer extends BattleUnit {
    @Override
    public final void onIdle() {
        if(this.waitTimer > 0) {
            --this.waitTimer;
            return;
        }

        if(this.isInSight(Game.hero)) {
            this.comboStep = this.rollOutcome();
            this.setState(((short)5));
        }
    }

    @Override
    public final void onMove() {
    }

    @Override
    public final void onAttack() {
        this.setStun(((short)1));
        if(this.canAnimate()) {
            this.prepareAction();
            switch(this.checkAttackFrame()) {
                case 1: {
                    if(this.strikeHero()) {
                        this.comboWindow = 10;
                        break;
                    }
                    this.advanceFrame();
                    this.comboWindow = 0;
                    break;
                }
                case 2: {
                    this.comboWindow = 10;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        Actor.playStateEffects((byte)this.getFrameFlag(), this.hasFlagBit(2));
        if(this.idleTicks > 0 && this.isStationary()) {
            this.waitTimer = 30;
            this.setState(((short)0));
        }
    }

    @Override
    public final void onHurt() {
        // Folds facings above 3 back by 3; for example, 5 becomes 2.
        if(this.facing > 3) {
            this.facing -= 3;
        }

        this.setStun(((short)1));
        this.turnToward(false);
        if(this.idleTicks > 0 && this.isStationary()) {
            // Integer arithmetic: with stats[0] = 40 and stats[1] = 100 this gives 5 - 200/100 =
            // 3. A zero stats[1] throws ArithmeticException.
            ScriptRunner.questVarValues[58] = ((short)(((byte)(5 - 5 * this.stats[0] / this.stats[1]))));
            if(this.isInAttackRange(Game.hero)) {
                this.comboStep = this.rollOutcome();
                this.setState(((short)5));
            }
            else {
                this.setState(((short)0));
                this.facing = ((byte)0);
            }
        }
    }

    @Override
    public final boolean update() {
        this.setFlag(2048);
        return super.update();
    }

    @Override
    public final void onStateChanged() {
        this.state[15] = 3;
        byte row = 0;
        switch(this.state[3]) {
            case 5: {
                row = this.comboStep;
                break;
            }
            case 6: {
                row = this.facing;
                break;
            }
            default: {
                break;
            }
        }

        // The row chooses a block of four columns and +3 picks the last one; for example, row 2
        // gives column 11. The row is comboStep in state 5, facing in state 6, and 0 otherwise.
        this.setFrame(TableHolder.unitActions[this.state[3]][(row << 2) + 3]);
    }
}
