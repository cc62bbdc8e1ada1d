/*
 * Shows a full-screen payment screen and runs the billing flow as a state machine held in state: 0
 * while a ChannelCheckTask thread initialises, 1 for the init result, 2 waiting for the user to
 * confirm, 3 while an SmsReportTask thread sends, and 4 for the send outcome read from
 * SmsSender.sendStatus. Each paint first advances the state from the soft-key bits in KeyState,
 * then redraws the header, footer, message text and a centred dialog for the current state. Key
 * and pointer handlers turn soft keys into the bits 65536 (left) and 131072 (right) in
 * KeyState.currentKeys. The flow ends by setting LTSMS.success and LTSMS.finished. The static
 * fields are overwritten by each new instance and are read by the background tasks.
 */
package com.garsario.channel;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 计费信息窗体
 */
public final class PaymentCanvas extends Canvas {
	public static short screenWidth, screenHeight;
	private static String message;
	/**
	 * sentCount is reset to 0 by the constructor; in state 4 it is compared with totalCount to
	 * decide whether more messages must be sent.
	 */
	public static int sentCount, totalCount, channelCode;
	public static ChannelInfo callback;

	/**
	 * Starts at 18 and is recomputed as font height + 6 on each paint, but only after the
	 * background is drawn, so the first frame's background uses 18.
	 */
	private static int footerHeight = 18;
	private static Image tileImage;
	private static Image[] logoImages;
	/**
	 * 0 init, 1 init result, 2 confirm send, 3 sending, 4 send result.
	 */
	public int state = 0;
	private int initResult;
	private static boolean platformLinkEnabled;
	private String[] linkParts;

	/**
	 * Result codes compared with initResult; 0 (getResultNone) means init failed and can be
	 * retried from state 1.
	 */
	private static int resultRestart = 2;
	private static int resultOk = 1;
	private int leftKey, rightKey;
	private Hashtable hitAreas = new Hashtable(); // 触摸区域，每个区域对应一个Bounded对象
	/**
	 * Together these allow one automatic restart of the check task per init attempt, after 15
	 * seconds without a response.
	 */
	private boolean retryEnabled, retried;

	private Thread worker;

	@Override
	public final void sizeChanged(int width, int height) {
		super.sizeChanged(width, height);
		screenWidth = (short) width;
		screenHeight = (short) height;
	}

	/**
	 * 
	 * @param callback
	 *            渠道信息
	 * @param leftKey
	 *            左软键
	 * @param rightKey
	 *            右软键
	 * @param channelCode
	 *            资费
	 * @param message
	 *            计费信息
	 */
	public PaymentCanvas(ChannelInfo callback, int leftKey, int rightKey,
			int channelCode, String message) {
		// Full screen is set first so the getWidth/getHeight read below covers the whole display.
		setFullScreenMode(true);
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		screenWidth = (short) this.getWidth();
		screenHeight = (short) this.getHeight();
		sentCount = 0;
		PaymentCanvas.callback = callback;
		PaymentCanvas.channelCode = channelCode;
		PaymentCanvas.message = message;
		logoImages = new Image[2];
		logoImages[0] = GraphicsUtil.loadImage("xlogo1");
		logoImages[1] = GraphicsUtil.loadImage("xlogo2");
		retryEnabled = true;
		retried = false;
		state = 0;
		// The worker starts last, so every field the task may read is already set.
		ChannelCheckTask checkTask = new ChannelCheckTask(this, true);
		worker = new Thread(checkTask);
		worker.start();
	}

	/**
	 * 释放标题栏图片
	 */
	public static final void releaseImages() {
		if (logoImages != null) {
			for (int i = 0; i < logoImages.length; i++) {
				if (logoImages[i] != null) {
					logoImages[i] = null;
				}
			}
			logoImages = null;
		}

	}

	/**
	 * Stores the code state 1 uses to choose both the dialog text and what the soft keys do.
	 */
	public final static void setInitResult(PaymentCanvas canvas, int result) {
		canvas.initResult = result;
	}

	/**
	 * 禁止再次重试初始化请求
	 */
	public final static void disableRetry(PaymentCanvas canvas, boolean finished) {
		// The finished argument is not used; this only stops paint's 15-second automatic restart.
		canvas.retryEnabled = false;
	}

	private static void drawGradientBar(Graphics g, int color1, int color2,
			int sx, int sy, int width, int height) {
		// The tile is built once, 32 px wide, with the height of the first call, and reused
		// afterwards. Each row fades from (0,102,133) toward about (2,38,68).
		if (tileImage == null) {
			tileImage = Image.createImage(32, height);
			Graphics tileGraphics = tileImage.getGraphics();
			int r, g0, b;
			for (int i = 0; i < height; i++) {
				r = 0 + i * 3 / height;
				g0 = 102 + i * -64 / height;
				b = 133 + i * -65 / height;
				tileGraphics.setColor(r, g0, b);
				tileGraphics.fillRect(0, i, 32, i);
			}
		}
		// Rounds up so the tiles cover the width, e.g. 240 px gives 7 full tiles plus one, 8 tiles
		// covering 256 px.
		int tiles = (width % 32 == 0) ? width / 32 : width / 32 + 1;
		if (tiles <= 0) {
			tiles = 1;
		}
		for (int i = 0; i < tiles; i++) {
			g.drawImage(tileImage, 0 + (i << 5), 24, 0);
		}
	}

	private static void drawDialog(Graphics g, int x, int y, String str) {
		int sWidth = screenWidth - (x + 5) * 2;
		int sHeight = screenHeight - y;
		// A first pass only measures how many lines the text wraps into. A wide CJK character
		// counts as full width and any char below 127 as half width. Measuring stops once the
		// lines exceed the available height.
		int tx = x + 5, ty = y + 5, lines = 0, tWidth = tx;
		if ((str != null) && (!str.equals(""))) {
			char c;
			int cWidth = g.getFont().charWidth('宽');
			int cHeight = g.getFont().getHeight();
			scan: for (int i = 0; i != str.length(); i++) {
				switch (c = str.charAt(i)) {
				case '\t':
					continue;
				// A backspace toggles underline on the current font, so paired '\b' characters
				// mark an underlined span.
				case '\b':
					Font old = g.getFont();
					if (old.getStyle() == Font.STYLE_UNDERLINED) {
						g.setFont(Font.getFont(old.getFace(), Font.STYLE_PLAIN,
								old.getSize()));
					} else {
						g.setFont(Font.getFont(old.getFace(),
								Font.STYLE_UNDERLINED,
								old.getSize()));
					}
					continue;
				case '\r':
					continue;
				case '\n':
					tWidth = tx;
					lines++;
					break;
				default:
					if (tWidth + cWidth >= tx + sWidth) {
						tWidth = tx;
						lines++;
					}
					if (lines * (cHeight + 5) > sHeight) {
						break scan;
					} else if (c < 127) {
						tWidth += cWidth >> 1;
					} else {
						tWidth += cWidth;
					}
				}
			}
			// Example: font height 12 and 2 line breaks give th = 3 * 17 = 51, so the box bottom
			// is y + 57 and y moves up by 28. This centres the box on the original y.
			int th = (lines + 1) * (cHeight + 5);
			int size[] = { tx + sWidth, ty + th + 1 };
			y = y - (size[1] - y) / 2;
			// This draw exists only to get the real bottom edge in size[1]. The fill below covers
			// it, and the text is drawn again on top.
			size = drawTextLine(g, str, x + 5, y + 5, screenWidth - (x + 5) * 2,
					screenHeight - y, Graphics.TOP | Graphics.LEFT, 0xb4eeff,
					false);
			// 底层的矩形,蓝色
			g.setColor(0x014869);
			g.fillRect(x, y, screenWidth - x * 2, size[1] - y);
			// 外框,白色
			g.setColor(0xffffff);
			g.drawRect(x, y, screenWidth - x * 2, size[1] - y);
			// 具体内容，文字
			drawTextLine(g, str, x + 5, y + 5, screenWidth - (x + 5) * 2,
					screenHeight - y, Graphics.TOP | Graphics.LEFT, 0xb4eeff,
					false);
		} else {
			// Null or empty dialog text is rejected.
			throw new IllegalArgumentException();
		}
	}

	public final static void resetPlatformLink(boolean flag) {
		// The argument is ignored; the link is always cleared.
		platformLinkEnabled = false;
	}

	/**
	 * @return 当前文字块的右下角坐标
	 */
	private static int[] drawTextLine(Graphics g, String str, int sx, int sy,
			int lw, int lh, int anchor, int color, boolean scroll) {
		// Wrapping and the bottom y come from GraphicsUtil.drawScrollingText. The right x is only
		// an estimate of full-width characters times the length. Empty text returns the start
		// point.
		int[] size;
		if ((str != null) && (!str.equals(""))) {
			int cWidth = g.getFont().charWidth('宽');
			size = GraphicsUtil.drawScrollingText(g, str, sx, sy, lw, lh,
					anchor, color, scroll);
			size = new int[] { sx + cWidth * str.length(), size[1] };
		} else {
			size = new int[] { sx, sy };
		}
		return size;
	}

	/**
	 * 
	 * @param anchor
	 *            文字的锚点
	 * @param color
	 *            文字内容的颜色
	 * @param flat
	 *            是否在文字下绘制背景色块
	 * @return 下一处绘图位置的坐标
	 */
	private static int[] drawShadowText(Graphics g, String str, int sx, int sy,
			int anchor, int color, boolean flat) {
		// Draws black copies one pixel right, down and diagonal, then the coloured text on top. It
		// returns a point 5 px below the text, which the caller uses as the next line's start.
		int[] size;
		if ((str != null) && (!str.equals(""))) {
			int cWidth = g.getFont().charWidth('宽');
			int cHeight = g.getFont().getHeight();
			if (flat) {
				g.setColor(0x00c4ff);
				g.fillRect(sx - 1, sy - 1, str.length() * cWidth + 2,
						cHeight + 2);
			}
			g.setColor(0x000000);
			g.drawString(str, sx + 1, sy, anchor);
			g.drawString(str, sx, sy + 1, anchor);
			g.drawString(str, sx + 1, sy + 1, anchor);
			g.setColor(color);
			g.drawString(str, sx, sy, anchor);
			size = new int[] { sx + cWidth * str.length(), sy + cHeight + 5 };
		} else {
			size = new int[] { sx, sy };
		}
		return size;
	}

	public final static int getResultRestart() {
		return resultRestart;
	}

	public final static int getResultNone() {
		return 0;
	}

	public final static int getResultOk() {
		return resultOk;
	}

	public final void keyPressed(int keyCode) {
		int mask;
		// Compared by absolute value, so a soft key reported as a negative code still matches.
		if (Math.abs(keyCode) == leftKey) {
			mask = 65536;
		} else if (Math.abs(keyCode) == rightKey) {
			mask = 131072;
		} else {
			mask = KeyState.keyToMask(getGameAction(keyCode));
		}
		// Sets this key's bit and queues a snapshot of all held keys.
		KeyState.currentKeys |= mask;
		KeyState.enqueueKey(KeyState.currentKeys);
	}

	public final void keyReleased(int keyCode) {
		int mask;
		if (Math.abs(keyCode) == leftKey) {
			mask = 65536;
		} else if (Math.abs(keyCode) == rightKey) {
			mask = 131072;
		} else {
			mask = KeyState.keyToMask(getGameAction(keyCode));
		}
		// Clears only this key's bit, leaving other held keys set.
		KeyState.currentKeys &= ~mask;
		KeyState.enqueueKey(KeyState.currentKeys);
	}

	public final void paint(Graphics g) {
		// 画布初始化
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		// Transitions run before drawing, so the dialog drawn below already reflects the new
		// state.
		switch (state) {
		case 0:
			// Example: once a response time is recorded, more than 15000 ms with no change
			// replaces the worker once, using the false flag. Retried then blocks further restarts
			// until a manual retry resets it.
			if (retryEnabled && !retried && ChannelInfo.lastResponseTime != 0
					&& System.currentTimeMillis()
							- ChannelInfo.lastResponseTime > 15000) {
				worker.interrupt();
				ChannelCheckTask checkTask = new ChannelCheckTask(this, false);
				worker = new Thread(checkTask);
				worker.start();
				retried = true;
			}
			break;
		case 1:
			if (KeyState.isPressed(65536)
					|| KeyState.isPressed(131072)) {
				// In state 1 either soft key acts, and initResult decides how.
				if (initResult == resultOk) {
					if (platformLinkEnabled) {
						try {
							// linkParts was filled by the state-1 dialog drawing on an earlier
							// frame, so the link can only be opened after that dialog has been
							// shown.
							LTSMS.midlet.platformRequest(linkParts[1]);
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						LTSMS.success = false;
						LTSMS.finished = true;
					}
				} else if (initResult == 0) {
					// 初始化失败，重新尝试
					retryEnabled = true;
					retried = false;
					ChannelInfo.lastResponseTime = 0;
					state = 0;
					worker.interrupt();
					ChannelCheckTask checkTask = new ChannelCheckTask(this,
							true);
					worker = new Thread(checkTask);
					worker.start();
				} else {
					LTSMS.success = false;
					LTSMS.finished = true;
				}
			}
			break;
		case 2:
			// 短信发送按钮
			if (KeyState.isPressed(65536)) {
				// The state is set before the thread starts, so state 3 ignores keys while
				// sending.
				state = 3;
				SmsReportTask reportTask = new SmsReportTask(this);
				new Thread(reportTask).start();
			} else if (KeyState.isPressed(131072)) {
				LTSMS.success = false;
				LTSMS.finished = true;
			}
			break;
		case 3:
			// 短信发送等待状态，不需要对按键有任何反应
			break;
		case 4:
			switch (SmsSender.sendStatus) {
			case 0:
				if (KeyState.isPressed(65536)) {
					// All messages are sent: record "0|count" for the current id, persist it, and
					// end the flow successfully.
					if (sentCount >= totalCount) {
						// 完成所有短信发送
						LTSMS.success = true;
						int currentId = LTSMS.currentId;
						int count = LTSMS.getDeliveredCount(currentId);
						LTSMS.counts.put(String.valueOf(currentId), String
								.valueOf(String.valueOf(0))
								+ "|" + count);
						RmsStore.storeRecord("RMS_LT_SMS", 1);
						LTSMS.finished = true;
					} else {
						state = 3;
						SmsReportTask reportTask = new SmsReportTask(this);
						new Thread(reportTask).start();
					}
				} else if (KeyState.isPressed(131072)) {
					// The right key returns to the confirm screen instead of sending the next
					// message.
					state = 2;
				}
				break;
			case 2:
				// After a failure either key returns to state 2, where the left key sends again.
				if (KeyState.isPressed(65536)
						|| KeyState.isPressed(131072)) {
					state = 2;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// 重绘背景底板

		drawGradientBar(g, 26245, 206404, 0, 25, screenWidth,
				screenHeight - 25 - footerHeight);

		// 导航条背景，蓝色
		g.setColor(0x2390b1);
		g.fillRect(0, 0, screenWidth, 25);
		g.drawImage(logoImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(logoImages[1], screenWidth, 0,
				Graphics.TOP | Graphics.RIGHT);
		// 高亮线，浅蓝色
		g.setColor(0x3db8d7);
		g.drawLine(logoImages[0].getWidth(), 1, screenWidth
				- logoImages[1].getWidth(), 1);
		g.setColor(0x14799d);
		g.drawLine(logoImages[0].getWidth(), 23, screenWidth
				- logoImages[1].getWidth(), 23);
		// 底边阴影
		g.setColor(0x000000);
		g.drawLine(0, 24, screenWidth, 24);
		int[] size = { screenWidth, 25 };
		// 底栏背景，蓝色
		footerHeight = g.getFont().getHeight() + 6;
		g.setColor(0x2390b1);
		g.fillRect(0, screenHeight - footerHeight, screenWidth, footerHeight);
		// 高亮框，浅蓝色
		g.setColor(0x3db8d7);
		g.drawRect(1, screenHeight - footerHeight + 1, screenWidth - 2,
				footerHeight - 2);
		// 外框，黑色
		g.setColor(0x000000);
		g.drawRect(0, screenHeight - footerHeight - 1, screenWidth - 1,
				footerHeight);
		// 底栏文字
		drawShadowText(g, "确定", 5, screenHeight - 2, Graphics.BOTTOM
				| Graphics.LEFT, 0xffffff, false);
		drawShadowText(g, "返回", screenWidth - 5, screenHeight - 2,
				Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, false);
		// 计费信息
		size = drawShadowText(g, "支付信息", 5, 28, Graphics.TOP | Graphics.LEFT,
				0xb4eeff, true);
		// The message is followed by a blank line. The channel's extraInfo is appended only once
		// the flow reaches the sending states 2 to 4.
		StringBuffer buffer = new StringBuffer();
		if (message != null) {
			buffer.append(message);
			buffer.append("\n\n");
		}
		switch (state) {
		case 2:
		case 3:
		case 4:
			buffer.append(callback.extraInfo);
			break;
		default:
			break;
		}
		// Scrolling text fills the area between the "支付信息" title and the footer.
		drawTextLine(g, buffer.toString(), 5, size[1], screenWidth - 10,
				screenHeight - size[1] - footerHeight, Graphics.TOP
						| Graphics.LEFT, 0xb4eeff, true);
		switch (state) {
		case 0:
			// Dialogs use a margin of one eighth of the width, e.g. 30 px each side on a 240 px
			// screen, and are centred on half the height.
			drawDialog(g, screenWidth >> 3, screenHeight >> 1, "正在初始化数据，请稍候!");
			break;
		case 1:
			if (initResult == resultOk) {
				String info = callback.extraInfo;
				if (info == null) {
					info = "您好！你所在区域无法购买此项服务，如有疑问请联系000-0000000，更多信息请关注<a href=\"http://portal.example\">星河游戏</a>！";
				}
				// When parseLink returns parts, element 0 is the text shown and element 1 is the
				// target that state 1 passes to platformRequest.
				linkParts = GraphicsUtil.parseLink(info);
				if (linkParts != null) {
					platformLinkEnabled = true;
					drawDialog(g, screenWidth >> 3, screenHeight >> 1,
							linkParts[0]);
				} else {
					platformLinkEnabled = false;
					drawDialog(g, screenWidth >> 3, screenHeight >> 1, info);
				}
			} else if (initResult == 0) {
				drawDialog(g, screenWidth >> 3, screenHeight >> 1,
						"初始化失败,请检查网络后重试!");
			} else if (initResult == resultRestart) {
				drawDialog(g, screenWidth >> 3, screenHeight >> 1,
						"初始化失败,请重启游戏并允许程序使用网络连接!");
			}
			break;
		case 2:
			break;
		case 3:
			drawDialog(g, screenWidth >> 3, screenHeight >> 1, "正在发送短信，请稍候!");
			break;
		case 4:
			switch (SmsSender.sendStatus) {
			case 0:
				if (sentCount >= totalCount) {
					drawDialog(g, screenWidth >> 3, screenHeight >> 1,
							"发送成功,按“确定”键进入游戏!");
				} else {
					// Example: with 1 of 3 sent, the dialog says 1 sent, 2 remaining, and the left
					// key sends the 2nd.
					drawDialog(g, screenWidth >> 3, screenHeight >> 1,
							"发送成功" + sentCount + "条,还需发送"
									+ (totalCount - sentCount) + "条\n按“确定”键发送第"
									+ (sentCount + 1) + "条");
				}
				break;
			case 2:
				drawDialog(g, screenWidth >> 3, screenHeight >> 1,
						"发送失败,按“确定”键重试!");
				break;
			}
			break;
		}
	}

	public final void pointerPressed(int x, int y) {
		short[] rect = new short[4];
		// 检测左软键对应的矩形区域
		rect[1] = (short) (screenHeight - 40);
		rect[2] = 40;
		rect[3] = screenHeight;
		if (GraphicsUtil.isPointInside(x, y, rect)) {
			this.keyPressed(leftKey);
		} else {
			// 检测右软键对应的矩形区域
			rect = new short[4];
			// A 40 px square in the bottom-right corner acts as the right soft key.
			rect[0] = (short) (screenWidth - 40);
			rect[1] = (short) (screenHeight - 40);
			rect[2] = screenWidth;
			rect[3] = screenHeight;
			if (GraphicsUtil.isPointInside(x, y, rect)) {
				this.keyPressed(rightKey);
			} else {
				// 检测画布本身包含的可点击区域
				Enumeration areas = hitAreas.keys();
				while (areas.hasMoreElements()) {
					if (GraphicsUtil.isPointInside(x, y,
							((Bounded) hitAreas.get(areas.nextElement()))
									.getBounds())) {
						break;
					}
				}

			}
		}
	}

	public final void pointerReleased(int x, int y) {
		short[] rect = new short[4];
		// 检测左软键对应的矩形区域
		rect[1] = (short) (screenHeight - 40);
		rect[2] = 40;
		rect[3] = screenHeight;
		if (GraphicsUtil.isPointInside(x, y, rect)) {
			this.keyReleased(leftKey);
		} else {
			// 检测右软键对应的矩形区域
			rect = new short[4];
			rect[0] = (short) (screenWidth - 40);
			rect[1] = (short) (screenHeight - 40);
			rect[2] = screenWidth;
			rect[3] = screenHeight;
			if (GraphicsUtil.isPointInside(x, y, rect)) {
				this.keyReleased(rightKey);
			}
		}
	}

}
