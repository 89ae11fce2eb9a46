package com.milalia.eptt.dispatchcommon.config;

import com.milalia.eptt.core.platform.Debug;

/**
 * Handles all local configuration options. This class is contained in the
 * <tt>ConfigurationHelper</tt> class.
 */
public class LocalConfiguration {

	/**
	 * This is the starting value of mapLastZoom.
	 */
	public static final int DEFAULT_ZOOM = 4;
	/*
	 * These are the current config data. (IP address, ports, etc.)
	 */
	public String cfgBuildNumber = "";
	public String password = null;
	/**
	 * These are null until set, and AudioConfigurator passes them to mixer lookups and to the
	 * voice as they are.
	 */
	public String audioSourceName = null;
	public String audioTargetName = null;
	public boolean recordEnableTx = false;
	public int recordFormatTx = 0;
	public String recordHostTx = "0.0.0.0";
	public int recordPortTx = 0;
	public boolean recordEnableRx = false;
	public int recordFormatRx = 0;
	public String recordHostRx = "0.0.0.0";
	public int recordPortRx = 0;
	public boolean externalPttEnable = false;
	public int externalPttKeyCode = 0;
	public boolean externalPttKeyShift = true;
	public boolean externalPttKeyCtrl = true;
	public boolean externalPttKeyAlt = true;
	public boolean showCallEndReason = true;
	public boolean disableSpaceBar = false;
	public boolean locationIsDisabled;
	public double baseStationLat;
	public double baseStationLong;
	public boolean centerMapOnRemoteTalker = true;
	/*
	 * This is not really configuration data, but it is convenient to place it
	 * here.
	 */
	public float volume = 0.5f;
	public float pan = 0.0f;
	/*
	 * Map config
	 */
	public double mapLastCenterLat = 0.0;
	public double mapLastCenterLong = 0.0;
	public int mapLastZoom = DEFAULT_ZOOM;
	public boolean mapUseSecure = false;
	public boolean drawMapOnLeft = false;

	public LocalConfiguration(int externalPttKeyCode) {
		this.externalPttKeyCode = externalPttKeyCode;
		// This overrides the null initializer, so a new instance starts with an empty password
		// rather than null.
		password = "";
	}

	public void setDefaults() {
		// This only logs; no field is reset here.
		Debug.debug0(8, "LCFG: setDefaults");
	}
}
