/*
 * Stateless Runnable whose run calls FormManager.startCountdownTask; create always returns the
 * single shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda4 implements java.lang.Runnable
{
    private final static FormManagerLambda4 instance = new FormManagerLambda4();

    private FormManagerLambda4()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.startCountdownTask();
    }
}
