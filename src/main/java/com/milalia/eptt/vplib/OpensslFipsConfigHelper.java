/*
 * Builds the text of an OpenSSL configuration that activates the fips and base providers.
 * getConfig joins a fixed head, a per-architecture value from getFingerprint placed after the
 * module-mac key, and a fixed tail.
 */
package com.milalia.eptt.vplib;

public class OpensslFipsConfigHelper {

    private static final String FINGERPRINT_ARM32 = "06:7E:CB:22:F3:3C:6F:7F:71:03:97:F8:34:72:D1:DD:F4:71:E8:A4:B4:C6:39:DA:2B:78:02:C4:1B:F2:89:74";
    private static final String FINGERPRINT_ARM64 = "D4:40:60:68:B7:D1:B7:00:97:F9:4C:18:4B:5B:AE:C8:CB:81:01:6B:27:A9:3F:C6:F8:24:F5:7D:7C:40:4D:25";
    private static final String FINGERPRINT_X32 = "99:3F:45:EC:EF:22:AB:71:43:49:5D:71:A4:E2:C9:C6:DB:FE:79:F4:BC:79:55:3F:13:11:68:EE:61:1F:8C:82";
    private static final String FINGERPRINT_X64 = "71:BC:E5:57:48:DD:ED:80:4A:4F:E0:38:99:B7:70:3E:0A:D4:BE:45:6A:D9:0A:D5:57:63:44:90:B6:A2:4D:68";

    /**
     * The \s keeps the space after "module-mac =", which a text block would otherwise strip as
     * trailing whitespace. The head ends without a newline so the appended value stays on that
     * line.
     */
    private static final String CONFIG_HEAD = """
            HOME = .
            
            openssl_conf = openssl_init
            
            config_diagnostics = 1
            
            oid_section = new_oids
            
            [openssl_init]
            providers = provider_sect
            
            [provider_sect]
            fips = fips_sect
            base = base_sect
            
            [fips_sect]
            activate = 1
            install-version = 1
            conditional-errors = 1
            security-checks = 1
            module-mac =\s""";

    /**
     * The two leading newlines end the module-mac line and leave a blank line before [base_sect].
     */
    private static final String CONFIG_TAIL = """
            
            
            [base_sect]
            activate = 1
            """;

    /**
     * The order of the prefix tests matters: "arm64" also starts with "arm", so the 64-bit test
     * must run first. Any unmatched name, such as "i686", gets the 32-bit x86 value. A null arch
     * throws NullPointerException.
     */
    private static String getFingerprint(final String arch) {
        if (arch.startsWith("arm64") || arch.startsWith("armv8") || arch.startsWith("aarch64")) {
            return FINGERPRINT_ARM64;
        }

        if (arch.startsWith("arm")) {
            return FINGERPRINT_ARM32;
        }

        if (arch.startsWith("x86_64")) {
            return FINGERPRINT_X64;
        }

        return FINGERPRINT_X32;
    }

    public static String getConfig(final String arch) {
        return CONFIG_HEAD + String.valueOf(getFingerprint(arch)) + CONFIG_TAIL;
    }
}
