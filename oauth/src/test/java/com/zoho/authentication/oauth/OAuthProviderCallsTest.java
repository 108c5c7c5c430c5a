/*
 * Runs the OAuth calls against a local provider started once for the class on a free port and
 * registered as "calls" with refresh tokens on. code drives the authorization endpoint without
 * following its redirect and cuts the code from the Location header; callback builds an
 * OAuthResponseServlet request whose session and parameter carry the same state; signIn puts a PAM
 * credential in the session, records its SSO id and stores the request in CustomJAASRealm's thread
 * local. Tests then check token exchange, detail lookups, refresh, revocation, logout and the
 * error codes raised along the way.
 */
package com.zoho.authentication.oauth;

import static com.zoho.authentication.oauth.OAuthAdministrationTest.addProvider;
import static com.zoho.authentication.oauth.OAuthAdministrationTest.addUser;
import static com.zoho.authentication.oauth.OAuthAdministrationTest.errorCode;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.realm.CustomJAASRealm;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The provider calls, revocation and logout, and the branches of AuthResponse, against the provider stand-in of stubs. */
class OAuthProviderCallsTest {
    /**
     * Set once in startProvider and shared by every test, so all tests use one provider, one pid
     * and one feature map.
     */
    static provider.OAuthProvider provider;
    static String base;
    static int pid;
    static Map<String, Object> feature;

    @BeforeAll
    static void startProvider() throws Exception {
        provider = new provider.OAuthProvider(0, "client-calls", "secret-calls");
        base = "http://localhost:" + provider.start();
        pid = addProvider("calls", base);
        // The "norefresh" provider in refusals skips this update and gets code 16 from
        // getNewToken.
        OAuthUtil.updateProvider("calls", "GETREFRESHTOKEN", true);
        feature = OAuthUtil.getFeature(OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, pid));
    }

    @AfterAll
    static void stopProvider() {
        provider.stop();
    }

    /** The code that the provider's authorization endpoint gives the browser of the user with the email. */
    static String code(String email) throws Exception {
        // redirect_uri is the feature's own redirect URL, URL-encoded, and login_hint gives the
        // email whose details the code later resolves to.
        HttpURLConnection connection = (HttpURLConnection) URI.create(base + "/authorize?response_type=code&client_id=client-calls&state=AUTHENTICATION&redirect_uri="
                + URLEncoder.encode((String) feature.get(Constants.FEATURE_REDIRECTURL), StandardCharsets.UTF_8) + "&login_hint=" + email).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        // Takes the text between "code=" and "&state=", e.g. "...?code=xyz&state=AUTHENTICATION"
        // gives "xyz"; if state came first, substring would throw.
        return location.substring(location.indexOf("code=") + 5, location.indexOf("&state="));
    }

    /** The provider's callback to OAuthResponseServlet, in a session that chose the provider and the feature. */
    static MockHttpServletRequest callback(String provider, String code, String featureName) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/OAuthResponseServlet");
        request.getSession().setAttribute(Constants.PROVIDER_NAME, provider);
        request.getSession().setAttribute("featureName", featureName);
        request.getSession().setAttribute(Constants.FEATURE_STATE, "random-state");
        request.setParameter("code", code);
        request.setParameter("state", "random-state");
        return request;
    }

    /** Signs the user in on the request's session as the host does, its SSO id recorded; returns the SSO id. */
    static String signIn(MockHttpServletRequest request, String user) throws Exception {
        // The credential comes from a PAM subject built with "System"; the SSO id is "sso-" plus
        // the name, e.g. "sso-logout-user".
        Credential credential = PAM.subject(user, null, "System").getPublicCredentials(Credential.class).iterator().next();
        request.getSession().setAttribute(AuthUtil.CREDENTIAL, credential);
        AuthDBUtil.associateSsoSession("sso-" + user, credential);
        // Code running later on this thread can find the request here; stale in signInBranches
        // sets it directly since it skips signIn.
        CustomJAASRealm.setRequestInThreadLocal(request);
        return "sso-" + user;
    }

    @Test
    void providerCalls() throws Exception {
        long uid = addUser("calls-user", "calls@example.com");
        int fid = (Integer) feature.get(Constants.FEATURE_ID);
        OAuthImpl oauth = new OAuthImpl(pid);
        new OAuthImpl(addProvider("other", "http://localhost:1"));
        JSONObject access = oauth.getToken(code("calls@example.com"), feature);
        assertEquals("Bearer", access.getString("token_type"));
        assertEquals("calls@example.com", oauth.getDetails(access.getString(Constants.ACCESS_TOKEN), feature).getString("email"));
        OAuthDBUtil.insertToken(access, uid, fid);
        long tokenID = OAuthDBUtil.getTokenID(uid, fid);
        // The long overload reads the token stored just above by its id, while the String overload
        // takes a raw access token.
        assertEquals("calls@example.com", oauth.getDetails(tokenID, feature).getString("email"));
        assertEquals("calls@example.com", oauth.getDetailsFromAuthCode(code("calls@example.com"), feature).getString("email"));
        // Uses the refresh token stored under tokenID; the new access token differs yet resolves
        // to the same email.
        JSONObject renewed = oauth.getNewToken(tokenID, feature);
        assertNotEquals(access.getString(Constants.ACCESS_TOKEN), renewed.getString(Constants.ACCESS_TOKEN));
        assertEquals("calls@example.com", oauth.getDetails(renewed.getString(Constants.ACCESS_TOKEN), feature).getString("email"));
    }

    @Test
    void revocationAndLogout() throws Exception {
        OAuthImpl oauth = new OAuthImpl(pid);
        OAuthSettings settings = OAuthUtil.getSettingsFromCache(pid);
        String token = oauth.getToken(code("revoke@example.com"), feature).getString(Constants.ACCESS_TOKEN);
        // After revoking, details for that access token fail with code 4.
        assertTrue(OAuthUtil.revokeToken(token, Constants.TOKEN_TYPE_ACCESS, settings));
        assertEquals(4, errorCode(() -> oauth.getDetails(token, feature)));

        long uid = addUser("logout-user", "logout@example.com");
        JSONObject access = oauth.getToken(code("logout@example.com"), feature);
        OAuthDBUtil.insertToken(access, uid, (Integer) feature.get(Constants.FEATURE_ID));
        long tokenID = OAuthDBUtil.getTokenID(uid, (Integer) feature.get(Constants.FEATURE_ID));
        // Revoking by stored id ends both tokens: details fail with 4 and refreshing with 3.
        assertTrue(OAuthUtil.revokeToken(tokenID, settings));
        assertEquals(4, errorCode(() -> oauth.getDetails(access.getString(Constants.ACCESS_TOKEN), feature)));
        assertEquals(3, errorCode(() -> oauth.getNewToken(tokenID, feature)));

        MockHttpServletRequest request = new MockHttpServletRequest();
        signIn(request, "logout-user");
        // Expected to delete the user's stored token for the feature and invalidate the session,
        // so getSession(false) returns null.
        new AuthResponse().logout(feature, settings, request);
        assertFalse(OAuthDBUtil.checkUserToken(uid, (Integer) feature.get(Constants.FEATURE_ID)));
        assertNull(request.getSession(false));
    }

    @Test
    void signInBranches() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // An email with no local account ends at the provider's error URL.
        new AuthResponse().handleResponse(callback("calls", code("stranger@example.com"), "AUTHENTICATION"), response);
        assertEquals("/error/calls", response.getRedirectedUrl());

        addUser("sso-user", "sso@example.com");
        MockHttpServletRequest signedIn = callback("calls", code("sso@example.com"), "AUTHENTICATION");
        // The cookie equals the SSO id recorded by signIn, so the callback for the signed-in user
        // redirects to "/".
        signedIn.setCookies(new Cookie("JSESSIONIDSSO", signIn(signedIn, "sso-user")));
        response = new MockHttpServletResponse();
        new AuthResponse().handleResponse(signedIn, response);
        assertEquals("/", response.getRedirectedUrl());

        MockHttpServletRequest forged = callback("calls", code("sso@example.com"), "AUTHENTICATION");
        signIn(forged, "sso-user");
        // A cookie naming another SSO id gives code 1 and the error URL.
        forged.setCookies(new Cookie("JSESSIONIDSSO", "someone-elses"));
        MockHttpServletResponse refused = new MockHttpServletResponse();
        assertEquals(1, errorCode(() -> new AuthResponse().handleResponse(forged, refused)));
        assertEquals("/error/calls", refused.getRedirectedUrl());

        MockHttpServletRequest stale = callback("calls", code("sso@example.com"), "AUTHENTICATION");
        // No credential in the session and an unknown SSO id also give code 1.
        stale.setCookies(new Cookie("JSESSIONIDSSO", "stale"));
        CustomJAASRealm.setRequestInThreadLocal(stale);
        MockHttpServletResponse staleResponse = new MockHttpServletResponse();
        assertEquals(1, errorCode(() -> new AuthResponse().handleResponse(stale, staleResponse)));
        assertEquals("/error/calls", staleResponse.getRedirectedUrl());
    }

    @Test
    void refusals() throws Exception {
        addProvider("disabled", "http://d");
        OAuthUtil.disableProvider("disabled");
        // A disabled provider gives 5, an unknown feature 2 and an empty code 6.
        assertEquals(5, errorCode(() -> new AuthResponse().handleResponse(callback("disabled", "c", "AUTHENTICATION"), new MockHttpServletResponse())));
        assertEquals(2, errorCode(() -> new AuthResponse().handleResponse(callback("calls", "c", "NO_SUCH_FEATURE"), new MockHttpServletResponse())));
        assertEquals(6, errorCode(() -> new AuthResponse().handleResponse(callback("calls", "", "AUTHENTICATION"), new MockHttpServletResponse())));
        MockHttpServletRequest forgedState = callback("calls", "c", "AUTHENTICATION");
        // The parameter's state no longer equals the session's "random-state", giving code 2.
        forgedState.setParameter("state", Constants.AUTHENTICATION_STATE);
        assertEquals(2, errorCode(() -> new AuthResponse().handleResponse(forgedState, new MockHttpServletResponse())));
        // A code the provider never issued and an unreachable token URL both give 3.
        assertEquals(3, errorCode(() -> new OAuthImpl(pid).getToken("not-a-code", feature)));
        assertEquals(3, errorCode(() -> new OAuthImpl(addProvider("unreachable", "http://localhost:1")).getToken("c", feature)));
        addProvider("norefresh", "http://n");
        assertEquals(16, errorCode(() -> new OAuthImpl(OAuthUtil.getProviderID("norefresh")).getNewToken(1, null)));
        // The thread local holds a request with no credential in its session, and logout gives
        // code 24.
        CustomJAASRealm.setRequestInThreadLocal(new MockHttpServletRequest());
        assertEquals(24, errorCode(() -> new AuthResponse().logout(feature, OAuthUtil.getSettingsFromCache(pid), new MockHttpServletRequest())));
    }
}
