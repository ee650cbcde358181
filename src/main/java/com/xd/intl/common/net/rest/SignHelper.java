/*
 * Builds the MAC Authorization value for a request. The timestamp in seconds, a 9-character nonce,
 * the method, the path, the host and the port are joined with newlines. That string is signed with
 * HMAC-SHA1 under the token's key, and the result is Base64-encoded without line wraps. If the Mac
 * step fails, the result is null.
 */
package com.xd.intl.common.net.rest;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignHelper {

    private final static Random random = new SecureRandom();

    public static String createToken(final String httpMethod, final String resourcePath, final String hostName, final int port,
                                     String kid, String key
    ) {
        // Seconds, not milliseconds, so the ts field matches the seconds value placed inside the
        // signed string.
        long timestamp = System.currentTimeMillis() / 1000;
        // With start and end both 0, random() draws from code points 32 to 122 and keeps only
        // letters and digits.
        String nonce = random(9, 0, 0, true, true, null, random);
        // Every field, including the last one (port), ends with a newline, so the signed string
        // ends in "\n".
        String normalizedRequestString = String.format(Locale.ENGLISH, "%d" + "\n"  // timestamp
                + "%s" + "\n" //nonce
                + "%s" + "\n" // HTTP request method
                + "%s" + "\n" // URI
                + "%s" + "\n" //host name
                + "%d" + "\n" //port
                , timestamp //timestamp
                , nonce //nonce
                , httpMethod
                , resourcePath
                , hostName
                , port
        );

        // An empty key makes SecretKeySpec throw IllegalArgumentException, which the interceptor
        // catches. A null key throws here, before the try.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        String macToken = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] base64Bytes = Base64.encode(mac.doFinal(normalizedRequestString.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

            macToken = "MAC id=\"" + kid + "\"," +
                "ts=\"" + timestamp + "\"," +
                "nonce=\"" + nonce + "\"," +
                "mac=\"" + new String(base64Bytes, StandardCharsets.UTF_8) + '\"';
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return macToken;
    }

    /**
     * Fills the buffer from the end toward the start. A rejected character is retried by undoing
     * the countdown with ++count. A count of 0 gives "", and a negative count throws.
     */
    public static String random(int count, int start, int end, boolean letters, boolean numbers, char[] chars, Random random) {
        if (count == 0) {
            return "";
        } else if (count < 0) {
            throw new IllegalArgumentException("Requested random string length " + count + " is less than 0.");
        } else {
            // The default range is [32, 123), which is printable ASCII up to 'z'. If neither
            // letters nor numbers are requested, the full char range is used instead.
            if (start == 0 && end == 0) {
                end = 123;
                start = 32;
                if (!letters && !numbers) {
                    start = 0;
                    end = Integer.MAX_VALUE;
                }
            }

            char[] buffer = new char[count];
            int gap = end - start;

            while(true) {
                --count;
                if (count < 0) {
                    return new String(buffer);
                }

                char ch;
                if (chars == null) {
                    ch = (char)(random.nextInt(gap) + start);
                } else {
                    ch = chars[random.nextInt(gap) + start];
                }

                // When letters or numbers are requested, a character that is neither an allowed
                // letter nor an allowed digit is rejected and drawn again.
                if ((!letters || !Character.isLetter(ch)) && (!numbers || !Character.isDigit(ch)) && (letters || numbers)) {
                    ++count;
                } else if (ch >= '\udc00' && ch <= '\udfff') {
                    if (count != 0) {
                        buffer[count] = ch;
                        --count;
                        buffer[count] = (char)(55296 + random.nextInt(128));
                    } else {
                        ++count;
                    }
                } else if (ch >= '\ud800' && ch <= '\udb7f') {
                    if (count != 0) {
                        buffer[count] = (char)(56320 + random.nextInt(128));
                        --count;
                        buffer[count] = ch;
                    } else {
                        ++count;
                    }
                } else if (ch >= '\udb80' && ch <= '\udbff') {
                    ++count;
                } else {
                    buffer[count] = ch;
                }
            }
        }
    }
}
