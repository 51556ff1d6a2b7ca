package com.vng.zing.jni.zcypher;

import com.vng.zing.jni.zcommon.std__vectorT_std__string_t;
import com.vng.zing.jni.zcommon.zcommon_StringHolder;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the outside native cypher library, in pure Java. Signed data is
 * base64url(payload, no padding) + "." + hex(HMAC-SHA256(key, payload)); the payload is UTF-8
 * lines joined by "\n": unix time in seconds, then the fields.
 */
public class ZCypher {

    private static final int FIELDS = 8;

    /**
     * Fills out with the fields and returns 0 when the signature matches and the data is at most
     * maxAgeSeconds old; -1 for malformed data, -2 for a wrong signature, -3 when too old.
     */
    public static int zma_decode(std__vectorT_std__string_t out, zcommon_StringHolder data,
            zcommon_StringHolder key, int flags, int maxAgeSeconds) {
        String value = data.getValue();
        int dot = value == null ? -1 : value.lastIndexOf('.');
        if (dot < 0) {
            return -1;
        }
        byte[] payload;
        try {
            payload = Base64.getUrlDecoder().decode(value.substring(0, dot));
        } catch (IllegalArgumentException ex) {
            return -1;
        }
        byte[] signature = value.substring(dot + 1).toLowerCase().getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(hmacHex(key.getValue(), payload), signature)) {
            return -2;
        }
        String[] lines = new String(payload, StandardCharsets.UTF_8).split("\n", -1);
        if (lines.length != FIELDS + 1) {
            return -1;
        }
        long signedAt;
        try {
            signedAt = Long.parseLong(lines[0]);
        } catch (NumberFormatException ex) {
            return -1;
        }
        if (System.currentTimeMillis() / 1000 - signedAt > maxAgeSeconds) {
            return -3;
        }
        for (int i = 1; i <= FIELDS; i++) {
            out.add(lines[i]);
        }
        return 0;
    }

    private static byte[] hmacHex(String key, byte[] payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().getBytes(StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
