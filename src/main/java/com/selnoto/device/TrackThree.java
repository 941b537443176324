package com.selnoto.device;

import com.selnoto.util.LRC;

public class TrackThree {
	public static final byte START_SENTINEL = 0x2b;
	public static final byte FIELD_SEPARATOR = 0x3d;
	public static final byte END_SENTINEL = 0x3f;

	private String acct = null;
	private String exp = null;
	protected String useAndSec = null;
	protected String addl = null;
	private int trackStatus = 1;
	private String trackData = null;

	/**
	 * Uses the same sentinel, LRC and 76-byte handling as track 1. The account starts at index 2
	 * and runs to the first separator after it.
	 */
	public void parse(byte[] trackBuffer, int offset, int len)
			throws CardTrackException {

		clear();

		// Does the track include a (possible) start sentinel and/or stop
		// sentinel?
		if (trackBuffer[offset] == START_SENTINEL) {
			// Does the track have an end sentinel?
			if (trackBuffer[offset + len - 1] == END_SENTINEL) {
				if ((len - 2) <= 76) {
					trackData = new String(trackBuffer, offset + 1, len - 2);
				} else {
					clear();
					throw new CardTrackException("Track one size error");
				}
			}
			// If no end sentinel, could be lrc
			else if (trackBuffer[offset + len - 2] == END_SENTINEL) {
				if (LRC.isValid(trackBuffer, offset + 1, len - 3)) {
					if ((len - 3) <= 76) {
						clear();
						trackData = new String(trackBuffer, offset + 1,
								len - 3);
					} else {
						clear();
						throw new CardTrackException("Track two size error");
					}
				} else {
					clear();
					throw new CardTrackException("LRC check error");
				}
			} else {
				clear();
				throw new CardTrackException("Wrong track format");
			}
		} else {
			trackData = new String(trackBuffer, offset, len - 1);
		}

		// Set status to error if we are just starting an error
		if (trackData.charAt(0) == 'E') {
			clear();
		}
		// There was a valid start of track data
		else {
			// Compute acct
			int index = trackData.indexOf(FIELD_SEPARATOR, 2);

			if (index != -1) {
				acct = CardTracks
						.parseAccountNumber(trackData.substring(2, index));

				int index2 = trackData.indexOf(FIELD_SEPARATOR, index + 1);

				if (index2 != -1) {
					// Fixed offsets lead to the expiration date. With the second separator at 30
					// and a non-separator after it, index is 34, and adding 19 gives 53. A
					// separator at 53 moves it to 54, and adding 7 gives 61, so exp is 61-64.
					if(trackData.charAt(index2 + 1) == FIELD_SEPARATOR){
						index = index2 + 2;
					} else {
						index = index2 + 4;
					}
					// These offsets are not bounds-checked; data too short for them throws
					// StringIndexOutOfBoundsException to the caller.
					index = index + 19;
					if (trackData.charAt(index) == FIELD_SEPARATOR) {
						index++;
					} else {
						index = index + 6;
					}
					index = index + 7;
					// A separator in this position means there is no expiration date, and exp
					// stays null.
					if (trackData.charAt(index) != FIELD_SEPARATOR) {
						exp = trackData.substring(index, index + 4);
					}
				} else {
					clear();
					throw new CardTrackException(
							"Invalid track 3 format.");
				}
			} else {
				clear();
				throw new CardTrackException("Invalid track 3 format.");
			}

			trackStatus = 0;
		}
	}

	/**
	 * This method clears any existing data including the trackData buffer.
	 */
	public void clear() {
		trackStatus = 1;
		trackData = null;
		acct = null;
		exp = null;
		useAndSec = null;
		addl = null;
	}

	public int getTrackStatus() {
		return trackStatus;
	}

	public String getTrack() {
		return trackData;
	}

	public String getAccountNumber() {
		return acct;
	}

	public String getExpirationDate() {
		return exp;
	}

}
