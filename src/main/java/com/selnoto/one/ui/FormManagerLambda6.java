/*
 * Stateless Runnable whose run calls FormManager.setTerminalStatusLater; create always returns the
 * single shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda6 implements java.lang.Runnable
{
    private final static FormManagerLambda6 instance = new FormManagerLambda6();

    private FormManagerLambda6()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.setTerminalStatusLater();
    }
}
