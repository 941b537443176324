/*
 * Runnable that carries one EventMessage and passes it to FormManager.fireMessageEventLater when
 * run.
 */
package com.selnoto.one.ui;

final class FormManagerLambda10 implements java.lang.Runnable
{

    private final com.selnoto.event.EventMessage message;

    private FormManagerLambda10(final com.selnoto.event.EventMessage message)
    {
        this.message = message;
    }

    /**
     * Each call makes a new holder, so every scheduled run keeps its own message; no null check is
     * made here.
     */
    public static java.lang.Runnable create(final com.selnoto.event.EventMessage message)
    {
        return new FormManagerLambda10(message);
    }

    @Override
    public void run()
    {
        FormManager.fireMessageEventLater(message);
    }
}
