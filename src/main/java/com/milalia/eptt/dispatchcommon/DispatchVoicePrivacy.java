/*
 * Extends RealVoicePrivacy to start the crypto library and to load or create an ECDSA key pair
 * stored as 145 bytes: a 48-byte DER private key followed by a 97-byte DER public key. loadKey
 * reads that layout and installs it with setEcDsaKey. generateKey installs a freshly generated key
 * the same way before writing it out. Both methods close the stream they are given.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealVoicePrivacy;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DispatchVoicePrivacy extends RealVoicePrivacy {
	private static final String TAG = "DVP";

	public boolean init() {
		if (this.init(false, null)) {
			Debug.debug1(Debug.DEBUG, "DVP: OpenSSL version: ", this.getCryptoLibVersion());
			return true;
		}
		return false;
	}

	/**
	 * Returns false without logging when the two reads don't total exactly 145 bytes; for example,
	 * a 100-byte file yields 48 + 52.
	 */
	public boolean loadKey(InputStream fin) {
		final int DER_PRIVKEY_LEN = 48;
		final int DER_PUBKEY_LEN = 97;

		boolean haveKey = false;
		byte[] dPriv = new byte[DER_PRIVKEY_LEN];
		byte[] dPub = new byte[DER_PUBKEY_LEN];
		try {
			int nread = 0;
			nread += fin.read(dPriv, 0, dPriv.length);
			nread += fin.read(dPub, 0, dPub.length);
			fin.close();

			if (nread != DER_PRIVKEY_LEN + DER_PUBKEY_LEN) {
				// fall through
			} else if (!setEcDsaKey(dPriv, dPub)) {
				Debugger.e(TAG, "Failed to set ec dsa key");
			} else {
				haveKey = true;
			}
		} catch (FileNotFoundException e) {
			Debugger.e(TAG, "failure reading keyfile", e);
		} catch (IOException e) {
			Debugger.e(TAG, "failure reading keyfile", e);
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
			}
		}
		return haveKey;
	}

	public boolean generateKey(FileOutputStream fout) {
		boolean success = false;
		byte[] key = generateEcDsaKey();

		// Any other length counts as a failed generation; the first 48 bytes become the private
		// part and the remaining 97 the public part.
		if (key != null && key.length == 145) {
			byte[] dPriv = new byte[48];
			byte[] dPub = new byte[97];
			for (int i = 0; i < dPriv.length; i++)
				dPriv[i] = key[i];
			for (int i = 0; i < dPub.length; i++)
				dPub[i] = key[i + dPriv.length];
			// The key is installed before writing, so a failed install leaves the file unwritten,
			// while a later write failure still leaves the key installed.
			if (!setEcDsaKey(dPriv, dPub)) {
				Debugger.e(TAG, "failed to generate ec dsa key");
				try {
					fout.close();
				} catch (IOException e) {
				}
				return success;
			}
			try {
				for (int i = 0; i < key.length; i++) {
					fout.write(key[i]);
				}
				fout.close();
				success = true;
			} catch (FileNotFoundException e) {
				Debugger.e(TAG, "failure writing keyfile", e);
			} catch (IOException e) {
				Debugger.e(TAG, "failure writing keyfile", e);
			} finally {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		} else {
			Debugger.e(TAG, "Unable to generate EcDsaKey");
		}
		return success;
	}
}
