/*
 * IOException subclass with no added members, so any IOException catch also handles it.
 */
package com.selnoto.ordyximpl;

import java.io.IOException;

public class MalformedURLException extends IOException {
    
}
