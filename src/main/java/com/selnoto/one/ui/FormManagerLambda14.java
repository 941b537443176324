/*
 * Runnable that carries one EnrollmentMessage and passes it to FormManager.fireEnrollmentEvent
 * when run.
 */
package com.selnoto.one.ui;

final class FormManagerLambda14 implements java.lang.Runnable
{

    private final com.selnoto.touchscreen.ui.digitalpersona.EnrollmentMessage message;

    private FormManagerLambda14(final com.selnoto.touchscreen.ui.digitalpersona.EnrollmentMessage message)
    {
        this.message = message;
    }

    /**
     * Each call builds a new holder, so queued runs don't share messages; the reference is stored
     * as given, not copied and not checked for null.
     */
    public static java.lang.Runnable create(final com.selnoto.touchscreen.ui.digitalpersona.EnrollmentMessage message)
    {
        return new FormManagerLambda14(message);
    }

    @Override
    public void run()
    {
        FormManager.fireEnrollmentEvent(message);
    }
}
