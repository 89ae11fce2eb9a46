/*
 * Supplies a Call.Observer with no fields and no shared state, so no callback here depends on the
 * order or timing of the others.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;

/**
 * Empty base for call observers: every event is ignored, so subclasses such as the beeper override
 * just the floor callbacks.
 */
public class CallObserverNull
	implements Call.Observer
{
	public CallObserverNull() {
		super();
	}

	@Override
	public void stateChange(final int state) {
	}

	@Override
	public void update() {
	}

	@Override
	public void ended(final boolean byMe, final int reason) {
	}

	@Override
	public void location(final int index, final LocationInfo loc) {
	}

	@Override
	public void floorIdle() {
	}

	@Override
	public void floorGrant(final int id) {
	}

	@Override
	public void floorDeny() {
	}

	@Override
	public void floorRevoke() {
	}

	/**
	 * CallObserverBeeper overrides this one, adding its one-shot skip of a single floor-taken
	 * tone.
	 */
	@Override
	public void floorTaken(final Participant who, final boolean canOverride, final String talkerName, final String radioId) {
	}

	@Override
	public void emergencyCall(final boolean active) {
	}

	@Override
	public void dropped(final int reason) {
	}

	@Override
	public void emergencyCancel() {
	}

	@Override
	public void emergencyError() {
	}

	/**
	 * The transmit and receive reports are separate overloads chosen by argument type, so a
	 * subclass must override each one it needs.
	 */
	@Override
	public void voiceQualityReport(VoiceQualityTxReport report) {
	}

	@Override
	public void voiceQualityReport(VoiceQualityRxReport report) {
	}

	/**
	 * The tone array is ignored, so null or empty input is harmless here.
	 */
	@Override
	public void playTones(int[] toneTypes) {
	}
}
