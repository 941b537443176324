/*
 * Queues outgoing mail and sends it on the task thread inherited from TaskManager. Every addEmail
 * variant builds an immutable Mail, and add appends it under the shared lock and resumes the task.
 * doTask then sends from the head of the queue through StoreClient, removes each mail only once
 * its send returns, and suspends the task when the queue is empty. The lock covers only the
 * enqueue and the empty check before suspend, so a mail added during a send is taken by the
 * running loop or starts a fresh pass.
 */
package com.selnoto.touchscreen;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Queues alert, auth-request, error and receipt mail and sends it through the store server
 * (StoreClient.sendMail, store/mail). The arguments are to, cc, bcc, subject and body, then the
 * sender; without one the system address sends. It suspends once the queue is empty.
 */
public class EmailManager extends TaskManager implements com.selnoto.util.EmailManager {
    protected Store store = null;
    /**
     * A Vector, so each single call is synchronized on the vector itself even when processMails
     * reads and removes outside the lock.
     */
    protected final Vector<Mail> mails = new Vector<Mail>();

    public EmailManager(Store store) {
        this.store = store;
    }

    @Override
    public String getName() {
        // Null whenever the task has no thread.
        return thread == null ? null : thread.getName();
    }

    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body) {
        add(new Mail(to, cc, bcc, subject, body, null, Configuration.getSystemEmail()));
    }

    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body, Exception exception) {
        addEmail(to, cc, bcc, subject, body, Configuration.getSystemEmail(), exception);
    }

    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body, String from) {
        add(new Mail(to, cc, bcc, subject, body, null, from));
    }

    /**
     * The exception's stack trace is appended to the body.
     */
    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body, String from, Exception exception) {
        // Without an exception the writer stays empty, so the body still gets two newlines
        // appended but no trace.
        StringWriter writer = new StringWriter();
        if (exception != null) {
            exception.printStackTrace(new PrintWriter(writer));
        }
        add(new Mail(to, cc, bcc, subject, body + "\n\n" + writer.toString(), null, from));
    }

    /**
     * The server builds the body from bodyUrl.
     */
    @Override
    public void addEmail(String to, String cc, String bcc, String subject, String body, String bodyUrl, String from) {
        add(new Mail(to, cc, bcc, subject, body, bodyUrl, from));
    }

    /**
     * Mails the receipt of an order to a customer. The store server renders the receipt from the
     * order's receipt url when it sends the mail, so the order can still be on its way there.
     */
    public void addOrderReceipt(String email, String orderRemoteId) {
        // The body is empty and bodyUrl points at the order's receipt; for remote id 42 that is
        // the server URL followed by /order/42/receipt. The subject is the store's extended name.
        addEmail(email, null, null, store.getExtendedName(), "", RestClient.getServerUrl(store) + "/order/" + orderRemoteId + "/receipt", Configuration.getSystemEmail());
    }

    protected void add(Mail mail) {
        // Enqueue and resume share the lock with the empty check before suspend in processMails.
        // Without it, a mail added just after the loop ended could be left queued while the task
        // suspends.
        synchronized(lock) {
            mails.addElement(mail);
            resume();
        }
    }

    @Override
    public void doTask() throws Exception {
        processMails();
    }

    /**
     * Sends oldest first, without holding the lock, so adding mail never waits for the network. A
     * mail is removed only after its send returns, so a failure stops the run and leaves it and the
     * later ones queued for the next run.
     */
    private void processMails() throws Exception {
        StoreClient storeClient = new StoreClient();
        while (!mails.isEmpty()) {
            Mail mail = mails.firstElement();
            storeClient.sendMail(store, mail.to, mail.cc, mail.bcc, mail.subject, mail.body, mail.bodyUrl, mail.from);
            // removeElement removes the first equal element. Mail does not override equals, so it
            // removes this exact mail even if another one has the same fields.
            mails.removeElement(mail);
        }
        synchronized(lock) {
            // Checked again under the lock: a mail added since the loop ended keeps the task
            // running for another pass instead of suspending.
            if (mails.isEmpty()) {
                suspend();
            }
        }
    }

    protected static class Mail {
        protected final String to;
        protected final String cc;
        protected final String bcc;
        protected final String subject;
        protected final String body;
        protected final String bodyUrl;
        protected final String from;

        protected Mail(String to, String cc, String bcc, String subject, String body, String bodyUrl, String from) {
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.subject = subject;
            this.body = body;
            this.bodyUrl = bodyUrl;
            this.from = from;
        }
    }
}
