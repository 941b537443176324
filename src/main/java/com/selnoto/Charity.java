/*
 * Declares a charity record with only inherited SerializableAdapter behaviour.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class Charity extends SerializableAdapter {
}
