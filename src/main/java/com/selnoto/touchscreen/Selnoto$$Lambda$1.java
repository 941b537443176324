package com.selnoto.touchscreen;

/**
 * Shared stateless Runnable that loads the Selnoto instance. lambdaFactory$ always returns the same
 * object.
 */
final class Selnoto$$Lambda$1 implements Runnable {
  private static final Selnoto$$Lambda$1 instance = new Selnoto$$Lambda$1();
  private Selnoto$$Lambda$1() {}
  @Override
  public void run() {
    Selnoto.loadInstance();
  }
  public static Runnable lambdaFactory$() {
    return instance;
  }
}
