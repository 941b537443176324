/*
 * Runnable that holds a name, a CustomerOrder, an OrderBackupManager and a Vector, and forwards
 * all four to FormManager.handleRunPrinterManagerErrorTask when run.
 */
package com.selnoto.one.ui;

final class FormManagerLambda18 implements java.lang.Runnable
{

    private final java.lang.String name;
    private final com.selnoto.touchscreen.CustomerOrder order;
    private final com.selnoto.touchscreen.OrderBackupManager manager;
    /**
     * Only the reference is kept, not a copy, so changes made to the Vector before run executes
     * are seen by the handler.
     */
    private final java.util.Vector list;

    private FormManagerLambda18(final java.lang.String name, final com.selnoto.touchscreen.CustomerOrder order, final com.selnoto.touchscreen.OrderBackupManager manager, final java.util.Vector list)
    {
        this.name = name;
        this.order = order;
        this.manager = manager;
        this.list = list;
    }

    public static java.lang.Runnable create(final java.lang.String name, final com.selnoto.touchscreen.CustomerOrder order, final com.selnoto.touchscreen.OrderBackupManager manager, final java.util.Vector list)
    {
        return new FormManagerLambda18(name, order, manager, list);
    }

    @Override
    public void run()
    {
        // Arguments are passed in the same order they came into create, with no null checks.
        FormManager.handleRunPrinterManagerErrorTask(name, order, manager, list);
    }
}
