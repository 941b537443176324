/*
 * Same shape as Customer with no added fields or overrides, so it maps exactly as Customer does.
 */
package com.selnoto.touchscreen.wineemotion;

public class Employee extends Customer {

}
