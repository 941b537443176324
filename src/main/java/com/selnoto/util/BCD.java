package com.selnoto.util;

/**
 * Binary Coded Decimal conversion utilities
 */
public class BCD {

	/**
	 * Packs the low digitCount decimal digits, least significant at the end. digitCount plus the
	 * firstNibbleZero pad must be even, or the index runs below 0. For example, (1234, 4, false)
	 * gives {0x12, 0x34}.
	 */
	public static byte[] valueOf(long value, int digitCount, boolean firstNibbleZero) {

		// each digit is a nibble: 4 bits, 2 nibbles per byte
		int byteCount = (digitCount + (firstNibbleZero ? 1 : 0)) / 2;

		byte[] bcdArray = new byte[byteCount];
		boolean isHighNibble = ((1 + (digitCount + (firstNibbleZero ? 1 : 0))) % 2) > 0; 
		for (int i=byteCount-1, j=0; j<digitCount; j++) {

			if (isHighNibble) {

				// add a nibble to the low end of a byte
				bcdArray[i] = (byte)((bcdArray[i] & 0xF0) + (value % 10));

			} else {

				// add a nibble to the high end of a byte
				bcdArray[i] = (byte)((bcdArray[i] & 0xF) + (value % 10) * 16);
				--i;
			}

			// get ready for next digit
			value = value / 10; 
			isHighNibble = !isHighNibble;
		}                

		return bcdArray;
	}

	/**
	 * ASCII digits to packed nibbles, and null for empty input. An odd count gets a trailing 0xF
	 * with firstNibbleZero false ("123" gives {0x12, 0x3F}) or a leading 0 with true ({0x01,
	 * 0x23}). With an even count, true writes past the array.
	 */
	public static byte[] valueOf(byte[] value, boolean firstNibbleZero) {

		int digitCount = value.length;
		byte[] bcdArray = null;
		if (digitCount > 0) {

			// each digit is a nibble: 4 bits, 2 nibbles per byte
			int byteCount = ((digitCount - 1) + (firstNibbleZero ? 1 : 0)) / 2;
			boolean isHighNibble = ((firstNibbleZero ? 1 : 0) + digitCount) % 2 > 0; 
			bcdArray = new byte[(digitCount + 1) / 2];
			if (isHighNibble) {
				bcdArray[byteCount] = (byte) 0xf;
			}

			for (int i=byteCount, j=digitCount - 1; j>=0; j--) {
				int valueTmp = value[j];
				// Lowercase 'a'-'f' are not matched and become 0xF.
				if (valueTmp >= '0' && valueTmp <= '9') {
					valueTmp -= '0';
				} else if (valueTmp >= 'A' && valueTmp <= 'F') {
					valueTmp = 10 + (valueTmp - 'A');
				} else {
					// everything else becomes 0xF
					valueTmp = 0xf;
				}
				if (!isHighNibble) {

					// add a nibble to the low end of a byte
					bcdArray[i] = (byte) valueTmp;

				} else {

					// add a nibble to the high end of a byte
					bcdArray[i] = (byte) ((byte) (valueTmp * 16) | bcdArray[i]);
					--i;
				}

				// get ready for next digit
				isHighNibble = !isHighNibble;
			}
		}
		return bcdArray;
	}

	public static byte[] valueOf(String value, boolean firstNibbleZero) {
		return valueOf(value.getBytes(), firstNibbleZero);
	}

	/**
	 * isHighNibble true starts at the low nibble of byte 0, skipping a leading pad. For example,
	 * ({0x01, 0x23}, 3, true) gives 123. More than 18 digits can overflow a long.
	 */
	public static long toLong(byte[] bcdArray, int digitCount, boolean isHighNibble) {

		long value = 0;
		for (int j=0, i=0; i<digitCount; i++) {

			// shift up the current value
			value = value * 10;

			if (isHighNibble) {

				// add a nibble from the low end of a byte
				value += bcdArray[j] & 0xF;

				++j;
			} else {

				// add a nibble from the high end of a byte
				value += (bcdArray[j] & 0xFF) / 16;
			}

			// get ready for next digit
			isHighNibble = !isHighNibble;
		}         

		return value;        
	}

	/**
	 * Same nibble walk as toLong. A nibble above 9 maps past '9', so 0xF becomes '?'.
	 */
	public static String toString(byte[] bcdArray, int digitCount, boolean isHighNibble) {
		char[] chars = new char[digitCount];
		for (int j=0, i=0; i<digitCount; i++) {

			if (isHighNibble) {

				// add a nibble from the low end of a byte
				chars[i] = (char)('0' + (bcdArray[j] & 0xF));

				++j;
			} else {

				// add a nibble from the high end of a byte
				chars[i] = (char)('0' + ((bcdArray[j] & 0xFF) / 16));
			}

			// get ready for next digit
			isHighNibble = !isHighNibble;
		}         

		return new String(chars);
	}
}
