package app.imagekit;

import javax.microedition.lcdui.Image;

/**
 * Palette-editing helpers for raw PNG data: locates the PLTE (palette) chunk,
 * rewrites its colours (gray, single colour, colour swaps) and re-computes the
 * chunk CRC so the edited PNG remains valid.
 */
public final class PngImages {

	/**
	 * Edits pngData in place, so the caller's array keeps the gray palette afterwards.
	 */
	public static Image toGrayImage(byte[] pngData) {
		Image image = null;

		int[] desiredGrayLocation = new int[] { 0, 0, 0};

		if (!locatePlte(pngData, desiredGrayLocation)) {
			return null;
		}

		int currentRed;
		int currentGreen;
		int currentBlue;
		byte currentGrey;
		for (int counter = 0, location = desiredGrayLocation[0]; counter < desiredGrayLocation[2];
		     ++counter, location += 3) {
			currentRed = pngData[location] & 0xFF;
			currentGreen = pngData[location + 1] & 0xFF;
			currentBlue = pngData[location + 2] & 0xFF;
			// Plain average of the channels, for example (255, 0, 0) becomes 85; the maximum sum
			// 765 / 3 = 255 still fits a byte.
			currentGrey = (byte) ((currentRed+currentGreen+currentBlue)/3);

			pngData[location] = currentGrey;
			pngData[location + 1] = currentGrey;
			pngData[location + 2] = currentGrey;
		}

		fixCrc(pngData, desiredGrayLocation);

		try {
			image = Image.createImage(pngData, 0, pngData.length);
		} catch (Exception e) {
			System.out.println("toGrayImage "+" &&  "+e.toString());
		}
		return image;
	}

	/**
	 * Paints every palette entry the same colour; pngData is modified in place.
	 */
	public static Image recolorImage(byte[] pngData, int singleColor){
		Image image = null;
		int[] desiredLocation = new int[] { 0, 0, 0};

		if (!locatePlte(pngData, desiredLocation)) {
			return null;
		}

		// Only the low 24 bits are used as 0xRRGGBB, for example 0xFF8000 gives red 0xFF, green
		// 0x80 and blue 0x00.
		byte red = (byte)(singleColor >> 16);
		byte green = (byte)(singleColor >> 8);
		byte blue = (byte)singleColor;

		for (int counter = 0, location = desiredLocation[0]; counter < desiredLocation[2];
		     ++counter, location += 3) {
			pngData[location] = red;
			pngData[location + 1] = green;
			pngData[location + 2] = blue;
		}

		fixCrc(pngData, desiredLocation);

		try {
			image = Image.createImage(pngData, 0, pngData.length);
		} catch (Exception e) {
			System.out.println("recolorImage "+" &&  "+e.toString());
		}
		return image;
	}

	public static Image toPalettedImage(byte[] pngData, int[] colorToReplace, int[] replaceWith) {
		Image image = null;
		int[] desiredLocation = new int[] { 0, 0, 0};

		if (!locatePlte(pngData, desiredLocation)) {
			return null;
		}

		// replaceWith needs at least as many elements as colorToReplace. Each swap sees the
		// earlier ones, so a colour changed by one pair can be matched again by a later pair.
		for (int ctr = 0; ctr < colorToReplace.length; ++ctr) {
			replaceColor(pngData, desiredLocation, colorToReplace[ctr], replaceWith[ctr]);
		}

		fixCrc(pngData, desiredLocation);

		try {
			image = Image.createImage(pngData, 0, pngData.length);
		} catch (Exception e) {
			System.out.println("toPalettedImage "+" &&  "+e.toString());
		}
		return image;
	}

	/**
	 * Replaces the first palette entry equal to <code>colorToReplace</code>
	 * with <code>replaceWith</code> in the PLTE chunk of <code>pngData</code>
	 * and fixes the chunk CRC. If the colour is not in the palette, the
	 * palette is left unaltered.
	 * @param pngData The raw PNG data
	 * @param colorToReplace The color to remove
	 * @param replaceWith The color to replace with
	 * @return The created image or null if the image could not be created
	 */
	public static Image replaceColorImage(byte[] pngData, int colorToReplace, int replaceWith) {
		Image image = null;
		int[] desiredLocation = new int[] { 0, 0, 0};

		if (!locatePlte(pngData, desiredLocation)) {
			return null;
		}

		replaceColor(pngData, desiredLocation, colorToReplace, replaceWith);

		fixCrc(pngData, desiredLocation);

		try {
			image = Image.createImage(pngData, 0, pngData.length);
		} catch (Exception e) {
			System.out.println("replaceColorImage "+" &&  "+e.toString());
		}
		return image;
	}

	/**
	 * Locates the PLTE chunk in the PNG representation of
	 * <code>pngData</code> and sets the elements of
	 * <code>desiredLocation</code> to the following values: <code>0</code>
	 * will be set to the start of the PLTE chunk data in bytes.
	 * <code>1</code> will be set to the PLTE data end location. Note that a color
	 * contains 3 bytes: red, green and blue. The <code>2</code> element
	 * will be set to the total number of colors in the PLTE chunk.
	 * @param pngData The raw PNG data
	 * @param desiredLocation an integer array with three elements
	 * @return false if the data has no PLTE chunk
	 */
	private static boolean locatePlte(byte[] pngData, int[] desiredLocation) {
		//layout: <length:int32><type:ChunkType><data:byte[length]><crc:int32>
		int idx = 8;
		// Starts at 8, right after the PNG signature, and stops at the end of the data.
		do {
			if (idx + 8 > pngData.length) {
				return false;
			}
			if (pngData[idx + 4] == 0x50 && pngData[idx + 5] == 0x4C
					&& pngData[idx + 6] == 0x54 && pngData[idx + 7] == 0x45) {
				break;
			}

			// Skips the length field, the data, the type and the CRC.
			idx += 4 + readInt32(pngData, idx) + 4 + 4;
		} while (true);
		int length = readInt32(pngData, idx);
		// Whole RGB triples only; a remainder of 1 or 2 bytes is not counted.
		desiredLocation[2] = length / 3;
		desiredLocation[0] = idx + 8;
		desiredLocation[1] = idx + 8 + length;
		return true;
	}

	private static int readInt32(byte[] data, int location) {
		// PNG stores integers big-endian.
		return (data[location] & 0xff) << 24 | (data[location + 1] & 0xff) << 16
				| (data[location + 2] & 0xff) << 8 | (data[location + 3] & 0xff);
	}

	private static void replaceColor(byte[] pngData, int[] desiredLocation, int colorToReplace, int replaceWith) {
		byte find0 = (byte) (colorToReplace >> 16);
		byte find1 = (byte) (colorToReplace >> 8);
		byte find2 = (byte) (colorToReplace);
		for (int idx = 0, location = desiredLocation[0]; idx < desiredLocation[2]; ++idx, location += 3) {
			// Stops at the first matching entry, so duplicate palette colours after it are left
			// unchanged.
			if (find0 == pngData[location] && find1 == pngData[location+1] && find2 == pngData[location+2]) {
				pngData[location] = (byte)(replaceWith >> 16);
				pngData[location + 1] = (byte)(replaceWith >> 8);
				pngData[location + 2] = (byte)(replaceWith);
				return;
			}
		}
	}

	/**
	 * Fixes the Crc checksum of the PLTE.
	 * @param pngData The raw PNG data
	 * @param location The location and length of the PLTE chunk
	 */
	private static void fixCrc(byte[] pngData, int[] location) {
		// The chunk CRC covers the 4 type bytes before the data as well as the data itself.
		int start = location[0] - 4;
		int count = 4 + 3 * location[2];
		// This is the standard CRC-32 (reflected polynomial 0xEDB88320, initial and final value
		// all ones), as PNG requires. The table is rebuilt on every call.
		int c = 0xFFFFFFFF;
		int[] crcTable = new int[256];
		for (int n = 0; n < 256; n++) {
			int entry = n;
			for (int k = 0; k < 8; k++) {
				if ((entry & 1) == 1) {
					entry = 0xEDB88320 ^ (entry >>> 1);
				} else {
					entry = entry >>> 1;
				}
			}
			crcTable[n] = entry;
		}
		for (int n = start; n < (count + start); n++) {
			c = crcTable[(c ^ pngData[n]) & 0xFF] ^ (c >>> 8);
		}

		c ^= 0xFFFFFFFF;
		// The CRC is written big-endian in the 4 bytes that directly follow the chunk data.
		pngData[location[1]] = (byte) (c >>> 24);
		pngData[location[1]+1] = (byte) (c >> 16);
		pngData[location[1]+2] = (byte) (c >> 8);
		pngData[location[1]+3] = (byte) c;
	}
}
