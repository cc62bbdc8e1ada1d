/*
 * Runs an enemy unit as a state machine. update ticks buffs, lets Actor handle the common states,
 * and handles state 9 (choose an action) and state 10 (chase) here; the on* hooks cover idle,
 * move, attack, hurt and dying. onInit builds the stats from a type in state[33] and a level from
 * state[34] plus difficulty. state[43] is a right shift that scales down damage and shield loss.
 * When state[5] is above -1, vanish only marks flag 64 on its first call and retires the unit on
 * the next call.
 */
import javax.microedition.lcdui.Graphics;

public class BattleUnit extends Actor {

    @Override
    public final void onInit() {
      // The type goes in stats[13] and the level in stats[12]. computeCurve's result then
      // overwrites the start of stats, so these two survive only if they lie past the curve's
      // length.
      this.stats = new short[20];
      this.stats[13] = this.state[33];
      this.stats[12] = this.state[34];
      this.stats[12] += Game.getDifficulty();
      short[] curve = computeCurve(this.stats[12], this.stats[13]);
      System.arraycopy(curve, 0, this.stats, 0, curve.length);
      // A maximum health of Short.MAX_VALUE raises the shift by one, which halves later damage and
      // shield loss.
      if (this.stats[1] == Short.MAX_VALUE) {
         this.state[43]++;
      }

      this.stats[0] = this.stats[1];
      shield = this.stats[1];
      this.onRefreshed();
     
      this.allocBuffs((byte)12);
      // Buff ids from state[31] and state[32] are added only when they lie in 0 to 12.
      if (this.state[31] >= 0 && this.state[31] <= 12) {
         this.addBuff((byte)this.state[31], (byte)this.state[44], (short)8);
      }

      if (this.state[32] >= 0 && this.state[32] <= 12) {
         this.addBuff((byte)this.state[32], (byte)this.state[44], (short)8);
      }

      this.setElementsFromClass();
   }

   @Override
   public void onIdle() {
      if (!this.hasFlagBit(16) && !this.hasFlagBit(32) && !this.hasFlagBit(64)) {
         // Acts only with flag bits 16, 32 and 64 all clear and once idleTicks has reached 10.
         if (idleTicks >= 10) {
            byte roll = GfxUtil.randomPercent();
            switch(this.state[42]) {
            // Behaviour 0 never checks for the hero here; a roll above 80 walks it back toward
            // home.
            case 0:
               if (roll > 80) {
                  this.setDirection(this.directionToPoint(this.homeX, homeY));
                  this.setState((short)1);
               }
               break;
            default:
               if (this.isInSight(Game.hero)) {
                  this.setState((short)9);
               } else if (roll > 60) {
                  short direction;
                  // With more than 2 free steps toward home, the unit goes that way. Otherwise it
                  // takes the side with more free steps, with ties going to side B, and turns back
                  // when both sides have fewer than 2.
                  if (probeSteps(direction = directionToPoint(this.homeX, homeY)) > 2) {
                     this.setDirection(direction);
                     this.setState((short)1);
                  } else {
                     this.setDirection(direction);
                     short directionA = (short)this.getDirectionIndexA();
                     short directionB = (short)this.getDirectionIndexB();
                     byte stepsA = probeSteps(directionA);
                     byte stepsB = probeSteps(directionB);
                     if ((stepsA < 2) && (stepsB < 2)) {
                        this.setDirection((short)this.getReverseDirection());
                     } else if (stepsA > stepsB) {
                        this.setDirection(directionA);
                     } else {
                        this.setDirection(directionB);
                     }

                     this.setState((short)1);
                  }
               } else {
                  // Halving delays the next decision: 12 becomes 6 and must climb back to 10.
                  idleTicks >>= 1;
               }
            }
         }
      }
   }
	
	
	@Override
	public void onMove() {
   if (!this.tryMove(this.state[15])) {
      this.setState((short)0);
   }

   switch(this.state[42]) {
   case 0:
      break;
   default:
      if (this.isInSight(Game.hero)) {
         this.setState((short)9);
      }
   }

   // Once stationary, a roll above 35 idles; otherwise an even roll picks side A and an odd roll
   // picks side B.
   if (this.isStationary()) {
      byte roll;
      if ((roll = GfxUtil.randomPercent()) > 35) {
         this.setState((short)0);
      } else {
         this.setDirection((roll & 1) == 0 ? (short)this.getDirectionIndexA() : (short)this.getDirectionIndexB());
      }

   }
}
	
    @Override
    public void onAttack() {
        if (this.canAnimate()) {
            this.clearFlagBits(4);
            this.clearFlagBits(2);
            this.turnTowardTarget();
            // Case 1 falls through to default. A landed strike opens a 10-tick combo window, and a
            // miss advances the frame and closes it. Case 2 opens the window without striking.
            switch(this.checkAttackFrame()) {
            case 1:
                if (this.strikeHero()) {
                    comboWindow = 10;
                } else {
                    this.advanceFrame();
                    comboWindow = 0;
                }
            default:
                break;
            case 2:
                comboWindow = 10;
            }
        }

        Actor.playStateEffects((byte)this.getFrameFlag(), this.hasFlagBit(2));
        if (this.isStationary()) {
            this.setDirection(this.directionTo(this.getHero()));
            // Only behaviour 3 chains attacks. Each chained step bumps comboStep and reselects the
            // frame. At step 3, or once the window is closed, the unit returns to state 9.
            if (this.state[42] == 3 && this.isInSight(Game.hero)) {
                if (comboWindow <= 0 || comboStep >= 3) {
                    this.setState((short)9);
                    return;
                }
                ++comboStep;
                this.onStateChanged();
            } else {
                this.setState((short)0);
            }

        }
    }

    @Override
    public void onHurt() {
      // Values above 3 lose 3 (5 becomes 2), which moves the state 6 frame column in
      // onStateChanged back by 12.
      if (facing > 3) {
         facing -= 3;
      }

      this.turnToward(false);
      if (idleTicks > 0 && this.isStationary()) {
         if (!this.hasFlagBit(16) && !this.hasFlagBit(32) && !this.hasFlagBit(64)) {
            this.setState((short)9);
         } else {
            this.setState((short)0);
         }

      }
   }

    @Override
    public final void updateDying() {
      // At tick 0 buffs are cleared, and at tick 8 effect 57 spawns at the unit's position.
      // Rewards follow once isStationary reports true after tick 0.
      if (idleTicks == 0) {
         this.clearBuffs();
      } else if (idleTicks == 8) {
         Game.effects.addAnimation(Game.effectAnimId, (short)57, this.state[8], this.state[9], (short)4);
      }

      if (idleTicks > 0 && this.isStationary()) {
         this.giveKillRewards();
         this.vanish();
      }
   }

    @Override
    public final void vanish() {
      if ((this.state[5] > -1 & !this.hasFlag(64))) {
         this.clearFlag(16);
         this.setFlag(64);
      } else {
         // On retirement, a positive state[18] becomes a wait of state[18] times 8, and the kill
         // is counted against the unit type held in stats[13].
         if (this.state[18] > 0) {
            waitTimer = (short)(this.state[18] << 3);
         }

         this.clearFlag(16);
         this.clearFlag(64);
         this.clearFlag(8);
         this.setFlag(128);
         Game.hero.killCounts[this.stats[13]]++;
         Achievements.addProgress((byte)1, 1);
      }
   }
	
	
    public final Actor getHero() {
        return Game.hero;
    }

    public final void giveKillRewards() {
      // A hero above the unit's level loses an eighth of the experience per level of gap. For
      // example, 40 experience at a gap of 3 gives 40 - 15 = 25, and a gap of 8 or more gives
      // nothing.
      short levelGap; if ((levelGap = (short)(Game.hero.stats[12] - this.stats[12])) > 0) {
         short reducedExp;
         if ((reducedExp = (short)(this.stats[11] - ((levelGap * this.stats[11]) >> 3))) > 0) {
            Game.hero.gainExperience(reducedExp);
         }
      } else {
         Game.hero.gainExperience(this.stats[11]);
      }

      if (Game.hero.activePetIndex >= 0) {
         // The active pet gets an eighth of the experience plus one, for example 6 for 40.
         Game.hero.activePet.addExperience((short)((this.stats[11] >> 3) + 1));
      }

      // A notice appears only when addMaterial returns true.
      if (this.state[40] > 0 && Game.hero.addMaterial((byte)0, this.state[40])) {
         Game.addNotice(String.valueOf(this.state[40]), (byte)1);
      }

      if (this.state[39] > 0 && Game.hero.addMaterial((byte)1, this.state[39])) {
         Game.addNotice(String.valueOf(this.state[39]), (byte)2);
      }

      if (this.state[41] > 0 && Game.hero.addMaterial((byte)2, this.state[41])) {
         Game.addNotice(String.valueOf(this.state[41]), (byte)3);
      }

      short bonus;
      // A roll under 35 adds that roll plus the unit's level to actionPoints, for example 20 + 5 =
      // 25.
      if ((bonus = (short)GfxUtil.randomPercent()) < 35) {
         bonus += this.stats[12];
         Game.hero.actionPoints += bonus;
         Game.addNotice(String.valueOf(bonus), (byte)0);
      }

      if (Game.helperActorId >= 0) {
         Actor spawned;
         // The chance is state[36] times statMultipliers[5] divided by 128, so a multiplier of 128
         // leaves 20 as 20. The second drop is tried only when the first is absent or fails. The
         // spawned actor carries the drop value in stats[0].
         if (this.state[35] >= 0 && GfxUtil.randomPercent() < (this.state[36] * Game.hero.statMultipliers[5]) >> 7) {
            spawned = Game.spawnActor(Game.sceneActorData[Game.helperActorId]);
            spawned.state[8] = this.state[8];
            spawned.state[9] = this.state[9];
            spawned.stats[0] = this.state[35];
         } else if (this.state[37] >= 0 && GfxUtil.randomPercent() < (this.state[38] * Game.hero.statMultipliers[5]) >> 7) {
            spawned = Game.spawnActor(Game.sceneActorData[Game.helperActorId]);
            spawned.state[8] = this.state[8];
            spawned.state[9] = this.state[9];
            spawned.stats[0] = this.state[37];
         }

      }
   }

    public final void setElementsFromClass() {
        byte index = 0;
        // Each id in the type's row sets one bit, OR-ed into the existing mask: ids {0, 3} give 9.
        short[] skillIds = GameDataLoader.monsterParams[this.stats[13]];

        while(index < skillIds.length) {
            this.elementMask |= 1 << skillIds[index];
            ++index;
        }

    }

    @Override
    public final void draw(Graphics g, int screenX, int screenY) {
        super.draw(g, screenX, screenY);
        if (this.state[42] == 3) {
            Actor.shownEnemyId = this.state[1];
        }

    }

  @Override
  public boolean update(){
        boolean handled = true;
        this.tickBuffs();
        // Returns false only when neither Actor nor states 9 and 10 handle the current state.
        if (super.update()) {
            return handled;
        } else {
            switch(this.state[3]) {
                case 9:
                    this.selectAction();
                    break;
                case 10:
                    this.updateTarget();
                    break;
                default:
                    handled = false;
            }

            return handled;
        }
    }

    public final void selectAction() {
        // On the first tick, or while stationary, the unit only turns toward the hero.
        if (idleTicks != 0 && !this.isStationary()) {
            if (this.isInAttackRange(Game.hero)) {
                this.setDirection(this.directionTo(this.getHero()));
                comboStep = this.rollOutcome();
                this.setState((short)5);
            } else if (!this.tryMove(this.state[15])) {
                this.setState((short)10);
            } else if (!this.isInSight(Game.hero)) {
                this.setState((short)0);
            }
        } else {
            this.setDirection(this.directionTo(this.getHero()));
        }

    }

    public final byte rollOutcome() {
        byte outcome = 0;
        byte roll;
        // state[27] to state[30] act as ascending thresholds. With 40, 70, 90 and 100, a roll of
        // 75 gives 2, and a roll at or above state[30] falls back to 0.
        if ((roll = GfxUtil.randomPercent()) < this.state[27]) {
            outcome = 0;
        } else if (roll < this.state[28]) {
            outcome = 1;
        } else if (roll < this.state[29]) {
            outcome = 2;
        } else if (roll < this.state[30]) {
            outcome = 3;
        }

        return outcome;
    }

   @Override
   public final void addHealth(short amount) {
      if (amount < 0) {
         // Damage gains one extra point before the shift: -10 at shift 1 becomes -11 >> 1 = -6.
         // Health stops at 0.
         this.stats[0] += (short)(amount - 1) >> this.state[43];
         if (this.stats[0] < 0) {
            this.stats[0] = 0;
         }

         this.clearFlagBits(64);
      } else {
         this.stats[0] += amount;
         if (this.stats[0] > this.stats[1]) {
            this.stats[0] = this.stats[1];
         }
      }

   }
	
	@Override
	public final boolean absorbsHit(Actor attacker) {
      boolean hit;
      // Absorbs only when the unit has elements, shares none with the attacker and still has
      // shield left. The + binds before >>, so an attacker stats[4] of 9 at shift 1 removes (1 +
      // 9) >> 1 = 5.
      if ((this.elementMask != 0) && ((this.elementMask & attacker.elementMask) == 0) && this.shield > 0) {

         this.shield -= 1 + attacker.stats[4] >> this.state[43];
         this.facing = (byte)attacker.getFrameTag();
         this.setDirection(this.directionTo(attacker));
         this.setState((short)6);
         this.fire(false);
         this.shielded = this.shield > 0;
         attacker.addFlag(2);
         hit = true;
      } else {
         this.shielded = false;
         hit = false;
      }

      return hit;
   }

    public final void updateTarget() {
    if (this.isInSight(Game.hero)) {
        // When isTargetOffset holds for the current direction, the unit reverses instead of
        // stepping; a blocked step drops it to idle.
        if (this.isTargetOffset(Game.hero, this.state[15])) {
            this.setDirection((short)Actor.reverseDirection(this.state[15]));
        } else if (!this.tryMove(this.state[15])) {
            this.setState((short)0);
        }
        
    } else {
        this.setDirection((idleTicks & 1) == 0 ? (short)this.getDirectionIndexA() : (short)this.getDirectionIndexB());
        this.setState((short)1);
    }

}

    public final boolean isInSight(Actor target) {
        // isInAttackRange passes its range values as state[26] and state[25], in the reverse order
        // of this call's state[19] and state[20].
        return GfxUtil.isInFanRange(Actor.directionToSpriteFlag(this.state[15]), this.state[8], this.state[9], this.state[19], this.state[20], target.state[8], target.state[9]);
    }

    public final boolean strikeHero() {
    boolean overlapping;
    // Returns true whenever the boxes overlap, even when attack returns false; buffs are applied
    // only when attack returns true.
    if (GfxUtil.rectsOverlap(this.getAttackBox(), Game.hero.getBodyBox())) {
        if (this.attack(Game.hero, (byte)0)) {
            this.applyBuffsTo(Game.hero);
        }

        overlapping = true;
    } else {
        overlapping = false;
    }

    return overlapping;
}

    public final boolean isInAttackRange(Actor target) {
        return GfxUtil.isInFanRange(Actor.directionToSpriteFlag(this.state[15]), this.state[8], this.state[9], this.state[26], this.state[25], target.state[8], target.state[9]);
    }

    @Override
    public final void onRefreshed() {
        this.stats[14] = Animation.instances[this.state[6]].getCellType(TableHolder.unitActions[1][0]);
    }

    @Override
    public void onStateChanged() {
        byte variant = 0;
        switch(this.state[3]) {
            case 5:
                variant = this.comboStep;
                break;
            case 6:
                variant = this.facing;
        }

        // Each state row holds 4 direction columns per variant: state 5 with comboStep 2 and
        // direction 1 uses column 9.
        this.setFrame(TableHolder.unitActions[this.state[3]][(variant << 2) + this.state[15]]);
    }
}
