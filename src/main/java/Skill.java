/*
 * One learned skill of the hero or a pet. Its whole state is data (saved as it is):
 * [0] type (0 attack, 1 other active, 2 passive), [1] skill id = row of the skill tables, [2] level 0-12,
 * [3] uses toward the next level, [4] animation variant (-1: not usable), [5] cooldown ticks left, [6] unused.
 *
 * Skill tables of gameData.bin (GameDataLoader), one row per skill id:
 *  skillTexts  [0] name, [1] description, [2] animation variant as text, "0".."5" = row of
 *              TableHolder.heroActions[10] (ItemFactory parses it into data[4]); empty for skills never used
 *  skillStats  [0] category (read by nothing), [1] type, [2] next skill of its chain (-1 none; read by the
 *              loader only), [3] uses per level (> 0), [4] cooldown in hero ticks, [5] icon (public icons),
 *              [6] price in action points (pet skill shop), [7] MP cost, [8] damage factor /128 at level 0
 *              (< 0: ignores defence, Hero.attack), [9] damage factor added per level, [10] [11] unused
 *  skillPairs  (buff type, value): attack skill: the first type with propValues[type][2] == 1 hits with it;
 *              other active skill: each type is a timed buff on the hero at each use; passive: each type is
 *              a lasting buff (flag 8) while bound. Buff level = skill level; value unused.
 *  skillParams, skillEffects: not read.
 */
public final class Skill {
	public short[] data = (short[]) null;

	public final byte getType() {
		return (byte) this.data[0];
	}

	public final short getIconId() {
		return getField((byte) 5);
	}

	public final short getField(byte column) {
		return GameDataLoader.skillStats[this.data[1]][column];
	}

	public final String getName() {
		return GameDataLoader.skillTexts[this.data[1]][0];
	}

	public final String getDescription() {
		return GameDataLoader.skillTexts[this.data[1]][1];
	}

	public final short[] getEffects() {
		return GameDataLoader.skillPairs[this.data[1]];
	}

	// -1 refuses (not usable, cooling down, too little MP); else pays, starts the cooldown and returns the variant
	public final int useBy(Hero hero) {
		if (this.data[4] < 0 || this.data[5] > 0 || hero.stats[2] < getField((byte) 7))
			return -1;
		hero.addEnergy((short) -getField((byte) 7));
		this.data[5] = getField((byte) 4);
		hero.statMultipliers[2] = (short) (getField((byte) 8) + this.data[2] * getField((byte) 9));
		if (this.data[0] == 1) {
			short[] effects = getEffects();
			for (byte i = 0; i < effects.length; i += 2)
				hero.addBuff((byte) effects[i], (byte) this.data[2], (short) 0);
		}
		this.data[3]++;
		if (this.data[3] >= getField((byte) 3)) {
			if (this.data[2] < 12) {
				this.data[3] = 0;
				addLevel((byte) 1);
				if (this.data[2] == 12)
					for (byte i = 27; i <= 30; i++)
						Achievements.checkAchievement(i);
			} else
				this.data[3] = getField((byte) 3);
		}
		return this.data[4];
	}

	public final void bindTo(Actor actor) {
		if (this.data[0] != 2)
			return;
		short[] effects = getEffects();
		for (byte i = 0; i < effects.length; i += 2)
			actor.addBuff((byte) effects[i], (byte) this.data[2], (short) 8);
	}

	public final void detachFrom(Actor actor) {
		short[] effects = getEffects();
		for (byte i = 0; i < effects.length; i += 2)
			actor.removeBuffByType((byte) effects[i], (byte) this.data[2], (short) 8);
	}

	public final void addLevel(byte n) {
		this.data[2] += n;
		if (this.data[2] > 12)
			this.data[2] = 12;
	}
}
