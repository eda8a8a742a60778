/*
 * Shared helpers for little-endian int encoding, text measurement with one small system font,
 * image loading, eight-way direction finding and coarse time slots. The static initializer picks
 * the font and caches its widths before any member is used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Util {

	public static final Random random = new Random();

	public static final int fullWidthCharWidth;
	public static final int cjkCharWidth;
	public static final int asciiCharWidth;
	public static final int lineHeight;

	public static Font font;

	public static void writeIntLE(byte[] array, int offset, int value) {
		// Least significant byte first, so 0x01020304 is stored as 04, 03, 02, 01.
		array[offset] = (byte) value;
		array[offset + 1] = (byte) (255 & value >> 8);
		array[offset + 2] = (byte) (255 & value >> 16);
		array[offset + 3] = (byte) (value >> 24);
	}

	public static int readIntLE(byte[] array, int offset) {
		byte b0 = array[offset];
		byte b1 = array[offset + 1];
		byte b2 = array[offset + 2];
		byte b3 = array[offset + 3];
		// Each signed byte is mapped into 0..255 before shifting; otherwise a negative byte would
		// sign-extend and set every higher bit.
		return (b0 >= 0 ? b0 : 256 + b0) |
				(b1 >= 0 ? b1 : 256 + b1) << 8 |
				(b2 >= 0 ? b2 : 256 + b2) << 16 |
				(b3 >= 0 ? b3 : 256 + b3) << 24;
	}

	public static int readIntFromStream(DataInputStream inputStream) {
		int result = 0;
		try {
			int i = inputStream.read();
			int j = inputStream.read();
			int k = inputStream.read();
			// read() already returns 0..255, so no masking is needed; on an IOException the result
			// stays 0.
			result = (inputStream.read() << 24) + (k << 16) + (j << 8) + i;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sums the widths of the single characters of the text.
	 */
	public static int textWidth(String text) {
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			w += font.charWidth(text.charAt(i));
		}
		return w;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			// Any failure yields null, so callers must check the result.
			return null;
		}
	}

	/**
	 * Width of the string in the current font.
	 */
	public static int stringPixelWidth(String typeStr) {
		return font.stringWidth(typeStr);
	}

	/**
	 * Returns one of eight directions (0-7) pointing from the source to the destination.
	 */
	public static int getDirection(int srcX, int srcY, int destX, int destY) {
		if (destX == srcX) {
			if (destY < srcY) {
				return 4;
			} else {
				return 0;
			}
		}
		if (destY == srcY) {
			if (destX > srcX) {
				return 6;
			} else {
				return 2;
			}
		}
		if (destX < srcX) {
			// Subtraction binds tighter than >>, so this compares the vertical offset with half
			// the horizontal one.
			if (Math.abs(destY - srcY) < srcX - destX >> 1) {
				return 2;
			}
		} else if (Math.abs(destY - srcY) < destX - srcX >> 1) {
			return 6;
		}
		if (destY < srcY) {
			if (Math.abs(destX - srcX) < srcY - destY >> 1) {
				return 4;
			}
		} else if (Math.abs(destX - srcX) < destY - srcY >> 1) {
			return 0;
		}
		// Neither axis dominates here. From (0,0) to (10,6), 6 is not below 10>>1=5 and 10 is not
		// below 6>>1=3, so the result is 7.
		if (destX < srcX) {
			if (destY < srcY) {
				return 3;
			}
			return 1;
		}
		if (destY < srcY) {
			return 5;
		}
		return 7;
	}

	public static long getTimeSlot() {
		// Counts whole 1005 ms periods since the epoch, so the value steps up about once a second.
		return System.currentTimeMillis() / 1005L;
	}

	static {
		// Face 0 and style 0 are the system face and plain style.
		font = Font.getFont(0, 0, Font.SIZE_SMALL);
		fullWidthCharWidth = font.charWidth('快');
		cjkCharWidth = font.charWidth('小');
		asciiCharWidth = font.charWidth('a');
		lineHeight = cjkCharWidth + 10;
	}
}
