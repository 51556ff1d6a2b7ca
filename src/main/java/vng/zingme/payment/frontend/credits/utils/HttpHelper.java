/*
 * Returns the value of the first request cookie whose name matches exactly, with case counting;
 * gives null when the request has no cookies or none matches.
 */
package vng.zingme.payment.frontend.credits.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class HttpHelper {

    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
