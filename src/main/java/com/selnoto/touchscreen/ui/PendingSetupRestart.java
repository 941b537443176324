/*
 * Marker object that adds no fields or methods to MappableAdapter.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;

public class PendingSetupRestart extends MappableAdapter {}
