/*
 * Reads item templates from a binary stream into a shared static table indexed by a byte id.
 * loadAll reads a short record count, then for each record an id, a skipped byte, name,
 * description, two skipped strings and four optional stat ranges, each guarded by a flag byte
 * equal to 1.
 */
import java.io.DataInputStream;

public final class ItemTemplate {
    public static ItemTemplate[] templates = new ItemTemplate[127];
    public short progress;
    public String name;
    public String description;
    /**
     * Minimums default to Short.MIN_VALUE, so a stat whose flag byte is not 1 keeps that value
     * while its maximum stays 0.
     */
    public short statAMin = Short.MIN_VALUE;
    public short statBMin = Short.MIN_VALUE;
    public short statCMin = Short.MIN_VALUE;
    public short statDMin = Short.MIN_VALUE;
    public short statAMax;
    public short statBMax;
    public short statCMax;
    public short statDMax;

    public static final void loadAll(DataInputStream dis) throws Exception {
        short count = dis.readShort();
        for (int i = 0; i < count; i++) {
            byte id = dis.readByte();
            dis.readByte();
            // The id byte indexes the 127-slot table directly; a repeated id replaces the earlier
            // template, and a negative id or 127 throws ArrayIndexOutOfBoundsException.
            templates[id] = new ItemTemplate();
            ItemTemplate tmpl = templates[id];
            tmpl.name = dis.readUTF();
            tmpl.description = dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            if (dis.readByte() == (byte) 1) {
                tmpl.statAMin = dis.readShort();
                // Stats A and B carry an extra byte between min and max that is read and
                // discarded, while C and D do not, so these reads must stay in this exact order.
                dis.readByte();
                tmpl.statAMax = dis.readShort();
            }
            if (dis.readByte() == (byte) 1) {
                tmpl.statBMin = dis.readShort();
                dis.readByte();
                tmpl.statBMax = dis.readShort();
            }
            if (dis.readByte() == (byte) 1) {
                tmpl.statCMin = dis.readShort();
                tmpl.statCMax = dis.readShort();
            }
            if (dis.readByte() == (byte) 1) {
                tmpl.statDMin = dis.readShort();
                tmpl.statDMax = dis.readShort();
            }
        }
    }
}
