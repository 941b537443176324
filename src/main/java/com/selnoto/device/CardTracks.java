/*
 * Defines size limits and result codes for magnetic card tracks, and pulls the account number out
 * of a track 1 or track 2 string.
 */
package com.selnoto.device;

public class CardTracks {
    
   public static final int MAX_PAN_SIZE = 19; // maximum digits in PAN 
   public static final int MAX_NAME_SIZE = 26; // maximum alphanumerics in cardholder name 
   public static final int EXPDATE_SIZE = 4; // digits in expiration date 
   public static final int SVCCODE_SIZE = 3; // digits in service code 
   public static final int TRACKONE_SIZE = 76; // (79 - STX,FC,ETX,LRC)
   public static final int TRACKTWO_SIZE = 37; // (40 - STX,FC,ETX,LRC)
   public static final int TRACKTHREE_SIZE = 104; // (107 - {STX},FC,ETX,LRC) 
    
   public static final int OK = 0; 
   public static final int NO_DATA = 1; 
   public static final int NO_STX = 2; 
   public static final int NO_ETX = 3; 
   public static final int BAD_LRC = 4; 
   public static final int PARITY_ERROR = 5; 
   public static final int REV_ETX = 6; 
   public static final int BAD_JIS = 7;
   public static final int BAD_TRK = 8; 
   static final char TRACK_ERROR = 'E';
   
   public CardTracks() {
   }
   
   //Parse account number from track 1 or track 2.
   public static String parseAccountNumber(String track) { 
      // A null track throws NullPointerException here.
      track = track.trim();
      StringBuffer accountNumber = new StringBuffer();
      int len = track.length();
      // Digits are collected up to the first ^ or =, and any other characters are skipped. So
      // %B1234^NAME gives 1234, ;5678=2512 gives 5678, and text with no digits before a separator
      // gives an empty string.
      for (int s = 0; s < len; s++) {
          char c = track.charAt(s);
          if (c >= '0' && c <= '9') {
              accountNumber.append(c);
          } else if (c == '^' || c == '=') {
              break;
          }
      }
      return accountNumber.toString();
   }
}
