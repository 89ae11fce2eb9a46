/*
 * Holds a registration's state code, registered flag and timestamp as public fields.
 */
package com.milalia.eptt.core.protocol;

import java.util.Date;

public final class RegistrationInfo {
	public int state;
	public boolean registered;
	public Date timestamp;
}
