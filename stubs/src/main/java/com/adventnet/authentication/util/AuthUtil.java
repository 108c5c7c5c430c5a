// Stand-in for the host's sign-in framework (see the README): users, their second factor, bad-login
// counts and remember-me tokens in the Aaa tables; cookies, the signed-in credential of the current
// request, and the decryption of an encrypted password.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.realm.CustomJAASRealm;
import com.adventnet.authentication.twofactor.StoredCodeTwoFactorAuth;
import com.adventnet.authentication.twofactor.TwoFactorAuth;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AuthUtil {
    public static final String CREDENTIAL = "com.adventnet.authentication.Credential";
    /** The cookie that holds a remember-me token of AaaRememberMeToken. */
    public static final String REMEMBER_ME_COOKIE = "REMEMBER_ME";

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

    public static boolean isTwofactorLoginEnabled(Long userId) throws DataAccessException {
        return Boolean.TRUE.equals(AuthDBUtil.getObject("AaaUserTwoFactorDetails", "ENABLED", "USER_ID", userId));
    }

    public static TwoFactorAuth getTwoFactorImpl(Long userId) {
        return new StoredCodeTwoFactorAuth();
    }

    /** Counts one more failed sign-in on the user's accounts. */
    public static void updateBadLoginCount(String loginName, String serviceName, String domainName, HttpServletRequest request, Object details) throws DataAccessException {
        DataObject accounts = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        for (Iterator<Row> rows = accounts.getRows("AaaAccount"); rows.hasNext();) {
            Row account = rows.next();
            account.set("BADLOGINCOUNT", account.getInt("BADLOGINCOUNT") + 1);
            accounts.updateRow(account);
        }
        DataAccess.update(accounts);
    }

    public static void removeBadLoginStatus(Long accountId) throws DataAccessException {
        DataObject accounts = DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        Row account = accounts.getRow("AaaAccount");
        if (account != null) {
            account.set("BADLOGINCOUNT", 0);
            accounts.updateRow(account);
            DataAccess.update(accounts);
        }
    }

    public static RememberMeService getRememberMeService() {
        return new RememberMeService();
    }

    public static AuthHandler getAuthHandler() {
        return new AuthHandler();
    }

    public static class RememberMeService {

        /** {loginName, domainName} of the user whose stored token the request's remember-me cookie holds; null when none. */
        public Map<String, Object> hasValidAuthToken(HttpServletRequest request) throws DataAccessException {
            String token = getCookieValue(request, REMEMBER_ME_COOKIE);
            Object userId = token == null ? null : AuthDBUtil.getObject("AaaRememberMeToken", "USER_ID", "TOKEN", token);
            if (userId == null) {
                return null;
            }
            Map<String, Object> user = new HashMap<>();
            user.put("loginName", AuthDBUtil.getObject("AaaLogin", "NAME", "USER_ID", userId));
            user.put("domainName", AuthDBUtil.getObject("AaaLogin", "DOMAINNAME", "USER_ID", userId));
            return user;
        }

        /** The Subject of the user that hasValidAuthToken found, for the map's serviceName. */
        public Subject constructSubject(Subject subject, Map<String, Object> user, HttpServletRequest request) throws LoginException {
            return PAM.subject((String) user.get("loginName"), (String) user.get("domainName"), (String) user.get("serviceName"));
        }
    }

    public static class AuthHandler {

        /**
         * Reverses the login page's encryption of a password: AES-GCM under the SHA-256 of the setting
         * login.password.key, the 12-byte IV before the cipher text, in Base64. Null when it cannot.
         */
        public String decryptPassword(String value, HttpServletRequest request) {
            String key = PersistenceInitializer.getConfigurationValue("login.password.key");
            if (key == null) {
                return null;
            }
            try {
                byte[] data = Base64.getDecoder().decode(value);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"),
                        new GCMParameterSpec(128, data, 0, 12));
                return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return null;
            }
        }
    }
}
