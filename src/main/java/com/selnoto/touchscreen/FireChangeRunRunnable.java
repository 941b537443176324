/*
 * Carries two strings into Manager.FireChangeRunnable._lambda$run$0 when run, passing them in the
 * order given to create, which builds a new instance on every call.
 */
package com.selnoto.touchscreen;

final class FireChangeRunRunnable implements Runnable {
    private final String first;
    private final String second;

    private FireChangeRunRunnable(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static Runnable create(String first, String second) {
        return new FireChangeRunRunnable(first, second);
    }

    @Override
    public void run() {
        Manager.FireChangeRunnable._lambda$run$0(first, second);
    }
}
