// Stand-in for the host's sign-in framework (see the README): users, cookies and the signed-in
// credential, read from the Aaa tables and the current request.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.realm.CustomJAASRealm;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuthUtil {
    public static final String CREDENTIAL = "com.adventnet.authentication.Credential";

    /** The user of the login name in any domain; null when unknown. */
    public static Long getUserId(String loginName) throws DataAccessException {
        return userOf(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
    }

    /** The user of the login name in the domain, where a null or empty domain is the local one; null when unknown. */
    public static Long getUserId(String loginName, String domainName) throws DataAccessException {
        return userOf(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null || domainName.isEmpty() ? null : domainName, QueryConstants.EQUAL)));
    }

    private static Long userOf(Criteria criteria) throws DataAccessException {
        Row login = DataAccess.get("AaaLogin", criteria).getRow("AaaLogin");
        return login == null ? null : (Long) login.get("USER_ID");
    }

    public static String getCookieValue(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** The credential in the session of the current thread's request; null when none. */
    public static Credential getUserCredential() {
        HttpServletRequest request = CustomJAASRealm.getRequestFromThreadLocal();
        HttpSession session = request == null ? null : request.getSession(false);
        return session == null ? null : (Credential) session.getAttribute(CREDENTIAL);
    }
}
