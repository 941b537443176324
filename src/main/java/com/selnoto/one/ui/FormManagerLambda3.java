/*
 * Runnable that captures one Order and passes it to FormManager.invokeOrderListenersTask when run.
 */
package com.selnoto.one.ui;

final class FormManagerLambda3 implements java.lang.Runnable
{

    private final com.selnoto.touchscreen.ui.Order order;

    private FormManagerLambda3(final com.selnoto.touchscreen.ui.Order order)
    {
        this.order = order;
    }

    /**
     * A new holder is built on each call, so every run sees the Order it was created with.
     */
    public static java.lang.Runnable create(final com.selnoto.touchscreen.ui.Order order)
    {
        return new FormManagerLambda3(order);
    }

    @Override
    public void run()
    {
        FormManager.invokeOrderListenersTask(order);
    }
}
