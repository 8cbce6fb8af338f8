/*
 * Turns a scanned or pasted value into a normalized connection string, or returns null when the
 * value is rejected. A prefixed link must carry unpadded base64url ASCII, and the decoded text is
 * then checked like a raw value. That text must be a printable https origin with no path, at most
 * 512 characters long, that WireHttp.parse accepts with a non-empty code.
 */
package com.dorsatra.suixing;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class PairLink {
    private static final String PREFIX = "suixing://pair/";

    private PairLink() {
    }

    static String decode(String code) {
        if (code == null || code.length() > 800 || !code.startsWith(PREFIX)) return null;
        String encoded = code.substring(PREFIX.length());
        if (!encoded.matches("[A-Za-z0-9_-]+")) return null;
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(encoded);
            // Re-encoding the bytes and comparing the result with the input accepts only the one
            // canonical spelling of each payload.
            String canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            if (!canonical.equals(encoded)) return null;
            return connection(new String(bytes, StandardCharsets.US_ASCII));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static String scanned(String value) {
        return value != null && value.startsWith(PREFIX) ? decode(value) : connection(value);
    }

    private static String connection(String connection) {
        if (connection == null
                || connection.length() > 512
                || !connection.startsWith("https://")
                || connection.indexOf('/', 8) != -1
                || !connection.matches("[!-~]+")) {
            return null;
        }
        try {
            WireHttp.Address parsed = WireHttp.parse(connection);
            if (parsed.code.isEmpty()) return null;
            return parsed.site + (parsed.pin == null ? "#code=" : "&code=") + parsed.code;
        } catch (Exception ignored) {
            return null;
        }
    }
}
