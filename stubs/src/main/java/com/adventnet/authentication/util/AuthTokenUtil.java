// Stand-in for the host's sign-in framework (see the README): random tokens, and the temp token that the
// host's first step issues as a cookie and as the same value in the session.
package com.adventnet.authentication.util;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthTokenUtil {
    /** The name of the temp-token cookie, and of the session attribute that holds the same value. */
    public static final String TEMP_TOKEN = "TEMP_TOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static Optional<String> getTempToken(HttpServletRequest request) {
        return Optional.ofNullable(AuthUtil.getCookieValue(request, TEMP_TOKEN));
    }

    public static boolean isValidToken(String token, HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session != null && token.equals(session.getAttribute(TEMP_TOKEN));
    }

    public static void removeTempToken(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.removeAttribute(TEMP_TOKEN);
        }
        Cookie cookie = new Cookie(TEMP_TOKEN, "");
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    public static String generateCookieToken() {
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        return HexFormat.of().formatHex(token);
    }
}
