/*
 * Declares no methods; SelectionChargeRule extends it, so it serves only to group types.
 */
package com.selnoto.rule;

public interface SelectionRule {

}
