/**
 * Holds an item packed into the int bits, along with an optional bonus array and equipped and
 * level fields. getField and setField read and write bit fields chosen by mask. The top 4 bits
 * together with bits 20–27 key every lookup in ItemFactory and GameDataLoader, and the 4-bit field
 * at bits 16–19 is shown as a "+n" suffix and raises buff strength. For example, bits 0x12340005
 * give 1 in the top field, 0x23 in bits 20–27, +4, and 5 in the low 16 bits.
 */
public final class Card {
	public int bits = 0;
	public boolean equipped = false;
	public short level = 0;
	public short[] bonuses = (short[]) null;

	public final String describe() {
		String out;
		if (getField(983040) >= 1)
			out = ItemFactory.getName(getField(-268435456), getField(267386880)) + "(+" + getField(983040) + ")";
		else
			out = ItemFactory.getName(getField(-268435456), getField(267386880));
		return out;
	}

	/**
	 * The mask chooses both the bits and the shift. Only the five masks below are recognised, and
	 * any other mask returns -1. -65536 covers bits 16–31, so it overlaps the three upper fields.
	 */
	public final short getField(int mask) {
		int result = this.bits & mask;
		switch (mask) {
		case -268435456:
			result >>= 28;
			break;
		case 267386880:
			result >>= 20;
			break;
		case -65536:
			result >>= 16;
			break;
		case 983040:
			result >>= 16;
			break;
		case 65535:
			result >>= 0;
			break;
		default:
			result = -1;
		}
		return (short) result;
	}

	public final void setField(int mask, int value) {
		// mask ^ 0xFFFFFFFF is ~mask, so this clears the field first. value is shifted but not
		// masked, so it must fit the field width or it overwrites neighbouring fields.
		this.bits &= (mask ^ 0xFFFFFFFF);
		switch (mask) {
		case -268435456:
			this.bits |= value << 28;
			break;
		case 267386880:
			this.bits |= value << 20;
			break;
		case -65536:
			this.bits |= value << 16;
			break;
		case 983040:
			this.bits |= value << 16;
			break;
		case 65535:
			this.bits |= value << 0;
		}
	}

	public final void applyTo(Actor actor) {
		// Column 6 of itemStats holds the buff type, and a negative value means no buff.
		// removeFrom passes the same arguments, so it matches the buff added here.
		if (GameDataLoader.itemStats[getField(267386880)][6] >= 0)
			actor.addBuff((byte) GameDataLoader.itemStats[getField(267386880)][6], (byte) (getField(983040) + 5), (short) 8);
	}

	public final short getPrice() {
		return ItemFactory.getPrice(getField(-268435456), getField(267386880));
	}

	public final void removeFrom(Actor actor) {
		if (GameDataLoader.itemStats[getField(267386880)][6] >= 0)
			actor.removeBuffByType((byte) GameDataLoader.itemStats[getField(267386880)][6], (byte) (getField(983040) + 5), (short) 8);
	}

	public final short getDetailType() {
		return ItemFactory.getDetailType(getField(-268435456), getField(267386880));
	}

	public final short getIconId() {
		return ItemFactory.getIconId(getField(-268435456), getField(267386880));
	}

	public final String[] getTooltipLines() {
		short n = 2;
		short[] bns = this.bonuses;
		// When bonuses is present it must hold at least 12 entries; only positive entries produce
		// lines.
		for (byte j = 0; (bns != null) && (j < 12); j = (byte) (j + 1))
			if (bns[j] > 0)
				n = (short) (n + 1);
		// The array has two fixed lines plus one per positive bonus. With two positive bonuses it
		// has four entries, with the name first and the type name last.
		String[] result = new String[n];
		byte line = 1;
		result[0] = describe();
		for (byte j = 0; (bns != null) && (j < 12); j = (byte) (j + 1))
			if (bns[j] > 0)
				result[(line++)] = (GameDataLoader.kindNames[j] + " + " + bns[j]);
		result[line] = getTypeName();
		return result;
	}

	public final String getDescription() {
		StringBuffer out = new StringBuffer();
		out.append("[C=3]").append(describe()).append("[/C]").append("[/N]");
		short[] bns = this.bonuses;
		for (byte j = 0; (bns != null) && (j < 12); j = (byte) (j + 1))
			if (bns[j] > 0) {
				out.append(GameDataLoader.kindNames[j]).append("+").append(bns[j]).append(" ");
			}
		out.append("[/N]").append("[C=7]").append(getTypeName()).append("[/C]");
		return out.toString();
	}

	public final String getTypeName() {
		return ItemFactory.getSubtitle(getField(-268435456), getField(267386880));
	}

	public final String getIconName() {
		return ItemFactory.getDescription(getField(-268435456), getField(267386880));
	}

	public final short[] getRequirements() {
		return ItemFactory.getAffectedPro(getField(-268435456), getField(267386880));
	}

	public final short[] getUpgradeCosts() {
		// Returns the shared row of itemParams itself, so any change a caller makes alters the
		// table for every card with that id.
		return GameDataLoader.itemParams[getField(267386880)];
	}

	public final short[] getSpecialValues() {
		return GameDataLoader.goodsPairs[getField(267386880)];
	}
}
