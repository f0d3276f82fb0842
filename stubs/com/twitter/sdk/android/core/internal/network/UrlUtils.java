// Stand-in for Twitter Kit (not served): URL helpers for OAuth 1.0a signing. getQueryParams
// splits a URI's query into a sorted map, percentEncode encodes as RFC 3986 / OAuth 1.0a wants,
// urlEncode is form encoding in UTF-8.
package com.twitter.sdk.android.core.internal.network;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

public final class UrlUtils {
    private static final String UTF8 = "UTF-8";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UrlUtils() {
    }

    /**
     * The query of uri as name to value, sorted by name. A pair with no '=' gets the value "",
     * empty pairs are skipped, and for a repeated name the last value wins. With decode the
     * names and values are form-decoded ("+" and %XX; a malformed escape keeps the text as
     * written); else they are kept as written.
     */
    public static TreeMap<String, String> getQueryParams(URI uri, boolean decode) {
        TreeMap<String, String> params = new TreeMap<>();
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            if (decode) {
                name = urlDecode(name);
                value = urlDecode(value);
            }
            params.put(name, value);
        }
        return params;
    }

    /**
     * RFC 3986 percent-encoding as OAuth 1.0a signs with it: the unreserved characters A-Z, a-z,
     * 0-9, '-', '.', '_' and '~' stay, every other UTF-8 byte becomes %XX in upper-case hex. null
     * gives "".
     */
    public static String percentEncode(String s) {
        if (s == null) {
            return "";
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
            }
        }
        return out.toString();
    }

    /**
     * Form encoding (URLEncoder, UTF-8). null gives "".
     */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not supported", e);
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not supported", e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
