package com.milalia.eptt.core.api;

import com.milalia.eptt.core.session.CoreMain;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

/**
 * Only entry point shown for obtaining a Main. Each call builds a new CoreMain from the platform
 * services the caller supplies.
 */
public final class Factory {
    /**
     * Create an instance of Main.
     *
     * @param sql Java implementation of SQL
     * @param net TCP/IP networking
     * @param util additional platform services
     * @param voice voice services
     * @return main instance
     */
    public static Main createMain(final DB sql, final Network net, final Util util, final Voice voice, final VoicePrivacy voicePrivacy,
                                  final JsonParser jsonParser) {
        // Every platform service the core uses is passed in here. The core is never shown creating
        // its own.
        return new CoreMain(sql, net, util, voice, voicePrivacy, jsonParser);
    }
}
