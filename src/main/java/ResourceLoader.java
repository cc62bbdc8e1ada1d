/*
 * Reads bundled binary resources into static fields: byte strings and messages, help and about
 * text, a switch byte, and tables with achievement and named-entry data. loadAll fixes the order,
 * and checkClasses must follow loadTextResources because it reads stringData. Errors are printed
 * or logged and leave fields partly filled or at their earlier values.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.util.ContextHolder;

public final class ResourceLoader {
   public static byte[][] stringData = (byte[][])null;
   public static byte classFlags = 0;
   public static String helpText;
   public static String aboutText;
   public static boolean valid = true;
   public static short[][] tableData = (short[][])null;
   public static short tableCount = 0;
   public static byte[] ids = null;
   public static String[] names = null;
   public static String[] descriptions = null;

   public static final void loadAll() {
      loadTextResources();
      checkClasses();
      loadHelpText();
      loadSwitch();
      loadTables();
   }

   /**
    * Linear scan on column 0 that returns the first matching row itself, or null when no row
    * matches.
    */
   public static final short[] findTableRow(short id) {
      byte index = 0;

      short[] row;
      while(true) {
         if (index >= tableData.length) {
            row = null;
            break;
         }

         if (id == tableData[index][0]) {
            row = tableData[index];
            break;
         }

         ++index;
      }

      return row;
   }

   public static final void loadTextResources() {
      DataInputStream stream = new DataInputStream(ContextHolder.getResourceAsStream("/bin/c1.bin".getClass(), "/bin/c1.bin"));
      DataInputStream streamRef = stream;
      DataInputStream streamRef2 = stream;

      try {
         // Layout: a short entry count, then for each entry a short length and its bytes, then a
         // short message count and UTF messages.
         stringData = new byte[stream.readShort()][];

         for(short entry = 0; entry < stringData.length; ++entry) {
            stringData[entry] = new byte[stream.readShort()];

            // bytes are stored bitwise-inverted
            for(short offset = 0; offset < stringData[entry].length; ++offset) {
               stringData[entry][offset] = stream.readByte();
               stringData[entry][offset] = (byte)(~stringData[entry][offset]);
            }
         }

         Game.messages = new String[stream.readShort()];

         for(int line = 0; line < Game.messages.length; ++line) {
            Game.messages[line] = stream.readUTF();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

  public static final void loadHelpText() {
      DataInputStream inputStream = new DataInputStream(
         ContextHolder.getResourceAsStream(
            "/bin/help_about.bin".getClass(), "/bin/help_about.bin"
         )
      );
      try {
         // Help and about each start with an int line count. Lines are joined with no separator,
         // and the buffer is emptied and reused for the about text.
         int helpLines = inputStream.readInt();
         StringBuffer helpBuffer = new StringBuffer();
         for (int i = 0; i < helpLines; i++) {
            helpBuffer.append(inputStream.readUTF());
         }
         helpText = helpBuffer.toString();
         System.out.println("helps lines =" + helpLines);
         System.out.println("HELP:\n" + helpText);
         helpBuffer.delete(0, helpBuffer.length());
         int aboutLines = inputStream.readInt();
         aboutText = new String();
         String temp = "strAbout len =" + aboutLines;
         for (int i = 0; i < aboutLines; i++) {
            String helpLine = inputStream.readUTF();
            helpBuffer.append(helpLine);
         }
         aboutText = helpBuffer.toString();
         System.out.println("about lines =" + aboutLines);
         System.out.println("ABOUT:\n" + aboutText);
         inputStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final boolean isLowMemory() {
      boolean flagged = false;
      flagged |= (classFlags & 4) != 0;
      flagged |= (classFlags & 8) != 0;
      // True when classFlags bit 2 or 3 is set; otherwise true only when the runtime reports
      // exactly 8000000 bytes of total memory.
      return !flagged && Runtime.getRuntime().totalMemory() == 8000000L ? true : flagged;
   }

   public static final void loadSwitch() {
      try {
         // A first byte of '9' clears valid. If the read fails, valid keeps its current value,
         // which starts as true.
         valid = new DataInputStream(ContextHolder.getResourceAsStream("".getClass(), "/bin/switch.bin")).readByte() != '9';
      } catch (Exception e) {
         Log.print("！！！！导入检测文件异常！！！！检查此文件");
      }

   }

   public static final void checkClasses() {
      // Runs only while classFlags is zero. Entries from index 1 are tried as ISO-8859-1 class
      // names, entry 0 is never tried, and each name that loads sets the bit for its index.
      if (classFlags == 0) {
         for(byte index = 1; index < stringData.length; ++index) {
            try {
               Class.forName(new String(stringData[index], "ISO-8859-1"));
               classFlags |= 1 << index;
            } catch (Exception ignored) {
            }
         }

      }
   }

   public static final void loadTables() {
      try {
         DataInputStream stream;
         DataInputStream input = stream = new DataInputStream(ContextHolder.getResourceAsStream("".getClass(), "/bin/d1.bin"));
         // Layout: rows each prefixed by a short length; then the achievement count with three UTF
         // titles per achievement, so achievement i owns titles 3i to 3i+2; then a short entry
         // count followed by ids, names and descriptions as parallel arrays.
         tableData = new short[stream.readShort()][];

         byte index;
         for(index = 0; index < tableData.length; ++index) {
            tableData[index] = new short[input.readShort()];

            for(byte column = 0; column < tableData[index].length; ++column) {
               tableData[index][column] = input.readShort();
            }
         }

         Achievements.count = input.readShort();
         Achievements.titles = new String[Achievements.count * 3];
         Achievements.unlocked = new boolean[Achievements.count];

         for(index = 0; index < Achievements.titles.length; ++index) {
            Achievements.titles[index] = input.readUTF();
         }

         tableCount = input.readShort();
         ids = new byte[tableCount];

         byte entry;
         for(entry = 0; entry < tableCount; ++entry) {
            ids[entry] = input.readByte();
         }

         names = new String[tableCount];

         for(entry = 0; entry < tableCount; ++entry) {
            names[entry] = input.readUTF();
         }

         descriptions = new String[tableCount];

         for(entry = 0; entry < tableCount; ++entry) {
            descriptions[entry] = input.readUTF();
         }

         input.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
