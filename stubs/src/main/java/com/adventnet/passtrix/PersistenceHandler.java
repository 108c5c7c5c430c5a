// Stand-in for the host product's persistence handler (see the README).
package com.adventnet.passtrix;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PersistenceHandler {

    /** The user signed in on the request's session; null when none. */
    public static Long getUserId(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        Credential credential = session == null ? null : (Credential) session.getAttribute(AuthUtil.CREDENTIAL);
        return credential == null ? null : credential.getUserId();
    }
}
