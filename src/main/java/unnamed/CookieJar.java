/*
 * Keeps cookies from HTTP responses in one static table shared by all callers, and builds Cookie
 * request headers from it. storeCookies parses Set-Cookie values into name/value pairs and merges
 * them under a key chosen by findDomainKey. getCookieHeader uses the same lookup to join the
 * stored pairs back into a header. Both public methods are static synchronized, so they lock the
 * class, and the private helpers run only under that lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cookie Helper class
 */
public final class CookieJar {

    /**
     * Maps a store key, which is an origin string, to a Hashtable of cookie name to value; a later
     * pair with the same name replaces the earlier one.
     */
    private static Hashtable cookieStore = new Hashtable();

    /**
     * Store the Set-Cookie values for the given url, limited to 1024 bytes in
     * total. Returns the store key, or null if there are no cookies.
     * 
     * @param url
     * @param cookies
     */
    public static synchronized String storeCookies(String url, String[] cookies) {
        if (cookies == null || cookies.length == 0) {
            return (null);
        }
        int cookieSize = 0;
        int cookieCount = cookies.length;
        // Sums the encoded byte lengths. The cookie that pushes the total past 1024 is not stored,
        // and neither is any cookie after it. Example: sizes 600 and 500 reach 1100 at i = 1, so
        // cookieCount becomes 1 and only the first cookie is kept.
        for (int i = 0; i < cookies.length; i++) {
            int size = cookies[i].getBytes().length;
            cookieSize += size;
            if (cookieSize > 1024) {
                int diff = 1024 - (cookieSize - size);
                cookieCount = i;
                if (diff < cookies[i].length()) {
                    cookies[i] = cookies[i].substring(0, diff);
                }
                break;
            }
        }
        String key = findDomainKey(url);
        for (int i = 0; i < cookieCount; i++) {
            String cookieString = cookies[i];
            Hashtable cookieData = new Hashtable();
            String[] attrs = AppUtil.splitOn(cookieString, ";");
            String name = null;
            String value = null;
            for (int j = 0, k = attrs.length; j < k; j++) {
                String attr = attrs[j].trim();
                if (attr.equals("")) {
                    continue;
                }
                // Splits at the first '=', and a part without one is kept with an empty value.
                // Example: 'sid=abc; Path=/; theme=dark' stores sid=abc and theme=dark.
                int cindex = attr.indexOf("=");
                if (cindex != -1) {
                    name = attr.substring(0, cindex);
                    value = attr.substring(cindex + 1, attr.length());
                } else {
                    name = attr;
                    value = "";
                }
                // After the first pair come the cookie's attributes, which are not cookies
                if (j > 0 && ";path;expires;domain;max-age;secure;httponly;version;comment;samesite;".indexOf(";" + name.toLowerCase() + ";") != -1) {
                    continue;
                }
                cookieData.put(name, value);
            }
            mergeCookies(key, cookieData);
        }
        return key;
    }

    /**
     * Merge cookies
     * 
     * @param key
     * @param cookieData
     */
    private static void mergeCookies(String key, Hashtable cookieData) {
        // New values overwrite entries with the same name, and the other stored names stay.
        if (cookieStore.containsKey(key)) {
            Hashtable existingCookies = (Hashtable) cookieStore.get(key);
            Enumeration keys = cookieData.keys();
            String name = null;
            String value = null;
            for (; keys.hasMoreElements();) {
                name = (String) keys.nextElement();
                value = (String) cookieData.get(name);
                existingCookies.put(name, value);
            }
            cookieStore.put(key, existingCookies);
        } else {
            cookieStore.put(key, cookieData);
        }
    }

    /**
     * Get appropriate cookie header for the given url
     * 
     * @param url
     */
    public static synchronized String getCookieHeader(String url) {
        // Never returns null; an unknown key or the excluded host gives an empty string.
        String cookie_header = "";
        // No cookies are sent to the image host
        if (url.indexOf("img.service.example") != -1) {
            return cookie_header;
        }

        String key = findDomainKey(url);

        if (cookieStore.containsKey(key)) {
            Hashtable cookies = (Hashtable) cookieStore.get(key);
            Enumeration keys = cookies.keys();
            String name = null;
            String value = null;
            String pair = "";
            // Pairs come out in Hashtable enumeration order, not the order they were stored, and
            // an empty value is sent as the bare name.
            for (; keys.hasMoreElements();) {
                name = (String) keys.nextElement();
                value = (String) cookies.get(name);
                if (value.equals("")) {
                    pair = name;
                } else {
                    pair = name + "=" + value;
                }
                cookie_header += pair;
                if (keys.hasMoreElements()) {
                    cookie_header += "; ";
                }
            }
            return cookie_header;
        } else {
            return cookie_header;
        }
    }

    /**
     * Find the cookie store key for the given url
     * 
     * @param url
     */
    private static String findDomainKey(String url) {
        String origin = AppUtil.getOrigin(url);
        String key = "";

        Enumeration keys = cookieStore.keys();
        String candidate = null;
        // The first stored key found anywhere inside the origin wins, so with several matching
        // keys the choice follows the table's enumeration order. Example: with a stored key
        // 'host.test', any origin containing 'host.test' reuses that entry.
        for (; keys.hasMoreElements();) {
            candidate = (String) keys.nextElement();
            if (origin.indexOf(candidate) != -1) {
                key = candidate;
                break;
            }
        }

        // select a default key
        if (key.equals("")) {
            // Without a match the origin itself becomes the key, so the first storeCookies call
            // for it creates a new entry.
            key = origin;
        }

        return key;
    }
}
