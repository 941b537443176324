/*
 * Adds background saving and failure email to the shared TaskManager. saveManagerLater runs
 * saveManager on a private TaskExecutor's single thread, and any exception goes to
 * saveManagerException. That method keeps the base handling, then queues an email naming the
 * store, this class and the current terminal.
 */
package com.selnoto.touchscreen;

public class TaskManager extends com.selnoto.TaskManager {
    protected TaskExecutor taskExecutor = new TaskExecutor();

    public void saveManagerLater(String fileName) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    saveManager(fileName);
                } catch (Exception ex){
                    saveManagerException(ex);
                }
            }
        });
    }

    @Override
    public void saveManagerException(Exception ex){
        super.saveManagerException(ex);
        sendExceptionEmail(Manager.getStore().getName() + ": " + getClass().getName() + " saveObject FAILED: " + ( Manager.getTerminal() != null ?  Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""),"", ex);
    }

    protected void sendExceptionEmail(String subject, String body, Exception ex) {
        Manager.getEmailManager().addEmail(
                Configuration.getExceptionEmail(),
                "",
                "",
                subject,
                body,
                ex
        );
    }


}
