/*
 * Stateless Runnable whose run calls FormManager.initTask; create returns one shared instance, so
 * no object is allocated per call.
 */
package com.selnoto.one.ui;

final class FormManagerLambda1 implements java.lang.Runnable
{
    private final static FormManagerLambda1 instance = new FormManagerLambda1();

    private FormManagerLambda1()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.initTask();
    }
}
