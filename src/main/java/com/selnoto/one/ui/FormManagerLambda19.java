/*
 * Runnable that holds a CustomerOrder, an OrderBackupManager and a Vector, and forwards the three
 * to FormManager.handleRunPrinterManagerErrorNested when run.
 */
package com.selnoto.one.ui;

final class FormManagerLambda19 implements java.lang.Runnable
{

    private final com.selnoto.touchscreen.CustomerOrder order;
    private final com.selnoto.touchscreen.OrderBackupManager manager;
    /**
     * Only the Vector reference is stored, so changes made to the list before run executes are
     * seen by the handler.
     */
    private final java.util.Vector list;

    private FormManagerLambda19(final com.selnoto.touchscreen.CustomerOrder order, final com.selnoto.touchscreen.OrderBackupManager manager, final java.util.Vector list)
    {
        this.order = order;
        this.manager = manager;
        this.list = list;
    }

    public static java.lang.Runnable create(final com.selnoto.touchscreen.CustomerOrder order, final com.selnoto.touchscreen.OrderBackupManager manager, final java.util.Vector list)
    {
        return new FormManagerLambda19(order, manager, list);
    }

    @Override
    public void run()
    {
        // The arguments keep the order in which create received them.
        FormManager.handleRunPrinterManagerErrorNested(order, manager, list);
    }
}
