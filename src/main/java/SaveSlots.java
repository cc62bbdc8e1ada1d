/*
 * Saves game state to MIDP record stores and loads it back, one named store per kind of data.
 * "ARMS_ROL" holds one hero record per slot, "ARMS_SEN" one scene and quest record per slot, and
 * "ARMS_PUB" shared progress in record 1. To save, serialize turns static game state into bytes
 * and writeRecord stores them at record id = slot. To load, readRecord fetches the bytes and
 * readFromStream rebuilds the statics in the same field order serialize writes, so any change to
 * the format must be made in both. The two-entry slots array and its slotLabels are the shared
 * state that menus read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class SaveSlots {
    /**
     * One-based slot number, copied into lastSlot each time the public store is serialized.
     */
    public static byte currentSlot;
    public static byte lastSlot;
    /**
     * Index is slot number minus one; a null entry means the slot is shown as unused.
     */
    public static Hero[] slots;
    /**
     * Allocated only by refreshLabels; refreshLabel and clearSlot index into it without a null
     * check, so refreshLabels must run first.
     */
    public static String[] slotLabels;
    /**
     * Only ever set to true here, once any slot is found holding a hero.
     */
    public static boolean hasSlotData;

    static {
        SaveSlots.currentSlot = 1;
        SaveSlots.lastSlot = 1;
        SaveSlots.slots = new Hero[2];
        SaveSlots.slotLabels = null;
        SaveSlots.hasSlotData = false;
    }

    /**
     * Loads the shared record first, then ARMS_ROL records 1 and 2 into slots, and builds a label
     * for each slot. A slot whose record is missing or cleared makes load return early, so its
     * earlier slots entry stays as it was; a null entry gets the placeholder label.
     */
    public static final void refreshLabels() {
        SaveSlots.load("ARMS_PUB", 1);
        if (SaveSlots.slotLabels == null) {
            SaveSlots.slotLabels = new String[2];
        }

        int slotIndex = 0;
        while (slotIndex < 2) {
            // Record ids are 1-based
            SaveSlots.load("ARMS_ROL", 1 + slotIndex);
            if (SaveSlots.slots[slotIndex] == null) {
                SaveSlots.slotLabels[slotIndex] = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";
                ++slotIndex;
                continue;
            }

            SaveSlots.hasSlotData = true;
            // The label joins stats[12] with three parts of playTime from GfxUtil.extractTimeUnit
            // using selectors 2, 1 and 0, each followed by its own fixed suffix.
            SaveSlots.slotLabels[slotIndex] = new StringBuffer().append("\u804c\u4e1a:\u6218\u58eb \u7b49\u7ea7:").append(SaveSlots.slots[slotIndex].stats[12]).append("&\u65f6\u95f4:").append(GfxUtil.extractTimeUnit((byte)2, (long)SaveSlots.slots[slotIndex].playTime)).append("\u5c0f\u65f6").append(GfxUtil.extractTimeUnit((byte)1, (long)SaveSlots.slots[slotIndex].playTime)).append("\u5206\u949f").append(GfxUtil.extractTimeUnit((byte)0, (long)SaveSlots.slots[slotIndex].playTime)).append("\u79d2").toString();
            ++slotIndex;
        }
    }

    /**
     * Takes a one-based slot number and rebuilds only that slot's label in the same form as
     * refreshLabels.
     */
    public static final void refreshLabel(byte slotNumber) {
        int index = slotNumber - 1;
        if (SaveSlots.slots[index] == null) {
            SaveSlots.slotLabels[index] = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";
        }
        else {
            SaveSlots.hasSlotData = true;
            SaveSlots.slotLabels[slotNumber - 1] = new StringBuffer().append("\u804c\u4e1a\uff1a\u6218\u58eb \u7b49\u7ea7:").append(SaveSlots.slots[index].stats[12]).append("&\u65f6\u95f4:").append(GfxUtil.extractTimeUnit((byte)2, (long)SaveSlots.slots[index].playTime)).append("\u5c0f\u65f6").append(GfxUtil.extractTimeUnit((byte)1, (long)SaveSlots.slots[index].playTime)).append("\u5206\u949f").append(GfxUtil.extractTimeUnit((byte)0, (long)SaveSlots.slots[index].playTime)).append("\u79d2").toString();
        }
    }

    /**
     * The argument is a one-based slot number. Memory is reset before any store is touched, so the
     * slot reads as empty even if opening a store throws and the exception is swallowed.
     */
    public static final void clearSlot(int slotIndex) {
        try {
            SaveSlots.slotLabels[slotIndex - 1] = "\u5b58\u6863\u5c1a\u672a\u4f7f\u7528!";
            SaveSlots.slots[slotIndex - 1] = null;
            RecordStore store = RecordStore.openRecordStore("ARMS_ROL", false);

            // Records are overwritten with one zero byte instead of being deleted, so the other
            // slot's record id stays valid; load treats a record of length one or less as empty.
            if (store != null && store.getNumRecords() >= slotIndex) {
                byte[] emptyRecord = new byte[1];
                emptyRecord[0] = 0;
                store.setRecord(slotIndex, emptyRecord, 0, 1);
            }

            store.closeRecordStore();
            store = RecordStore.openRecordStore("ARMS_SEN", false);

            if (store != null && store.getNumRecords() >= slotIndex) {
                byte[] emptyRecord = new byte[1];
                emptyRecord[0] = 0;
                store.setRecord(slotIndex, emptyRecord, 0, 1);
            }

            store.closeRecordStore();
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Returns false when serializing or writing throws; the boolean returned by writeRecord itself
     * is not checked.
     */
    public static final boolean save(String storeName, int slot) {
        boolean result;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The raw buffer is passed along with its wrapping stream so serialize can snapshot
            // buffer.toByteArray() after writing.
            byte[] data = SaveSlots.serialize(storeName, slot, buffer, new DataOutputStream(buffer));
            SaveSlots.writeRecord(storeName, slot, data);
            buffer.close();
            result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Each branch must read in exactly the order serialize writes, because the stream has no field
     * tags. Every branch returns true, so failures reach the caller only as exceptions.
     */
    private static boolean readFromStream(String storeName, int slot, DataInputStream in) throws Exception {
        int count;
        int i;
        if(storeName.equals("ARMS_ROL")) {
            int index = slot - 1;
            SaveSlots.slots[index] = null;
            SaveSlots.slots[index] = new Hero();
            SaveSlots.slots[index].playTime = in.readInt();
            SaveSlots.slots[index].state = GfxUtil.readShortArray(in);
            SaveSlots.slots[index].stats = GfxUtil.readShortArray(in);
            SaveSlots.slots[index].equipIds = GfxUtil.readIntArray(in);
            // Each row is replaced by the array read from the stream, so the row lengths come from
            // the data, not from the 6 allocated here.
            SaveSlots.slots[index].quickSlots = new int[2][6];
            i = 0;
            while(i < 2) {
                SaveSlots.slots[index].quickSlots[i] = GfxUtil.readIntArray(in);
                ++i;
            }

            SaveSlots.slots[index].nextItemKey = in.readShort();
            SaveSlots.slots[index].inventory = new Hashtable();
            count = in.readInt();
            i = 0;
            while(i < count) {
                Card entry = ItemFactory.readEntry(in);
                // Entries are re-keyed by their bits value, so two entries with equal bits
                // collapse to the later one.
                SaveSlots.slots[index].inventory.put(String.valueOf(entry.bits), entry);
                ++i;
            }

            // Counts are single signed bytes: a length above 127 written by serialize reads back
            // negative and the array allocation throws.
            count = in.readByte();
            SaveSlots.slots[index].skills = new Skill[count];
            i = 0;
            while(i < count) {
                SaveSlots.slots[index].skills[i] = ItemFactory.readSkill(in);
                ++i;
            }

            count = in.readByte();
            SaveSlots.slots[index].pets = new Pet[count];
            i = 0;
            while(i < count) {
                SaveSlots.slots[index].pets[i] = Pet.read(in, SaveSlots.slots[index]);
                ++i;
            }

            // A negative index means no active pet, and activePet keeps its default from the fresh
            // Hero.
            SaveSlots.slots[index].activePetIndex = in.readByte();
            if(SaveSlots.slots[index].activePetIndex >= 0) {
                SaveSlots.slots[index].activePet = SaveSlots.slots[index].pets[SaveSlots.slots[index].activePetIndex];
            }

            count = in.readByte();
            i = 0;
            while(i < count) {
                SaveSlots.slots[index].storedPets.addElement(Pet.read(in, SaveSlots.slots[index]));
                ++i;
            }

            SaveSlots.slots[index].actionPoints = in.readInt();
            SaveSlots.slots[index].materials = GfxUtil.readShortArray(in);
            // serialize writes equipIds twice, so it is read twice to keep the stream aligned; the
            // second value is the one kept.
            SaveSlots.slots[index].equipIds = GfxUtil.readIntArray(in);
            count = in.readByte();
            SaveSlots.slots[index].buffs = new Buff[count];
            i = 0;
            while(i < count) {
                SaveSlots.slots[index].buffs[i] = ItemFactory.readBuff(in, SaveSlots.slots[index]);
                ++i;
            }

            SaveSlots.slots[index].killCounts = GfxUtil.readShortArray(in);
            // These run only after every field has been read from the stream.
            SaveSlots.slots[index].initMultipliers();
            SaveSlots.slots[index].refreshEquipFlags();
            return true;
        }

        // Only non-null templates consume a short, matching serialize, so the array's null pattern
        // must be the same at save and at load.
        if(storeName.equals("ARMS_SEN")) {
            Game.currentScene = in.readByte();
            count = in.readInt();
            i = 0;
            while(i < count) {
                ScriptRunner.questVarValues[i] = in.readShort();
                ++i;
            }

            count = in.readInt();
            i = 0;
            while(i < count) {
                if(ItemTemplate.templates[i] != null) {
                    ItemTemplate.templates[i].progress = in.readShort();
                }

                ++i;
            }

            // Cleared first so scenes absent from the record do not linger. Keys come back as
            // String.valueOf of a byte, the inverse of Byte.parseByte in serialize.
            Game.sceneStates.clear();
            count = in.readInt();
            i = 0;
            while(i < count) {
                String key = String.valueOf(in.readByte());
                Game.sceneStates.put(key, GfxUtil.readByteArray(in));
                ++i;
            }

            return true;
        }

        // Only quest variables whose varTypes entry is 0 are stored here, using the same filter as
        // serialize.
        if(storeName.equals("ARMS_PUB")) {
            i = 0;
            while(i < 2) {
                Achievements.progress[i] = in.readInt();
                ++i;
            }

            i = 0;
            while(i < Achievements.count) {
                Achievements.unlocked[i] = in.readBoolean();
                ++i;
            }

            i = 0;
            while(i < ScriptRunner.questVarValues.length) {
                if(ScriptRunner.varTypes[i] == 0) {
                    ScriptRunner.questVarValues[i] = in.readShort();
                }

                ++i;
            }

            // OR-ed in, so flag bits already set in memory stay set after loading.
            ResourceLoader.classFlags |= in.readByte();
            SaveSlots.lastSlot = in.readByte();
            Hero.cycleCount = in.readByte();
            return true;
        }

        if(storeName.equals("ARMS_CFG")) {
            return true;
        }

        return true;
    }

    /**
     * Opens the store, creating it if absent. setRecord needs an existing id, so the loop appends
     * placeholder records first; with no deletions, addRecord hands out ids 1, 2 and so on.
     * Example: an empty store with slot 2 gets placeholders 1 and 2, then record 2 is overwritten.
     */
    private static boolean writeRecord(String storeName, int slot, byte[] data) {
        boolean result;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if(store == null) {
                result = false;
            }
            else {
                // Pad the store with placeholder records up to the requested id
                while(store.getNumRecords() < slot) {
                    byte[] emptyRecord = new byte[1];
                    emptyRecord[0] = 0;
                    store.addRecord(emptyRecord, 0, 1);
                }

                store.setRecord(slot, data, 0, data.length);
                store.closeRecordStore();
                result = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * The ARMS_ROL branch writes from the live Game.hero, not from slots. A store name the method
     * does not recognise yields null.
     */
    private static byte[] serialize(String storeName, int slot, ByteArrayOutputStream buffer, DataOutputStream out) throws Exception {
        byte[] data;
        if(storeName.equals("ARMS_ROL")) {
            out.writeInt(Game.hero.playTime);
            GfxUtil.writeShortArray(out, Game.hero.state);
            GfxUtil.writeShortArray(out, Game.hero.stats);
            GfxUtil.writeIntArray(out, Game.hero.equipIds);
            int i = 0;
            while(i < 2) {
                GfxUtil.writeIntArray(out, Game.hero.quickSlots[i]);
                ++i;
            }

            out.writeShort(Game.hero.nextItemKey);
            Enumeration keys = Game.hero.inventory.keys();
            out.writeInt(Game.hero.inventory.size());
            while(keys.hasMoreElements()) {
                // Hashtable enumeration order is unspecified, but readFromStream re-keys every
                // entry, so the order does not matter.
                ItemFactory.writeEntry((Card)Game.hero.inventory.get(keys.nextElement()), out);
            }

            // writeByte keeps only the low 8 bits of each length.
            out.writeByte(Game.hero.skills.length);
            i = 0;
            while(i < Game.hero.skills.length) {
                ItemFactory.writeSkill(Game.hero.skills[i], out);
                ++i;
            }

            out.writeByte(Game.hero.pets.length);
            i = 0;
            while(i < Game.hero.pets.length) {
                Pet.write(Game.hero.pets[i], out);
                ++i;
            }

            out.writeByte(Game.hero.activePetIndex);
            out.writeByte(Game.hero.storedPets.size());
            i = 0;
            while(i < Game.hero.storedPets.size()) {
                Pet.write((Pet)Game.hero.storedPets.elementAt(i), out);
                ++i;
            }

            out.writeInt(Game.hero.actionPoints);
            GfxUtil.writeShortArray(out, Game.hero.materials);
            GfxUtil.writeIntArray(out, Game.hero.equipIds);
            out.writeByte(Game.hero.buffs.length);
            i = 0;
            while(i < Game.hero.buffs.length) {
                ItemFactory.writeBuff(Game.hero.buffs[i], out);
                ++i;
            }

            GfxUtil.writeShortArray(out, Game.hero.killCounts);
            data = buffer.toByteArray();
        }
        else if(storeName.equals("ARMS_SEN")) {
            out.writeByte(Game.currentScene);
            out.writeInt(ScriptRunner.questVarValues.length);
            int i = 0;
            while(i < ScriptRunner.questVarValues.length) {
                out.writeShort(ScriptRunner.questVarValues[i]);
                ++i;
            }

            out.writeInt(ItemTemplate.templates.length);
            i = 0;
            while(i < ItemTemplate.templates.length) {
                if(ItemTemplate.templates[i] != null) {
                    out.writeShort(ItemTemplate.templates[i].progress);
                }

                ++i;
            }

            // Runs before sceneStates.size() is written, so whatever it stores is counted and
            // written too.
            Game.saveSceneState((int)Game.currentScene);
            out.writeInt(Game.sceneStates.size());
            Enumeration keys = Game.sceneStates.keys();
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                // Every key must parse as a byte; otherwise NumberFormatException aborts the save.
                out.writeByte(Byte.parseByte(key));
                GfxUtil.writeByteArray(out, (byte[])Game.sceneStates.get(key));
            }

            // The slot now refers to the live Game.hero object, so later changes to the hero show
            // in this slot until it is reloaded.
            SaveSlots.slots[slot - 1] = Game.hero;
            SaveSlots.refreshLabel((byte)slot);
            data = buffer.toByteArray();
        }
        else if(storeName.equals("ARMS_PUB")) {
            int i = 0;
            while(i < 2) {
                out.writeInt(Achievements.progress[i]);
                ++i;
            }

            i = 0;
            while(i < Achievements.count) {
                out.writeBoolean(Achievements.unlocked[i]);
                ++i;
            }

            i = 0;
            while(i < ScriptRunner.questVarValues.length) {
                if(ScriptRunner.varTypes[i] == 0) {
                    out.writeShort(ScriptRunner.questVarValues[i]);
                }

                ++i;
            }

            out.writeByte(ResourceLoader.classFlags);
            // Saving the shared store also records the current slot as the last slot used.
            SaveSlots.lastSlot = SaveSlots.currentSlot;
            out.writeByte(SaveSlots.lastSlot);
            out.writeByte(Hero.cycleCount);
            data = buffer.toByteArray();
        }
        else {
            data = storeName.equals("ARMS_CFG") ? buffer.toByteArray() : null;
        }

        return data;
    }

    /**
     * Returns false for a missing or cleared record, or on any exception such as EOFException from
     * truncated data. Fields read before the failure stay assigned.
     */
    public static final boolean load(String storeName, int slot) {
        boolean result;
        try {
            byte[] data = SaveSlots.readRecord(storeName, slot);
            // Cleared slots hold a single placeholder byte
            if(data == null || data.length <= 1) {
                return false;
            }

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            SaveSlots.readFromStream(storeName, slot, in);
            in.close();
            result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    private static byte[] readRecord(String storeName, int slot) {
        byte[] result;
        try {
            // Opening with create set to true means a store that does not exist yet comes back
            // empty. Example: zero records and slot 1 gives 0 < 1, so the result is null.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if(store == null || store.getNumRecords() < slot) {
                result = null;
            }
            else {
                byte[] record = store.getRecord(slot);
                result = record;
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }
}
