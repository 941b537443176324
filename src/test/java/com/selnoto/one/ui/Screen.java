/*
 * Helpers the UI tests use to drive the screens from the test thread. edt runs a step on the EDT
 * and waits for it, touch and press queue a step without waiting, and await polls a step every 100
 * ms for up to TIMEOUT. The finders walk the shown form's tree. shown, keypad and keyboard build
 * on await, so each step starts only once the last has landed. logOut clears any open dialogs
 * before logging out, which the tests' @After methods rely on.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.components.SpanButton;
import com.selnoto.touchscreen.Manager;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/**
 * Drives the screens as a user does, from the test thread: what is on screen (the shown form or
 * modal) is read on the EDT, and a button is pressed on the EDT without waiting, since a press may
 * open a modal that waits for the next press.
 */
public final class Screen {
    /**
     * Milliseconds any wait allows before failing: 30 seconds.
     */
    private static final long TIMEOUT = 30000;

    private Screen() {
    }

    /** Runs on the EDT and returns its result. */
    public static <T> T edt(Callable<T> callable) {
        // Slot 0 holds the result and slot 1 anything thrown, since the lambda cannot assign a
        // local; a throw is rethrown on the test thread wrapped in IllegalStateException.
        Object[] result = new Object[2];
        Display.getInstance().callSeriallyAndWait(() -> {
            try {
                result[0] = callable.call();
            } catch (Throwable t) {
                result[1] = t;
            }
        });
        if (result[1] != null) {
            throw new IllegalStateException((Throwable)result[1]);
        }
        return (T)result[0];
    }

    /** Runs on the EDT without waiting, as a touch does. */
    public static void touch(Runnable runnable) {
        Display.getInstance().callSerially(runnable);
    }

    /** Waits until the callable, run on the EDT, gives something other than null or false. */
    public static <T> T await(Callable<T> callable) throws InterruptedException {
        for (long end = System.currentTimeMillis() + TIMEOUT; ; Thread.sleep(100)) {
            T value = edt(callable);
            // Any other value counts, so a found component ends the wait just as true does.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                // The message names both the Display's form and FormManager's screen, which differ
                // while a modal is up.
                throw new AssertionError("not on screen in time: " + Display.getInstance().getCurrent() + " " + FormManager.getCurrent());
            }
        }
    }

    /** The first component of the class on the shown form or modal that passes the test, or null. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> test) {
        return within(Display.getInstance().getCurrent(), type, test);
    }

    public static <T extends Component> T find(Class<T> type) {
        return find(type, c -> true);
    }

    /** The first component of the class in the component's tree that passes the test, or null. */
    public static <T extends Component> T within(Component component, Class<T> type, Predicate<T> test) {
        // An invisible or hidden component is skipped together with everything it holds, so only
        // what a user can see is found.
        if (component == null || !component.isVisible() || component.isHidden()) {
            return null;
        }
        // The component itself is tested before its children, which makes the search depth-first
        // in child order.
        if (type.isInstance(component) && test.test((T)component)) {
            return (T)component;
        }
        if (component instanceof Container) {
            // For a form only the content pane is searched, so toolbar and title components are
            // never found.
            Container container = component instanceof Form ? ((Form)component).getContentPane() : (Container)component;
            for (int i = 0; i < container.getComponentCount(); i++) {
                T found = within(container.getComponentAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The enabled button showing the text (case ignored). */
    public static SelnotoButton button(String text) {
        return find(SelnotoButton.class, b -> b.isEnabled() && text.equalsIgnoreCase(b.getText()));
    }

    /** The enabled button made from the engine's button with the action. */
    public static SelnotoButton action(String action) {
        return find(SelnotoButton.class, b -> b.isEnabled() && b.getSource() instanceof com.selnoto.touchscreen.ui.Button
                && action.equals(((com.selnoto.touchscreen.ui.Button)b.getSource()).getAction()));
    }

    /** Presses the button with the text once it is on screen; done once its action has returned. */
    public static CompletableFuture<Void> press(String text) throws InterruptedException {
        return press(await(() -> button(text)));
    }

    public static CompletableFuture<Void> press(SelnotoButton button) {
        return press(button.getButton());
    }

    /** Taps the text shown on a label or span button, pressing the button that leads it. */
    public static void tap(String text) throws InterruptedException {
        Component shown = await(() -> find(Component.class, c -> c instanceof SpanButton ? text.equals(((SpanButton)c).getText())
                : c instanceof Label && text.equals(((Label)c).getText())));
        Component lead = shown instanceof SpanButton ? ((SpanButton)shown).getLeadComponent() : shown;
        while (!(lead instanceof Button)) {
            // Climbs from the shown text to the nearest Button, preferring each parent's lead
            // component, since a lead button takes the touches for its whole container.
            lead = lead.getParent().getLeadComponent() != null ? lead.getParent().getLeadComponent() : lead.getParent();
        }
        press((Button)lead);
    }

    public static CompletableFuture<Void> press(Button button) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        touch(() -> {
            // Calling pressed and then released fires the button's action. The future completes
            // only after that returns, so a caller can wait for the action while the press itself
            // never blocks the test thread.
            button.pressed();
            button.released();
            done.complete(null);
        });
        return done;
    }

    /** Types the digits on the shown keypad, each once the last has landed, and presses its submit button. */
    public static void keypad(String digits, String submit) throws InterruptedException {
        Numpad numpad = await(() -> find(Numpad.class));
        for (char c : digits.toCharArray()) {
            // The text before the press is kept so the wait below passes only once this digit has
            // changed it; a digit that leaves the text unchanged ends in the timeout.
            String typed = edt(() -> numpad.getField().getText());
            press(String.valueOf(c));
            await(() -> !numpad.getField().getText().equals(typed));
        }
        press(submit);
    }

    /** Types the text on the shown keyboard's keys, each once the last has landed, and presses its enter key. */
    public static void keyboard(String text) throws InterruptedException {
        SelnotoInput field = await(() -> within(find(Keyboard.class), SelnotoInput.class, f -> true));
        for (char c : text.toCharArray()) {
            String typed = edt(field::getText);
            // A space is typed with the key labelled SPACE.
            press(c == ' ' ? "SPACE" : String.valueOf(c));
            await(() -> !field.getText().equals(typed));
        }
        press("ENTER");
    }

    /** Logs in on the login screen's keypad and waits for home. */
    public static void logIn(String employeeNumber) throws InterruptedException {
        edt(() -> {
            FormManager.showLogin();
            return true;
        });
        keypad(employeeNumber, "LOGIN");
        home();
    }

    public static void home() throws InterruptedException {
        shown(HomeAdapter.class);
    }

    /**
     * Waits until the screen of the class is shown with nothing over it and nothing processing for
     * half a second, reading (Next) the staff messages shown on the way.
     */
    public static void shown(Class<? extends Container> screen) throws InterruptedException {
        int settled = 0;
        // settled counts consecutive idle polls 100 ms apart; five in a row end the wait, and any
        // busy poll starts the count over.
        for (long end = System.currentTimeMillis() + TIMEOUT; settled < 5; Thread.sleep(100)) {
            MessageModal message = edt(() -> find(MessageModal.class));
            if (message != null) {
                press(edt(() -> button("Next")));
                // Waits until that message has gone, since the next message may already be shown.
                await(() -> find(MessageModal.class) != message);
            }
            // Idle means FormManager's screen is of the class, no dialog is over its form and no
            // processing modal is up.
            boolean idle = edt(() -> screen.isInstance(FormManager.getCurrent()) && Display.getInstance().getCurrent() == FormManager.getForm()
                    && AsyncModal.getProcessingModal() == null);
            settled = idle ? settled + 1 : 0;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not on screen in time: " + screen);
            }
        }
    }

    /** Presses the tab with the name. */
    public static void tab(String name) throws InterruptedException {
        press(await(() -> find(PlainButton.class, b -> name.equals(b.getText()))));
    }

    /** Closes the modals left open (a staff message is read), then logs out as the idle timeout does. */
    public static void logOut() throws InterruptedException {
        // Each pass re-reads the shown form, so dialogs stacked on dialogs are closed one at a
        // time until a plain form is current.
        for (Form shown = edt(Display.getInstance()::getCurrent); shown instanceof Dialog; shown = edt(Display.getInstance()::getCurrent)) {
            Form dialog = shown;
            if (dialog instanceof MessageModal) {
                press(edt(() -> button("Next")));
            } else {
                // Other dialogs are disposed with a queued call; the wait below confirms each one
                // is gone.
                touch(((Dialog)dialog)::dispose);
            }
            await(() -> Display.getInstance().getCurrent() != dialog);
        }
        edt(() -> {
            FormManager.logout();
            // The returned boolean is not checked; edt only runs the logout on the EDT and waits
            // for it.
            return Manager.getUser() == null;
        });
    }
}
