/*
 * Runnable that stores one EventMessage and hands it to FormManager.fireEventDeferred1 when run.
 */
package com.selnoto.one.ui;

final class FormManagerLambda11 implements java.lang.Runnable
{

    private final com.selnoto.event.EventMessage message;

    private FormManagerLambda11(final com.selnoto.event.EventMessage message)
    {
        this.message = message;
    }

    /**
     * A fresh object per call keeps each message separate; the reference is kept as given, with no
     * null check or copy.
     */
    public static java.lang.Runnable create(final com.selnoto.event.EventMessage message)
    {
        return new FormManagerLambda11(message);
    }

    @Override
    public void run()
    {
        FormManager.fireEventDeferred1(message);
    }
}
