/*
 * Stateless Runnable whose run calls FormManager.fireEventSerially; create always returns the
 * single shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda15 implements java.lang.Runnable
{
    private final static FormManagerLambda15 instance = new FormManagerLambda15();

    private FormManagerLambda15()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.fireEventSerially();
    }
}
