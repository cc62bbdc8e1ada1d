/*
 * Reads the game's static tables from the gameData.bin resource into public static arrays in one
 * sequential pass through a DataInputStream. load reads a leading offset table and then calls the
 * section readers in a fixed order: names, skills, items, goods, maps, monsters, shops and NPCs.
 * Each reader consumes exactly its own bytes, so the order of calls must match the file layout,
 * and readMonsters depends on groupCount set by readNames. Records are built from UTF strings,
 * fixed runs of shorts, and lists counted by a byte or a short, some of them holding flattened
 * pairs. A failure anywhere is caught in load, which leaves later tables unassigned.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameDataLoader {

    public static short[][] monsterStats;

    /**
     * Per monster, groupCount rows of four shorts; rows the file does not supply stay zero.
     */
    public static short[][][] monsterGroupData;

    public static short[][] monsterExtra;

    /**
     * Flattened pairs: entries 2k and 2k+1 belong together.
     */
    public static short[][] monsterPairs;

    public static short[][] monsterParams;

    public static String[][] shopTexts;

    public static short[][] shopInfo;

    public static short[][] shopEquipment;

    public static short[][] shopGoods;

    public static short[][] shopPetSkills;

    public static String[][] npcTexts;

    public static short[][] npcStats;

    public static short[][] npcParams;

    public static short[][] npcEffects;

    /**
     * Counts set by readNames. groupCount also sizes monsterGroupData, so it must be set before
     * readMonsters runs.
     */
    public static int kindCount;

    public static int groupCount;

    public static int propCount;

    public static String[] groupNames;

    public static String[] titles;

    public static String[] kindNames;

    public static String[] propNames;

    /**
     * Four shorts per prop, at the same index as its name in propNames.
     */
    public static short[][] propValues;

    public static String[][] skillTexts;

    public static short[][] skillStats;

    public static short[][] skillParams;

    public static short[][] skillPairs;

    public static short[][] skillEffects;

    /**
     * Skill indices grouped into chains by readSkills. Each chain starts at a skill that no other
     * skill points to and follows stats index 2.
     */
    public static short[][] skillChains;

    public static String[][] itemTexts;

    public static short[][] itemStats;

    public static short[][] itemParams;

    public static short[][] itemEffects;

    public static String[][] goodsTexts;

    public static short[][] goodsStats;

    public static short[][] goodsEffects;

    public static short[][] goodsPairs;

    public static String[][] mapTexts;

    /**
     * Per map, one short-counted list, which replaces the eight-slot row allocated first.
     */
    public static short[][] mapData;

    public static short[][] mapPairs;

    public static String[][] monsterTexts;

    public static final void load() {
        // Free memory before loading, for the figure computed at the end: 512000 bytes free before
        // and 307200 after gives 200k.
        long freeMemory = Runtime.getRuntime().freeMemory();
        try {
            DataInputStream dataInputStream = GfxUtil.openResourceStream("gameData.bin");
            // section offset table, read past
            int[] offsets = new int[dataInputStream.readByte() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dataInputStream.readInt();
            }
            // readNames must come first, because it sets groupCount, which readMonsters uses to
            // size monsterGroupData.
            readNames(dataInputStream);
            readSkills(dataInputStream);
            readItems(dataInputStream);
            readGoods(dataInputStream);
            readMaps(dataInputStream);
            readMonsters(dataInputStream);
            readShops(dataInputStream);
            readNpcs(dataInputStream);
            dataInputStream.close();
        } catch (Exception e) {
            // An exception stops loading at that point; tables of later sections stay as they
            // were, which is null on a first load.
            e.printStackTrace();
        }
        // memory usage report, built but not printed
        new StringBuffer().append("GameData Mem :").append((freeMemory - Runtime.getRuntime().freeMemory()) / 1024L).append("k").toString();
    }

    /**
     * Reads a signed count byte and then that many shorts. A count above 127 comes out negative,
     * so the allocation throws and the catch in load ends loading.
     */
    private static short[] readShortArray(DataInputStream dataInputStream) throws IOException {
        byte readByte = dataInputStream.readByte();
        short[] sArr = new short[readByte];
        for (int i = 0; i < readByte; i++) {
            sArr[i] = dataInputStream.readShort();
        }
        return sArr;
    }

    /**
     * The count byte gives pairs, not shorts: 3 yields 6 shorts, stored flat.
     */
    private static short[] readShortPairs(DataInputStream dataInputStream) throws IOException {
        int length = dataInputStream.readByte() * 2;
        short[] sArr = new short[length];
        for (int i = 0; i < length; i++) {
            sArr[i] = dataInputStream.readShort();
        }
        return sArr;
    }

    /**
     * Same layout as readShortArray: a signed count byte, then that many shorts.
     */
    private static short[] readShortList(DataInputStream dataInputStream) throws IOException {
        byte readByte = dataInputStream.readByte();
        short[] sArr = new short[readByte];
        for (int i = 0; i < readByte; i++) {
            sArr[i] = dataInputStream.readShort();
        }
        return sArr;
    }

    /**
     * Layout: one skipped byte, then byte-counted lists of group names, titles and kind names,
     * then props, each with a name and four shorts. Every count here is a signed byte.
     */
    private static void readNames(DataInputStream dataInputStream) throws IOException {
        // Read only to step over it.
        dataInputStream.readByte();
        groupCount = dataInputStream.readByte();
        groupNames = new String[groupCount];
        for (int i = 0; i < groupCount; i++) {
            groupNames[i] = dataInputStream.readUTF();
        }
        titles = new String[dataInputStream.readByte()];
        for (int i2 = 0; i2 < titles.length; i2++) {
            titles[i2] = dataInputStream.readUTF();
        }
        kindCount = dataInputStream.readByte();
        kindNames = new String[kindCount];
        for (int i3 = 0; i3 < kindCount; i3++) {
            kindNames[i3] = dataInputStream.readUTF();
        }
        propCount = dataInputStream.readByte();
        propNames = new String[propCount];
        // Four value slots per prop, filled in file order.
        propValues = new short[propCount][4];
        for (int i4 = 0; i4 < propCount; i4++) {
            propNames[i4] = dataInputStream.readUTF();
            propValues[i4][0] = dataInputStream.readShort();
            propValues[i4][1] = dataInputStream.readShort();
            propValues[i4][2] = dataInputStream.readShort();
            propValues[i4][3] = dataInputStream.readShort();
        }
    }

    /**
     * Reads every skill record, then links skills into upgrade chains through stats index 2 and
     * shares texts along each chain.
     */
    private static void readSkills(DataInputStream dataInputStream) throws IOException {
        byte readByte = dataInputStream.readByte();
        // The count byte is taken as unsigned, allowing up to 255 skills: byte -56 gives -56 & 255
        // = 200.
        int count = readByte < 0 ? readByte & 255 : readByte;
        skillTexts = new String[count][3];
        skillStats = new short[count][12];
        skillParams = new short[count][];
        skillPairs = new short[count][];
        skillEffects = new short[count][];
        Vector vector = new Vector();
        for (int i = 0; i < count; i++) {
            vector.addElement(String.valueOf(i));
            // Record layout: three UTF strings, twelve shorts, then a byte-counted list, a
            // byte-counted array and byte-counted pairs, in exactly this order.
            skillTexts[i][0] = dataInputStream.readUTF();
            skillTexts[i][1] = dataInputStream.readUTF();
            skillTexts[i][2] = dataInputStream.readUTF();
            skillStats[i][0] = dataInputStream.readShort();
            skillStats[i][1] = dataInputStream.readShort();
            skillStats[i][2] = dataInputStream.readShort();
            skillStats[i][3] = dataInputStream.readShort();
            skillStats[i][4] = dataInputStream.readShort();
            skillStats[i][5] = dataInputStream.readShort();
            skillStats[i][6] = dataInputStream.readShort();
            skillStats[i][7] = dataInputStream.readShort();
            skillStats[i][8] = dataInputStream.readShort();
            skillStats[i][9] = dataInputStream.readShort();
            skillStats[i][10] = dataInputStream.readShort();
            skillStats[i][11] = dataInputStream.readShort();
            skillParams[i] = readShortList(dataInputStream);
            skillEffects[i] = readShortArray(dataInputStream);
            skillPairs[i] = readShortPairs(dataInputStream);
        }
        // index 2 of a skill's stats links to the next skill of its chain, -1 ends the chain
        int rootCount = count;
        boolean[] isRoot = new boolean[count];
        for (int i2 = 0; i2 < count; i2++) {
            isRoot[i2] = true;
        }
        // Any skill named as a successor is not a root, and each link lowers rootCount. With three
        // skills where 0 points to 2 and skills 1 and 2 end, rootCount becomes 2 and the roots are
        // 0 and 1.
        for (int i3 = 0; i3 < count; i3++) {
            short next = skillStats[i3][2];
            if (next != -1) {
                rootCount--;
                isRoot[next] = false;
            }
        }
        // One chain per root: in that example, [0, 2] and [1].
        skillChains = new short[rootCount][];
        int chainIndex = 0;
        for (int i5 = 0; i5 < count; i5++) {
            if (isRoot[i5]) {
                // Indices are kept as strings so Vector.contains can detect a repeat.
                Vector chain = new Vector();
                chain.addElement(String.valueOf(i5));
                for (short next = skillStats[i5][2]; next != -1; next = skillStats[next][2]) {
                    // A skill met twice means the links loop; the walk stops and the chain keeps
                    // the skills gathered so far.
                    if (chain.contains(String.valueOf(next))) {
                        System.out.println(">>Error! 技能数据编辑错误，升级数据间非单一关联!请修正");
                        break;
                    }
                    chain.addElement(String.valueOf(next));
                }
                skillChains[chainIndex] = new short[chain.size()];
                for (int i6 = 0; i6 < chain.size(); i6++) {
                    // Parses the string indices back into shorts.
                    skillChains[chainIndex][i6] = Short.parseShort((String) chain.elementAt(i6));
                }
                chainIndex++;
            }
        }
        // later skills of a chain take the first two texts of the chain's first skill
        for (int i7 = 0; i7 < skillChains.length; i7++) {
            // Starts at 1 because the first skill is the source; each later skill keeps its own
            // third text.
            for (int i8 = 1; i8 < skillChains[i7].length; i8++) {
                skillTexts[skillChains[i7][i8]][0] = skillTexts[skillChains[i7][0]][0];
                skillTexts[skillChains[i7][i8]][1] = skillTexts[skillChains[i7][0]][1];
            }
        }
    }

    /**
     * Item record: three UTF strings, nine shorts, a byte-counted list, then a byte-counted array.
     */
    private static void readItems(DataInputStream dataInputStream) throws IOException {
        // Signed count byte, unlike in readSkills, so more than 127 records would read as
        // negative.
        byte readByte = dataInputStream.readByte();
        itemTexts = new String[readByte][3];
        itemStats = new short[readByte][9];
        itemParams = new short[readByte][];
        itemEffects = new short[readByte][];
        for (int i = 0; i < readByte; i++) {
            itemTexts[i][0] = dataInputStream.readUTF();
            itemTexts[i][1] = dataInputStream.readUTF();
            itemTexts[i][2] = dataInputStream.readUTF();
            itemStats[i][0] = dataInputStream.readShort();
            itemStats[i][1] = dataInputStream.readShort();
            itemStats[i][2] = dataInputStream.readShort();
            itemStats[i][3] = dataInputStream.readShort();
            itemStats[i][4] = dataInputStream.readShort();
            itemStats[i][5] = dataInputStream.readShort();
            itemStats[i][6] = dataInputStream.readShort();
            itemStats[i][7] = dataInputStream.readShort();
            itemStats[i][8] = dataInputStream.readShort();
            itemParams[i] = readShortList(dataInputStream);
            itemEffects[i] = readShortArray(dataInputStream);
        }
    }

    /**
     * Goods record: three UTF strings, eight shorts, then a byte-counted array and byte-counted
     * pairs.
     */
    private static void readGoods(DataInputStream dataInputStream) throws IOException {
        byte readByte = dataInputStream.readByte();
        goodsTexts = new String[readByte][3];
        goodsStats = new short[readByte][8];
        goodsEffects = new short[readByte][];
        goodsPairs = new short[readByte][];
        for (int i = 0; i < readByte; i++) {
            goodsTexts[i][0] = dataInputStream.readUTF();
            goodsTexts[i][1] = dataInputStream.readUTF();
            goodsTexts[i][2] = dataInputStream.readUTF();
            goodsStats[i][0] = dataInputStream.readShort();
            goodsStats[i][1] = dataInputStream.readShort();
            goodsStats[i][2] = dataInputStream.readShort();
            goodsStats[i][3] = dataInputStream.readShort();
            goodsStats[i][4] = dataInputStream.readShort();
            goodsStats[i][5] = dataInputStream.readShort();
            goodsStats[i][6] = dataInputStream.readShort();
            goodsStats[i][7] = dataInputStream.readShort();
            goodsEffects[i] = readShortArray(dataInputStream);
            goodsPairs[i] = readShortPairs(dataInputStream);
        }
    }

    /**
     * Map record: one UTF string, a short-counted list of shorts, then a short count of pairs.
     * These counts are shorts, so lists can exceed 127 entries.
     */
    private static void readMaps(DataInputStream dataInputStream) throws IOException {
        byte readByte = dataInputStream.readByte();
        mapTexts = new String[readByte][2];
        mapData = new short[readByte][8];
        mapPairs = new short[readByte][];
        for (int i = 0; i < readByte; i++) {
            // Only the first text slot is read; the second stays null.
            mapTexts[i][0] = dataInputStream.readUTF();
            short length = dataInputStream.readShort();
            // Replaces the eight-slot row made above with one of the exact length.
            mapData[i] = new short[length];
            for (int i2 = 0; i2 < length; i2++) {
                mapData[i][i2] = dataInputStream.readShort();
            }
            // The pair count is doubled: 4 pairs means 8 shorts.
            int pairLength = dataInputStream.readShort() << 1;
            mapPairs[i] = new short[pairLength];
            for (int i3 = 0; i3 < pairLength; i3++) {
                mapPairs[i][i3] = dataInputStream.readShort();
            }
        }
    }

    /**
     * Monster record: two UTF strings, fifteen shorts, a short-counted set of four-short group
     * rows, five more shorts, short-counted pairs, then a byte-counted list.
     */
    private static void readMonsters(DataInputStream dataInputStream) throws IOException {
        byte readByte = dataInputStream.readByte();
        monsterTexts = new String[readByte][2];
        monsterStats = new short[readByte][15];
        // Rows are sized by groupCount from readNames, so that section must already be loaded.
        monsterGroupData = new short[readByte][groupCount][4];
        monsterExtra = new short[readByte][5];
        monsterPairs = new short[readByte][];
        monsterParams = new short[readByte][];
        for (int i = 0; i < readByte; i++) {
            monsterTexts[i][0] = dataInputStream.readUTF();
            monsterTexts[i][1] = dataInputStream.readUTF();
            monsterStats[i][0] = dataInputStream.readShort();
            monsterStats[i][1] = dataInputStream.readShort();
            monsterStats[i][2] = dataInputStream.readShort();
            monsterStats[i][3] = dataInputStream.readShort();
            monsterStats[i][4] = dataInputStream.readShort();
            monsterStats[i][5] = dataInputStream.readShort();
            monsterStats[i][6] = dataInputStream.readShort();
            monsterStats[i][7] = dataInputStream.readShort();
            monsterStats[i][8] = dataInputStream.readShort();
            monsterStats[i][9] = dataInputStream.readShort();
            monsterStats[i][10] = dataInputStream.readShort();
            monsterStats[i][11] = dataInputStream.readShort();
            monsterStats[i][12] = dataInputStream.readShort();
            monsterStats[i][13] = dataInputStream.readShort();
            monsterStats[i][14] = dataInputStream.readShort();
            short length = dataInputStream.readShort();
            // The count must not exceed groupCount, or the write falls outside the preallocated
            // rows and throws; rows that are not read keep zeros.
            for (int i2 = 0; i2 < length; i2++) {
                monsterGroupData[i][i2][0] = dataInputStream.readShort();
                monsterGroupData[i][i2][1] = dataInputStream.readShort();
                monsterGroupData[i][i2][2] = dataInputStream.readShort();
                monsterGroupData[i][i2][3] = dataInputStream.readShort();
            }
            monsterExtra[i][0] = dataInputStream.readShort();
            monsterExtra[i][1] = dataInputStream.readShort();
            monsterExtra[i][2] = dataInputStream.readShort();
            monsterExtra[i][3] = dataInputStream.readShort();
            monsterExtra[i][4] = dataInputStream.readShort();
            // Pairs are counted by a short and doubled, as in readMaps.
            int pairLength = dataInputStream.readShort() << 1;
            monsterPairs[i] = new short[pairLength];
            for (int i3 = 0; i3 < pairLength; i3++) {
                monsterPairs[i][i3] = dataInputStream.readShort();
            }
            monsterParams[i] = readShortList(dataInputStream);
        }
    }

    /**
     * Shop record: two UTF strings, two shorts, then three short-counted lists read into
     * shopEquipment, shopGoods and shopPetSkills, in that order.
     */
    private static void readShops(DataInputStream dataInputStream) throws IOException {
        byte readByte = dataInputStream.readByte();
        shopTexts = new String[readByte][2];
        shopInfo = new short[readByte][2];
        shopEquipment = new short[readByte][];
        shopGoods = new short[readByte][];
        shopPetSkills = new short[readByte][];
        for (int i = 0; i < readByte; i++) {
            shopTexts[i][0] = dataInputStream.readUTF();
            shopTexts[i][1] = dataInputStream.readUTF();
            shopInfo[i][0] = dataInputStream.readShort();
            shopInfo[i][1] = dataInputStream.readShort();
            short firstLength = dataInputStream.readShort();
            shopEquipment[i] = new short[firstLength];
            for (int i2 = 0; i2 < firstLength; i2++) {
                shopEquipment[i][i2] = dataInputStream.readShort();
            }
            short secondLength = dataInputStream.readShort();
            shopGoods[i] = new short[secondLength];
            for (int i2 = 0; i2 < secondLength; i2++) {
                shopGoods[i][i2] = dataInputStream.readShort();
            }
            short thirdLength = dataInputStream.readShort();
            shopPetSkills[i] = new short[thirdLength];
            for (int i2 = 0; i2 < thirdLength; i2++) {
                shopPetSkills[i][i2] = dataInputStream.readShort();
            }
        }
    }

    /**
     * NPC record: two UTF strings, sixteen shorts, a byte-counted list, then a byte-counted array.
     */
    private static void readNpcs(DataInputStream dataInputStream) throws IOException {
        byte readByte = dataInputStream.readByte();
        npcTexts = new String[readByte][2];
        npcStats = new short[readByte][16];
        npcParams = new short[readByte][];
        npcEffects = new short[readByte][];
        for (int i = 0; i < readByte; i++) {
            npcTexts[i][0] = dataInputStream.readUTF();
            npcTexts[i][1] = dataInputStream.readUTF();
            npcStats[i][0] = dataInputStream.readShort();
            npcStats[i][1] = dataInputStream.readShort();
            npcStats[i][2] = dataInputStream.readShort();
            npcStats[i][3] = dataInputStream.readShort();
            npcStats[i][4] = dataInputStream.readShort();
            npcStats[i][5] = dataInputStream.readShort();
            npcStats[i][6] = dataInputStream.readShort();
            npcStats[i][7] = dataInputStream.readShort();
            npcStats[i][8] = dataInputStream.readShort();
            npcStats[i][9] = dataInputStream.readShort();
            npcStats[i][10] = dataInputStream.readShort();
            npcStats[i][11] = dataInputStream.readShort();
            npcStats[i][12] = dataInputStream.readShort();
            npcStats[i][13] = dataInputStream.readShort();
            npcStats[i][14] = dataInputStream.readShort();
            npcStats[i][15] = dataInputStream.readShort();
            npcParams[i] = readShortList(dataInputStream);
            npcEffects[i] = readShortArray(dataInputStream);
        }
    }
}
