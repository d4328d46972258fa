import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Listener, Runnable
{
	private static int bytesRead = 0;
	private static Display display;
	private static MIDlet midlet;
	private static int stringCount;
	private static String encoding = "UTF-8";
	private static byte stringBytes[];
	private static int idleTiles[];
	private static String stringCache[];
	private static RecordStore recordStore;
	private static int patternSeed;
	private static int pattern[];

	static final void setClipRect(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}
	private static void drawLine(int x1, int y1, int x2, int y2)
	{
		screenGraphics.drawLine(x1, y1, x2, y2);
	}
	static final void fillRect(Graphics graphics, int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}
	static final void drawRect(int x, int y, int w, int h)
	{
		screenGraphics.drawRect(x, y, w, h);
	}
	static final void drawTransformedRgb(Graphics graphics, int[] rgb, int offset, int stride, int x, int y, int w, int h, boolean alpha, boolean background, int transform)
	{
		if (transform != 0) {
			if ((transform & 4) != 0) {
				int tmp = w;
				w = h;
				h = tmp;
				// Swapping the sides resets the stride to the new width, so the caller's stride no
				// longer applies.
				stride = w;
			}
			rgb = Sprite.transformRgb(rgb, w, h, transform);
		}
		graphics.drawRGB(rgb, offset, stride, x, y, w, h, alpha);
	}

	// Reads a typed array: a header byte (element size in the high bits, type in the low three bits,
	// bit 3 selects a two-byte length), the length, then the elements or nested arrays.
	private static Object readObject(InputStream in)
	{
		Object array = null;
		try {
			// For example, header 0x2A gives element size 2, a two-byte length, and type 2, so it
			// reads an int array of 4-byte values.
			int bb0 = readUnsignedByte(in);
			int bypp = bb0 >> 4;
			int type = bb0 & 7;
			int len;
			if ((bb0 & 8) != 0)
				len = readUnsignedShort(in);
			else
				len = readUnsignedByte(in);
			switch (type) {
				case 0:
					byte bytes[] = new byte[len];
					for (int i = 0; i < bytes.length; i++)
						bytes[i] = (byte)readUnsignedByte(in);
					array = bytes;
					break;
				case 1:
					short shorts[] = new short[len];
					if (bypp == 0)
						for (int i = 0; i < shorts.length; i++)
							shorts[i] = (short)((byte)readUnsignedByte(in));
					else
						for (int i = 0; i < shorts.length; i++)
							shorts[i] = (short)readUnsignedShort(in);
					array = shorts;
					break;
				case 2:
					int ints[] = new int[len];
					if (bypp == 0)
						for (int i = 0; i < ints.length; i++)
							ints[i] = (int)((byte)readUnsignedByte(in));
					else
						if (bypp == 1)
							for (int i = 0; i < ints.length; i++)
								ints[i] = (int)((short)readUnsignedShort(in));
						else
							for (int i = 0; i < ints.length; i++)
								ints[i] = readInt(in);
					array = ints;
					break;
				default:
					Object objs[];
					switch (type & 3) {
						case 0:
							if (bypp == 2)
								objs = (Object[])new byte[len][];
							else
								objs = (Object[])new byte[len][][];
							break;
						case 1:
							if (bypp == 2)
								objs = (Object[])new short[len][];
							else
								objs = (Object[])new short[len][][];
							break;
						default:
							if (bypp == 2)
								objs = (Object[])new int[len][];
							else
								objs = (Object[])new int[len][][];
							break;
					}
					// Each nested read catches its own failure and returns null, so a bad child
					// leaves null in its slot while the outer array is still returned.
					for (int i = 0; i < objs.length; i++)
						objs[i] = readObject(in);
					array = objs;
					break;
			}
		}
		catch (Exception e) {
		}
		return array;
	}

	static int mode;
	public static int phase;
	public static int counter;
	static int fadeLevel;
	static int highlightCount;
	private static byte dataBuffer[];
	static byte stateByte;

	public static Graphics screenGraphics = null;
	static int history[][];

	private static int readUnsignedByte(InputStream in) throws IOException
	{
		int b = in.read();
		if (b >= 0)
			bytesRead++;
		return b;
	}

	private static int readUnsignedShort(InputStream in) throws IOException
	{
		// Little-endian: the bytes 0x34 0x12 give 0x1234.
		return (readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8);
	}

	private static int readInt(InputStream in) throws IOException
	{
		return (readUnsignedByte(in) & 255) | ((readUnsignedByte(in) & 255) << 8) | ((readUnsignedByte(in) & 255) << 16) | ((readUnsignedByte(in) & 255) << 24);
	}

	// Fills the buffer from position 0; the offset argument is not used.
	private static int readFully(InputStream in, byte buf[], int offset, int len)
	{
		int pos = 0;
		int remaining = len;
		try {
			while (remaining > 0) {
				int count = in.read(buf, pos, remaining);
				remaining -= count;
				pos += count;
			}
		}
		catch (Exception e) {
		}
		// bytesRead grows by len even if the loop stopped early on an exception.
		bytesRead += len;
		return len;
	}

	private static int loadStringTable(InputStream in)
	{
		try {
			stringCount = readInt(in);
			idleTiles = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; i++)
				idleTiles[i] = readInt(in);
			// idleTiles[0] stays 0 and entry i+1 is where string i ends, so the last entry is the
			// total byte count.
			stringBytes = new byte[idleTiles[stringCount]];
			readFully(in, stringBytes, 0, stringBytes.length);
		}
		catch (Exception e) {
		}
		// This is the number of bytes consumed, as the shift binds after the addition. For
		// example, 3 strings with 20 text bytes give 20 + (4 << 2) = 36.
		return stringBytes.length + (stringCount + 1 << 2);
	}

	private static String decodeUtf8(byte str[], int offset, int len)
	{
		char chars[] = new char[len];
		int pos = 0;
		int i = offset;
		int j = offset + len;
		for (; i < j;) {
			if ((str[i] & 128) == 0) {
				chars[pos++] = (char)str[i++];
				continue;
			}
			// The three-byte test must come before the two-byte one, because a 1110xxxx lead byte
			// also passes the 110xxxxx mask. Any byte that fits neither form makes the whole
			// string "".
			if ((str[i] & 224) == 224 && i + 2 < j && (str[i + 1] & 192) == 128 && (str[i + 2] & 192) == 128) {
				chars[pos++] = (char)(((str[i] & 15) << 12) | ((str[i + 1] & 63) << 6) | (str[i + 2] & 63));
				i += 3;
				continue;
			}
			if ((str[i] & 192) == 192 && i + 1 < j && (str[i + 1] & 192) == 128) {
				chars[pos++] = (char)(((str[i] & 31) << 6) | (str[i + 1] & 63));
				i += 2;
				continue;
			}
			return "";
		}
		return new String(chars, 0, pos);
	}

	private static String getString2(int i)
	{
		if (stringCache != null)
			return stringCache[i];
		try {
			int l = idleTiles[i + 1] - idleTiles[i];
			// An empty entry yields null, not "".
			if (l == 0)
				return null;
			if (!encoding.equals("UTF-8"))
				return new String(stringBytes, idleTiles[i], l, encoding);
			else
				return decodeUtf8(stringBytes, idleTiles[i], l);
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * This must run while the table from loadStringTable is still loaded. After it, getString2
	 * serves only the cache.
	 */
	private static void cacheStrings()
	{
		String a[] = new String[stringCount];
		for (int i = 0; i < stringCount; i++)
			a[i] = getString2(i);
		stringCache = a;
		idleTiles = null;
		stringBytes = null;
		System.gc();
	}

	private static void releaseStrings()
	{
		if (stringCache != null) {
			for (int i = 0; i < stringCount; i++)
				stringCache[i] = null;
			stringCache = null;
		}
		idleTiles = null;
		stringBytes = null;
		stringCount = 0;
	}

	// Groups thousands with the separator that the given format selects.
	private static String formatNumber(int n, int fmt)
	{
		String sep = " ";
		// Negative values return here unchanged, so the grouping loop only sees positive numbers.
		if (n < 1000)
			return "" + n;
		switch (fmt) {
			case 0:
			case 7:
			case 8:
			case 9:
				sep = ",";
				break;
			case 1:
			case 5:
				sep = ".";
				break;
			case 2:
			case 4:
			case 6:
			case 10:
				// These formats leave four-digit numbers ungrouped, so 1234 gives "1234". Larger
				// numbers use a space.
				if (n < 10000)
					sep = "";
				break;
			case 3:
			case 12:
			case 13:
				break;
			case 11:
			case 14:
				if (n < 10000)
					sep = "";
				else
					sep = ".";
				break;
			default:
				return "" + n;
		}
		// For example, 1234567 with format 0 builds "567", then ",567", then "234,567", then
		// "1,234,567". Each group below the top one is zero-padded to three digits.
		String s = "";
		int a = n % 1000;
		if (a < 0)
			a = -a;
		int b = n / 1000;
		for (; a != 0 || b != 0;) {
			if (a < 10)
				s = "00" + (a < 0 ? -a : a) + s;
			else
				if (a < 100)
					s = "0" + (a < 0 ? -a : a) + s;
				else
					s = (a < 0 ? -a : a) + s;
			a = b % 1000;
			b = b / 1000;
			if (b != 0)
				s = sep + s;
			else if (a != 0) {
				s = a + sep + s;
				a = 0;
			}
		}
		return s;
	}

	// Replaces each "%sN" (N a digit) with args[N].
	private static String formatMessage(String text, String args[])
	{
		String output = "";
		int i = text.indexOf('%');
		if (i < 0)
			return text;
		int j = 0, k = 0;
		do {
			// A '%' as the last character is copied as is and ends the scan.
			if ((i = text.indexOf('%', i)) < 0 || i == text.length() - 1) {
				output += text.substring(k);
				i = -1;
				continue;
			}
			// A non-digit after "%s" is kept literally. The digit must index args, or the access
			// throws.
			if (text.charAt(i + 1) == 's') {
				int n = -1;
				if (i + 2 < text.length())
					n = text.charAt(i + 2) - 48;
				if (n < 0 || n > 9) {
					i++;
					continue;
				}
				output = output + text.substring(k, i) + args[n];
				i += 3;
				k = i;
			}
			else
				i++;
		} while (i >= 0);
		return output;
	}

	private static void closeRecordStore()
	{
		if (recordStore == null)
			return;
		try {
			recordStore.closeRecordStore();
		}
		catch (RecordStoreException e) {
		}
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException
	{
		// Creates the store if it does not exist.
		recordStore = RecordStore.openRecordStore(name, true);
	}

	private static byte[] readRecord(String name)
	{
		return readRecordData(name);
	}

	private static byte[] readRecordData(String name)
	{
		byte data[] = null;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0)
				data = recordStore.getRecord(1);
		}
		catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
			data = null;
		}
		closeRecordStore();
		return data;
	}

	private static void writeRecord(String name, byte data[])
	{
		int len = data.length, offset = 0;
		String name_ = name;
		byte data_[] = data;
		try {
			openRecordStore(name_);
			// Each store keeps its data in record 1, which is overwritten once it exists. Failures
			// are ignored, and the store is closed either way.
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data_, 0, len);
			else
				recordStore.addRecord(data_, 0, len);
		}
		catch (RecordStoreException e) {
		}
		closeRecordStore();
	}

	public static void setPatternSeed(int seed)
	{
		// The pattern is 256 copies of the seed, one 16x16 block drawn with alpha. An unchanged
		// seed skips the refill.
		if (seed == patternSeed && pattern != null)
			return;
		patternSeed = seed;
		if (pattern == null)
			pattern = new int[256];
		for (int i = 256; i > 0;)
			pattern[--i] = seed;
	}

	// Fills the rectangle, clipped to the current clip, with the pattern in 16x16 blocks.
	public static void fillPattern(Graphics graphics, int x, int y, int w, int h)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		int clipX1 = x > clipX ? x : clipX;
		int clipY1 = y > clipY ? y : clipY;
		int clipX2 = (x + w < clipX + clipW) ? (x + w) : (clipX + clipW);
		int clipY2 = (y + h < clipY + clipH) ? (y + h) : (clipY + clipH);
		int clipW2 = clipX2 - clipX1;
		int clipH2 = clipY2 - clipY1;
		if (clipW2 <= 0 || clipH2 <= 0)
			return;
		setClipRect(graphics, clipX1, clipY1, clipW2, clipH2);
		// Areas under 256 pixels fit in the 256-entry pattern, so one drawRGB with the width as
		// stride covers them. Every entry holds the same value, so the row layout does not matter.
		if (clipW2 * clipH2 < 256) {
			int images[] = pattern;
			drawTransformedRgb(graphics, images, 0, clipW2, clipX1, clipY1, clipW2, clipH2, true, true, 0);
		}
		else {
			// From here clipW2 and clipH2 are the right and bottom edges. The clip set above trims
			// the last 16x16 tile in each row and column.
			clipW2 += clipX1;
			clipH2 += clipY1;
			int i = clipX1;
			while (i < clipW2) {
				int j = clipY1;
				while (j < clipH2) {
					int images[] = pattern;
					drawTransformedRgb(graphics, images, 0, 16, i, j, 16, 16, true, true, 0);
					j += 16;
				}
				i += 16;
			}
		}
		// Puts back the caller's clip.
		setClipRect(graphics, clipX, clipY, clipW, clipH);
	}
}
