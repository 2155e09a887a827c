/*
 * Holds the fixed values and checks the updater relies on: package name, manifest URL, expected
 * signer digest and the APK URL, hash and version rules. No method has side effects.
 */
package io.valdarel.reseravation;

import java.net.URI;

/** Pure security policy used by the updater. */
final class UpdatePolicy {
    static final String PACKAGE = "io.valdarel.reseravation";
    static final String MANIFEST = "https://updates.example/mobile/android/releases/latest.json";
    static final String CERTIFICATE = "3e23f0b0e79db6514ff85d031683366d73452622e7e6cefb1a8ace26a1b5f249";
    static final long MAX_APK_BYTES = 30L * 1024L * 1024L;

    /**
     * Accepts only https on the fixed host with default port, no user info, query or fragment, and
     * a path like /mobile/android/releases/valdarel-1.2.3.apk or valdarel-1.2.3-build42.apk. A parse
     * error returns false.
     */
    static boolean allowsApk(String raw) {
        try {
            URI u = new URI(raw);
            return "https".equals(u.getScheme()) && "updates.example".equals(u.getHost()) && u.getPort() == -1
                    && u.getRawUserInfo() == null && u.getRawQuery() == null && u.getRawFragment() == null
                    && u.getRawPath().matches("/mobile/android/releases/valdarel-[0-9]{1,3}(\\.[0-9]{1,3}){2}(-build[1-9][0-9]{0,9})?\\.apk");
        } catch (Exception ignored) { return false; }
    }
    /**
     * For name "1.2.3" and code 42, the only matches are the .../valdarel-1.2.3.apk and
     * .../valdarel-1.2.3-build42.apk URLs.
     */
    static boolean matchesRelease(String raw, String name, long code) {
        String stem = "https://updates.example/mobile/android/releases/valdarel-" + name;
        return allowsApk(raw) && (raw.equals(stem + ".apk") || raw.equals(stem + "-build" + code + ".apk"));
    }
    static boolean validHash(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    /**
     * The remote version must be strictly greater and at most 2,100,000,000: newer(5, 4) is true
     * and newer(4, 4) is false.
     */
    static boolean newer(long remote, long installed) { return remote > installed && remote <= 2_100_000_000L; }
}
