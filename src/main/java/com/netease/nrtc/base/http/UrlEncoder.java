package com.netease.nrtc.base.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a query string "k1=v1&k2=v2": each name and value is URL-encoded, the '&' and '='
 * between them stay. QueryEncoder, StringEncoder and URIUtils are the other names callers use.
 */
public class UrlEncoder {
    public static String encode(String query, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String pair : query.split("&", -1)) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                sb.append(URLEncoder.encode(pair, charset));
            } else {
                sb.append(URLEncoder.encode(pair.substring(0, eq), charset)).append('=')
                        .append(URLEncoder.encode(pair.substring(eq + 1), charset));
            }
        }
        return sb.toString();
    }

    public static String encodeQuery(String query, String charset) throws UnsupportedEncodingException {
        return encode(query, charset);
    }

    public static class QueryEncoder extends UrlEncoder {
    }

    public static class StringEncoder extends UrlEncoder {
    }

    public static class URIUtils extends UrlEncoder {
    }
}
