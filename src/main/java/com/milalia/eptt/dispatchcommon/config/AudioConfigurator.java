package com.milalia.eptt.dispatchcommon.config;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealVoice;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Handles audio hardware configuration, including creating lists of the
 * available audio devices and configuring them so they can be used.
 */
public class AudioConfigurator {

	private RealVoice voice;

	/**
	 * Configures start up audio hardware configuration.
	 *
	 * @param voice voice object
	 */
	public AudioConfigurator(RealVoice voice) {
		this.voice = voice;
	}

	private boolean sourceNoSupportError = false;
	private boolean targetNoSupportError = false;
	/**
	 * Both arrays have one slot per installed mixer. Only the leading slots hold mixers that
	 * support the voice format, and the rest stay null. Both arrays are null until init or
	 * startConfiguration builds them.
	 */
	private Mixer[] sourceMixerInfo = null;
	private Mixer[] targetMixerInfo = null;
	/**
	 * These are indexes into the arrays above. They are 0 before any lookup and also when a name
	 * did not match.
	 */
	private int sourceMixerCurrent = 0;
	private int targetMixerCurrent = 0;

	/**
	 * Retrieves a list of the available source mixers.
	 *
	 * @return An array of available sources
	 */
	public Mixer[] getSourceMixers() {
		return sourceMixerInfo;
	}

	/**
	 * Retrieves a list of the available target mixers.
	 *
	 * @return An array of available targets
	 */
	public Mixer[] getTargetMixers() {
		return targetMixerInfo;
	}

	/**
	 * Returns the index of the currently selected source mixer.
	 *
	 * @return The selected source mixer
	 */
	public int getSourceSelected() {
		return sourceMixerCurrent;
	}

	/**
	 * Returns the index of the currently selected target mixer.
	 *
	 * @return The selected target mixer
	 */
	public int getTargetSelected() {
		return targetMixerCurrent;
	}

	/**
	 * Initializes the audio sources and targets.
	 */
	public void init() {
		Debug.debug0(8, "AudioConfig: init");
		final LocalConfiguration localConfiguration = ConfigurationHelper.getLocalConfiguration();
		final DataLine.Info sourceinfo = new DataLine.Info(SourceDataLine.class, voice.getAudioPlayerFormat());
		final DataLine.Info targetinfo = new DataLine.Info(TargetDataLine.class, voice.getAudioRecorderFormat());
		if (!AudioSystem.isLineSupported(sourceinfo)) {
			sourceNoSupportError = true;
		}
		if (!AudioSystem.isLineSupported(targetinfo)) {
			targetNoSupportError = true;
		}
		buildSourceMixerArray();
		buildTargetMixerArray();
		// The saved names go to the voice as they are, whether or not a mixer with that name
		// exists; an empty name (the system default) keeps the mixers RealVoice.init() chose.
		// The selected indexes are not updated here.
		if (!"".equals(localConfiguration.audioSourceName)) {
			voice.setDefaultSourceMixer(localConfiguration.audioSourceName);
		}
		if (!"".equals(localConfiguration.audioTargetName)) {
			voice.setTargetMixer(localConfiguration.audioTargetName);
		}
	}

	/**
	 * Used to start the configuration process.
	 */
	public void startConfiguration() {
		final LocalConfiguration localConfiguration = ConfigurationHelper.getLocalConfiguration();
		doConfigure(localConfiguration.audioSourceName, localConfiguration.audioTargetName);
	}

	private void buildSourceMixerArray() {
		final DataLine.Info sourceinfo = new DataLine.Info(SourceDataLine.class, voice.getAudioPlayerFormat());
		Mixer[] mixerArray = null;
		final Mixer.Info mixerInfo[] = AudioSystem.getMixerInfo();
		// The array is sized for every mixer, so slots past count stay null and readers must
		// null-check each entry.
		mixerArray = new Mixer[mixerInfo.length];
		int count = 0;
		for (int i = 0; i < mixerInfo.length; i++) {
			final Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);
			if (mixer.isLineSupported(sourceinfo)) {
				mixerArray[count++] = mixer;
			}
		}
		sourceMixerInfo = mixerArray;
	}

	private int getSourceMixer(String name) {
		for (int i = 0; i < sourceMixerInfo.length; i++) {
			Mixer.Info mi = null;
			if (sourceMixerInfo[i] != null) {
				mi = sourceMixerInfo[i].getMixerInfo();
			}
			if (mi != null) {
				if (mi.getName() != null) {
					if (mi.getName().compareTo(name) == 0) {
						return i;
					}
				}
			}
		}
		// When nothing matches, including when every slot is null, the result falls back to index
		// 0, and that slot may itself be null.
		return 0;
	}

	private void buildTargetMixerArray() {
		final DataLine.Info targetinfo = new DataLine.Info(TargetDataLine.class, voice.getAudioRecorderFormat());
		Mixer[] mixerArray = null;
		final Mixer.Info mixerInfo[] = AudioSystem.getMixerInfo();
		mixerArray = new Mixer[mixerInfo.length];
		int count = 0;
		for (int i = 0; i < mixerInfo.length; i++) {
			final Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);
			if (mixer.isLineSupported(targetinfo)) {
				mixerArray[count++] = mixer;
			}
		}
		targetMixerInfo = mixerArray;
	}

	private int getTargetMixer(String name) {
		for (int i = 0; i < targetMixerInfo.length; i++) {
			final Mixer.Info mi = targetMixerInfo[i] != null ? targetMixerInfo[i].getMixerInfo() : null;
			if (mi != null) {
				if (mi.getName() != null) {
					if (mi.getName().compareTo(name) == 0) {
						return i;
					}
				}
			}
		}
		return 0;
	}

	private void doConfigure(String source, String target) {
		Debug.debug0(8, "AudioConfig: doConfigure: source=" + source + ", target=" + target);
		final DataLine.Info sourceinfo = new DataLine.Info(SourceDataLine.class, voice.getAudioPlayerFormat());
		final DataLine.Info targetinfo = new DataLine.Info(TargetDataLine.class, voice.getAudioRecorderFormat());
		if (!AudioSystem.isLineSupported(sourceinfo)) {
			sourceNoSupportError = true;
		}
		if (!AudioSystem.isLineSupported(targetinfo)) {
			targetNoSupportError = true;
		}
		// Each lookup follows its own rebuild so that the index refers to the fresh array.
		buildSourceMixerArray();
		sourceMixerCurrent = getSourceMixer(source);
		buildTargetMixerArray();
		targetMixerCurrent = getTargetMixer(target);
	}

	/**
	 * Cancels the configuration process.
	 */
	public void cancelConfiguration() {
		Debug.debug0(8, "AudioConfig: cancel");
	}

	/**
	 * Commits the configuration process.
	 *
	 * @param source Which source to use
	 * @param target Which target to use
	 */
	public void commitConfiguration(int source, int target) {
		Debug.debug4(8, "AudioConfig: commit: <", source, "><", target, ">");
		// A negative index means no change: the mixer stays null and the saved name below is kept.
		// Picking a null slot has the same effect.
		Mixer ms = (source >= 0 ? sourceMixerInfo[source] : null);
		Mixer mt = (target >= 0 ? targetMixerInfo[target] : null);

		final LocalConfiguration localConfiguration = ConfigurationHelper.getLocalConfiguration();
		String source_name = localConfiguration.audioSourceName;
		String target_name = localConfiguration.audioTargetName;

		if (ms != null) {
			final Mixer.Info mi = ms.getMixerInfo();
			source_name = mi.getName();
			voice.setDefaultSourceMixer(source_name);
		}
		Debug.debug1(8, "AudioConfig: source=", source_name);
		if (mt != null) {
			final Mixer.Info mi = mt.getMixerInfo();
			target_name = mi.getName();
			voice.setTargetMixer(target_name);
		}
		Debug.debug1(8, "AudioConfig: target=", target_name);
		// Both names are passed on whether or not they changed.
		ConfigurationHelper.setAudioConfig(source_name, target_name);
	}

	/**
	 * Used to configure audio using pre-formatted strings for the source and target.
	 *
	 * @param source source name
	 * @param target target name
	 */
	public void configureFromNames(String source, String target) {
		Debug.debug3(8, "AudioConfig: configureFromNames, source=", source, ", target=", target);
		final LocalConfiguration localConfiguration = ConfigurationHelper.getLocalConfiguration();
		localConfiguration.audioSourceName = source;
		localConfiguration.audioTargetName = target;

		// startConfiguration reads back the names just stored, rebuilds both arrays and resolves
		// the indexes that commit then uses. An unknown name commits the first mixer that supports
		// the format.
		startConfiguration();
		commitConfiguration(sourceMixerCurrent, targetMixerCurrent);
	}

	/**
	 * Used to configure a call audio using pre-formatted strings for the source and target.
	 *
	 * @param index  call index
	 * @param source source name
	 * @param target target name
	 */
	public void configureCallFromNames(int index, String source, String target) {
		Debug.debug5(8, "AudioConfig: configureCallFromNames, index=", index, ", source=", source, ", target=", target);
		// This relies on arrays already built by init or startConfiguration. An unmatched name
		// falls back to index 0, and a null slot there passes null to the voice. Only the source
		// is set per call index, because setTargetMixer takes no index.
		final int targetMixer = getTargetMixer(target);
		voice.setTargetMixer(targetMixerInfo[targetMixer] != null ? targetMixerInfo[targetMixer].getMixerInfo().getName() : null);

		final int sourceMixer = getSourceMixer(source);
		voice.setSourceMixer(index, sourceMixerInfo[sourceMixer] != null ? sourceMixerInfo[sourceMixer].getMixerInfo().getName() : null);
	}
}
