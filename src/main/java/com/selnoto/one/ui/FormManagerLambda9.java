/*
 * Runnable that carries one OrderMergedCurrent and passes it to FormManager.fireOrderMergedEvent
 * when run.
 */
package com.selnoto.one.ui;

final class FormManagerLambda9 implements java.lang.Runnable
{

    private final com.selnoto.touchscreen.ui.OrderMergedCurrent current;

    private FormManagerLambda9(final com.selnoto.touchscreen.ui.OrderMergedCurrent current)
    {
        this.current = current;
    }

    /**
     * Each call makes a new holder, so separate runs don't share state; the reference is stored
     * without a copy or null check.
     */
    public static java.lang.Runnable create(final com.selnoto.touchscreen.ui.OrderMergedCurrent current)
    {
        return new FormManagerLambda9(current);
    }

    @Override
    public void run()
    {
        FormManager.fireOrderMergedEvent(current);
    }
}
