/*
 * Plays a sound when a call arrives and tells a CallObserverBeeper whether to play the next
 * floor-taken tone; every other call manager event falls to the inherited no-ops.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.dispatchcommon.RealVoice;

public class CallManagerObserverBeeper
	extends CallManagerObserverNull
{
	private RealVoice voice;
	private DesktopEpttApp epttApp;
	private CallObserverBeeper cob;

	public CallManagerObserverBeeper(RealVoice voice, DesktopEpttApp epttApp, CallObserverBeeper cob)
	{
		this.voice = voice;
		this.epttApp = epttApp;
		this.cob = cob;
	}

	@Override
	public void call(final Call call) {
		int index = call.getIndex();
		if(!call.isMobileOriginated()) {

			if(epttApp.config.defaultSoundProfile.ringOnIncomingCall.use) {
				// Call type 1 plays an endless alert; other types play the call-start tone for
				// this call's index.
				if(call.getCallType() == 1)
					voice.playEndlessAlert(true);
				else
					voice.playCallStart(index);
			}
			// Incoming call: skip the tone for the next floor taken
			cob.setPlayNextFloorTaken(false);
		} else {
			// For an outgoing call the next floor-taken tone is played again.
			cob.setPlayNextFloorTaken(true);
		}
	}
}
