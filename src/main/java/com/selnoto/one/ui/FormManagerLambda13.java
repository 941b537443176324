/*
 * Stateless Runnable whose run calls FormManager.fireEventDeferred3; create always returns the
 * single shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda13 implements java.lang.Runnable
{
    private final static FormManagerLambda13 instance = new FormManagerLambda13();

    private FormManagerLambda13()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.fireEventDeferred3();
    }
}
