/**
 * Tracks achievement state in shared static arrays and pays out rewards when an achievement
 * unlocks. There are two paths to an unlock. addProgress adds to a counter per type and unlocks
 * tiered ids as thresholds are crossed. checkAchievement tests one id against quest variables,
 * skill levels or hero stats. Both paths go through unlock, which marks the id, calls grantReward
 * to add materials, action points or items to Game.hero, and starts an effect animation. unlocked
 * must be allocated with at least 42 entries before any of these run, because ids up to 41 are
 * indexed.
 */
public final class Achievements {
	public static int[] progress = new int[2];
	public static boolean[] unlocked = (boolean[]) null;
	public static String[] titles = (String[]) null;
	public static short count = 0;

	public static final boolean addProgress(byte type, int progressVal) {
		switch (type) {
		case 0:
			// Progress is added even when no hero exists, so time counted before the hero is set
			// still counts toward the thresholds later.
			progress[type] += progressVal;
			if (Game.hero != null) {
				// The else-if chain unlocks at most one tier per call. If progress jumps from 0 to
				// 20,000,000 with nothing unlocked, only id 0 unlocks now, and id 1 unlocks on the
				// next call.
				if ((!unlocked[0]) && (progress[type] >= 7200000))
					unlock(Game.hero, (byte) 0);
				else if ((!unlocked[1]) && (progress[type] >= 18000000))
					unlock(Game.hero, (byte) 1);
				else if ((!unlocked[2]) && (progress[type] >= 36000000))
					unlock(Game.hero, (byte) 2);
				else if ((!unlocked[3]) && (progress[type] >= 108000000))
					unlock(Game.hero, (byte) 3);
				// playTime gets the same increment as progress[0], but only while a hero exists.
				Game.hero.playTime += progressVal;
			}
			break;
		case 1:
			progress[type] += progressVal;
			// Unlike type 0, there is no hero check here. unlock returns false for a null hero, so
			// the tier stays locked until a later call made while a hero exists.
			if ((!unlocked[20]) && (progress[type] >= 100))
				unlock(Game.hero, (byte) 20);
			else if ((!unlocked[21]) && (progress[type] >= 800))
				unlock(Game.hero, (byte) 21);
			else if ((!unlocked[22]) && (progress[type] >= 3000))
				unlock(Game.hero, (byte) 22);
			else if ((!unlocked[23]) && (progress[type] >= 10000))
				unlock(Game.hero, (byte) 23);
		}
		// Always false, whatever was unlocked; callers see unlocks only through the unlocked
		// array.
		return false;
	}

	/**
	 * Returns true only for a fresh unlock; an id that is already unlocked, or a null hero, leaves
	 * all state untouched.
	 */
	public static final boolean unlock(Hero hero, byte achType) {
		if ((unlocked[achType]) || (hero == null)) {
			return false;
		}
		// The flag is set before the reward, so a second call for the same id returns at the check
		// above and each reward is granted once.
		unlocked[achType] = true;
		grantReward(hero, achType);
		Game.effects.addAnimation(Game.effectAnimId, (short) 7, (short) 120, (short) 160, (short) 0);
		return true;
	}

	/**
	 * Rewards go to Game.hero. Ids with no case here, such as 11 to 19, grant nothing. Item
	 * rewards build an entry with ItemFactory.createEntry and pass a quantity; for example, id 33
	 * gives two of the item that id 32 gives one of.
	 */
	public static final void grantReward(Hero hero, byte achType) {
		switch (achType) {
		case 0:
			Game.hero.addMaterials(20);
			break;
		case 1:
			Game.hero.addMaterials(100);
			Game.hero.addActionPoints(500);
			break;
		case 2:
			Game.hero.addMaterials(300);
			Game.hero.addActionPoints(1000);
			break;
		case 3:
			Game.hero.addMaterials(1500);
			Game.hero.addActionPoints(5000);
			break;
		case 4:
			Game.hero.addMaterials(10);
			break;
		case 5:
			Game.hero.addMaterials(20);
			break;
		case 6:
			Game.hero.addMaterials(30);
			break;
		case 7:
			Game.hero.addMaterials(70);
			break;
		case 8:
			Game.hero.addMaterials(200);
			Game.hero.addActionPoints(2000);
			break;
		case 9:
			Game.hero.addMaterials(350);
			Game.hero.addActionPoints(3000);
			break;
		case 10:
			Game.hero.addMaterials(500);
			Game.hero.addActionPoints(5000);
			break;
		case 20:
			Game.hero.addMaterials(10);
			break;
		case 21:
			Game.hero.addMaterials(100);
			break;
		case 22:
			Game.hero.addMaterials(1000);
			Game.hero.addActionPoints(2500);
			break;
		case 23:
			Game.hero.addMaterials(5000);
			Game.hero.addActionPoints(15000);
			break;
		case 24:
			Game.hero.addMaterials(500);
			Game.hero.addActionPoints(1000);
			break;
		case 25:
			Game.hero.addMaterials(1500);
			Game.hero.addActionPoints(5000);
			break;
		case 26:
			Game.hero.addActionPoints(10000);
			break;
		case 27:
			Game.hero.addMaterials(800);
			Game.hero.addActionPoints(3000);
			break;
		case 28:
			Game.hero.addItem(ItemFactory.createEntry((short) 1, (short) 47, (byte) 0), (short) 1);
			Game.hero.addActionPoints(10000);
			break;
		case 29:
			Game.hero.addMaterials(800);
			Game.hero.addActionPoints(3000);
			break;
		case 30:
			Game.hero.addItem(ItemFactory.createEntry((short) 1, (short) 48, (byte) 0), (short) 1);
			Game.hero.addActionPoints(10000);
			break;
		case 31:
			Game.hero.addActionPoints(5000);
			break;
		case 32:
			Game.hero.addItem(ItemFactory.createEntry((short) 1, (short) 30, (byte) 0), (short) 1);
			break;
		case 33:
			Game.hero.addItem(ItemFactory.createEntry((short) 1, (short) 30, (byte) 0), (short) 2);
			break;
		case 34:
			Game.hero.addMaterials(500);
			Game.hero.addActionPoints(1500);
			break;
		case 35:
			Game.hero.addMaterials(1500);
			Game.hero.addActionPoints(3000);
			break;
		case 36:
			Game.hero.addMaterials(3000);
			Game.hero.addActionPoints(8000);
			break;
		case 37:
			Game.hero.addMaterials(5000);
			Game.hero.addActionPoints(15000);
			break;
		case 38:
			Game.hero.addItem(ItemFactory.createEntry((short) 0, (short) 60, (byte) 0), (short) 1);
			Game.hero.addMaterials(15000);
			break;
		case 39:
			Game.hero.addMaterials(1000);
			Game.hero.addActionPoints(10000);
			break;
		case 40:
			Game.hero.addMaterials(1000);
			Game.hero.addActionPoints(10000);
			break;
		case 41:
			Game.hero.addMaterials(3000);
			Game.hero.addActionPoints(15000);
		}
	}

	/**
	 * An id with a case below unlocks only when its test passes. Any other id that is not yet
	 * unlocked unlocks at once, provided a hero exists.
	 */
	public static final void checkAchievement(byte achType) {
		if ((unlocked[achType]) || (Game.hero == null)) {
			return;
		}
		// achievements without a condition below unlock directly
		boolean conditionMet = true;
		switch (achType) {
		case 24:
			// Ids 24, 25 and 26 test the same seven quest variables against their target values:
			// 24 needs any one match, 25 needs at least three and 26 needs all seven. With five
			// matches, 24 and 25 pass and 26 does not.
			conditionMet = (ScriptRunner.questVarValues[10] == 4) || (ScriptRunner.questVarValues[88] == 6) || (ScriptRunner.questVarValues[89] == 6) || (ScriptRunner.questVarValues[90] == 4) || (ScriptRunner.questVarValues[91] == 5)
					|| (ScriptRunner.questVarValues[92] == 5) || (ScriptRunner.questVarValues[93] == 4);

			break;
		case 25:
			int count = 0;
			if (ScriptRunner.questVarValues[10] == 4)
				count++;
			if (ScriptRunner.questVarValues[88] == 6)
				count++;
			if (ScriptRunner.questVarValues[89] == 6)
				count++;
			if (ScriptRunner.questVarValues[90] == 4)
				count++;
			if (ScriptRunner.questVarValues[91] == 5)
				count++;
			if (ScriptRunner.questVarValues[92] == 5)
				count++;
			if (ScriptRunner.questVarValues[93] == 4)
				count++;
			conditionMet = count >= 3;

			break;
		case 26:
			int allCount = 0;
			if (ScriptRunner.questVarValues[10] == 4)
				allCount++;
			if (ScriptRunner.questVarValues[88] == 6)
				allCount++;
			if (ScriptRunner.questVarValues[89] == 6)
				allCount++;
			if (ScriptRunner.questVarValues[90] == 4)
				allCount++;
			if (ScriptRunner.questVarValues[91] == 5)
				allCount++;
			if (ScriptRunner.questVarValues[92] == 5)
				allCount++;
			if (ScriptRunner.questVarValues[93] == 4)
				allCount++;
			conditionMet = allCount >= 7;

			break;
		case 27:
			// Ids 27 and 28 check data[2] of skills 4 to 7 for the value 12 (any one for 27, all
			// four for 28); ids 29 and 30 do the same for skills 0 to 3.
			conditionMet = (Game.hero.skills[4].data[2] == 12) || (Game.hero.skills[5].data[2] == 12) || (Game.hero.skills[6].data[2] == 12) || (Game.hero.skills[7].data[2] == 12);

			break;
		case 28:
			conditionMet = (Game.hero.skills[4].data[2] == 12) && (Game.hero.skills[5].data[2] == 12) && (Game.hero.skills[6].data[2] == 12) && (Game.hero.skills[7].data[2] == 12);

			break;
		case 29:
			conditionMet = (Game.hero.skills[0].data[2] == 12) || (Game.hero.skills[1].data[2] == 12) || (Game.hero.skills[2].data[2] == 12) || (Game.hero.skills[3].data[2] == 12);

			break;
		case 30:
			conditionMet = (Game.hero.skills[0].data[2] == 12) && (Game.hero.skills[1].data[2] == 12) && (Game.hero.skills[2].data[2] == 12) && (Game.hero.skills[3].data[2] == 12);

			break;
		case 39:
			conditionMet = ScriptRunner.questVarValues[127] == 8;

			break;
		case 40:
			conditionMet = ScriptRunner.questVarValues[128] == 3;

			break;
		case 32:
			// The test uses the current actionPoints balance, so points spent below 100000 before
			// this check no longer qualify.
			conditionMet = Game.hero.actionPoints >= 100000;

			break;
		case 33:
			conditionMet = Game.hero.actionPoints >= 1000000;

			break;
		case 41:
			conditionMet = Game.hero.stats[12] == 99;

			break;
		case 34:
			conditionMet = ScriptRunner.questVarValues[54] == 2;

			break;
		case 35:
			conditionMet = ScriptRunner.questVarValues[54] == 6;

			break;
		case 36:
			conditionMet = ScriptRunner.questVarValues[54] == 11;

			break;
		case 37:
			conditionMet = ScriptRunner.questVarValues[60] == 1;
		}

		if (conditionMet)
			unlock(Game.hero, achType);
	}
}
