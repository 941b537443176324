/*
 * Stateless Runnable whose run calls FormManager.showTerminalNotAuthorizedTask; create always
 * returns the single shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda8 implements java.lang.Runnable
{
    private final static FormManagerLambda8 instance = new FormManagerLambda8();

    private FormManagerLambda8()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.showTerminalNotAuthorizedTask();
    }
}
