/*
 * Extends DataRecord with sent, received, dropped and retries counters, each starting at zero.
 */
package com.milalia.eptt.core.protocol;

public final class SignalingStats extends DataRecord {
	public int sent = 0;
	public int received = 0;
	public int dropped = 0;
	public int retries = 0;
}
