package com.selnoto.device;

import com.selnoto.util.LRC;

/**
 * Decodes track 2 data.
 *
*/
public class TrackTwo
{
	public static final byte START_SENTINEL = 0x3b;
	public static final byte FIELD_SEPARATOR = 0x3d;
	public static final byte END_SENTINEL = 0x3f;

	private String acct = null;
	private String exp = null;
	protected String servCode = null;
	protected String pvn = null;
	protected String disc = null;
	private int trackStatus = 1;
	private String trackData = null;
        
        private boolean separatorRequired = true;

        public void setSeparatorRequired(boolean separatorRequired) {
            this.separatorRequired = separatorRequired;
        }

	/*
	*  The expiration date, if there is one, is the 4 characters after the field separator;
	*  fields beyond the end of the data are left unset.
	*/
	public void parse(byte[] trackBuffer, int offset, int len) throws CardTrackException{
		clear();

		// Does the track include a (possible) start sentinel and/or stop sentinel?
		if(trackBuffer[offset] == START_SENTINEL){
			// Does the track have an end sentinel?
			if(trackBuffer[offset + len - 1] == END_SENTINEL){
				// Once the sentinels (and the LRC) are removed, track 2 data may hold at most 37
				// bytes.
				if((len - 2) <= 37){
					trackData = new String(trackBuffer, offset + 1, len - 2);
				} else {
					clear();
					throw new CardTrackException("Track two size error");
				}
			}
			// If no end sentinel, could be lrc
			else if(trackBuffer[offset + len - 2] == END_SENTINEL){
				// The byte after the end sentinel is the LRC, checked over the bytes that follow
				// the start sentinel.
				if(LRC.isValid(trackBuffer, offset + 1, len - 3)){
					if((len - 3) <= 37){
						clear();
						trackData = new String(trackBuffer, offset + 1, len - 3);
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
			// Without a start sentinel, the final byte is left off.
			trackData = new String(trackBuffer, offset, len - 1);
		}

		// Set status to error if we are just starting an error
		if((trackData.charAt(0)) == 'E'){
			clear();
		}
		// There was a valid start of track data
		else {
			int index = trackData.indexOf(FIELD_SEPARATOR);
			if(index != -1){
				// Unlike track 1, the account starts at index 0.
				acct = CardTracks.parseAccountNumber(trackData.substring(0, index));
				
				try{
					// With the separator at 16: exp is 17-20, 21 is skipped, servCode is 22-24,
					// pvn is 25-29 and disc runs from 30. Fields past the end of the data stay
					// null.
					exp  = trackData.substring(index + 1, index + 5);
					index= index + 6;
					servCode = trackData.substring(index, index + 3);
					index += 3;
					pvn  = trackData.substring(index, index + 5);
					index += 5;
					disc = trackData.substring(index);
				} catch(IndexOutOfBoundsException ioob){
					// Just pick up what you can
				}
			}			
			else if (separatorRequired) {
				clear();
				throw new CardTrackException(
						"Invalid track 2 format.");
			} else {
				// When a separator is not required, the whole data becomes the account.
				acct = CardTracks.parseAccountNumber(trackData);
			}

			// 0 marks a successful parse; clear() resets it to 1.
			trackStatus = 0;
		}
	}

	/**
	* This method clears any existing data including the trackData buffer.
	*/
	public void clear(){
		trackStatus = 1;
		trackData = null;
		acct = null;
		exp = null;
		servCode = null;
		pvn = null;
		disc = null;
	}
	
	public int getTrackStatus(){
		return trackStatus;
	}

	public String getTrack(){
		return trackData;
	}

	public String getAccountNumber(){
		return acct;
	}

	public String getExpirationDate(){
		return exp;
	}

	public String getServCode(){
		return servCode;
	}

	public String getPVN(){
		return pvn;
	}

	public String getDisc(){
		return disc;
	}
	
}
