import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Listener, Runnable {
	public static int currentScreen;
	private static boolean stateChangePending;
	public static int counter;
	public static int secondCounter;
	private static String statusText;
	private static int[] buffer;
	private static int[] heights;
	private static int[] frameDelays;
	private static int[] buttonIds;
	private static int[] defaults;
	private static String messageText;
	public static int[] frameCounts;
	private static int[] releaseCounts;
	public static boolean soundOn;
	public static boolean debugOn;
	private static long lastToneTime;

	private static boolean boardReady;
	
	private static short[] levelData2;
	static boolean actionHeld;
	private static GameObject config;
	private static short[] bestTimes;
	private static byte[] packedText;
	static byte colorShift;
	private static byte dirY;
	private static byte difficulty;
	static byte mode;
	private static boolean hasBonus;
	private static int bonusFirst;
	private static int bonusSecond;
	static boolean inputLocked;
	static int progress;
	private static int[] itemNameIds;
	static int displayNumber;
	static int[] levelRanks;
	private static boolean introShown; 
	private static boolean cheatEnabled;
	private static int currentStage2; 
	private static boolean firstRun; 

	public static Sprite[] fonts;
	static int currentStage;
	
	static boolean demoMode;
	public static boolean bonusRound;
	
	public static Graphics g = null;
	private static long startTime;

	public static boolean isPressed(byte key) {
		if (isKeyDown(key)) {
			if (!isKeyJustPressed(key)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts consecutive calls where isPressed would be true. Any other call resets it to 0.
	 */
	private static void updateHoldCount(byte key) {
		if (isKeyDown(key) && !isKeyJustPressed(key)) {
			frameCounts[key]++;
		} else {
			frameCounts[key] = 0;
		}
	}

	private static boolean isHeldFor(int key, long duration) {

		boolean ret = false;
		if (isKeyDown(key)) {
			// Measured from startTime, so the key only needs to be down at the moment of this
			// call.
			long t = System.currentTimeMillis() - startTime;
			if (t >= duration) {
				ret = true;
			}
		}
		return ret;
	}

	private static void updateReleaseCount(byte key) {
		releaseCounts[key]++;
		if (isKeyJustPressed(key)) {
			releaseCounts[key] = 0;
		}
	}

	/**
	 * Only release counts 1 to 3 are accepted. updateReleaseCount zeroes the count whenever
	 * isKeyJustPressed holds, so call this first in a frame or it returns false.
	 */
	public static boolean isJustReleased(byte button) {
		if (isKeyJustPressed(button) && releaseCounts[button] > 0 && releaseCounts[button] < 4) {
			return true;
		} else {
			return false;
		}
	}
	

	private static void notifySprite(int index, int state) {
		fonts[index].setState(state);
	}

	private static void saveState2() {
		byte[] data;

		byte[] extra;
		int cnt;
		// This is cleared before writing, so byte 2 of a saved record is always 0.
		firstRun = false;
		// dirY takes currentStage so that byte 17 restores both on load.
		dirY = (byte)currentStage;
		
		// 30-byte header; on screen 13 outside demo mode the packed text follows it
		if (currentScreen == 13 && (!demoMode)) {
			extra = new byte[30 + packedText.length];
		} else {
			extra = new byte[30];
		}
		cnt = 0;
		extra[cnt++] = 1; // record marker
		extra[cnt++] = (byte) currentStage2;
		extra[cnt++] = (byte) (firstRun ? 1 : 0);
		extra[cnt++] = (byte) levelRanks[0];
		extra[cnt++] = (byte) levelRanks[1];
		extra[cnt++] = (byte) levelRanks[2];
		extra[cnt++] = (byte) levelRanks[3];
		extra[cnt++] = (byte) levelRanks[4];
		extra[cnt++] = (byte) levelRanks[5];
		extra[15] = (byte) displayNumber;
		writeInt(extra, 11, progress);
		extra[9] = (byte) (boardReady ? 1 : 0);
		extra[10] = (byte) (introShown ? 1 : 0);
		extra[16] = (byte) GameObject.z;
		extra[17] = dirY;
		extra[18] = difficulty;
		extra[19] = (byte) (bonusRound ? 1 : 0);
		
		if (currentScreen == 13 && (!demoMode)) {
			extra[20] = colorShift;
			extra[21] = (byte) (hasBonus ? 1 : 0);
			
			writeInt(extra, 22, bonusFirst);
			writeInt(extra, 26, bonusSecond);

			for (int i = 0; i < packedText.length; i++) {
				extra[i + 30] = packedText[i];
			}

		} else {
			// The -1 in byte 20 makes loadState2 skip the packed text. Bytes 23 to 25 and 27 to 29
			// are already zero in the new array.
			extra[20] = (byte) -1;
			extra[21] = (byte) 0;
			extra[22] = (byte) 0;
			extra[26] = (byte) 0;
		}
		data = extra;
		
		writeRecord("IM2G", data);
		saveOptions();
	}

	private static void loadState2() {
		byte[] data;
		// A missing record, one shorter than 30 bytes, or one without marker 1 resets everything.
		// It also rewrites both the state record and the best-time record.
		if ((data = readRecordData("IM2G")) == null || data.length < 30
				|| data[0] != 1) {

				resetState3();
				currentStage2 = defaults[0];
		} else {
			int cnt = 0;

			cnt++;
			colorShift = (byte) data[20];
			currentStage2 = data[cnt++];
			firstRun = (data[cnt++] == 1);
			if (levelRanks == null) {
				levelRanks = new int[itemNameIds.length];
			}
			// Bytes load as signed values, so any stored value above 127 comes back negative.
			levelRanks[0] = data[cnt++];
			levelRanks[1] = data[cnt++];
			levelRanks[2] = data[cnt++];
			levelRanks[3] = data[cnt++];
			levelRanks[4] = data[cnt++];
			levelRanks[5] = data[cnt++];
			displayNumber = data[15];
			progress = readInt(data, 11);
			boardReady = (data[9] == 1);
			introShown = (data[10] == 1);
			
			int s = data[16];
			GameObject.z = s;
			
			hasBonus = (data[21] == 1);
			bonusFirst = readInt(data, 22);
			bonusSecond = readInt(data, 26);
			// Byte 20 at -1 means no packed text was saved. Any other value copies every byte
			// after the 30-byte header.
			if (colorShift >= 0) {
				if (packedText == null) {
					packedText = new byte[data.length - 30];
				}
				for (int i = 30; i < data.length; i++) {
					packedText[i - 30] = data[i];
				}
			}

			currentStage = dirY= data[17];
			difficulty= data[18];
			bonusRound = (data[19] == 1);
			// This replaces the value read from byte 1.
			currentStage2 = defaults[0];
			loadOptions();
		}
	}

	private static void resetState3() {
		firstRun = true;

		cheatEnabled = false;
		currentStage2 = 0;
		
		currentStage = dirY = 0;
		difficulty = 0;
		colorShift = (byte) -1;
		hasBonus = false;
		bonusFirst = 0;
		bonusSecond = 0;
		
		if (levelRanks == null) {
			levelRanks = new int[itemNameIds.length];

		}

		levelRanks[0] = 0;
		levelRanks[1] = 0;
		levelRanks[2] = 0;
		levelRanks[3] = 0;
		levelRanks[4] = 0;
		levelRanks[5] = 0;

		byte[] data;

		byte[] extra;
		int cnt;
		extra = new byte[30];
		cnt = 0;
		extra[cnt++] = 1; // record marker
		extra[cnt++] = (byte) currentStage2;
		extra[cnt++] = (byte) (firstRun ? 1 : 0);
		extra[cnt++] = (byte) levelRanks[0];
		extra[cnt++] = (byte) levelRanks[1];
		extra[cnt++] = (byte) levelRanks[2];
		extra[cnt++] = (byte) levelRanks[3];
		extra[cnt++] = (byte) levelRanks[4];
		extra[cnt++] = (byte) levelRanks[5];

		extra[11] = 0;
		extra[9] = 0;
		extra[10] = 0;
		extra[15] = 0;
		extra[17] = 0;
		extra[18] = 0;
		extra[20] = (byte) -1;
		extra[21] = 0;
		extra[22] = 0;
		extra[26] = 0;
		extra[16] = 0;
		data = extra;
		
		writeRecord("IM2G", data);
		int hscore = 0;
		// Each best time takes two little-endian bytes, and all are zeroed.
		byte[] data2 = new byte[hscore += (bestTimes.length << 1)];
		for (int i = 0; i < bestTimes.length; i++) {
			bestTimes[i] = (short) 0;
			writeShort(data2, 0 + (i << 1), bestTimes[i]);
		}

		writeRecord("IM2S", data2);
	}

	/**
	 * Stores item little-endian in four bytes starting at cnt, so 0x01020304 becomes 04 03 02 01.
	 * The caller must keep cnt + 3 inside the array.
	 */
	private static void writeInt(byte[] extra, int cnt, int item) {
		int temp = item;
		for (int i = 0; i < 4; i++) {
			extra[cnt + i] = (byte) temp;
			temp = temp >> 8;
		}
	}

	private static int readInt(byte[] data, int offset) {
		int temp = 0;
		for (int i = 0; i < 4; i++) {
			// Masking with 255 stops each byte from sign-extending. The top byte shifted by 24
			// restores the sign, so negative ints round-trip.
			temp += ((data[offset + i] & 255) << (i * 8));
		}
		return temp;
	}

	private static void saveOptions() {
		byte[] data;
		byte[] extra;
		int cnt;
		// Five bytes are allocated but only the first three are written.
		extra = new byte[5];
		cnt = 0;
		extra[cnt++] = (byte) (soundOn ? 1 : 0);
		extra[cnt++] = (byte) (debugOn ? 1 : 0);
		extra[cnt++] = (byte) AudioPlayer.colorTable;
		data = extra;
		writeRecord("IM2O", data);
	}

	private static void loadOptions() {
		byte[] data = null;
		int cnt = 0;
		if ((data = readRecordData("IM2O")) == null) {
			return;
		}

		soundOn = (data[cnt++] == 1);
		debugOn = (data[cnt++] == 1);
		// A failing volume call is ignored, so the two flags read above stay set.
		try {
			AudioPlayer.applyVolume(data[cnt++]);
		} catch (Exception e) {
		}
	}

	private static void writeShort(byte[] data, int offset, int item) {
		int temp = item;
		for (int i = 0; i < 2; i++) {
			data[offset + i] = (byte) temp;
			temp = temp >> 8;
		}
	}

	/**
	 * originX and originY are unused. Text always uses fonts[2] set to state 0.
	 */
	private static void drawLabel(int originX, int originY, String text, int x, int y, int anchor) {
		notifySprite(2, 0);
		Sprite font = fonts[2];
		font.drawText(g, text, x, y, anchor, true);
	}

	// Draws a filled triangle one line at a time, pointing in the given direction.
	private static void drawArrow(int x, int y, int direction, int style) {
		// Directions 0 and 1 stack horizontal lines upward or downward, 2 points left, and any
		// other value points right. The base spans 11 pixels and shrinks by 2 per line, giving
		// lines of 11, 9, 7, 5, 3 and 1 with the tip 5 pixels from (x, y).
		if (direction != 0 && direction != 1) {
			int column = x;
			int top = y - 5;
			int bottom = y + 5;

			while (top <= bottom) {
				drawLine(column, top, column, bottom);
				++top;
				--bottom;
				column += direction == 2 ? -1 : 1;
			}
		} else {
			int left = x - 5;
			int right = x + 5;
			int row = y;

			while (left <= right) {
				drawLine(left, row, right, row);
				++left;
				--right;
				row += direction == 0 ? -1 : 1;
			}
		}

	}

	public static void playMusic(int soundId) {
		if (debugOn && !inputLocked) {
			playTone(0, soundId, false);
		}
	}

	public static void playSound(int soundId) {
		if (debugOn && !inputLocked) {
			playTone(0, soundId, false);
		}
	}

	public static void playEffect(int soundId, boolean looping) {
		if (soundOn && !inputLocked) {
			playTone(0, soundId, false);
		}
	}

	public static void playTone(int channel, int soundId, boolean looping) {
		try {
			// The last clause alone returns whenever channel 0 is busy, whatever its type. Channel
			// 0 is checked regardless of the channel argument. A failing check is printed and
			// playback goes on.
			if ((AudioPlayer.isChannelBusy(0)
					&& AudioPlayer.getChannelType(0) == getMusicTrack())
					|| (AudioPlayer.isChannelBusy(0)
							&& AudioPlayer.getChannelType(0) == 8)
					|| (AudioPlayer.isChannelBusy(0) && AudioPlayer
							.getChannelType(0) == 0)
					|| (AudioPlayer.isChannelBusy(0) && AudioPlayer
							.getChannelType(0) == 5)
					|| (AudioPlayer.isChannelBusy(0) && AudioPlayer
							.getChannelType(0) == 6)
					|| (AudioPlayer.isChannelBusy(0) && AudioPlayer
							.getChannelType(0) == 7)
					|| (AudioPlayer.isChannelBusy(0))) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// At most one tone starts per 800 ms.
		if (System.currentTimeMillis() - lastToneTime < 800) {
			return;
		}

		if ((soundOn && !inputLocked)
				|| (debugOn && !inputLocked)) {
			lastToneTime = System.currentTimeMillis();
			// A looping sound is passed loop count 0, otherwise 1.
			int loopCount = looping ? 0 : 1;
			AudioPlayer.startTone(channel, soundId, loopCount, 100, 0);
		}

	}

	public static void vibrate(int channel) {
		if (soundOn)
			AudioPlayer.stopChannel(channel);
	}

	public static void stopSound(int channel) {
		try {
			// Channel 0 keeps playing while it holds the music track or type 8.
			if ((AudioPlayer.isChannelBusy(0)
					&& AudioPlayer.getChannelType(0) == getMusicTrack())
					|| (AudioPlayer
							.isChannelBusy(0)
							&& AudioPlayer.getChannelType(0) == 8)) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (debugOn) {
			AudioPlayer.stopChannel(0);
		}
	}

	public static void stopAll() {
		vibrate(0);
		vibrate(0);
		vibrate(0);
	}

}
