/*
 * Describes the void transaction for the message layer: its name, transaction code "05" and its
 * field layout. The layout comes from three static vectors listing field order, required fields
 * and separated fields, shared by all instances.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MetaData;

import java.util.Enumeration;
import java.util.Vector;

public class Void implements MetaData {

        private final static String name = "Void";
        private final static String transactionCode = "05";

        /**
         * Field order used by getFields and getFieldCount.
         */
        private static final Vector order = new Vector();

        private static final Vector required = new Vector();

        private static final Vector separated = new Vector();

        public int getFieldCount() {
            return order.size();    
        }

        public Enumeration getFields() {
            return order.elements();    
        }

        public boolean isRequired(String name) {
            return required.contains(name);
        }

        public boolean isSeparated(String name) {
            return separated.contains(name);
        }

        public String getName() {
            return name;
        }

        public int getPrecision(String name) {
            // Every field has precision 0.
            return 0;
        }

        public String getTransactionCode() {
            return transactionCode;
        }


}
