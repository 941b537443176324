/*
 * Stateless Runnable whose run calls FormManager.fireEventDeferred2; create always returns the
 * single shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda12 implements java.lang.Runnable
{
    private final static FormManagerLambda12 instance = new FormManagerLambda12();

    private FormManagerLambda12()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.fireEventDeferred2();
    }
}
