/*
 * Subclass of BlockingQueue that adds no members or behavior of its own.
 */
package com.selnoto.ordyximpl;

public class LinkedBlockingQueue<T> extends BlockingQueue<T> {
    
}
