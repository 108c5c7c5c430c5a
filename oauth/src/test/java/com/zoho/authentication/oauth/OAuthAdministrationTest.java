/*
 * Covers provider and feature administration, cache lookups, token storage and local users through
 * OAuthDBUtil, OAuthUtil and AuthResponse. The static helpers addProvider, addUser and errorCode
 * are also imported by OAuthProviderCallsTest, so their arguments and return values serve both
 * classes. Each test registers a provider under its own name, and many results are checked both in
 * the database reads and in OAuthUtil's cache.
 */
package com.zoho.authentication.oauth;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Provider and feature administration, lookups, the token store and local users through OAuthDBUtil, OAuthUtil and the OAuthBean bean, over H2. */
class OAuthAdministrationTest {

    /** Adds an enabled provider with an AUTHENTICATION feature; returns the provider's id. */
    static int addProvider(String name, String base) throws Exception {
        // For name "admin" the client id is "client-admin" and the error URL "/error/admin"; the
        // feature's scope argument is "email" and its secret "secret-" plus the name.
        OAuthDBUtil.addProvider(new OAuthSettings.OAuthSettingsBuilder(name, base + "/authorize", base + "/token", "client-" + name)
                .revokeTokenURL(base + "/revoke?").errorURL("/error/" + name).isEnabled(true).build());
        OAuthUtil.addFeature(name, Constants.AUTHENTICATION_STATE, "sign-in", base + "/userinfo", "secret-" + name, "email", "email", "EMAILID", "http://localhost/OAuthResponseServlet");
        return OAuthUtil.getProviderID(name);
    }

    /** Adds a local user with the email; returns the user's id. */
    static long addUser(String name, String email) throws Exception {
        AuthDBUtil.addAccountDO(name, "pw-" + name, null);
        long userId = AuthUtil.getUserId(name);
        OAuthDBUtil.addUserEmail(userId, email);
        return userId;
    }

    /** The code of the OAuthException that the call throws, or of the one it wraps. */
    static int errorCode(Executable call) {
        // Unwraps one level: when the thrown exception carries code 0 the code comes from its
        // cause, which must then be an OAuthException or the cast throws.
        OAuthException e = assertThrows(OAuthException.class, call);
        return e.getErrorCode() != 0 ? e.getErrorCode() : ((OAuthException) e.getCause()).getErrorCode();
    }

    @Test
    void providerAdministration() throws Exception {
        int pid = addProvider("admin", "http://p");
        assertEquals("client-admin", OAuthUtil.getSettings("admin").getClientID());
        // The update must appear both in the database read and in getSettingsFromCache; delete
        // then makes getSettings return null.
        OAuthUtil.updateProvider("admin", "clientID", "changed");
        assertEquals("changed", OAuthDBUtil.getSettings(pid).getClientID());
        assertEquals("changed", OAuthUtil.getSettingsFromCache(pid).getClientID());
        OAuthUtil.disableProvider("admin");
        assertFalse(OAuthUtil.checkEnabledProvider(pid));
        assertFalse(OAuthDBUtil.getSettings(pid).isEnabled());
        OAuthUtil.enableProvider("admin");
        assertTrue(OAuthUtil.checkEnabledProvider("admin"));
        OAuthUtil.deleteProvider("admin");
        assertNull(OAuthDBUtil.getSettings(pid));
        assertFalse(OAuthUtil.checkProvider(pid));
    }

    @Test
    void featureAdministration() throws Exception {
        int pid = addProvider("features", "http://f");
        OAuthUtil.addFeature("features", "SYNC", null, "http://f/files", "s", "files", null, null, "http://localhost/sync");
        int fid = OAuthUtil.getFeature("SYNC", "features");
        // SYNC starts with scope "files"; the new value is read through getFeature and, after
        // initCache reloads, through the cache.
        OAuthUtil.updateFeature("SYNC", "features", "scope", "files.read");
        assertEquals("files.read", OAuthUtil.getFeature(fid).get(Constants.FEATURE_SCOPE));
        OAuthUtil.initCache();
        assertEquals("files.read", OAuthUtil.getFeatureRowFromCache(fid).get("SCOPE"));
        OAuthUtil.deleteFeature("SYNC", "features");
        assertEquals(0, OAuthUtil.getFeature("SYNC", pid));
        // After deletion the name lookup returns 0 and the cache lookup by the old id raises code
        // 19.
        assertEquals(19, errorCode(() -> OAuthUtil.getFeatureRowFromCache(fid)));
    }

    @Test
    void lookupsAndSessionVariables() throws Exception {
        int pid = addProvider("lookups", "http://l");
        // Emptying both cache maps before initCache shows the cache is rebuilt from the database.
        OAuthUtil.getProvidersMap().clear();
        OAuthUtil.getFeaturesRows().clear();
        OAuthUtil.initCache();
        assertEquals(pid, OAuthUtil.getProviderID("lookups"));
        assertTrue(OAuthUtil.checkProvider("lookups"));
        assertEquals("/error/lookups", OAuthUtil.getSettingsFromCache(pid).getErrorURL());
        assertTrue(OAuthUtil.checkState(Constants.AUTHENTICATION_STATE));
        assertFalse(OAuthUtil.checkState("NO_SUCH_FEATURE"));
        int fid = OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, pid);
        assertEquals(pid, OAuthUtil.getFeature(fid).get(Constants.PROVIDER_ID));

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(new MockHttpSession());
        request.getSession().setAttribute(Constants.PROVIDER_NAME, "lookups");
        request.getSession().setAttribute("featureName", Constants.AUTHENTICATION_STATE);
        request.getSession().setAttribute(Constants.FEATURE_STATE, "random-state");
        request.setParameter("code", "c1");
        request.setParameter("state", "random-state");
        // Session and parameter carry the same state, so getSessionVariables is expected to return
        // pid, fid, the code, the feature name under "state" and path "/".
        assertEquals(Map.of("pid", pid, "code", "c1", "state", Constants.AUTHENTICATION_STATE, "path", "/", "fid", fid),
                OAuthUtil.getSessionVariables(request));
    }

    @Test
    void tokenStore() throws Exception {
        int pid = addProvider("tokens", "http://t");
        int fid = OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, pid);
        long uid = addUser("tokens-user", "tokens@example.com");
        assertFalse(OAuthDBUtil.checkUserToken(uid, fid));
        // A token with expires_in 3600 and a refresh token is stored, read back by its id and
        // counted valid; deleting it removes it.
        OAuthDBUtil.insertToken(new JSONObject().put("access_token", "a1").put("expires_in", 3600).put("refresh_token", "r1"), uid, fid);
        assertTrue(OAuthDBUtil.checkUserToken(uid, fid));
        long tokenID = OAuthDBUtil.getTokenID(uid, fid);
        assertEquals("r1", AuthDBUtil.getObject("OAuthTokens", "REFRESHTOKEN", "TOKEN_ID", tokenID));
        assertTrue(OAuthDBUtil.isTokenValid(uid, fid));
        OAuthDBUtil.deleteToken(tokenID);
        assertFalse(OAuthDBUtil.checkUserToken(uid, fid));

        // With expires_in 0 the stored token is not valid.
        OAuthDBUtil.insertToken(new JSONObject().put("access_token", "a2").put("expires_in", 0), uid, fid);
        assertFalse(OAuthDBUtil.isTokenValid(OAuthDBUtil.getTokenID(uid, fid)));
    }

    @Test
    void localUsers() throws Exception {
        int pid = addProvider("users", "http://u");
        long uid = addUser("users-user", "users@example.com");
        assertTrue(OAuthDBUtil.isExistingUser("users@example.com"));
        assertFalse(OAuthDBUtil.isExistingUser("nobody@example.com"));
        assertTrue(OAuthDBUtil.isExistingUser(uid));
        assertEquals(uid, OAuthDBUtil.getUserIDbyEmail("users@example.com"));
        assertEquals("users-user", OAuthDBUtil.getUserDetails(uid).get(Constants.USERNAME));
        assertTrue(OAuthDBUtil.isEmailAvailableForUser(uid));

        // An AuthResponse accepting every new user lets redirectUnAuthenticatedUser create the
        // newcomer's account and redirect with USERNAME and oauth in the session.
        AuthResponse accepting = new AuthResponse() {
            @Override
            protected boolean validateNewUser(JSONObject details, String columnName) {
                return true;
            }
        };
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        JSONObject details = new JSONObject().put("email", "newcomer@example.com");
        Map<String, Object> feature = OAuthUtil.getFeature(OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, pid));
        accepting.redirectUnAuthenticatedUser(request, Map.of(Constants.PROVIDER_ID, pid), details, feature, response);
        assertEquals(Constants.REDIRECTURL_AUTHENTICATION, response.getRedirectedUrl());
        assertEquals("newcomer@example.com", request.getSession().getAttribute("USERNAME"));
        assertEquals("true", request.getSession().getAttribute("oauth"));
        assertTrue(OAuthDBUtil.isExistingUser("newcomer@example.com"));
        // Adding the same details again fails with code 15.
        assertEquals(15, errorCode(() -> accepting.addUserDO(details, feature)));
    }

    @Test
    void refusals() throws Exception {
        int pid = addProvider("refusals", "http://r");
        int fid = OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, pid);
        // An empty token URL and, below, an empty scope both give code 22.
        assertEquals(22, errorCode(() -> OAuthDBUtil.addProvider(new OAuthSettings.OAuthSettingsBuilder("no-token-url", "http://x", "", "id").build())));
        assertEquals(22, errorCode(() -> OAuthUtil.addFeature("refusals", "NO_SCOPE", null, "http://x", "s", "", null, null, "http://x")));
        // Provider id -1 gives code 20 in both cache calls.
        assertEquals(20, errorCode(() -> OAuthUtil.getSettingsFromCache(-1)));
        assertEquals(20, errorCode(() -> OAuthUtil.checkEnabledProvider(-1)));
        long uid = addUser("refusals-user", "refusals@example.com");
        // Token JSON without access_token gives code 7, and a second email for one user gives 25.
        assertEquals(7, errorCode(() -> OAuthDBUtil.insertToken(new JSONObject().put("token_type", "Bearer"), uid, fid)));
        assertEquals(25, errorCode(() -> OAuthDBUtil.addUserEmail(uid, "second@example.com")));
    }

    @Test
    void deletingAProviderTakesItsFeaturesAndTokensAlong() throws Exception {
        int pid = addProvider("cascade", "http://c");
        int fid = OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, pid);
        long uid = addUser("cascade-user", "cascade@example.com");
        OAuthDBUtil.insertToken(new JSONObject().put("access_token", "a").put("expires_in", 60), uid, fid);
        // Deleting the provider by id removes its feature row and the user's token for that
        // feature.
        OAuthDBUtil.deleteProvider(pid);
        assertNull(AuthDBUtil.getObject("OAuthFeatures", "ID", "ID", fid));
        assertFalse(OAuthDBUtil.checkUserToken(uid, fid));
    }
}
