/*
 * A BorderLayout form that serves as the base screen: a content container sits in the centre and,
 * outside KIOSK mode, a StatusBar footer sits in the south. The footer is rebuilt whenever a
 * TerminalStatus message arrives from the websocket service this form registers with at
 * construction. Two TimerTasks share one java.util.Timer: in KIOSK mode an inactivity task shows
 * the Timeout screen after kioskTimeout seconds, and otherwise a 30-second task may ask the order
 * manager to reprocess the checked-out order. Pointer presses and key characters restart both
 * tasks through listeners that are attached only while a task exists, and listeners passed to
 * waitForOrientationChange fire once on the next orientation change.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.animations.CommonTransitions;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.IntegrationManager;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.desktop.OrderScreen;
import com.selnoto.one.ui.kiosk.Timeout;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SelnotoForm extends Form implements EventMessageListener, ActionListener, KeyEventListener {
    /**
     * One-shot listeners: orientationChange clears this list before calling them, so a listener
     * must register again to hear a later change.
     */
    private final ArrayList<ActionListener> orientationListeners = new ArrayList<>();
    /**
     * Seconds before the Timeout screen is shown, read from configuration at construction and
     * again by resetKioskTimeout; zero or less disables the kiosk task.
     */
    private int kioskTimeout = Configuration.getSessionTimeout();
    /**
     * Each is null when not scheduled, because the cancel methods reset them, and that null state
     * decides whether the activity listeners can be removed.
     */
    private TimerTask kioskTask, orderTask;
    /**
     * One form per screen. In KIOSK mode it has no status-bar footer, so the footer-related code does
     * nothing there.
     */
    protected Container footer;
    protected Container content;
    /**
     * Created lazily by whichever start method runs first and then shared by both tasks.
     */
    private Timer timer;
    /**
     * Records whether this form is registered as pointer and key listener, so repeated starts add
     * it only once; start methods change it on the EDT, cancel methods under the object lock.
     */
    private boolean timerListenersActive;

    /**
     * In KIOSK mode the background is solid white. Other modes use the "Background" UIID and get a
     * StatusBar footer in the south slot.
     */
    public SelnotoForm() {
        super(new BorderLayout());
        if (FormManager.getMode() == FormManager.KIOSK) {
            getAllStyles().setBgColor(0xFFFFFF);
            getAllStyles().setBgTransparency(0xFF);
        } else {
            setUIID("Background");
        }
        // Empty transitions make switching to and from this form instant.
        setTransitionInAnimator(CommonTransitions.createEmpty());
        setTransitionOutAnimator(CommonTransitions.createEmpty());
        // Orientation events are routed to orientationChange, which serves the one-shot listeners.
        addOrientationListener(evt -> orientationChange(evt));
        if (FormManager.getMode() != FormManager.KIOSK) {
            footer = getFooter();
            add(BorderLayout.SOUTH, footer);
        }
        // Every instance registers, so each form receives every event message and filters for
        // TerminalStatus in fireEvent.
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    public SelnotoForm(Container c) {
        this();
        content = c;
        add(BorderLayout.CENTER, content);
    }

    /**
     * Before the container goes into the centre slot, the footer's caller ID is hidden when the
     * new content is an OrderScreen and shown otherwise; if a layered pane exists, the form is
     * repainted and that pane is emptied of overlays.
     */
    public void setContent(Container container) {
        content = container;
        Container lp = getLayeredPaneIfExists();
        if (footer instanceof StatusBar) {
            ((StatusBar) footer).hideCallerID(content instanceof OrderScreen);
        }
        add(BorderLayout.CENTER, container);
        if (lp != null) {
            repaint();
            lp.removeAll();
        }
        // The safe area is applied in every mode except MOBILE.
        if (FormManager.getMode() != FormManager.MOBILE) {
            container.setSafeArea(true);
        }
    }

    public Container getContent() {
        return content;
    }

    private Container getFooter() {
        return getFooter(null);
    }

    /**
     * Builds a fresh StatusBar, seeded with the status when one is given, and hides its caller ID
     * for OrderScreen content so a rebuilt footer matches what setContent chose.
     */
    private Container getFooter(TerminalStatus status) {
        StatusBar statusBar;
        if (status == null) {
            statusBar = new StatusBar();
        } else {
            statusBar = new StatusBar(status);
        }
        if (content instanceof OrderScreen) {
            statusBar.hideCallerID(true);
        }
        return statusBar;
    }

    public void waitForOrientationChange(ActionListener listener) {
        orientationListeners.add(listener);
    }

    /**
     * The list is copied and cleared before any call, so a listener that registers again inside
     * its callback waits for the next change. Each call is queued onto the EDT with callSerially,
     * inside invokeAndBlock.
     */
    private void orientationChange(ActionEvent evt) {
        if (!orientationListeners.isEmpty()) {
            ArrayList<ActionListener> listeners = new ArrayList<>(orientationListeners);
            orientationListeners.clear();
            for (ActionListener l : listeners) {
                Display.getInstance().invokeAndBlock(() -> {
                    Display.getInstance().callSerially(() -> l.actionPerformed(evt));
                });
            }
        }
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Messages whose mappable is not a TerminalStatus are ignored.
        if (event.getMappable() instanceof TerminalStatus) {
            updateFooter((TerminalStatus) event.getMappable());
        }
    }

    public void updateFooter(TerminalStatus status) {
        // Event messages may come from a non-EDT thread, so the footer swap runs on the EDT. When
        // there is no footer (KIOSK mode) this does nothing.
        Display.getInstance().callSerially(() -> {
            if (footer != null) {
                removeComponent(footer);
                footer = getFooter(status);
                add(BorderLayout.SOUTH, footer);
                // Revalidating lays out the newly added bar in the south slot.
                footer.revalidate();
            }
        });
    }

    /**
     * Each start method checks its own conditions, so in KIOSK mode only the kiosk task runs;
     * elsewhere only the order task runs, and only while an order is checked out.
     */
    private synchronized void startTimeouts() {
        startKioskTask();
        startOrderTask();
    }

    /**
     * Disabling cancels both tasks, and once both are null the activity listeners are removed as
     * well.
     */
    public synchronized void setTimeoutEnabled(boolean enable) {
        if (enable) {
            startTimeouts();
        } else {
            cancelKioskTask();
            cancelOrderTask();
        }
    }

    /**
     * The value is in seconds and stays in effect until resetKioskTimeout reloads it from
     * configuration; zero or negative cancels the pending task.
     */
    public synchronized void setKioskTimeout(int timeout) {
        kioskTimeout = timeout;
        if (timeout > 0) {
            startKioskTask();
        } else {
            cancelKioskTask();
        }
    }

    public synchronized void resetKioskTimeout() {
        kioskTimeout = Configuration.getSessionTimeout();
        if (kioskTimeout > 0) {
            startKioskTask();
        } else {
            cancelKioskTask();
        }
    }

    public synchronized void startKioskTask() {
        // Only in KIOSK mode with a positive timeout. The previous task is cancelled first, so at most
        // one Timeout screen is pending.
        if (FormManager.getMode() == FormManager.KIOSK && kioskTimeout > 0) {
            try {
                if (kioskTask != null) {
                    kioskTask.cancel();
                }
                // The task fires once and only queues the Timeout screen, because a TimerTask runs
                // on the Timer's own thread, not the EDT.
                kioskTask = new TimerTask() {
                    @Override
                    public void run() {
                        Display.getInstance().callSerially(() -> {
                            new Timeout().show();
                        });
                    }
                };
                if (timer == null) {
                    timer = new Timer();
                }
                // Seconds become milliseconds, so a timeout of 120 schedules the task 120000 ms
                // ahead; each restart pushes that point back.
                timer.schedule(kioskTask, kioskTimeout * 1000);
            } catch (Exception ex) {
                Log.e(ex);
            }
            // Listener registration comes after the try block, so it still runs if scheduling
            // threw, and it happens on the EDT.
            Display.getInstance().callSerially(() -> {
                if (!timerListenersActive) {
                    addPointerPressedListener(this);
                    KeyEventDispatcher.getInstance().addKeyEventListener(this);
                    timerListenersActive = true;
                }
            });
        }
    }

    public synchronized void cancelKioskTask() {
        if (kioskTask != null) {
            kioskTask.cancel();
            kioskTask = null;
            // The pointer and key listeners restart both tasks, so they are removed only when the
            // order task is gone too.
            if (timerListenersActive && orderTask == null) {
                removePointerPressedListener(this);
                KeyEventDispatcher.getInstance().removeKeyEventListener(this);
                timerListenersActive = false;
            }
        }
    }

    public synchronized void startOrderTask() {
        // Runs only while an order is checked out and never in KIOSK mode.
        if (FormManager.getCheckedOutOrder() != null && FormManager.getMode() != FormManager.KIOSK) {
            try {
                if (orderTask != null) {
                    orderTask.cancel();
                }
                orderTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Each run checks, in order, that useNosher holds for the store or the app
                        // is in the simulator, an order is still checked out, its remote id is
                        // reported updated and the server is online; only then is
                        // processLater(true) called.
                        if ((IntegrationManager.useNosher(Manager.getStore()) || Display.getInstance().isSimulator())
                                && FormManager.getCheckedOutOrder() != null
                                && Manager.getOrderManager().isUpdated(FormManager.getCheckedOutOrder().getRemoteId())
                                && Manager.isServerOnline()) {
                            Manager.getOrderManager().processLater(true);
                        }
                    }
                };
                if (timer == null) {
                    timer = new Timer();
                }
                // First run after 30 seconds, then every 30 seconds; since user activity recreates
                // the task, each press delays the next run by a full 30 seconds.
                timer.scheduleAtFixedRate(orderTask, 30000L, 30000L);
            } catch (Exception ex) {
                Log.e(ex);
            }
            Display.getInstance().callSerially(() -> {
                if (!timerListenersActive) {
                    addPointerPressedListener(this);
                    KeyEventDispatcher.getInstance().addKeyEventListener(this);
                    timerListenersActive = true;
                }
            });
        }
    }

    public synchronized void cancelOrderTask() {
        if (orderTask != null) {
            orderTask.cancel();
            orderTask = null;
            // As in cancelKioskTask, listeners stay while the kiosk task still needs activity to
            // reset it.
            if (timerListenersActive && kioskTask == null) {
                removePointerPressedListener(this);
                KeyEventDispatcher.getInstance().removeKeyEventListener(this);
                timerListenersActive = false;
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        startTimeouts();
    }

    @Override
    public void keyCodePressed(int keyCode) {
    }

    @Override
    public void keyCharPressed(char keyChar) {
        startTimeouts();
    }
}
