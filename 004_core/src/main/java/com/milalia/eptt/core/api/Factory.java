package com.milalia.eptt.core.api;

import com.milalia.eptt.core.main.CoreMain;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Pim;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

/**
 * These are the factory methods used to construct the top-level Main objects
 * for the library.
 */
public final class Factory {

    /**
     * Produces the top-level 'Main' object for the library.
     */
    public static Main createMain(CallHist callhistImpl, DB databaseImpl, Network netImpl, Pim contactImpl,
            Util timerImpl, Voice voiceImpl, VoicePrivacy vpImpl, JsonParser jsonParserImpl, int maxCalls) {
        // Every Main is a CoreMain. The platform implementations and maxCalls are handed over
        // unchanged.
        return new CoreMain(callhistImpl, databaseImpl, netImpl, contactImpl, timerImpl, voiceImpl,
                vpImpl, jsonParserImpl, maxCalls);
    }
}
