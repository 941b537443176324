/*
 * Stateless Runnable whose run calls FormManager.setTerminalStatusTask; create always returns the
 * single shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda5 implements java.lang.Runnable
{
    private final static FormManagerLambda5 instance = new FormManagerLambda5();

    private FormManagerLambda5()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.setTerminalStatusTask();
    }
}
