// Stand-in for the host's sign-in realm (see the README): the principal of a signed-in Subject, and
// the current request of each thread.
package com.adventnet.authentication.realm;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

public class CustomJAASRealm {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    /** Registers the request being served on this thread; null forgets it. */
    public static void setRequestInThreadLocal(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    public static HttpServletRequest getRequestFromThreadLocal() {
        return REQUEST.get();
    }

    /** The Subject's principal; null when it has none. */
    public Principal createPrincipal(String username, Subject subject) {
        return subject.getPrincipals().stream().findFirst().orElse(null);
    }
}
