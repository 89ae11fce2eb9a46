/*
 * Relays CallManager events to the remote interface's call manager observer. For each new call it
 * first attaches a CallObserver and decides which alerts play. Errors, state changes and
 * cancellations are forwarded unchanged. Incoming calls are always accepted. The choice of ring,
 * emergency voice or floor-taken tone depends on the call's direction, its type and whether an
 * emergency call is active.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.platform.Debug;

/**
 * implements Call Manager observer for DispatchRci
 */
public final class CallManagerObserver implements CallManager.Observer {
    
   private DispatchRciApp app;
   private com.milalia.eptt.rci.notify.CallManagerObserver rciObserver;

    
   public CallManagerObserver(DispatchRciApp app) {
      this.app = app;
      // The remote observer is fetched once here, so app.rcServer must already exist when this
      // object is built.
      this.rciObserver = app.rcServer.getCallManagerObserver();
   }
   
   @Override
   public final void error(final int severity, final int code, final String supplement) {
      this.rciObserver.error(severity, code, supplement);
   }

   @Override
   public final void stateChange(final int state) {
      this.rciObserver.stateChange(state);
   }

   @Override
   public final int acceptIncomingCall(final boolean auto) {
      // Every incoming call gets 0, whatever the auto flag says.
      return 0; // always
   }

   @Override
   public final void callCanceled(final int callType, final boolean local) {
      this.rciObserver.callCanceled(callType, local);
   }

   @Override
   public final void call(final Call call) {

      final boolean isEmergencyCallActive = this.app.ecm.isEmergencyCallActive();
      Debug.debug3(32, "CMO: call: ", call.getTitle(), ", ", isEmergencyCallActive);

      // Each call gets its own CallObserver. The flag set below decides whether that observer's
      // first floor-taken event plays a tone.
      CallObserver observer = new CallObserver(this.app, call);
      call.registerObserver(observer);

      // no alerts if it's an MO call
      if (!call.isMobileOriginated()) {

         // For an incoming call with ringing enabled, call type 1 starts the looping alert. Any
         // other type plays the start alert, unless an emergency call is active. In that case the
         // emergency call index and its voice are moved to this call instead.
         if (this.app.config.defaultSoundProfile.ringOnIncomingCall.use) {
            if (call.getCallType() == 1) {
               // play looping alert
               this.app.voice.playEndlessAlert(true);
            } else {
               if (!isEmergencyCallActive) {
                  // play alert
                  this.app.voice.playCallStart(call.getIndex());

               } else {
                  // update emergency call voice
                  this.app.ecm.setCallIndex(call.getIndex());
                  this.app.voice.setEmergencyVoice(this.app.ecm.getEmergencyVoice(), call.getIndex());
               }
            }
         }

         // Incoming calls skip the tone on their first floor-taken event. Outgoing calls keep the
         // constructor default of true, whether or not an emergency is active.
         observer.setPlayNextFloorTaken(false);

      } else {
         // mobile originated
         if (!isEmergencyCallActive) {
            // play taken tone on outgoing call
            observer.setPlayNextFloorTaken(true);
         }
      }

      this.rciObserver.call(call);
   }
}
