/*
 * Extends DataRecord with one retry counter that starts at zero.
 */
package com.milalia.eptt.core.protocol;

public final class ResendState extends DataRecord {
	public int retryCount = 0;
}
