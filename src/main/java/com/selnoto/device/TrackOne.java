package com.selnoto.device;

import com.selnoto.util.LRC;

/**
 * Parses magnetic track 1. trackStatus is 1 until a parse succeeds and 0 after it.
 */
public class TrackOne {
	public static final byte START_SENTINEL = 0x25;
	public static final byte FIELD_SEPARATOR = 0x5e;
	public static final byte END_SENTINEL = 0x3f;

	private char fc = 0;
	private String acct = null;
	private String exp = null;
	protected String name = null;
	protected String servCode = null;
	protected String pvn = null;
	protected String disc = null;
	private int trackStatus = 1;
	private String trackData = null;
        
        private boolean separatorRequired = true;

        public void setSeparatorRequired(boolean separatorRequired) {
            this.separatorRequired = separatorRequired;
        }

	/**
	 * Parses track 1 data, with or without sentinels and LRC. The expiration
	 * date, if there is one, is the 4 characters after the 2nd field
	 * separator; fields beyond the end of the data are left unset.
	 */
	public void parse(byte[] trackBuffer, int offset, int len)
			throws CardTrackException {
		clear();

		// Does the track include a (possible) start sentinel and/or stop
		// sentinel?
		if (trackBuffer[offset] == START_SENTINEL) {
			// Does the track have an end sentinel?
			if (trackBuffer[offset + len - 1] == END_SENTINEL) {
				// Both sentinels are dropped, and the data left may hold at most 76 bytes.
				if ((len - 2) <= 76) {
					trackData = new String(trackBuffer, offset + 1, len - 2);
				} else {
					clear();
					throw new CardTrackException("Track one size error");
				}
			}
			// If no end sentinel, could be lrc
			else if (trackBuffer[offset + len - 2] == END_SENTINEL) {
				// Here the last byte follows the end sentinel and is taken as the LRC. LRC.isValid
				// is given the bytes after the start sentinel, and the kept data excludes the
				// sentinels and the LRC.
				if (LRC.isValid(trackBuffer, offset + 1, len - 3)) {
					if ((len - 3) <= 76) {
						clear();
						trackData = new String(trackBuffer, offset + 1,
								len - 3);
					} else {
						clear();
						throw new CardTrackException("Track one size error");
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
			// Without a start sentinel, the data starts at offset and the final byte is left off.
			trackData = new String(trackBuffer, offset, len - 1);
		}

		// Set status to error if we are just starting an error
		if ((fc = trackData.charAt(0)) == 'E') {
			// A leading 'E' clears all fields and returns without throwing, so trackStatus stays
			// 1.
			clear();
		}
		// There was a valid start of track data
		else {
			int index = trackData.indexOf(FIELD_SEPARATOR);
			if (index != -1) {
				// The account skips the first character (kept in fc) and ends at the first
				// separator.
				acct = CardTracks
						.parseAccountNumber(trackData.substring(1, index));

				int index2 = trackData.indexOf(FIELD_SEPARATOR, index + 1);
				if (index2 != -1) {
					name = trackData.substring(index + 1, index2);

					try {
						// With the second separator at 20: exp is 21-24, 25 is skipped, servCode
						// is 26-28, pvn is 29-33 and disc runs from 34. Short data keeps the
						// fields already set and leaves the rest null.
						exp = trackData.substring(index2 + 1, index2 + 5);
						index = index2 + 6;
						servCode = trackData.substring(index, index + 3);
						index += 3;
						pvn = trackData.substring(index, index + 5);
						index += 5;
						disc = trackData.substring(index);
					} catch (IndexOutOfBoundsException ioob) {
						// Just pick up what you can
					}
				} else if (separatorRequired) {
                                    clear();
                                    throw new CardTrackException(
                                                    "Invalid track 1 format.");
				} else {
					// When a separator is not required, the text after a lone separator goes to
					// name.
					name = CardTracks.parseAccountNumber(trackData
							.substring(index + 1));
				}
			} else if (separatorRequired) {
                            clear();
                            throw new CardTrackException(
                                            "Invalid track 1 format.");
			} else {
				acct = CardTracks.parseAccountNumber(trackData.substring(1));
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
		fc = (char) 0;
		acct = null;
		exp = null;
		name = null;
		servCode = null;
		pvn = null;
		disc = null;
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

	public String getName() {
		return name;
	}
	
	public String getFormattedName() {
		String lastName = "";
		String firstName = name;
		// "LAST/FIRST" becomes "FIRST LAST"; a name with no slash is returned as is. Requires a
		// parsed name.
		int i = firstName.indexOf("/");
		if(i != -1){
			lastName = name.substring(0, i);
			firstName =  name.substring(i+1).trim()+" ";
		}
		return firstName+lastName;
	}

	public String getExpirationDate() {
		return exp;
	}

	public String getServCode() {
		return servCode;
	}

	public String getPVN() {
		return pvn;
	}

	public String getDisc() {
		return disc;
	}

}
