/*
 * Stateless Runnable whose run calls FormManager.checkTerminalUpgradeRequiredTask; create always
 * returns the single shared instance.
 */
package com.selnoto.one.ui;

final class FormManagerLambda7 implements java.lang.Runnable
{
    private final static FormManagerLambda7 instance = new FormManagerLambda7();

    private FormManagerLambda7()
    {
    }

    public static java.lang.Runnable create()
    {
        return instance;
    }

    @Override
    public void run()
    {
        FormManager.checkTerminalUpgradeRequiredTask();
    }
}
