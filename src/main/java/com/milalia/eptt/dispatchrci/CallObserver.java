/*
 * Watches one call and relays each of its events to the remote interface's observer for the same
 * call index. Where the sound profile enables it, the matching tone is played on that index first.
 * Floor idle, revoke and state changes also consult the emergency call manager. On idle it can
 * re-request the floor for the emergency call; on revoke it clears the emergency flag. On the IDLE
 * state it activates a pending emergency call. CallManagerObserver creates one instance per call
 * and may clear the floor-taken flag right after construction.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.platform.Debug;

/**
 * implements Call observer for DispatchRci
 */
public final class CallObserver implements Call.Observer {

   private DispatchRciApp app;
   /**
    * The index is captured once at construction and is used both for tones and for choosing the
    * remote observer.
    */
   private int callIndex;
   private com.milalia.eptt.rci.notify.CallObserver rciObserver;
   /**
    * Controls only the next floor-taken tone; floorTaken sets it back to true each time.
    */
   private boolean playNextFloorTaken;

   public CallObserver(DispatchRciApp app, Call call) {
      this.playNextFloorTaken = true;
      this.app = app;
      this.callIndex = call.getIndex();
      this.rciObserver = app.rcServer.getCallObserver(this.callIndex); 
   }

   public final void setPlayNextFloorTaken(boolean doPlay) {
      this.playNextFloorTaken = doPlay;
   }

   @Override
   public final void stateChange(final int state) {
      Debug.debug1(8, "stateChange: ", CallState.getName(state));
      // On IDLE a pending emergency call is activated before the RCI observer is told of the
      // change.
      if (state == CallState.IDLE) {
         this.app.ecm.activateAPendingEmergencyCall();
      }
      this.rciObserver.stateChange(state);
   }

   @Override
   public final void update() {
      this.rciObserver.update();
   }

   @Override
   public final void ended(final int reason) {
      // end reasons that play the busy tone
      switch (reason) {
      // These end reasons share a single busy-tone branch. Any other reason skips the tone and
      // goes straight to the forward below.
      case CallEndReason.NO_RESOURCES:
      case CallEndReason.UNAVAILABLE:
      case CallEndReason.SIGNED_OUT:
      case CallEndReason.NOT_RESPONDING:
      case CallEndReason.BUSY:
      case CallEndReason.LIST_NOT_SYNCED:
      case CallEndReason.GROUP_FULL:
      case CallEndReason.NO_PRIVS:
      case CallEndReason.DND:
      case CallEndReason.CIRCUIT_CALL:
      case CallEndReason.SILENT:
      case CallEndReason.EXTERNAL_NETWORK_UNAVAILABLE:
         if (this.app.config.defaultSoundProfile.playBusyBonk.use) {
            this.app.voice.playBusyBonk(this.callIndex);
         }
      }
      this.rciObserver.ended(reason);
   }

   @Override
   public final void location(final int locationType, final LocationInfo location) {
      this.rciObserver.location(locationType, location);
   }
   
   @Override
   public final void floorIdle() {

      // The emergency state is read once, before the tone and the notification, and that value
      // decides the floor request below.
      boolean isEmergencyCallActive = this.app.ecm.isEmergencyCallActive();

      Debug.debug1(8, "floorIdle: ", isEmergencyCallActive);
      if (this.app.config.defaultSoundProfile.playIdleTone.use) {
         this.app.voice.playFloorIdle(this.callIndex);
      }
      this.rciObserver.floorIdle();

      // The floor is requested on the call at the emergency manager's index, which may differ from
      // this call's index. If no call exists at that index, nothing is requested.
      if (isEmergencyCallActive) {
         Call call = this.app.main.getCallManager().getCall(this.app.ecm.getCallIndex());
         if (call != null) {
            call.floorRequest();
         }
      }
   }

   @Override
   public final void floorGrant(final int priority) {
      if (this.app.config.defaultSoundProfile.playGrantTone.use) {
         this.app.voice.playFloorGrant(this.callIndex);
      }
      this.rciObserver.floorGrant(priority);
   }

   @Override
   public final void floorDeny() {
      if (this.app.config.defaultSoundProfile.playDenyTone.use) {
         this.app.voice.playFloorDeny(this.callIndex);
      }
      this.rciObserver.floorDeny();
   }

   @Override
   public final void floorRevoke() {
      Debug.debug0(8, "floorRevoke");
      if (this.app.config.defaultSoundProfile.playRevokeTone.use) {
         this.app.voice.playFloorRevoke(this.callIndex);
      }
      this.rciObserver.floorRevoke();
      // Clearing the flag here means later idle events no longer re-request the floor for the
      // emergency call.
      if (this.app.ecm.isEmergencyCallActive()) {
         Debug.debug0(8, "floorRevoke: emergency burst still going. cancelling");
         this.app.ecm.setEmergencyCallActive(false);
      }
   }

   @Override
   public final void floorTaken(final Participant participant, final boolean pendingEmergencyCall) {

      // For an incoming call the flag starts false, so its first floor-taken event is silent and
      // the second plays the tone. The other sound profile switch still has to be on for either to
      // play.
      if (this.app.config.defaultSoundProfile.playTakenTone.use) {

         if (this.playNextFloorTaken) { // note that we also reset this on the following statement!
            this.app.voice.playFloorTaken(this.callIndex);
         }
      }
      this.playNextFloorTaken = true;
      this.rciObserver.floorTaken(participant, pendingEmergencyCall);
   }

   @Override
   public final void emergencyCall() {
      this.rciObserver.emergencyCall();
   }

   @Override
   public final void emergencyCancel() {
      this.rciObserver.emergencyCancel();
   }
}
