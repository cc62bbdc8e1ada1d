/*
 * Reads a binary resource into settings for paid items (ids, fees, texts and reward lists), keeps
 * per-item state in a record store, and runs a small confirm screen. init loads the resource,
 * passes its three ids to LTSMS.configure, reads the stored state and puts a fee digit into each
 * text. selectItem picks an item and switches the game to state 14, where paint and handleInput
 * run the screen. handleInput moves through prompt, PaymentThread start, confirmation and failure
 * states. confirmAction grants the item's effect and cancelAction leaves.
 */
import com.garsario.channel.LTSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.util.ContextHolder;

public final class GameConfig {
	public static int currentIndex = 0;
	/**
	 * Nine per-item flags, stored together with recordBytes and savedValue. selectItem needs
	 * flags[0] for any index above 0, and with check it refuses an item whose own flag is set.
	 */
	public static boolean[] flags = new boolean[9];
	private static String configPath = "/bin/l1.bin";
	private static byte[] recordBytes = new byte[9];

	private static String recordName = "ARP_FEE";
	private static int savedValue = 0;
	public static String moreUrl = null;
	public static int[] fee;
	public static boolean[] valid;
	public static byte pendingKind = -1;

	/**
	 * Screen state used by handleInput and paint: 0 is the prompt, 1 starts PaymentThread, 2 waits
	 * for key 8192 to confirm, 3 is the failure screen. It stays -1 until setStatus first runs.
	 */
	private static int state = -1;

	public static boolean busy = false;
	private static short[] barRect = null;
	/**
	 * How far the status text overflows its box, recomputed on every paint. A value of 0 turns off
	 * both scrolling and the scroll bar.
	 */
	private static short scrollMax = 0;
	private static short scrollPos = 0;
	/**
	 * Per item, a list of [kind, value, amount] entries that applyResults walks.
	 */
	public static int[][][] result;
	public static boolean hideBody = false;
	public static String[] texts;

	public static String statusText;
	private static String cpId;
	private static String gameId;
	private static String channelId;

	public static String[] recommend;

	private static String[] successInfo;
	public static int channelFlag;
	public static MIDlet midlet;

	/**
	 * XORs each input byte with every key byte in turn, so the net effect is one XOR with the XOR
	 * of all key bytes; key bytes 0x0F and 0x03 act as 0x0C. ISO-8859-1 maps bytes to chars one to
	 * one, so no byte changes in the round trip.
	 */
	private static final String xorBytes(String input, String key)
			throws UnsupportedEncodingException {
		byte[] data = input.getBytes("ISO-8859-1");
		byte[] keyData = key.getBytes("ISO-8859-1");

		for (int i = 0; i < data.length; ++i)
			for (int j = 0; j < keyData.length; ++j)
				data[i] = (byte) (keyData[j] ^ data[i]);

		return new String(data, "ISO-8859-1");
	}
    
	/**
	 * Writes the stored state. If the store cannot be opened, it creates the store with a one-byte
	 * record so that record 1 exists. It then overwrites record 1 with 22 bytes: the 9 flags, the
	 * 9 recordBytes and savedValue, in the order saveRecord reads them.
	 */
	public static final void loadRecord()         //游戏 保存indexs  存储在RMS中
	{
		RecordStore store = null;
	
		try
		{
			store = RecordStore.openRecordStore(recordName, false);
		}
		catch( Exception ex )
		{
		}
		
		if( store == null )
		{
			try
			{
				store = RecordStore.openRecordStore(recordName, true);
				byte[] dummy = new byte[1];
				dummy[0] = 0;
			    store.addRecord(dummy, 0, 1 );
			}
			catch (Exception ex)
			{
			}
		}
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos);
			try 
			{
				for(int i = 0; i < 9; i++)
					dos.writeBoolean( flags[i] );
			
			    for(int i = 0; i < 9; i++)
					dos.writeByte(recordBytes[i]);
			
			    dos.writeInt(savedValue);
			} 
			catch (IOException e) 
			{
			}
			try 
			{
				dos.close();
				byte[] buf = baos.toByteArray();
				store.setRecord(1, buf, 0, buf.length );
				store.closeRecordStore();
				baos.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
		    }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing for an item that is not valid. Otherwise it opens state 14 only when flags[0]
	 * is set or the index is 0, and hero stat 12 is at least 3; failing that it shows message 19.
	 * With check, an item whose flag is set gets message 23 instead. Without check, the item's
	 * recordBytes entry is zeroed first.
	 */
	public static final void selectItem(byte index, boolean check) 
	{
		
		currentIndex = index;
		scrollPos = 0;
		if ( valid[currentIndex]) {
			busy = false;
			setStatus(0, texts[currentIndex], false);
			if ((flags[0] || (index == 0)) && ( Game.hero.stats[12] >= 3 )) {
				if (check) {
					if (flags[index])
						Game.showMessage((byte) 1, (byte) 23);
					else
						Game.changeState((byte) 14);
				} else {
					recordBytes[currentIndex] = 0;
					Game.changeState((byte) 14);
				}
				KeyState.reset();
			} else {
			
				Game.showMessage((byte) 1, (byte) 19);
			}
		}
	}

	/**
	 * Bounds are [x, y, width, height], and both tests are strict. A touch inside part 2 of UI
	 * animation 26, where paint draws the retry label, queues key 4096. A touch inside part 3
	 * queues key 8192.
	 */
	public static final void handleTouch(int x, int y) 
	{

		final short[] rect = AnimationData.getBounds(26, 2);
		if ((x > rect[0]) && (x < (rect[0] + rect[2])) && (y > rect[1])
				&& (y < (rect[1] + rect[3])))
			KeyState.addPending(4096);
		else {
			short[] bounds = AnimationData.getBounds(26, 3);
			if ((x > bounds[0]) && (x < (bounds[0] + bounds[2]))
					&& (y > bounds[1]) && (y < (bounds[1] + bounds[3])))
				KeyState.addPending(8192);
		}
	}

	public static final void setStatus(int status, String text, boolean hidden) 
	{
		state = status;
		if (text != null) {
			statusText = null;
			statusText = text;
		}
		hideBody = hidden;
	}

	public static final void paint(Graphics g) 
	{
		paintHeader(g);
		paintScrollBar(g);

		if (statusText != null) {
			// drawWrappedText returns the text height, and scrollMax keeps only what lies beyond
			// the box. For example, 150 in a 100-high box gives 50. The scroll bar drawn above
			// uses the previous frame's value.
			scrollMax = (short) GfxUtil.drawWrappedText(g, statusText,
					(short) -scrollPos, barRect, 0x11, 0);
			scrollMax = (scrollMax > barRect[3]) ? (short) (scrollMax - barRect[3])
					: (short) 0;
		}
		if( !hideBody )
		{
			if( state == 3 )
			{
				short[] bounds = AnimationData.getBounds(26, 2);
			    TextUtil.drawString(g, "重试", bounds[0], bounds[1] + 1, 0, 0xff0000);
			}
			else
			{
				paintBody(g);
			}
		}
	    paintFooter(g);
	}

	/**
	 * loadConfig must run first, because it fills the ids, fee and texts that LTSMS.configure and
	 * printTexts use.
	 */
	public static final void init(MIDlet m) 
	{
		midlet = m;
		loadConfig();

		LTSMS.configure(cpId, gameId, channelId, 6, 7 );
		saveRecord();
		printTexts();
		barRect = AnimationData.getBounds(26, 4);
	}
	public static final void printTexts()
	{
		int i;
		for( i = 0; i < texts.length; i++ )
		{
			// Replaces every 'S' with the first digit of fee[i]; a fee of 200 gives '2'. fee must
			// have at least as many entries as texts.
			char ch = (""+fee[i]).charAt(0);
			texts[i] = texts[i].replace('S', ch );
			System.out.println("texts["+i+"]="+texts[i]);
		}
	}

	private static void paintScrollBar(Graphics g) 
	{
		if (scrollMax != 0) {
			g.setColor(0);
			g.drawRect(barRect[0] + barRect[2], barRect[1], 3, barRect[3]);
			// The 12-pixel thumb moves over the bar height minus 12, in proportion to scrollPos.
			// With height 100, scrollPos 25 and scrollMax 50, it sits 44 pixels down.
			g.fillRect(barRect[0] + barRect[2], barRect[1] + (((barRect[3] - 12) * scrollPos) / scrollMax), 3, 12);
		}
	}

	public static final void handleInput()
	{
		// When the text overflows, a scroll key uses up this frame's input and the state machine
		// is skipped.
		if ((scrollMax <= 0) || !updateScroll())
		{
			switch (state) {
			case 0:
				if (KeyState.matches(4096)) {
					KeyState.reset();
					// Any of bits 16, 32 or 64 in classFlags sends the screen to failure state 3
					// instead of state 1.
					if (((ResourceLoader.classFlags & 16) != 0)
							|| ((ResourceLoader.classFlags & 32) != 0)
							|| ((ResourceLoader.classFlags & 64) != 0)) {
						setStatus(3, "很遗憾，付费失败", false);
					} else {
						setStatus(1, "付费中请稍等...", true);                  //正在付费  请稍等
					}
					busy = false;
				} else if (KeyState.matches(8192)) {
					KeyState.reset();
           
					cancelAction();
				}
				break;
			case 1:
				if (!busy) {
					busy = true;
					new PaymentThread().start();                 //正在付费中   请稍 后
				}
				break;

			case 2:
				if (KeyState.matches(8192) ) {
					KeyState.reset();
				    confirmAction();	
				}                                       
				break;

			case 3:
				if (KeyState.matches(4096)) {
					state = 0;
					busy = false;
					setStatus(0, texts[currentIndex], false);
					KeyState.reset();
				} else if (KeyState.matches(8192)) {
					busy = false;
					KeyState.reset();
					cancelAction();
				}

				break;
			}
			
			KeyState.reset();
		}
	}

	private static void paintHeader(Graphics g) 
	{
		AnimationData.drawUiAnim(g, (short) 26, (short) 1);
	}

	/**
	 * Index 0 sets quest variable 129. Index 1 adds result[1][0][1] to cycleCount, rests the hero
	 * and goes to state 3. Index 3 calls initMultipliers. Indices 2 and 4 to 6 apply their result
	 * entries. Every index except 1 returns to the previous game state, and any other index only
	 * clears keys.
	 */
	public static final void confirmAction() 
	{   
		Hero hero = Game.hero;
		switch (currentIndex) 
		{
		case 0:
			ScriptRunner.questVarValues[129] = 1;
			Game.changeState(Game.previousState);
			break;

		case 1:
			hero.cycleCount += (byte) result[currentIndex][0][1];

			hero.rest();
			Game.changeState((byte) 3);
		    break;

		case 2:
			applyResults();
			Game.changeState(Game.previousState);
			break;

		case 3:
			hero.initMultipliers();
			Game.changeState(Game.previousState);
			break;

		case 4:
			applyResults();
			Game.changeState(Game.previousState);
			break;

		case 5:
			applyResults();
			Game.changeState(Game.previousState);
			break;

		case 6:
			applyResults();
			Game.changeState(Game.previousState);
			break;
		}
		KeyState.reset();
	}

	 private static void paintBody(Graphics g)
	{
		AnimationData.drawUiAnim(g, (short) 26, (short) 2);
	}   

	/**
	 * Index 1 goes to game state 1; indices 0 and 2 to 6 return to the previous state.
	 */
	public static final void cancelAction() 
	{
		switch( currentIndex )
		{
			case 0:
			    Game.changeState(Game.previousState);
			break;
		 
			case 1:
				Game.changeState((byte) 1 );
			break;
		 
			case 2:
				Game.changeState(Game.previousState);
			break;
		 
			case 3:
				Game.changeState( Game.previousState );
			break;
   
			case 4:
				Game.changeState( Game.previousState );
			break;
		 
			case 5:
				Game.changeState( Game.previousState );
			break;
		 
			case 6:
				Game.changeState( Game.previousState );
			break;
		}
		KeyState.reset();
	}

	private static void paintFooter(Graphics g) 
	{
		AnimationData.drawUiAnim(g, (short) 26, (short) 3);
	}
	
	public static final String[] getSuccessInfo() 
	{
		return successInfo;
	}

	/**
	 * Reads record 1 in the order loadRecord writes it. A missing store leaves the defaults, and a
	 * failed read keeps the values read so far.
	 */
	private static void saveRecord() 
	{
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(recordName, false);
		} catch (Exception localException) {
		}
		if (store != null)
			try {
				byte[] recordData = store.getRecord(1);

				ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
				DataInputStream dis = new DataInputStream(bais);

				for (int i = 0; i < 9; ++i)
					flags[i] = dis.readBoolean();

				for (int i = 0; i < 9; ++i)
					recordBytes[i] = dis.readByte();

				savedValue = dis.readInt();
				dis.close();

				store.closeRecordStore();
			} catch (Exception localException1) {
			}
	}

	/**
	 * The resource holds three UTF ids, then sections that each start with an int count, then a
	 * closing int channelFlag. Passwords are paired by index with numbers, so there can be no more
	 * passwords than numbers. An exception stops reading but keeps the fields already filled.
	 */
	private static void loadConfig() {
		DataInputStream dis = new DataInputStream(ContextHolder
				.getResourceAsStream(configPath.getClass(), configPath));

		try {
			cpId = dis.readUTF();
			System.out.println("CPID : " + cpId);

			gameId = dis.readUTF();
			System.out.println("GAMEID : " + gameId);

			channelId = dis.readUTF();
			System.out.println("CHANNELID : " + channelId);

			int length = dis.readInt();
			System.out.println("number len =" + length);
			String[] encryptedNumbers = new String[length];

			for (int i = 0; i < length; ++i) {
				encryptedNumbers[i] = dis.readUTF();
				System.out.println("number=" + encryptedNumbers[i]);
			}

			length = dis.readInt();
			System.out.println("password len =" + length);
			String[] passwords = new String[length];
			String[] decrypted = new String[length];
			for (int i = 0; i < length; ++i) {
				passwords[i] = dis.readUTF();
				System.out.println("password[" + i + "]=***");
				decrypted[i] = xorBytes(encryptedNumbers[i], passwords[i]);
				System.out.println("number[" + i + "]=***");
			}

			length = dis.readInt();
			System.out.println("chanel len =" + length);
			String[] channelsId = new String[length];
			for (int i = 0; i < length; ++i) {
				channelsId[i] = dis.readUTF();
				System.out.println("chanel=" + channelsId[i]);
			}
            
			length = dis.readInt();
			String[] contents = new String[length];
			System.out.println("contents len =" + length);
			for (int i = 0; i < length; ++i) {
				contents[i] = dis.readUTF();
				System.out.println("contents[" + i + "]=" + contents[i]);
			}

			length = dis.readInt();
			
			int[] price = new int[length];
			System.out.println("price len =" + length);
			for (int i = 0; i < length; ++i) {
				price[i] = dis.readInt();
				System.out.println("price" + "[" + i + "]" + " = " + price[i]
						+ " ");
			}

			length = dis.readInt();
			fee = new int[length];
			System.out.println("fee len =" + length);
			for (int i = 0; i < length; ++i) {
				fee[i] = dis.readInt();
				System.out.println("fee" + "[" + i + "]" + " = " + fee[i]
						+ " ");
			}

			length = dis.readInt();
			
			int[] price_faild = new int[length];
			System.out.println("doIndex len =" + length);
			for (int i = 0; i < length; ++i) {
				price_faild[i] = dis.readInt();
				System.out.println("doIndex" + "[" + i + "]" + " = "
						+ price_faild[i] + " ");
			}

			length = dis.readInt();
			valid = new boolean[length];
			System.out.println("boolValid len = " + length);
			for (int i = 0; i < length; ++i) {
				valid[i] = dis.readBoolean();
				System.out.println("VALID[" + i + "]=" + valid[i]);
			}

			length = dis.readInt();
			// Three levels, each with its own count: items, entries per item, and ints per entry.
			result = new int[length][][];
			System.out.println("RESULT len =" + length);
			for (int i = 0; i < length; ++i) {
				int length1 = dis.readInt();
				result[i] = new int[length1][];
				for (int j = 0; j < result[i].length; ++j) {
					result[i][j] = new int[dis.readInt()];
					for (int k = 0; k < result[i][j].length; ++k) {
						result[i][j][k] = dis.readInt();
						System.out.print("RESULT[" + i + "]" + "[" + j + "]"
								+ "[" + k + "] =" + result[i][j][k]);
					}
				}
				System.out.println();
			}
          
			length = dis.readInt();
			String[] strServices = new String[length];
			System.out.println("strServices len =" + length);
			for (int i = 0; i < length; ++i) {
				strServices[i] = dis.readUTF();
				System.out.println("strServices[" + i + "]=" + strServices[i]);
			}

			length = dis.readInt();
			String[] strUpdate = new String[length];
			System.out.println("strUpdate len =" + length);
			for (int i = 0; i < length; ++i) {
				strUpdate[i] = dis.readUTF();
				System.out.println("strUpdate[" + i + "]=" + strUpdate[i]);
			}

			length = dis.readInt();
			texts = new String[length];
			System.out.println("texts len =" + length);
			for (int i = 0; i < length; ++i) {
				texts[i] = dis.readUTF();
				System.out.println("strTexts[" + i + "]=" + texts[i]);
			}

			length = dis.readInt();
			successInfo = new String[length];
			System.out.println("successInfo len =" + length);
			for (int i = 0; i < length; ++i) {
				successInfo[i] = dis.readUTF();
				System.out.println("successInfo[" + i + "]=" + successInfo[i]);
			}

			length = dis.readInt();
			recommend = new String[length];
			System.out.println("strRecommand len =" + length);
			for (int i = 0; i < length; ++i) {
				recommend[i] = dis.readUTF();
				System.out.println("strRecommand[" + i + "]=" + recommend[i]);
				// Entries starting with '#' become null. moreUrl takes entry 1, so at least two
				// entries are required.
				if (recommend[i].charAt(0) == '#')
					recommend[i] = null;
			}
            
			moreUrl = recommend[1];
			Game.menuItems[5] = "更多游戏";
		 
			channelFlag = dis.readInt();
			System.out.println("CHANNEL_FLAG=======" + channelFlag);

			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Key 2 moves the text down 10 and key 1 moves it up 10, clamped to 0..scrollMax; from 45 with
	 * a limit of 50, down gives 50. Returns whether a scroll key was pressed.
	 */
	private static boolean updateScroll() 
	{
		boolean flag = false;
		if (KeyState.matches(2)) {
			scrollPos = (short) (scrollPos + 10);
			scrollPos = (scrollPos > scrollMax) ? scrollMax : scrollPos;

			flag = true;
		} else if (KeyState.matches(1)) {
			scrollPos = (short) (scrollPos - 10);
			scrollPos = (scrollPos < 0) ? 0 : scrollPos;

			flag = true;
		}
		return flag;
	}

	/**
	 * Kind 4 creates a type 0 item with a random byte from randomShortInRange(0, 6). Kind 5
	 * creates a type 1 item. Both pass amount to addItem. Kind 6 adds value action points, and
	 * other kinds are skipped.
	 */
	private static final void applyResults() 
	{
		for (byte j = 0; j < result[currentIndex].length; j = (byte) (j + 1))
			switch (result[currentIndex][j][0]) 
			{
			case 4:
			{
				Card item = ItemFactory.createEntry((short) 0,
						(short) result[currentIndex][j][1],
						(byte) GfxUtil.randomShortInRange(0, 6) );

				Game.hero.addItem(item, (short) result[currentIndex][j][2] );
				break;
			}

			case 5:
			{
				Card item = ItemFactory.createEntry((short) 1,
						(short) result[currentIndex][j][1], (byte) 0);

				Game.hero.addItem(item, (short) result[currentIndex][j][2]);
				break;
			}

			case 6:
				Game.hero.addActionPoints( result[currentIndex][j][1] );
				break;
			}
	}
}
