/*
 * IOException subclass with no added members; InetAddress declares it, but its shown methods never
 * throw it.
 */
package com.selnoto.ordyximpl;

import java.io.IOException;

public class UnknownHostException extends IOException {
    
}
