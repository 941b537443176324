/*
 * Runnable that captures a FormManager plus a name, a flag, a Mappable item and an Order, and
 * hands all five to the static FormManager.handleFireEventSeriallyTask when run. Each create call
 * makes a fresh holder whose final fields fix the references at creation time, so later
 * reassignments by the caller don't reach it.
 */
package com.selnoto.one.ui;

final class FormManagerLambda16 implements java.lang.Runnable
{

    private final com.selnoto.one.ui.FormManager manager;
    private final java.lang.String name;
    private final boolean flag;
    private final com.selnoto.db.Mappable item;
    private final com.selnoto.touchscreen.ui.Order order;

    private FormManagerLambda16(final com.selnoto.one.ui.FormManager manager, final java.lang.String name, final boolean flag, final com.selnoto.db.Mappable item, final com.selnoto.touchscreen.ui.Order order)
    {
        this.manager = manager;
        this.name = name;
        this.flag = flag;
        this.item = item;
        this.order = order;
    }

    public static java.lang.Runnable create(final com.selnoto.one.ui.FormManager manager, final java.lang.String name, final boolean flag, final com.selnoto.db.Mappable item, final com.selnoto.touchscreen.ui.Order order)
    {
        return new FormManagerLambda16(manager, name, flag, item, order);
    }

    @Override
    public void run()
    {
        // Arguments go out in the same order they came into create; none is checked for null here.
        FormManager.handleFireEventSeriallyTask(manager, name, flag, item, order);
    }
}
