/*
 * Seven unit constants ordered from finest to coarsest, nanoseconds through days, with no
 * conversion methods.
 */
package com.selnoto.ordyximpl;

public enum TimeUnit {
    NANOSECONDS,MICROSECONDS,MILLISECONDS,SECONDS,MINUTES,HOURS,DAYS
}
