package com.torrotix.commons.web.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the parts of a request.
 */
public class RequestParser {

    /**
     * The parameters of a query string, names and values decoded from UTF-8; a parameter without
     * "=" has the empty value and a repeated one its last value.
     *
     * @param queryString the query string, or <code>null</code> for an empty map
     */
    public static Map<String, String> parseQueryString(String queryString) {
        Map<String, String> result = new HashMap<String, String>();
        if (queryString != null) {
            // split drops trailing empty pieces, and the check below skips inner ones, so "a&&b&"
            // yields just a and b.
            for (String param : queryString.split("&")) {
                if (!param.isEmpty()) {
                    // Only the first "=" splits, so "q=a=b" gives q the value "a=b".
                    int idx = param.indexOf('=');
                    String name = idx < 0 ? param : param.substring(0, idx);
                    String value = idx < 0 ? "" : param.substring(idx + 1);
                    // Decoding turns "+" into a space. A repeated name overwrites the earlier
                    // entry, so the last one wins.
                    result.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
