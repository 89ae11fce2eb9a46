package com.milalia.eptt.jcommon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.milalia.eptt.core.common.Configuration;

import org.junit.jupiter.api.Test;

class RealConfigurationParserTest {
    @Test
    void clientInfoWithoutGlobalTokenParsesLikeAMissingUserToken() {
        Configuration config = new Configuration();
        String json = "{\"clientInfo\":{\"USERNAME\":\"anna\",\"USERTOKEN\":\"7\",\"SERVERPORT\":\"5060\"}}";
        assertNull(new RealJsonParser().parseConfigurationFile(config, json));
        assertEquals("anna", config.username);
        assertEquals(-1, config.globalToken);
    }
}
