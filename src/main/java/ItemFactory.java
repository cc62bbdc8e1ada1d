/*
 * Creates, copies, saves and describes cards, skills and buffs, reading fixed stats and text from
 * the GameDataLoader tables. A card packs three fields into one int: a kind under mask -268435456
 * (0x0F0000000 upper nibble), an id under 267386880 and a level under 983040. Kind-0 cards carry a
 * 12-slot bonus array and kind-1 cards carry none. readEntry and writeEntry must keep the same
 * field order, and bonuses are stored only for kind-0 cards whose level is above zero. Skills and
 * buffs store a marker (-1 short, 0 byte) in place of null, which the matching read turns back
 * into null. filterEntries scans a hero's inventory into arrays for shop and bag lists.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class ItemFactory 
{    
    /**
     * Reads in the same order writeEntry writes: int bits, short level, boolean equipped, then a
     * bonus array only when one was written.
     */
    public static final Card readEntry(DataInputStream is)
 		throws Exception 
 	{
 		Card res = new Card();
 		res.bits = is.readInt();
 		res.level = is.readShort();
 		res.equipped = is.readBoolean();
 		// type field: top 4 bits; level field (+n): bits 16-19; item id: bits 20-27
 		switch (res.getField(-268435456))
 		{
 			case 1:
 				break;
 			// A kind-0 card with level above zero was randomized by createEntry, so its bonuses
 			// come from the stream. At level 0 the bonuses equal the table defaults and are
 			// copied, so edits to the card leave itemEffects untouched. Kind 1, or any other kind,
 			// leaves bonuses null.
 			case 0:
 				if (res.getField(983040) > 0) {
 					res.bonuses = GfxUtil.readShortArray(is);
 				} else {
 					res.bonuses = new short[12];
					System.arraycopy(GameDataLoader.itemEffects[res.getField(267386880)], 0, res.bonuses, 0, 12);
 				}
 				break;
 		}
 		return res;
 	}
 	
 	/**
 	 * Returns null for null input. The copy takes bits and bonuses but resets level to 1 and
 	 * leaves equipped at its default. A kind-0 source needs at least 12 bonuses.
 	 */
 	public static final Card copyEntry(Card src) 
	{  		
		if (src == null) 
 		{
 			return null;
 		}		
		Card res = new Card();
		res.bits = src.bits;
		res.level = 1;
		switch (res.getField(-268435456))
 		{
 			case 1:
 				break;
 			case 0:
 				res.bonuses = new short[12];				
				System.arraycopy(src.bonuses, 0, res.bonuses, 0, 12);
 				break;
 		}
		return res;
	}
 	 	
 	public static final Skill readSkill(DataInputStream dis) 
 		throws Exception {
 		short id = dis.readShort();
 		// -1 is the marker writeSkill uses for a null skill. Otherwise the stored array replaces
 		// the defaults built by createSkill.
 		if (id == -1) {
 			return null;
 		}
 		Skill skill = createSkill(id);
 		skill.data = GfxUtil.readShortArray(dis);
 		return skill;
 	}
	
	/**
	 * Builds a 7-slot array: slot 0 holds the type from skillStats column 1, slot 1 the id, and
	 * slot 4 the number parsed from the variant text, or -1 when that text is null or empty. Other
	 * slots start at 0, and text that is not a number makes parseShort throw.
	 */
	public static final Skill createSkill(short eid) {
		Skill skill = new Skill();
 		skill.data = new short[7]; 		
 		skill.data[0] = getSkillType(eid);
 		skill.data[1] = eid;
 		String str = getSkillVariantText(eid);
		if (str != null && !"".equals(str)) {
 			skill.data[4] = Short.parseShort(str);
 		}else{
 			skill.data[4] = -1;
 		} 	
 		return skill;
	}

	/**
	 * Each stock entry becomes a kind-0 card at level 0, so its bonuses are the unscaled
	 * itemEffects row.
	 */
	public static final Card[] createShopEquipment(int id) {
		Card[] res;
		res = new Card[GameDataLoader.shopEquipment[id].length];
		for (int i = 0; i < GameDataLoader.shopEquipment[id].length; i++) {
			res[i] = ItemFactory.createEntry((short) 0, GameDataLoader.shopEquipment[id][i], (byte) 0);
		}
		return res;
	}

	public static final Card createEntry(short eid, short itemID, byte tmp) 
	{		
		// Rejects a negative id, a kind other than 0 or 1, and a level outside 0..7, returning
		// null.
		if (itemID < 0 || eid < 0 || eid > 1 
			|| tmp < 0 || tmp > 7) 
		{
			return null;
		}
		Card res = new Card();
		res.setField(-268435456, eid);
		res.setField(267386880, itemID);
		res.setField(983040, tmp);
		res.level = 1;
		switch (eid)
 		{
 			case 1:
 				break;
 			case 0:
 			{ 
 				res.bonuses = new short[12];   				
				System.arraycopy(GameDataLoader.itemEffects[itemID], 0, res.bonuses, 0, 12);				
				if (tmp > 0) {					
					// scale each positive bonus by a random factor and the level
					for (byte i = 0; i < 12; i++) {
						if (res.bonuses[i] > 0) {
							// Only positive bonuses grow. The first 8 slots also gain tmp. For
							// example, bonus 20, random part 0 and tmp 2 give 20*16*2 = 640, and
							// 640>>7 = 5, so the bonus becomes 20+5+2 = 27. The compound +=
							// narrows the result back to short.
							res.bonuses[i] += ((res.bonuses[i] * (16 + GfxUtil.randomShortInRange(0, 10)) * tmp) >> 7) 
							+ (i < 8 ? tmp : 0);
						}
					}
				}
 				break;
 			}		
 		}
 		return res;
 	}

 	public static final String getName(short eid, short sid)
 	{
 		String res;
 		// Kind 0 reads itemTexts and kind 1 reads goodsTexts. Column 0 is the name, 1 the subtitle
 		// and 2 the description, as in the next two methods. Any other kind yields the text "type
 		// error".
 		switch (eid)
 		{
 			case 0:
 				res = GameDataLoader.itemTexts[sid][0];
 				break;
 			
 			case 1:
 				res = GameDataLoader.goodsTexts[sid][0];
 				break;
 			
 			//无这类道具
 			default:
 				res = "type error";
 				break;
 		}
 		return res;
 	}
 	
 	public static final String getSubtitle(short eid, short sid)
 	{
 		String res;
		switch (eid)
 		{
 			case 0:
 				res = GameDataLoader.itemTexts[sid][1];
 				break;
 			
 			case 1:
 				res = GameDataLoader.goodsTexts[sid][1];
 				break;
 			
 			//无这类道具
 			default:
 				res = "type error";
 				break;
 		}
 		return res;
 	}
 	
 	public static final String getDescription(short eid, short sid)
 	{
 		String res;
 		switch (eid)
 		{
 			case 0:
 				res = GameDataLoader.itemTexts[sid][2];
 				break;
 			
 			case 1:
 				res = GameDataLoader.goodsTexts[sid][2];
 				break;
 			
 			//无这类道具
 			default:
 				res = "type error";
 				break;
 		}		
 		return res;
 	}
 	
 	public static final String buildDescription(short eid, short sid)
 	{
 		StringBuffer sb = new StringBuffer();
 		// Layout: name wrapped in [C=3]…[/C], then [/N], then each positive effect as
 		// "kindName+value ", then [/N] and the subtitle in [C=7]…[/C]. For an invalid kind, values
 		// is null and the effect loop is skipped.
 		sb.append("[C=3]").append(getName(eid, sid)).append("[/C]").append("[/N]");
 		short[] values = getAffectedPro(eid, sid);
 		for (byte i = 0; values != null && i < 12; i++) {
 			if (values[i] > 0) {
 				sb.append(GameDataLoader.kindNames[i]).append("+").append(values[i]).append(" ");
 			}
		}
 		sb.append("[/N]").append("[C=7]").append(getSubtitle(eid, sid)).append("[/C]");
		return sb.toString();
 	}
 	
 	public static final String getSkillDescription(short id)
    {
        return GameDataLoader.skillTexts[id][1];
    }
    
    public static final String getSkillName(short id)
    {
        return GameDataLoader.skillTexts[id][0];
    }
    
    public static final String getSkillVariantText(short id)
    {
        return GameDataLoader.skillTexts[id][2];
    }
    
    /**
     * skillStats column 6 holds the price, column 1 the type and column 0 the category. skillTexts
     * columns 0, 1 and 2 hold the name, description and variant text.
     */
    public static final short getSkillPrice(short id)
    {
       return GameDataLoader.skillStats[id][6];
    }
    
    public static final short getSkillType(short id) 
    {
      return GameDataLoader.skillStats[id][1];
    }
    
    public static final short getSkillCategory(short id) 
    {
      return GameDataLoader.skillStats[id][0];
    }
    
    public static final short getBuffIcon(short sid)
    {
       // propValues rows are indexed by buff type. Column 1 is the icon, and columns 0, 2 and 3
       // are read by createBuff.
       return GameDataLoader.propValues[sid][1];
    }
    
    public static final short getIconId(short eid, short sid)
    {
    	short res;
	 	// An invalid kind logs and returns -1. getPrice (column 1) and getDetailType (column 3)
	 	// follow the same pattern.
	 	switch (eid)
 		{
 			case 0:
 				res = GameDataLoader.itemStats[sid][0];
 				break;
 			
 			case 1:
 				res = GameDataLoader.goodsStats[sid][0]; 				
 				break;
 			
 			//无这类道具
 			default:
 				Log.print("ItemMgr.getGoodsIconID() type error");
 				res = -1;
 				break;
 		}
 		return res;
    }
	
	public static final short getPrice(short eid, short sid)
	{
		short res;
		switch (eid)
 		{
 			case 0:
 				res = GameDataLoader.itemStats[sid][1];
 				break;
 			
 			case 1:
 				res = GameDataLoader.goodsStats[sid][1]; 				
 				break;
 			
 			default:
 				Log.print("ItemMgr.getGoodsPrice() type error");
 				res = -1;
 				break;
 		}
 		return res;
	}
	
	public static final short getDetailType(short eid, short sid)
	{
		short res;
		switch (eid)
 		{
 			case 0:
 				res = GameDataLoader.itemStats[sid][3];
 				break;
 			
 			case 1:
 				res = GameDataLoader.goodsStats[sid][3]; 				
 				break;
 			
 			default:
 				Log.print("ItemMgr.getGoodsDetailType() type error");
 				res = -1;
 				break;
 		}
 		return res;
	}
	
	/**
	 * Returns the table row itself rather than a copy, so writing into the result changes
	 * itemEffects or goodsEffects.
	 */
	public static final short[] getAffectedPro(short eid, short sid)
	{
		short[] res;
		switch (eid)
 		{
 			case 0:
 				res = GameDataLoader.itemEffects[sid];
 				break;
 			
 			case 1:
 				res = GameDataLoader.goodsEffects[sid];	 				
 				break;
 			
 			default:
 				Log.print("ItemMgr.getAffectedPro() type error");
 				res = null;
 				break;
 		}
 		return res;
	}
	
	public static final Buff readBuff(DataInputStream dis, Actor actor)
		throws Exception {
		Buff item = null;
		byte f = dis.readByte();
		// A 0 byte means no buff and yields null. animTimer is allocated only when state[3] is
		// non-negative, the same rule createBuff applies.
		if (f != 0) {
			item = new Buff();
			item.actor = actor;
			item.state = GfxUtil.readShortArray(dis);
			if (item.state[3] >= 0) {
				item.animTimer = new short[2];
			}	
		}
		return item;
	}
	
	public static final void writeBuff(Buff item, DataOutputStream dos)
		throws Exception {
		if (item == null) {
			dos.writeByte(0);
		} else {
			dos.writeByte(1);
			GfxUtil.writeShortArray(dos, item.state);
		}
	}
	
	public static final void writeEntry(Card entry, DataOutputStream dos) throws Exception 
 	{
 		dos.writeInt(entry.bits);
 		dos.writeShort(entry.level);
 		dos.writeBoolean(entry.equipped);
 		// Level-0 items are saved without bonuses and reload with the table defaults. Goods never
 		// write bonuses.
 		if (entry.getField(-268435456) == 0 
 			&& entry.getField(983040) > 0) {
 			GfxUtil.writeShortArray(dos, entry.bonuses);
 		}
 	}
 	
	public static final void writeSkill(Skill skill, DataOutputStream dos) throws Exception  {
		if(skill == null) {
			dos.writeShort(-1);
		}else {
			// The id goes first so readSkill can spot the -1 marker before reading the full array.
			dos.writeShort(skill.data[1]);
			GfxUtil.writeShortArray(dos, skill.data);
		}
	}
	
	public static final Buff createBuff(byte type, byte level, short flags) {
		// Type must be 0..35 and level 0..12, otherwise null.
		if (type < 0 || type > 35 || level < 0 || level > 12) {
			return null;
		}
		Buff item = new Buff();
		item.state = new short[6];
		item.state[0] = type; 
		item.state[1] = level;  
		
		item.state[3] = (short)GameDataLoader.propValues[type][0];
		item.state[4] = flags;
		item.state[2] = item.getDuration();
		// Only when flag bit 1 is clear do propValues columns 2 (==1) and 3 (==-1) add flags 2 and
		// 8.
		if ((flags & 1) == 0) {
			if (GameDataLoader.propValues[type][2] == 1) {
				item.setFlag((short) 2);
			}
			if (GameDataLoader.propValues[type][3] == -1) {
				item.setFlag((short) 8);
			}
		}
		if (item.state[3] >= 0) {
			item.animTimer = new short[2];
		}
		return item;
	}
	
	public static final Card[] filterEntries(byte type, Hero hero) {
		Vector items = new Vector();
		Card e, c;
		Enumeration keys = hero.inventory.keys();
		// 0: priced, unequipped, and not a kind-1 card of detail type 1. 1: unequipped kind 0. 2:
		// unequipped kind 1. 3–7: kind 0 with detail types 0–4. 8–12: kind 1 with detail types
		// 0–4. Cases 3–12 include equipped cards, and an unlisted type gives an empty array.
		switch (type) {
			case 0:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getPrice() > 0 && !e.equipped && (e.getField(-268435456) != 1
						|| e.getDetailType() != 1)) {
						items.addElement(e);
					}
				}
				break;
			}
			case 1:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 0 
						&& !e.equipped) {
						items.addElement(e);
					}
				}
				break;
			}
			case 2:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 1
						&& !e.equipped) {
						items.addElement(e);
					}
				}
				break;
			}
			case 3:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 0
						&& e.getDetailType() == 0) {
						items.addElement(e);
					}
				}
				break;
			}
			case 4:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 0
						&& e.getDetailType() == 1) {
						items.addElement(e);
					}
				}
				break;
			}
			case 5:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 0
						&& e.getDetailType() == 2) {
						items.addElement(e);
					}
				}
				break;
			}
			case 6:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 0
						&& e.getDetailType() == 3) {
						items.addElement(e);
					}
				}
				break;
			}
			case 7:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 0
						&& e.getDetailType() == 4) {
						items.addElement(e);
					}
				}
				break;
			}
			case 8:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 1
						&& e.getDetailType() == 0) {
						items.addElement(e);
					}
				}
				break;
			}
			case 9:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 1
						&& e.getDetailType() == 1) {
						items.addElement(e);
					}
				}
				break;
			}
			case 10:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 1
						&& e.getDetailType() == 2) {
						items.addElement(e);
					}
				}
				break;
			}
			case 11:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 1
						&& e.getDetailType() == 3) {
						items.addElement(e);
					}
				}
				break;
			}
			case 12:
			{
				while (keys.hasMoreElements()) {
					e = (Card) hero.inventory.get(keys.nextElement());
					c = e;
					if (c.getField(-268435456) == 1
						&& e.getDetailType() == 4) {
						items.addElement(e);
					}
				}
				break;
			}
		}
		// Copies the collected matches into an exact-size array.
		Card[] res = new Card[items.size()];
		for (int i = 0; i < items.size(); i++) {
			res[i] = (Card) items.elementAt(i);
		}
		items.removeAllElements();
		return res;
	}
	
	public static final Skill[] createSkills(short id) {
		// Slots 0–3 always hold skills 0–3. Slots 4–7 take skill ids from monsterStats columns 3,
		// 5, 7 and 9, with data[2] from the next column. For example, i=2 reads columns 7 and 8. A
		// negative id leaves the slot null.
		Skill[] slots = new Skill[8];
		for (byte i = 0; i < 4; i++) {
			slots[i] = ItemFactory.createSkill((short) i);
		}
		for (byte i = 0; i < 4; i++) {
			if (GameDataLoader.monsterStats[id][3 + i * 2] >= 0) {
				slots[4 + i] = ItemFactory.createSkill(GameDataLoader.monsterStats[id][3 + i * 2]);
				slots[4 + i].data[2] = GameDataLoader.monsterStats[id][3 + i * 2 + 1];
			}
		}
		return slots;
	}
	
	/**
	 * Index 5 gives 0x500000 | 0x10000000 = 0x10500000. Indexes above 255 reach into the kind
	 * bits.
	 */
	public static final int goodsBits(short index) {
		// type 1 in the top bits, index from bit 20
		return (index << 20) | 0x10000000;
	}
	
	public static final Card[] createShopGoods(int id) {
		Card[] res;
		// Goods are created at level 0 and have no bonus array.
		res = new Card[GameDataLoader.shopGoods[id].length];
		for (int i = 0; i < GameDataLoader.shopGoods[id].length; i++) {
			res[i] = ItemFactory.createEntry((short) 1, 
					GameDataLoader.shopGoods[id][i], (byte) 0);
		}
		return res;
	}
}
