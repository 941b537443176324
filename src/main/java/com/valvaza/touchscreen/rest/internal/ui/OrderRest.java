package com.valvaza.touchscreen.rest.internal.ui;

import com.valvaza.rest.internal.CustomerOrderRest;

// View-mode constants for orders.
public class OrderRest extends CustomerOrderRest {

    /**
     * Zero is Java's default int value, so unset mode fields read as REGULAR_VIEW.
     */
    public static final int REGULAR_VIEW = 0;
    public static final int GROUP_VIEW = 1;
    public static final int ELAPSED_VIEW = 2;
    public static final int COURSE_VIEW = 3;
}
