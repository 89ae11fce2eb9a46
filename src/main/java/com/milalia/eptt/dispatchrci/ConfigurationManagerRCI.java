/*
 * Serves the remote control server's audio, call option and input requests by reading and writing
 * the shared app state. Audio setters check ranges and pass values to app.voice, call options go
 * to ConfigurationHelper and are then committed through app.setConfig, and input mode and button
 * mappings go to app.pttBsm. Device lists come from testing Java Sound mixers against the player
 * or recorder format of app.voice. The app configuration is a string kept in a file per customer
 * and user, so reading and storing it does nothing while app.config is null.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.ActiveCall;
import com.milalia.eptt.rci.AudioController;
import com.milalia.eptt.rci.RciServer;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.jcommon.Debugger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** exposes audio, call option and input configuration to the remote control server */
public final class ConfigurationManagerRCI implements AudioController {
    /**
     * Shared application state, read and changed through its voice, pttBsm, config, main and
     * fileStorage members.
     */
    private DispatchRciApp app;
    /**
     * Receives a button press notification for each gamepad press while PTT input is in
     * configuration mode.
     */
    private RciServer rciServer;

    public ConfigurationManagerRCI(DispatchRciApp app, RciServer rciServer) {
        super();
        this.app = app;
        this.rciServer = rciServer;
    }

	/**
	 * Mixer names are applied as given, but each gain is applied only inside its range: volume,
	 * ring and tone from 0 to 1, pan from -1 to 1. An out-of-range value such as volume 1.5 leaves
	 * the current setting unchanged, and the result is true either way.
	 */
	@Override
	public final boolean setDefaultAudioConfiguration(AudioConfiguration audio) {
		app.voice.setTargetMixer(audio.targetMixer);
		app.voice.setDefaultSourceMixer(audio.sourceMixer);
		if (audio.volume >= 0.0f && audio.volume <= 1.0f) {
			app.voice.setDefaultVolume(audio.volume);
		}
		if (audio.pan >= -1.0f && audio.pan <= 1.0f) {
			app.voice.setDefaultPan(audio.pan);
		}
		if (audio.ringGain >= 0.0f && audio.ringGain <= 1.0f) {
			app.voice.setRingGain(audio.ringGain);
		}
		if (audio.toneGain >= 0.0f && audio.toneGain <= 1.0f) {
			app.voice.setToneGain(audio.toneGain);
		}
		return true;
	}

	@Override
	public final AudioConfiguration getAudioConfiguration() {
		final AudioConfiguration cp = new AudioConfiguration();
		cp.targetMixer = app.voice.getTargetMixer();
		cp.sourceMixer = app.voice.getDefaultSourceMixer();
		cp.volume = app.voice.getDefaultVolume();
		cp.pan = app.voice.getDefaultPan();
		cp.ringGain = app.voice.getRingGain();
		cp.toneGain = app.voice.getToneGain();
		return cp;
	}

	/**
	 * Only call indices 0 to 7 get the outgoing mixer. The two volumes are not set per call: they
	 * set the shared ring gain (incoming) and tone gain (outgoing), each only when it is between 0
	 * and 1.
	 */
	@Override
	public final boolean setCallAudioConfiguration(ActiveCall callParams, String incomingAudio, String outgoingAudio, float incomingVolume, float outgoingVolume) {
		int id = callParams.getIndex();
		if (id >= 0 && id < 8) {
			app.voice.setSourceMixer(id, outgoingAudio);
		}
		if (incomingVolume >= 0.0f && incomingVolume <= 1.0f) {
			app.voice.setRingGain(incomingVolume);
		}
		if (outgoingVolume >= 0.0f && outgoingVolume <= 1.0f) {
			app.voice.setToneGain(outgoingVolume);
		}
		return true;
	}

	/**
	 * Returns false and changes nothing when the index is outside 0 to 7 or the level is outside 0
	 * to 1.
	 */
	@Override
	public final boolean setCallVolume(int id, float level) {
		if (id >= 0 && id < 8 && level >= 0.0f && level <= 1.0f) {
			app.voice.setVolume(id, level);
			return true;
		}
		return false;
	}

	/**
	 * Same checks as setCallVolume, except that pan may range from -1 to 1.
	 */
	@Override
	public final boolean setCallPan(int id, float level) {
		if (id >= 0 && id < 8 && level >= -1.0f && level <= 1.0f) {
			app.voice.setPan(id, level);
			return true;
		}
		return false;
	}

	/**
	 * All eight flags are written before app.setConfig(true), so the commit sees the full set; the
	 * result is always true.
	 */
	@Override
	public final boolean setCallOptions(CallOptions co) {
		ConfigurationHelper.setRingOnIncomingCall(co.ringOnIncomingCall);
		ConfigurationHelper.setPlayGrantTone(co.playGrantTone);
		ConfigurationHelper.setPlayTakenTone(co.playTakenTone);
		ConfigurationHelper.setPlayIdleTone(co.playIdleTone);
		ConfigurationHelper.setPlayDenyTone(co.playDenyTone);
		ConfigurationHelper.setPlayRevokeTone(co.playRevokeTone);
		ConfigurationHelper.setPlayCallLostTone(co.playCallLostTone);
		ConfigurationHelper.setPlayBusyBonk(co.playBusyBonk);
		app.setConfig(true);
		return true;
	}

	/**
	 * getSourceMixers leaves unsupported slots null at the end, so the names are counted first to
	 * size the array exactly. When no mixer qualifies, the method returns null, not an empty
	 * array.
	 */
	@Override
	public final String[] getAvailableAudioOutputDevices() {
		Mixer[] sourceMixers = this.getSourceMixers();
		int numMixers = 0;
		if (sourceMixers != null) {
			for (int i = 0; i < sourceMixers.length; i++) {
				if (sourceMixers[i] != null) {
					numMixers++;
				}
			}
			if (numMixers > 0) {
				Mixer.Info mixerInfo;
				String[] mixerNames = new String[numMixers];
				int index = 0;
				for (int i = 0; i < sourceMixers.length; i++) {
					if (sourceMixers[i] != null) {
						mixerInfo = sourceMixers[i].getMixerInfo();
						mixerNames[index++] = mixerInfo.getName();
					}
				}
				return mixerNames;
			} else {
				Debug.debug0(1, "no source mixers");
			}
		} else {
			Debug.debug0(1, "no source mixers");
		}
		return null;
	}

	/**
	 * Same as the output list, but for mixers that can record in the voice recorder format.
	 */
	@Override
	public final String[] getAvailableAudioInputDevices() {
		Mixer[] targetMixers = this.getTargetMixers();
		if (targetMixers != null) {
			int numMixers = 0;
			for (int i = 0; i < targetMixers.length; i++) {
				if (targetMixers[i] != null) {
					numMixers++;
				}
			}
			if (numMixers > 0) {
				Mixer.Info mixerInfo;
				String[] mixerNames = new String[numMixers];
				int index = 0;
				for (int i = 0; i < targetMixers.length; i++) {
					if (targetMixers[i] != null) {
						mixerInfo = targetMixers[i].getMixerInfo();
						mixerNames[index++] = mixerInfo.getName();
					}
				}
				return mixerNames;
			} else {
				Debug.debug0(1, "no target mixers");
			}
		} else {
			Debug.debug0(1, "no target mixers");
		}
		return null;
	}

	/**
	 * readLine strips line ends, so lines are joined with no separator: a file with '{' and '}' on
	 * two lines yields '{}'. Bytes are decoded with the platform default charset, and any failure,
	 * such as a missing file, is logged and gives null.
	 */
	@Override
	public final String getAppConfiguration() {
		if (app.config != null) {
			try (final FileInputStream fis = new FileInputStream(app.fileStorage.getAppConfigFile(app.config.customerId, app.config.userId))) {
				InputStreamReader inputStreamReader = new InputStreamReader(fis);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
				String s = out.toString();
				Debug.debug0(32, "CMR: getAppConfiguration: " + app.config.customerId + "-" + app.config.userId + ": " + s);
				return s;
			} catch (Exception fnfe) {
				Debug.debug0(32, "CMR: getAppConfiguration: failure: " + app.config.customerId + "-" + app.config.userId + ": " + fnfe);
			}
		}
		return null;
	}

	/**
	 * Opening the FileOutputStream replaces the file's earlier contents. Errors are logged with a
	 * stack trace and not rethrown, so the caller cannot tell whether the write happened.
	 */
	@Override
	public final void storeAppConfiguration(String s) {
		if (app.config != null) {
			try (final FileOutputStream fos = new FileOutputStream(app.fileStorage.getAppConfigFile(app.config.customerId, app.config.userId))) {
				try (final OutputStreamWriter writer = new OutputStreamWriter(fos)) {
					Debug.debug0(32, "CMR: storeAppConfiguration: " + s);
					writer.write(s);
					writer.flush();
					writer.close();
				}
			} catch (Exception e) {
				Debug.debug0(8, "CF: storeAppConfiguration: failure: " + e);
				Debugger.exception(e);
			}
		}
	}

	/**
	 * Returns app.config itself, so changes made through the result change the app's
	 * configuration.
	 */
	@Override
	public final Configuration getUserConfiguration() {
		return app.config;
	}

	/**
	 * Returns -1 while app.main is null.
	 */
	@Override
	public final int getLifetime() {
		if (app.main != null) {
			return app.main.getLifetime();
		}
		return -1;
	}

	/**
	 * The mode is set before the listener changes. In Configuration mode each gamepad press is
	 * relayed to the remote side as its mapping string; any other mode registers null, which ends
	 * the relay.
	 */
	@Override
	public final void setPttInputMode(InputMode mode) {
		app.pttBsm.setPttInputMode(mode);
		if (mode == InputMode.Configuration) {
			app.pttBsm.registerConfigurationListener(new PTTButtonStateMachine.ConfigurationListener() {
				@Override
				public void gamepadButtonPressed(String mapping) {
					rciServer.sendExternalButtonPressed(mapping);
				}
			});
		} else {
			app.pttBsm.registerConfigurationListener(null);
		}
	}

	@Override
	public final ArrayList getAvailableExternalInputDevices() {
		return app.pttBsm.getControllerNames();
	}

	@Override
	public final boolean setExternalInput(String deviceName, String primaryMapping) {
		return app.pttBsm.setExternalInput(deviceName, primaryMapping);
	}

	@Override
	public final boolean setKeyboardInput(int keyCode, boolean shift, boolean ctrl, boolean alt) {
		return app.pttBsm.setKeyboardInput(keyCode, shift, ctrl, alt);
	}

	/**
	 * Returns -1 when app.main or its call manager is absent.
	 */
	@Override
	public final int getMaxCalls() {
		CallManager cm = app.main != null ? app.main.getCallManager() : null;
		if (cm != null) {
			return cm.getMaxCalls();
		}
		return -1;
	}

	/**
	 * The array is as long as the full mixer list, and supported mixers fill it from index 0. With
	 * five mixers of which three support the line, the result is [a, b, c, null, null]. Returns
	 * null when the system lists no mixers.
	 */
	private Mixer[] getSourceMixers() {
		DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class, app.voice.getAudioPlayerFormat());
		Mixer mixers[] = null;
		Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
		if (mixerInfo != null && mixerInfo.length != 0) {
			mixers = new Mixer[mixerInfo.length];
			int index = 0;
			for (int i = 0; i < mixerInfo.length; i++) {
				Mixer m = AudioSystem.getMixer(mixerInfo[i]);
				if (m.isLineSupported(dataLineInfo)) {
					mixers[index++] = m;
				}
			}
		}
		return mixers;
	}

	/**
	 * Mirror of getSourceMixers for capture lines in the recorder format.
	 */
	private Mixer[] getTargetMixers() {
		DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, app.voice.getAudioRecorderFormat());
		Mixer mixers[] = null;
		Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
		if (mixerInfo != null && mixerInfo.length != 0) {
			mixers = new Mixer[mixerInfo.length];
			int index = 0;
			for (int i = 0; i < mixerInfo.length; i++) {
				Mixer m = AudioSystem.getMixer(mixerInfo[i]);
				if (m.isLineSupported(dataLineInfo)) {
					mixers[index++] = m;
				}
			}
		}
		return mixers;
	}
}
