/*
 * Loads or creates the EC DSA key pair used by the inherited voice privacy code, stored as a raw
 * 145-byte file: a 48-byte encryption key followed by a 97-byte signing key. Both methods install
 * the key through setEcDsaKey, report the outcome as a boolean and close the stream they are given
 * on every path shown.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealVoicePrivacy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DispatchVoicePrivacy extends RealVoicePrivacy {
    
    private static final String TAG = "DVP";

    public boolean loadKey(FileInputStream in) {
        boolean ok = false;
        byte[] encKey = new byte[48];
        byte[] sigKey = new byte[97];
        int length = 0;
        try {
            length += in.read(encKey, 0, encKey.length);
            length += in.read(sigKey, 0, sigKey.length);
            in.close();
            // Installs the key only when the two reads together returned all 145 bytes; a shorter
            // file leaves ok false without logging anything.
            if(length == (encKey.length + sigKey.length)) {
                ok = setEcDsaKey(encKey, sigKey);
                if(!ok) {
                    Debugger.e(TAG, "Failed to set ec dsa key");
                }
            }
        } catch (FileNotFoundException e) {
            Debugger.e(TAG, "failure reading keyfile", e);
        } catch (IOException e) {
            Debugger.e(TAG, "failure reading keyfile", e);
        } finally {
            try {
                in.close();
            } catch (IOException g) {
            }
        }
        return ok;
    }

    public boolean generateKey(FileOutputStream out) {
        boolean ok = false;
        byte[] keyPair = generateEcDsaKey();
        // A result of any other length is rejected, since the split below assumes exactly 48 plus
        // 97 bytes.
        if (keyPair != null && keyPair.length == (48 + 97)) {
            int i;
            byte[] encKey = new byte[48];
            for (i = 0; i < encKey.length; i++) {
                encKey[i] = keyPair[i];
            }
            byte[] sigKey = new byte[97];
            // i is not reset: it continues from 48, so k runs from 0 to 96 while i covers the rest
            // of the pair.
            for (int k = 0; i < keyPair.length; i++, k++) {
                sigKey[k] = keyPair[i];
            }
            // The key is installed before anything is written, so a pair that setEcDsaKey rejects
            // never reaches the file.
            if (!setEcDsaKey(encKey, sigKey)) {
                Debugger.e(TAG, "failed to generate ec dsa key");
                try {
                    out.close();
                }
                catch (IOException g) {
                }
                return false;
            }
            try {
                for (int j = 0; j < keyPair.length; j++) {
                    out.write(keyPair[j]);
                }
                out.close();
                // ok turns true only once every byte is written and the stream is closed without
                // error.
                ok = true;
            } catch (FileNotFoundException e) {
                Debugger.e(TAG, "failure writing keyfile", e);
            } catch (IOException e) {
                Debugger.e(TAG, "failure writing keyfile", e);
            } finally {
                try {
                    out.close();
                } catch (IOException g) {
                }
            }
        }
        else {
            Debugger.e(TAG, "Unable to generate EcDsaKey");
        }
        return ok;
    }

}
