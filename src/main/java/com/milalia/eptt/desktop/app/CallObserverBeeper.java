/*
 * Plays floor-control tones for one call at the index fixed at construction, and each tone is
 * gated by its own flag in the default sound profile. The floor-taken tone can be suppressed once:
 * CallManagerObserverBeeper clears playNextFloorTaken for incoming calls and sets it for outgoing
 * ones.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.dispatchcommon.RealVoice;

public class CallObserverBeeper
	extends CallObserverNull
{
	private RealVoice voice;
	private DesktopEpttApp epttApp;
	private int index;
	/**
	 * One-shot suppression: when false, the next floorTaken plays nothing and resets this to true,
	 * so only one tone is skipped.
	 */
	private boolean playNextFloorTaken = true;

	public CallObserverBeeper(int index, RealVoice voice, DesktopEpttApp epttApp)
	{
		this.index = index;
		this.voice = voice;
		this.epttApp = epttApp;
	}

	public void setPlayNextFloorTaken(boolean playNext)
	{
		playNextFloorTaken = playNext;
	}

	@Override
	public void floorDeny() {
		if(epttApp.config.defaultSoundProfile.playDenyTone.use)
			voice.playFloorDeny(index);
	}

	@Override
	public void floorGrant(int id) {
		if(epttApp.config.defaultSoundProfile.playGrantTone.use)
			voice.playFloorGrant(index);
	}

	@Override
	public void floorIdle() {
		if(epttApp.config.defaultSoundProfile.playIdleTone.use)
			voice.playFloorIdle(index);
	}

	@Override
	public void floorRevoke() {
		if(epttApp.config.defaultSoundProfile.playRevokeTone.use)
			voice.playFloorRevoke(index);
	}

	@Override
	public void floorTaken(final Participant who, final boolean canOverride, final String talkerName, final String radioId) {
		if (playNextFloorTaken)
		{
			if(epttApp.config.defaultSoundProfile.playTakenTone.use)
				voice.playFloorTaken(index);
		} else {
			// Re-arms the tone even when the profile flag is off, so later floor-taken events
			// follow that flag again.
			playNextFloorTaken = true;
		}
	}
}
