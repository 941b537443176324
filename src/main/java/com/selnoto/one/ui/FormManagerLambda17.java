/*
 * Runnable that captures an Order and a name and passes them to
 * FormManager.handleFireEventOrderChangeTask when run.
 */
package com.selnoto.one.ui;

final class FormManagerLambda17 implements java.lang.Runnable
{

    private final com.selnoto.touchscreen.ui.Order order;
    private final java.lang.String name;

    private FormManagerLambda17(final com.selnoto.touchscreen.ui.Order order, final java.lang.String name)
    {
        this.order = order;
        this.name = name;
    }

    public static java.lang.Runnable create(final com.selnoto.touchscreen.ui.Order order, final java.lang.String name)
    {
        return new FormManagerLambda17(order, name);
    }

    @Override
    public void run()
    {
        // The order comes first and the name second, matching create, though the handler's
        // parameters follow that order rather than the field order.
        FormManager.handleFireEventOrderChangeTask(order, name);
    }
}
