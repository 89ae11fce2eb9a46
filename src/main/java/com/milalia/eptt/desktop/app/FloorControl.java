package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealVoice;

/**
 * Tracks the talker's current floor state based on the call model.
 */
public class FloorControl extends CallObserverNull {
    /** The full constructor */
    public FloorControl(RealVoice voice, CallObserverBeeper beeper) {
        this.voice = voice;
        this.beeper = beeper;
    }

    /** Sets the call for fc to use to send and receive floor control events */
    public void setCall(Call mCall) {
        // A floor request made before any call existed is sent now, exactly once. If a request is
        // pending, mCall must not be null.
        Debug.debug1(8, "FC: setCall, floorRequestDesired=", this.floorRequestDesired);

        this.call = mCall;

        if (this.floorRequestDesired) {
            this.floorRequestDesired = false;
            this.call.floorRequest();
        }
    }

    public int getState() {
        return this.floorState;
    }

    /** Returns the index from the last floor grant */
    public int getIndex() {
        return this.grantedIndex;
    }

    /** Returns the current talker */
    public Participant getTalker() {
        return this.talker;
    }

    /** Resets this FloorControl to its initial state */
    public void reset() {
        // Both voice streams are stopped and every field returns to its initial value, including
        // dropping the call.
        this.voice.stopVoicePlayback(0);
        this.voice.stopVoiceRecord(0);
        this.floorState = FloorState.IDLE;
        this.talker = null;
        this.grantedIndex = 0;
        this.floorDeniedLatch = false;
        this.floorRequestDesired = false;
        this.overridePossible = false;
        this.call = null;
    }

    /** Sends a floor request. Called when the talker has just gotten a voice button press. */
    public boolean floorRequest() {
        // With no call, the request is remembered and true is returned even though nothing was
        // sent yet. setCall sends it later unless a release, deny, grant or key release cancels it
        // first.
        if (this.call == null) {
            // defer till later
            Debug.debug0(2, "FC: no call. pend floor request");
            this.floorRequestDesired = true;

            return true;
        }

        // The state is refreshed from the call before deciding, so a stale local value can't block
        // or allow a request.
        this.floorState = this.call.getFloorState();

        // state 0 is idle, 3 is taken by another talker
        if (this.floorState == FloorState.IDLE || (this.floorState == FloorState.TAKEN && this.overridePossible)) {
            // A taken floor is requested only when the latest floorTaken said override is
            // possible.
            this.call.floorRequest();

            return true;
        }

        // floor taken or being released: deny, beeping only once per press
        if (this.floorState == FloorState.TAKEN || this.floorState == FloorState.RELEASE) {
            Debug.debug3(8, "FC: can't request floor in state ", this.floorState, ", ", this.floorDeniedLatch);

            // The latch makes a held key beep only once. It is cleared by spacebarReleased,
            // floorGrant or floorIdle.
            if (!this.floorDeniedLatch) {
                this.floorDeniedLatch = true;
                this.beeper.floorDeny();
            }
        }

        // Any other state, including 2 (already granted), returns false with no beep.
        return false;
    }

    /** Sends a release to the server, indicating the user no longer wants the floor */
    public void floorRelease() {
        if (this.call != null) {
            // The state becomes 4 at once, before the server answers. floorIdle or floorRevoke
            // later sets it back to 0.
            this.floorState = FloorState.RELEASE;
            this.call.floorRelease();
        }

        this.floorRequestDesired = false;
    }

    public void spacebarReleased() {
        // A key release drops any pending request. The denial latch is reset only while a call
        // exists.
        this.floorRequestDesired = false;

        if (this.call != null) {
            Debug.debug3(8, "FC: spacebarReleased: ", this.floorState, ", ", this.floorDeniedLatch);

            this.floorDeniedLatch = false;
        }
    }

    @Override
    public void floorDeny() {
        // A denial only cancels a pending request. floorState keeps its value.
        this.floorRequestDesired = false;
    }

    @Override
    public void floorGrant(int index) {
        // State 2 means this talker holds the floor. grantedIndex is kept until the next grant or
        // reset.
        this.floorState = FloorState.GRANTED;
        this.talker = null;
        this.grantedIndex = index;
        this.floorDeniedLatch = false;
        this.floorRequestDesired = false;
    }

    @Override
    public void floorIdle() {
        this.floorState = FloorState.IDLE;
        this.talker = null;
        this.floorDeniedLatch = false;
    }

    @Override
    public void floorRevoke() {
        // Only the state changes here. The talker and the latch keep their values.
        this.floorState = FloorState.IDLE;
    }

    @Override
    public void floorTaken(Participant talker, boolean overridePossible, String talkerName, String radioId) {
        this.floorRequestDesired = false;

        // Stores override permission for the next floorRequest while the floor stays taken.
        this.floorState = FloorState.TAKEN;
        this.talker = talker;
        this.overridePossible = overridePossible;
    }

    @Override
    public void ended(boolean expected, int slaFaultErrorCause) {
        // Any end of call, expected or not, returns everything to idle.
        reset();
    }

    // private state
    private RealVoice voice; // associated RealVoice, for stopping playback and recording
    private CallObserverBeeper beeper; // associated beeper

    private Call call = null;
    private Participant talker = null;
    private int grantedIndex = 0;
    private int floorState = FloorState.IDLE;
    private boolean overridePossible = false;
    private boolean floorRequestDesired = false;
    private boolean floorDeniedLatch; // rate limit denial
}
