/*
 * Stateless Runnable whose run calls FormManager.startUITask; create always returns the single
 * shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda2 implements java.lang.Runnable
{
    private final static FormManagerLambda2 instance = new FormManagerLambda2();

    private FormManagerLambda2()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.startUITask();
    }
}
