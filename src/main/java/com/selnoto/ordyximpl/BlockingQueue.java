/*
 * Generic queue type with no members; LinkedBlockingQueue extends it and ThreadPoolExecutor takes
 * one.
 */
package com.selnoto.ordyximpl;

public class BlockingQueue<T> {
    
}
