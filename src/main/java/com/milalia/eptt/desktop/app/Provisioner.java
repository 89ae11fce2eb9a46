/*
 * Runs the provisioning flow for the desktop app through one of two views: a connection setup view
 * at startup, or an untrusted view. Entering either flow registers this object as an app observer.
 * connect then activates a personality, and session state changes are passed to an optional
 * Observer. Reaching IDLE clears all mode flags, unregisters and tells the app that provisioning
 * is complete. Errors stop the main service and are reported, except that an untrusted error
 * during startup switches to the untrusted view. The startupMode and untrustedMode flags keep at
 * most one flow active, and cancel clears them and returns to personality selection.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;

public class Provisioner extends MainObserverNull {

    private Observer observer = null;
    private DesktopEpttApp app = null;

    /**
     * Set by connect and cleared by cancel, by IDLE and by every handled error; it decides whether
     * intermediate session states reach the observer.
     */
    private boolean connecting = false;
    private boolean startupMode = false;
    private boolean untrustedMode = false;

    private ConnectionSetupView csv = null;
    private UntrustedView untrustedView = null;

    public Provisioner(DesktopEpttApp app) {
        this.app = app;
    }

    public void startup(String defaultValues) {
        Debug.debug0(8, "Provisioner.startup");

        // When a flow is already active the call does nothing, which also keeps the observer from
        // being added to the app twice.
        if (startupMode || untrustedMode) {
            return;
        }

        app.addObserver(this);

        startupMode = true;
        untrustedMode = false;

        csv = new ConnectionSetupView(app, this);
        csv.setDefaultValues(defaultValues);
        csv.setVisible(true);
    }

    public void untrusted() {

        if (startupMode || untrustedMode) {
            return;
        }
        app.addObserver(this);

        startupMode = false;
        untrustedMode = true;

        // The untrusted view is built once and then reused; later entries reset it instead of
        // creating a new one.
        if (untrustedView == null) {
            untrustedView = new UntrustedView(app, this);
        }
        else {
            untrustedView.reset();
        }

        untrustedView.setVisible(true);

    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * Returns "ERROR" when there is no config; otherwise a fixed prefix, the username and the
     * UNTRUSTED marker joined by colons, e.g. username op gives "02:op:UNTRUSTED".
     */
    public String getTrustString() {

        final String trust = "UNTRUSTED";

        if (app.config == null) {
            return "ERROR";
        }
        else {
            return "02" + ":" + app.config.username + ":" + trust;
        }
    }

    public void connect(String personality) {

        Debug.debug1(32, "activate with ", personality);

        // Set before activation so that the state changes activation triggers are forwarded to the
        // observer.
        connecting = true;
        app.activatePersonality(personality);
    }

    public void cancel() {
        connecting = false;
        startupMode = false;
        untrustedMode = false;

        if (csv != null) {
            csv.setVisible(false);
        }
        if (untrustedView != null) {
            untrustedView.setVisible(false);
        }

        app.removeObserver(this);
        app.showPersonalitySelectView();
    }

    // MainObserver
    //-----------------

    @Override
    public void sessionStateChange(int newState) {
        Debug.debug1(8, "PRO: sessionStateChange: ", newState);

        switch (newState) {

        case SessionState.STOPPED:
        case SessionState.UNREGISTERED:
        case SessionState.REGISTERING:
        case SessionState.AUTHENTICATING:
        case SessionState.CONFIG_UPDATE:
        case SessionState.PROVISION:
            // Intermediate states are forwarded only while a connect is in progress; states not
            // listed here are ignored.
            if (connecting) {
                if (observer != null) {
                    observer.connecting(newState);
                }
            }
            break;

        case SessionState.IDLE:
            connecting = false;
            startupMode = false;
            untrustedMode = false;

            if (observer != null) {
                observer.complete();
            }

            app.removeObserver(this);
            app.provisioningComplete();
            break;
        }
    }

    @Override
    public void error(int reason, String desc) {
        Debug.debug0(2, "PRO: error: " + reason + ": " + desc);

        // Processing-delay errors are dropped entirely: flags stay as they are, nothing is stopped
        // and the observer is not told.
        if (reason == ErrorCode.PROCESSING_DELAY_EXCEEDED) {
            return;
        }

        // An error 20 during startup switches to the untrusted flow
        if (reason == ErrorCode.UNTRUSTED && startupMode) {
            // startupMode must be cleared before calling untrusted(), which returns at once while
            // either mode is set; the observer removed here is re-added by untrusted().
            app.main.stop(false);
            startupMode = false;
            connecting = false;
            if (observer != null) {
                observer.complete();
            }
            app.removeObserver(this);
            untrusted();
            return;
        }

        // Every other error ends the connect attempt and stops the main service when one exists,
        // but leaves the mode flags and observer registration unchanged.
        connecting = false;
        if (app.main != null) {
            app.main.stop(false);
        }

        if (observer != null) {
            observer.error(reason, desc);
        }
    }

    //----------------

    public void untrustedConnect() {
        // Unlike connect, this does not set connecting, so intermediate session states are not
        // forwarded to the observer in this path.
        app.main.start(app.config, app.platformInfo, app.serviceStates,
                app.provisionConfig);
    }

    public DesktopEpttApp getApp() {
        return app;
    }

    public interface Observer {

        void connecting(int step);
        void complete();
        void error(int reason, String desc);
    }

}
