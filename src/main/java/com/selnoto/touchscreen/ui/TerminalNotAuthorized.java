/*
 * Declares no fields or methods, so all mapping behaviour comes from MappableAdapter.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;

public class TerminalNotAuthorized extends MappableAdapter {
}
