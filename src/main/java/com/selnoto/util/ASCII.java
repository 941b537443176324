/*
 * Static helpers for raw serial-style byte data. It names the ASCII control codes as byte
 * constants and converts between bytes and two-character hex text. It also adds or strips a parity
 * bit in bit 7, using isParityOdd to count the ones in a value. All methods are stateless, and the
 * array methods write into new arrays, leaving their input untouched.
 */
package com.selnoto.util;

public class ASCII {

	  public static final byte CR = 0x0D; //13
	  public static final byte NL = 0x0A;
	  public static final byte NUL = 0x00;
	  public static final byte SOH = 0x01;
	  public static final byte STX = 0x02;
	  public static final byte ETX = 0x03;
	  public static final byte EOT = 0x04;
	  public static final byte ENQ = 0x05;
	  public static final byte ACK = 0x06;
	  public static final byte NAK = 0x15;
	  public static final byte BEL = 0x07; //7
	  public static final byte BS = 0x08;  //8
	  public static final byte VT = 0x0B; //11
	  public static final byte FF = 0x0C; //12
	  public static final byte SO = 0x0E; //14
	  public static final byte SI = 0x0F; //15
	  public static final byte DLE = 0x10;//16
	  public static final byte DC1 = 0x11;//17
	  public static final byte DC2 = 0x12;//18
	  public static final byte DC3 = 0x13;//19
	  public static final byte DC4 = 0x14;//20
	  public static final byte ETB = 0x17;//23
	  public static final byte CAN = 0x18;//24
	  /**
	   * HOM, TAB and HT all hold 0x09, so no more than one of them can be a case label in the same
	   * switch.
	   */
	  public static final byte HOM = 0x09; //Home
	  public static final byte TAB = 0x09; //9 Tab
	  public static final byte HT  = 0x09; //Horizontal Tab
	  public static final byte EM  = 0x19; //25
	  public static final byte SUB = 0x1A; //26
	  public static final byte ESC = 0x1B; //27 escape
	  public static final byte FS  = 0x1C; //28 field separator 
	  public static final byte GS  = 0x1D; //29 group separator
	  public static final byte RS  = 0x1E; //30 record separator
	  public static final byte US  = 0x1F; //31 Unit Separator
	  public static final byte SP  = 0x20; //32 space 
	  
	  /**
	   * default digits
	   */
	  private static final byte[] hexTable = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	  /**
	   * Returns a hex string for the passed in byte
	   * @param b the source byte
	   * @return the hex string
	   */
  	  public static String toHex(byte b) {
		// Each nibble is offset from '0', and a result above '9' gets 7 more to reach 'A'..'F', so
		// the output is uppercase. Example: b = 0x3C gives '3', and 12 + '0' = '<' plus 7 gives
		// 'C', so the result is "3C". Masking with 0x0F after the shift keeps negative bytes
		// correct.
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (((b >> 4) & 0x0F) + '0');
		if (bytes[0] > '9') {
			bytes[0] += 0x07;
		}
		bytes[1] = (byte) ((b & 0x0F) + '0');
		if (bytes[1] > '9') {
			bytes[1] += 0x07;
		}
		return new String(bytes);
	}

	/**
	 * Returns the bytes for the passed in hex string
	 * @param s the hex string
	 * @return the byte array
	 */
	public static byte[] toHex(String s) {
		// Expects an even length; with an odd length, charAt(i + 1) throws on the last pair.
		// Lowercasing lets 'A'..'F' take the letter branch. Example: "1F" becomes "1f", giving (1
		// << 4) + 15 = 0x1F.
		byte[] bytes = new byte[s.length() / 2];
		s = s.toLowerCase();
		int value;
		for (int i = 0; i < s.length(); i += 2) {
			value = i / 2;
			int c0 = s.charAt(i);
			int c1 = s.charAt(i + 1);
			if (c0 < 'a') {
				bytes[value] = (byte) ((c0 - '0') << 4);
			} else {
				bytes[value] = (byte) ((c0 - 'a' + 10) << 4);
			}
			if (c1 < 'a') {
				bytes[value] += (byte) (c1 - '0');
			} else {
				bytes[value] += (byte) (c1 - 'a' + 10);
			}
		}
		return bytes;
	}

	/**
	 * Clears bit 7 of every byte, dropping the parity bit, and writes the result into a new array
	 * of the same length.
	 */
	public static byte[] decodeFrom7BitEvenParity(byte[] data) {
		byte[] dataDecoded = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			dataDecoded[i] = data[i];
			dataDecoded[i] &= 127;
		}
		return dataDecoded;
	}

	/**
	 * Sets bit 7 when the value has an odd number of ones, so the whole byte ends up with even
	 * parity. Example: 0x31 has three ones and becomes 0xB1, while 0x33 has four and stays 0x33.
	 */
	public static byte encodeTo7BitEvenParity(byte data) {
		if (isParityOdd(data)) {
			data |= (byte) (128);
		}
		return (byte) (data & 255);
	}

	/**
	 * Same rule as the single-byte overload, applied to every element and written into a new
	 * array.
	 */
	public static byte[] encodeTo7BitEvenParity(byte[] data) {
		byte[] dataEncoded = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			dataEncoded[i] = data[i];
			if (isParityOdd(dataEncoded[i])) {
				dataEncoded[i] |= (byte) 128;
			}
			dataEncoded[i] &= 255;
		}
		return dataEncoded;
	}

	/**
	 * Inverse of the single-byte encoder. Example: 0xB1 comes back as 0x31.
	 */
	public static byte decodeFrom7BitEvenParity(byte data) {
		data &= 127;
		return data;
	}

	/**
	 * Folds the value down to a single bit with XOR; true when that bit is set
	 */
	public static boolean isParityOdd(int v) {
		// For values 0..255, XORing the two nibbles, then the two bit pairs, then the last two
		// bits leaves the XOR of all eight bits. Example: 0x07 gives 0^7 = 7, then 1^3 = 2, then
		// 1^0 = 1, so the result is odd.
		int folded = (v >> 4) ^ (v & 0xf);
		folded = (folded >> 2) ^ (folded & 3);
		return ((folded >> 1) ^ (folded & 1)) != 0;
	}
}
