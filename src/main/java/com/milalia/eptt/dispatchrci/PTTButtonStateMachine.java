/*
 * Tracks push-to-talk presses from three sources (RCI commands, a keyboard key combination and a
 * button on an external controller) as bits in sourceMask. It reports press and release to the
 * Listener through a one-shot 50 ms Swing timer. Configuration calls set a desired run state, and
 * processStateChange reconciles it with the actual run state by starting at most one worker thread
 * at a time. The background worker checks every 5 s for the configured controller; the main worker
 * polls it every 50 ms and turns its events into source presses. A worker exits once the desired
 * state moves away from its own, sets runState to STOPPED and calls processStateChange so the next
 * worker can start. A Listener must be registered before setPttInputMode or any press, since both
 * reach it directly.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.AudioController.InputMode;
import com.milalia.eptt.core.platform.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Timer;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;

public class PTTButtonStateMachine {
    /**
     * Milliseconds; used both as the timer delay before a state change is reported and as the
     * sleep between main-monitor poll passes.
     */
    private static final int DEBOUNCE_DELAY = 50;
    /**
     * Milliseconds between background scans for the configured controller.
     */
    private static final int BG_MONITOR_INTERVAL = 5000;

    // Controller and component names reported by the input library.
    private static final String KEYBOARD = "Keyboard";
    /**
     * Event component names are compared with these to recognise modifier keys; each modifier is
     * listed under every spelling the input library may report.
     */
    private static final String KEYBOARD_SHIFT = "Shift";
    private static final String KEYBOARD_SHIFT_L = "Left Shift";
    private static final String KEYBOARD_SHIFT_R = "Right Shift";
    private static final String KEYBOARD_CTRL = "Ctrl";
    private static final String KEYBOARD_CTRL_L = "Left Ctrl";
    private static final String KEYBOARD_CTRL_R = "Right Ctrl";
    private static final String KEYBOARD_CONTROL = "Control";
    private static final String KEYBOARD_CONTROL_L = "Left Control";
    private static final String KEYBOARD_CONTROL_R = "Right Control";
    private static final String KEYBOARD_ALT = "Alt";
    private static final String KEYBOARD_ALT_L = "Left Alt";
    private static final String KEYBOARD_ALT_R = "Right Alt";
    /**
     * Controller name accepted as a candidate even when the library reports its type as UNKNOWN.
     */
    private static final String ETC_VM1S = "VM-1S";

    /**
     * Decides which sources may press: keyboard events count only in Keyboard mode, controller
     * buttons only in Gamepad mode, and Configuration mode forwards controller events to the
     * ConfigurationListener.
     */
    private InputMode externalInputMode = InputMode.Disabled;

    /* Bits represent PTT button states from various sources. */
    private static final int PTT_BUTTON_SOURCE_KEYBOARD = 1;
    /**
     * Each source owns one bit, so sources press and release independently; PTT counts as pressed
     * while any bit is set.
     */
    private static final int PTT_BUTTON_SOURCE_RCI = 2;
    private static final int PTT_BUTTON_SOURCE_EXTERNAL = 4;
    private int sourceMask = 0;

    // Modifier flags combined with the key code in the low bits.
    private static final int KEYBOARD_ALT_PRESSED = 0x40000000;
    private static final int KEYBOARD_CTRL_PRESSED = 0x20000000;
    private static final int KEYBOARD_SHIFT_PRESSED = 0x10000000;
    private static final int KEYBOARD_KEYCODE_MASK = 0x00ffff;

    /**
     * externalKeyExpected is built by setKeyboardInput; externalKeyCurrent is updated from
     * keyboard events. The keyboard source is pressed only while the two are equal.
     */
    private int externalKeyExpected = 0;
    private int externalKeyCurrent = 0;

    /**
     * Null when external input is off. The value "Keyboard" matches any controller of keyboard
     * type, not just one with that name.
     */
    private String configuredControllerName = null;
    private String configuredComponentName = null;

    /**
     * The worker actually running. Only processStateChange moves it away from STOPPED, and only an
     * exiting worker sets it back.
     */
    private enum RunState {
        STOPPED, BG_MONITOR, MAIN_MONITOR
    }

    private RunState runState = RunState.STOPPED;

    /**
     * The state the workers are steered toward. DISABLED ends both loops, and
     * checkAndWatchConfiguredController ignores it until a setExternal... call lowers it to
     * STOPPED.
     */
    private enum DesiredRunState {
        DISABLED, STOPPED, BG_MONITOR, MAIN_MONITOR
    }

    private DesiredRunState desiredRunState = DesiredRunState.STOPPED;

    /**
     * Receives the debounced PTT state, called on the Swing event thread by the timer task.
     */
    public interface Listener {
        void pttButtonPressed();

        void pttButtonReleased();
    }

    private Listener listener = null;

    /**
     * Receives every controller component name that produces an event while the mode is
     * Configuration.
     */
    public interface ConfigurationListener {
        void gamepadButtonPressed(String buttonName);
    }

    private ConfigurationListener configurationListener = null;

    private Timer eventTimer = null;

    /**
     * Non-repeating, so each restart yields one report 50 ms after the last transition, and
     * toggles inside that window collapse into one report.
     */
    PTTButtonStateMachine() {
        eventTimer = new Timer(DEBOUNCE_DELAY, eventTimerTask);
        eventTimer.setRepeats(false);
    }

    void registerListener(Listener listener) {
        this.listener = listener;
    }

    void registerConfigurationListener(ConfigurationListener configurationListener) {
        this.configurationListener = configurationListener;
    }

    /**
     * Setting DISABLED ends any running worker loop, and processStateChange does nothing
     * afterward.
     */
    void close() {
        desiredRunStateChange(DesiredRunState.DISABLED);
    }

    /**
     * Always reports a release first, then clears the bits of sources not allowed in the new mode.
     */
    void setPttInputMode(InputMode externalInputMode) {
        Debug.debug1(64, "PTTBSM: setting Ptt Input Mode. sourceMask=", sourceMask);

        listener.pttButtonReleased();

        this.externalInputMode = externalInputMode;

        int mask = 0;
        switch (externalInputMode) {
            case Keyboard:
                mask = PTT_BUTTON_SOURCE_RCI + PTT_BUTTON_SOURCE_EXTERNAL;
                break;
            case Gamepad:
                mask = PTT_BUTTON_SOURCE_RCI + PTT_BUTTON_SOURCE_KEYBOARD;
                break;
            case Disabled:
                mask = PTT_BUTTON_SOURCE_KEYBOARD + PTT_BUTTON_SOURCE_EXTERNAL;
                break;
            case Configuration:
                Debug.debug0(8,
                        "PTTBSM: PTT input mode is Configuration; no sources modified");
                break;
        }

        // Clear any pttPressed states from sources that are no longer active.
        sourceMask &= ~mask;

        // Disable external input watcher if input mode is disabled
        if (externalInputMode == InputMode.Disabled) {
            // Clearing the configured names makes checkAndWatchConfiguredController, reached
            // through this call, set DISABLED.
            setExternalPttComponentEnable(false, "", "");
        }
    }

    /**
     * Always returns true; whether the controller was found shows only in the run state that
     * follows.
     */
    boolean setExternalInput(String controllerName, String componentName) {
        setExternalPttComponentEnable(true, controllerName, componentName);
        return true;
    }

    /**
     * The key code and modifiers become externalKeyExpected, and the controller name is set to
     * "Keyboard".
     */
    boolean setKeyboardInput(int code, boolean shift, boolean ctrl, boolean alt) {
        setExternalPttComponentEnable(true, code, shift, ctrl, alt);
        return true;
    }

    /**
     * The RCI source is pressed and released only through this pair; sourcesPressed and
     * sourcesReleased do the debouncing.
     */
    synchronized void pttButtonPressRci() {
        Debug.debug0(64,
                "pttButtonPressRci sourceMask=0x" + Integer.toHexString(sourceMask));
        sourcesPressed(PTT_BUTTON_SOURCE_RCI);
    }

    synchronized void pttButtonReleaseRci() {
        Debug.debug0(64,
                "pttButtonReleaseRci sourceMask=0x" + Integer.toHexString(sourceMask));
        sourcesReleased(PTT_BUTTON_SOURCE_RCI);
    }

    /**
     * The timer restarts only when the first source goes down. Adding a second source while
     * already pressed reports nothing new.
     */
    private synchronized void sourcesPressed(int sources) {
        boolean isNewEvent = (sourceMask == 0);
        sourceMask |= sources;
        if (isNewEvent) {
            eventTimer.restart();
        }
    }

    private synchronized void sourcesReleased(int sources) {
        // A release counts only when it clears the last set bits. With sourceMask 3, releasing 2
        // leaves 1 and no event; with sourceMask 2, releasing 2 restarts the timer.
        boolean isNewEvent = (sourceMask != 0 && (sourceMask & ~sources) == 0);
        sourceMask &= ~sources;
        if (isNewEvent) {
            eventTimer.restart();
        }
    }

    boolean isPttPressed() {
        // The highest source bit is 4, so the sign bit is never set and > 0 is the same as
        // nonzero.
        return (sourceMask > 0) ? true : false;
    }

    /**
     * Reads sourceMask when the timer fires, not when it was started. A press and release inside
     * 50 ms restarts the timer twice and ends in a single pttButtonReleased.
     */
    private ActionListener eventTimerTask = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent evt) {
            Debug.debug0(8, "PTTBSM: actionPerformed: source=0x"
                    + Integer.toHexString(sourceMask));

            if (sourceMask > 0) {
                listener.pttButtonPressed();
            } else {
                listener.pttButtonReleased();
            }
        }
    };

    /**
     * Picks the desired run state: MAIN_MONITOR if the configured controller is among the current
     * candidates, BG_MONITOR if it is not, and DISABLED when the input mode is Disabled.
     */
    private void checkAndWatchConfiguredController() {
        if (desiredRunState == DesiredRunState.DISABLED) {
            Debug.debug0(8,
                    "PTTBSM: Disabled. No more external input allowed.");
            return;
        }

        if (externalInputMode != InputMode.Disabled) {
            // The input library scans controllers once, on first use of its default environment;
            // this makes that scan happen when no monitor thread is running.
            if (desiredRunState == DesiredRunState.STOPPED) {
                ControllerEnvironment.getDefaultEnvironment();
            }

            ArrayList<Controller> controllers = getControllers();
            for (Controller controller : controllers) {
                Debug.debug0(64,
                        "PTTBSM: check controller " + controller.getName() + ":" + controller.getType());
                // Matches either the exact configured name or, when "Keyboard" is configured, any
                // keyboard-type controller.
                if (controller.getName().equals(configuredControllerName)
                        || (KEYBOARD.equals(configuredControllerName)
                                && controller.getType() == Controller.Type.KEYBOARD)) {
                    Debug.debug1(8, "PTTBSM: found controller ", controller.getName());
                    if (desiredRunState != DesiredRunState.MAIN_MONITOR) {
                        Debug.debug0(8, "PTTBSM: start main runner");
                        desiredRunStateChange(DesiredRunState.MAIN_MONITOR);
                    }
                    // Returning here skips the fallback to the background monitor below.
                    return;
                }
            }

            if (desiredRunState != DesiredRunState.BG_MONITOR) {
                Debug.debug2(8,
                        "PTTBSM: did not find controller ", configuredControllerName,
                        ". start background monitor.");
                desiredRunStateChange(DesiredRunState.BG_MONITOR);
            }
        } else if (desiredRunState != DesiredRunState.DISABLED) {
            Debug.debug0(8,
                    "PTTBSM: External input disabled. Stop watching.");
            desiredRunStateChange(DesiredRunState.DISABLED);
        }
    }

    /* Controllers that we should deem valid candidates for our usage. */
    ArrayList<Controller> getControllers() {
        // Re-read from the default environment on every call. Keyboards, gamepads and a VM-1S of
        // UNKNOWN type are kept; everything else is skipped with a debug note.
        Controller[] controllers =
                ControllerEnvironment.getDefaultEnvironment().getControllers();

        // Filter for supported controllers here.
        ArrayList<Controller> controllerList = new ArrayList<>();
        for (int i = 0; i < controllers.length; i++) {
            if (controllers[i] != null && (controllers[i].getType() == Controller.Type.KEYBOARD
                    || controllers[i].getType() == Controller.Type.GAMEPAD
                    || (ETC_VM1S.equals(controllers[i].getName())
                            && controllers[i].getType() == Controller.Type.UNKNOWN))) {
                controllerList.add(controllers[i]);
            } else {
                Debug.debug3(2,
                        "PTTBSM: Ignore controller ",
                        controllers[i].getName(), ":", controllers[i].getType());
            }
        }
        return controllerList;
    }

    /**
     * Lists only gamepads and the VM-1S, leaving out keyboards. It returns null when there are no
     * candidates at all, but an empty list when the only candidates are keyboards.
     */
    public ArrayList<String> getControllerNames() {
        ArrayList<Controller> controllers = getControllers();
        if (controllers != null && controllers.size() > 0) {
            ArrayList<String> controllerNames = new ArrayList<>(controllers.size());
            for (Controller controller : controllers) {
                if (controller != null
                        && (controller.getType() == Controller.Type.GAMEPAD
                                || (ETC_VM1S.equals(controller.getName())
                                        && controller.getType() == Controller.Type.UNKNOWN))) {
                    controllerNames.add(controller.getName());
                }
            }
            return controllerNames;
        } else {
            return null;
        }
    }

    /**
     * Re-enabling lowers DISABLED to STOPPED directly, without processStateChange, so the check
     * below does not stop at its DISABLED guard. The names are stored before the check because the
     * check matches against them.
     */
    private void setExternalPttComponentEnable(boolean enable, String controllerName,
            String componentName) {
        Debug.debug0(8,
                "PTTBSM: setExternalPttComponentEnable=" + enable + ", controller=" + controllerName
                        + ", component=" + componentName);

        if (enable) {
            if (desiredRunState == DesiredRunState.DISABLED) {
                desiredRunState = DesiredRunState.STOPPED;
            }
            this.configuredControllerName = controllerName;
            this.configuredComponentName = componentName;
        } else {
            this.configuredControllerName = null;
            this.configuredComponentName = null;
        }

        checkAndWatchConfiguredController();
    }

    /**
     * The key variant leaves configuredComponentName as it was. For example, Shift+Alt with code
     * 0x41 gives 0x10000000 | 0x40000000 + 0x41 = 0x50000041.
     */
    private void setExternalPttComponentEnable(boolean enable, int code, boolean shift,
            boolean ctrl, boolean alt) {
        Debug.debug0(8,
                "PTTBSM: setExternalPttComponentEnable=" + enable + ", code=" + code + ", shift="
                        + shift + ", ctrl=" + ctrl + ", alt=" + alt);

        if (enable) {
            if (desiredRunState == DesiredRunState.DISABLED) {
                desiredRunState = DesiredRunState.STOPPED;
            }
            this.configuredControllerName = KEYBOARD;
            externalKeyExpected = 0;
            if (shift) {
                externalKeyExpected |= KEYBOARD_SHIFT_PRESSED;
            }
            if (ctrl) {
                externalKeyExpected |= KEYBOARD_CTRL_PRESSED;
            }
            if (alt) {
                externalKeyExpected |= KEYBOARD_ALT_PRESSED;
            }
            externalKeyExpected += code;
        } else {
            this.configuredControllerName = null;
            this.configuredComponentName = null;
        }

        checkAndWatchConfiguredController();
    }

    /**
     * A repeated value is ignored, so asking for the current state never starts a second worker.
     */
    private void desiredRunStateChange(DesiredRunState desiredRunState) {
        Debug.debug0(8,
                "PTTBSM: DesiredRunState change " + this.desiredRunState + "->"
                        + desiredRunState);
        if (desiredRunState == this.desiredRunState) {
            Debug.debug0(8,
                    "PTTBSM: Already in desiredRunState=" + desiredRunState);
            return;
        }

        this.desiredRunState = desiredRunState;
        processStateChange();
    }

    /**
     * Starts a worker only when none is running. If one still runs, this returns, and that
     * worker's own call here on exit brings about the change. With STOPPED desired and nothing
     * running, checkAndWatchConfiguredController decides afresh.
     */
    private synchronized void processStateChange() {
        Debug.debug0(64,
                "PTTBSM: processStateChange desiredRunState=" + desiredRunState + ", runState="
                        + runState);

        if (desiredRunState == DesiredRunState.DISABLED) {
            return;
        }

        if (desiredRunState == DesiredRunState.STOPPED) {
            if (runState == RunState.STOPPED) {
                checkAndWatchConfiguredController();
                return;
            }
        } else if (desiredRunState == DesiredRunState.BG_MONITOR) {
            if (runState == RunState.STOPPED) {
                // runState is set before the thread starts, so a concurrent call already sees a
                // worker and does not launch another.
                runState = RunState.BG_MONITOR;
                new Thread(bgMonitorRunnable).start();
                return;
            }
        } else if (desiredRunState == DesiredRunState.MAIN_MONITOR) {
            if (runState == RunState.STOPPED) {
                runState = RunState.MAIN_MONITOR;
                new Thread(mainRunnable).start();
                return;
            }
        } else { // Unknown desiredRunState
            return;
        }

        // If we get here, wait for runState to be STOPPED and call back.
        Debug.debug0(64, "PTTBSM: waiting for stop");
    }

    /**
     * Periodic poll of controllers
     */
    private final Runnable mainRunnable = new Runnable() {
        // Each pass polls every controller the environment reports, unfiltered. Events from the
        // configured controller are acted on; the queues of the others are emptied and their
        // events dropped.
        @Override
        public void run() {
            Debug.debug0(8, "PTTBSM: Start main external input thread");

            // The loop ends at the next check after the desired state leaves MAIN_MONITOR,
            // including after DISABLED from close.
            while (desiredRunState == DesiredRunState.MAIN_MONITOR) {
                Controller[] controllers =
                        ControllerEnvironment.getDefaultEnvironment().getControllers();

                for (int i = 0; i < controllers.length; i++) {
                    Controller controller = controllers[i];

                    String controllerName = controller.getName();
                    Controller.Type controllerType = controller.getType();

                    if (controllerName.equals(configuredControllerName)
                            || (KEYBOARD.equals(configuredControllerName)
                                    && controllerType == Controller.Type.KEYBOARD)) {
                        // This is the controller we care about.
                        if (!controller.poll()) {
                            Debug.debug0(8,
                                    "PTTBSM: poll failed on the controller we care about. stop main runner.");
                            // Dropping back to the background monitor and releasing the keyboard
                            // and external bits keeps a lost device from leaving PTT held. The
                            // remaining controllers are still handled this pass.
                            desiredRunStateChange(DesiredRunState.BG_MONITOR);
                            sourcesReleased(PTT_BUTTON_SOURCE_KEYBOARD | PTT_BUTTON_SOURCE_EXTERNAL);
                            continue;
                        }

                        EventQueue queue = controller.getEventQueue();
                        // One Event object is refilled by each getNextEvent call.
                        Event event = new Event();

                        while (queue.getNextEvent(event)) {
                            Component component = event.getComponent();
                            String componentName = component.getName();
                            float value = event.getValue();
                            Debug.debug0(64,
                                    "PTTBSM: " + controllerName + " -> " + componentName
                                            + " changed to " + value);

                            if (controllerType == Controller.Type.KEYBOARD) {
                                // Special handling for modifier keys: they set
                                // flag bits, any other key sets the key code.
                                if (KEYBOARD_SHIFT.equals(componentName)
                                        || KEYBOARD_SHIFT_L.equals(componentName)
                                        || KEYBOARD_SHIFT_R.equals(componentName)) {
                                    // A value of 1 means pressed; any other value clears the flag.
                                    if (value == 1) {
                                        externalKeyCurrent |= KEYBOARD_SHIFT_PRESSED;
                                    } else {
                                        externalKeyCurrent &= ~KEYBOARD_SHIFT_PRESSED;
                                    }
                                } else if (KEYBOARD_CTRL.equals(componentName)
                                        || KEYBOARD_CTRL_L.equals(componentName)
                                        || KEYBOARD_CTRL_R.equals(componentName)
                                        || KEYBOARD_CONTROL.equals(componentName)
                                        || KEYBOARD_CONTROL_L.equals(componentName)
                                        || KEYBOARD_CONTROL_R.equals(componentName)) {
                                    if (value == 1) {
                                        externalKeyCurrent |= KEYBOARD_CTRL_PRESSED;
                                    } else {
                                        externalKeyCurrent &= ~KEYBOARD_CTRL_PRESSED;
                                    }
                                } else if (KEYBOARD_ALT.equals(componentName)
                                        || KEYBOARD_ALT_L.equals(componentName)
                                        || KEYBOARD_ALT_R.equals(componentName)) {
                                    if (value == 1) {
                                        externalKeyCurrent |= KEYBOARD_ALT_PRESSED;
                                    } else {
                                        externalKeyCurrent &= ~KEYBOARD_ALT_PRESSED;
                                    }
                                } else {
                                    // Any non-modifier event first clears the stored key, then on
                                    // press stores the first character of the component name. With
                                    // Ctrl held, pressing "P" gives 0x20000050; releasing it
                                    // leaves 0x20000000.
                                    externalKeyCurrent &= ~KEYBOARD_KEYCODE_MASK;
                                    if (value == 1 && componentName.length() > 0) {
                                        char keyCode = componentName.charAt(0);
                                        externalKeyCurrent += keyCode;
                                    }
                                }

                                Debug.debug0(64,
                                        "PTTBSM: externalKeyCurrent=0x"
                                                + Integer.toHexString(externalKeyCurrent)
                                                + ", expected=0x"
                                                + Integer.toHexString(externalKeyExpected));

                                // Equality includes every modifier, so holding an extra modifier
                                // stops the match. Each non-matching keyboard event releases the
                                // keyboard source, which has no effect when that bit was not set.
                                if (externalInputMode == InputMode.Keyboard
                                        && externalKeyCurrent == externalKeyExpected) {
                                    sourcesPressed(PTT_BUTTON_SOURCE_KEYBOARD);
                                } else {
                                    // Combination no longer matches; clear the
                                    // keyboard source regardless of its value.
                                    sourcesReleased(PTT_BUTTON_SOURCE_KEYBOARD);
                                }
                            } else // controller is not KEYBOARD
                            {
                                // Every event is forwarded in Configuration mode, including button
                                // releases.
                                if (externalInputMode == InputMode.Configuration
                                        && configurationListener != null) {
                                    configurationListener.gamepadButtonPressed(componentName);
                                }

                                // Only the configured component drives the external source; other
                                // buttons on the same controller are ignored.
                                if (externalInputMode == InputMode.Gamepad
                                        && componentName.equals(configuredComponentName)) {
                                    if (value == 1) {
                                        sourcesPressed(PTT_BUTTON_SOURCE_EXTERNAL);
                                    } else {
                                        sourcesReleased(PTT_BUTTON_SOURCE_EXTERNAL);
                                    }
                                }
                            }
                        } // for each queued event for our controller
                    } else {
                        // This is some other controller. Poll it and drain
                        // its queue.
                        if (!controller.poll()) {
                            Debug.debug0(64,
                                    "PTTBSM: poll failed on a controller we don't care about");
                        }

                        // Clear queue.
                        EventQueue queue = controller.getEventQueue();
                        Event event = new Event();
                        while (queue.getNextEvent(event)) {
                            // do nothing
                        }
                    }
                } // for each controller

                try {
                    // An interrupt only shortens this sleep; the loop condition is what ends the
                    // thread.
                    Thread.sleep(DEBOUNCE_DELAY);
                } catch (InterruptedException ie) {
                }
            } // while monitor

            Debug.debug0(8, "PTTBSM: Exit main external input thread");
            // runState goes back to STOPPED before processStateChange, so the call can start the
            // worker the desired state now asks for.
            runState = RunState.STOPPED;
            processStateChange();
        }
    }; // mainRunnable

    /**
     * Periodic poll for presence of controller; switch to main monitor when
     * detected.
     */
    private final Runnable bgMonitorRunnable = new Runnable() {
        // Runs until the desired state leaves BG_MONITOR. Each round polls and drains every
        // controller, checks for the configured one, then sleeps 5 s.
        @Override
        public void run() {
            Debug.debug0(8, "PTTBSM: Start background monitor thread");

            while (desiredRunState == DesiredRunState.BG_MONITOR) {
                // The released input library keeps the controllers of its first scan, so only
                // those are checked each round; once the configured one is found, the sleep below
                // is skipped so the thread exits and the main monitor can start.

                Controller[] controllers =
                        ControllerEnvironment.getDefaultEnvironment().getControllers();

                // runState stays BG_MONITOR while this thread runs, so once the controller is
                // found the scan still finishes the list; the outer loop then ends because the
                // desired state has changed.
                for (int i = 0; i < controllers.length && runState == RunState.BG_MONITOR; i++) {
                    Controller controller = controllers[i];
                    String controllerName = controller.getName();
                    Controller.Type controllerType = controller.getType();

                    // A controller whose poll fails is not taken as present. Retry if needed.
                    boolean polled = controller.poll();
                    if (!polled) {
                        Debug.debug0(64, "PTTBSM: poll failed.");
                    }

                    // Clear queue.
                    EventQueue queue = controller.getEventQueue();
                    Event event = new Event();
                    while (queue.getNextEvent(event)) {
                        // Do nothing.
                    }

                    // A controller counts as present only if its poll succeeds, using the same
                    // name rule as the main monitor.
                    if (polled && (controllerName.equals(configuredControllerName)
                            || (KEYBOARD.equals(configuredControllerName)
                                    && controllerType == Controller.Type.KEYBOARD))) {
                        Debug.debug0(8,
                                "PTTBSM: Found configured controller. Switch to main run mode.");
                        // processStateChange sees this worker still running and waits; this
                        // thread's exit below starts the main monitor.
                        desiredRunStateChange(DesiredRunState.MAIN_MONITOR);
                    }
                }

                if (desiredRunState == DesiredRunState.BG_MONITOR) {
                    try {
                        Thread.sleep(BG_MONITOR_INTERVAL);
                    } catch (InterruptedException ie) {
                    }
                }
            }

            Debug.debug0(8, "PTTBSM: Exit background monitor thread");
            runState = RunState.STOPPED;
            processStateChange();
        }
    }; // bgMonitorRunnable
}
