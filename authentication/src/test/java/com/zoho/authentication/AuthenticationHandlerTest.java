/*
 * Drives AuthenticationHandler.service with Spring mock requests and responses on one shared
 * servlet context, after seeding accounts and rows through AuthDBUtil and DataAccess. The helpers
 * build on one another: post fills parameters, secondStep adds a matching temp token in cookie and
 * session plus a successful first-step status, and twoFactorStep adds a principal and a PAM
 * credential on top. serve replaces the response field before each call, so assertSignedIn and
 * assertFailed always inspect the latest response. Every test creates its users under names no
 * other test uses.
 */
package com.zoho.authentication;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthTokenUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.sun.security.auth.UserPrincipal;
import com.zoho.authentication.oauth.Constants;
import com.zoho.authentication.oauth.OAuthDBUtil;
import com.zoho.authentication.oauth.OAuthResponseServlet;
import com.zoho.authentication.oauth.OAuthSettings;
import com.zoho.authentication.oauth.OAuthUtil;
import com.zoho.authentication.session.internal.UserSessionStore;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import provider.OAuthProvider;

/**
 * The form's sign-ins, the second steps, smart and auth-key sign-in and the concurrent-login limit
 * through AuthenticationHandler.service, with the stand-ins and H2 underneath.
 */
class AuthenticationHandlerTest {

    /**
     * Every request built here uses this context; its error.page value is the forward target that
     * assertFailed and the refusal tests expect.
     */
    static final MockServletContext CONTEXT = new MockServletContext();
    static {
        CONTEXT.addInitParameter("error.page", "/login/loginerror.jsp");
        CONTEXT.addInitParameter("PARAMETER-ENCODING", "UTF-8");
    }

    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets its
     * own handler; response is reassigned by serve before every call.
     */
    final AuthenticationHandler handler = new AuthenticationHandler();
    MockHttpServletResponse response = new MockHttpServletResponse();

    /**
     * Runs after every test so that the password-encryption and concurrent-limit properties set by
     * single tests do not reach other tests in the same JVM.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("encrypt.user.password");
        System.clearProperty("login.password.key");
        System.clearProperty("concurrent.login.limit");
    }

    /**
     * The password is "pw-" plus the name, e.g. addUser("ann") gives "pw-ann", which the sign-in
     * tests then post; the new id is returned so related rows can be seeded.
     */
    static long addUser(String name) throws Exception {
        AuthDBUtil.addAccountDO(name, "pw-" + name, null);
        return AuthUtil.getUserId(name);
    }

    /**
     * Takes alternating column names and values, e.g. add("AaaRememberMeToken", "TOKEN",
     * "remembered", "USER_ID", 7) sets two columns on one row; an odd number of arguments reads
     * past the end and throws ArrayIndexOutOfBoundsException.
     */
    static void add(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        WritableDataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /**
     * Parameters come as name/value pairs like add; with none it is a bare POST to
     * /j_security_check, which authKeySignIn uses.
     */
    static MockHttpServletRequest post(String... parameters) {
        MockHttpServletRequest request = new MockHttpServletRequest(CONTEXT, "POST", "/j_security_check");
        for (int i = 0; i < parameters.length; i += 2) {
            request.setParameter(parameters[i], parameters[i + 1]);
        }
        return request;
    }

    /** A request after the host's first step: a temp token in a cookie and in the session. */
    static MockHttpServletRequest secondStep(Map<String, Object> session, String... parameters) {
        MockHttpServletRequest request = post(parameters);
        // One fresh token goes into both the cookie and the session attribute, so the two values
        // are equal.
        String token = AuthTokenUtil.generateCookieToken();
        request.setCookies(new Cookie(AuthTokenUtil.TEMP_TOKEN, token));
        request.getSession().setAttribute(AuthTokenUtil.TEMP_TOKEN, token);
        request.getSession().setAttribute("login_status", "success");
        // The caller's attributes are copied last, so they can replace the defaults set above.
        session.forEach(request.getSession()::setAttribute);
        return request;
    }

    /** The host's first step of a two-factor user: its principal and credential kept for the second step. */
    static MockHttpServletRequest twoFactorStep(String user, String code) throws Exception {
        // The user name and a principal sit in the session and the code travels as the
        // 2factor_password parameter.
        MockHttpServletRequest request = secondStep(Map.of("username", user, "2FactorPrincipal", new UserPrincipal(user)), "2factor_password", code);
        // Takes the first public credential of a PAM subject built for the user with "System";
        // wrongTwoFactorCodeRaisesTheBadLoginCount also tries a session lacking it.
        request.getSession().setAttribute(AuthUtil.CREDENTIAL, PAM.subject(user, null, "System").getPublicCredentials().iterator().next());
        return request;
    }

    /**
     * Returns the same request so its session and attributes can be examined after the handler
     * ran.
     */
    MockHttpServletRequest serve(MockHttpServletRequest request) throws Exception {
        response = new MockHttpServletResponse();
        handler.service(request, response);
        return request;
    }

    /** Asserts a completed sign-in of the user, whose SSO id is tied to its account session; returns the session. */
    HttpSession assertSignedIn(MockHttpServletRequest request, String user, String redirect) throws Exception {
        assertEquals(redirect, response.getRedirectedUrl());
        Cookie sso = response.getCookie("JSESSIONIDSSO");
        assertNotNull(sso);
        HttpSession session = request.getSession();
        assertEquals(user, ((Principal) session.getAttribute("principal")).getName());
        // Looks up USER_ID in AaaAccHttpSession by SSO_ID equal to the cookie value, so the SSO
        // cookie must have been recorded against the user's account.
        assertEquals(AuthUtil.getUserId(user), AuthDBUtil.getObject("AaaAccHttpSession", "USER_ID", "SSO_ID", sso.getValue()));
        return session;
    }

    /**
     * Expects the forward to the context's error page, the handler's message as a request
     * attribute and "failed" as the session's login_status.
     */
    void assertFailed(MockHttpServletRequest request, String message) {
        assertEquals("/login/loginerror.jsp", response.getForwardedUrl());
        assertEquals(message, request.getAttribute("login_status"));
        assertEquals("failed", request.getSession().getAttribute("login_status"));
    }

    /**
     * The key is the SHA-256 digest of the passphrase (32 bytes, so AES-256), GCM with a 128-bit
     * tag; the result is 12 IV-sized bytes followed by ciphertext and tag, in Base64. For "pw-enc"
     * (6 bytes) the cipher gives 6 + 16 = 22 bytes, the message is 34 bytes and the Base64 text 48
     * characters.
     */
    static String encrypt(String key, String password) throws Exception {
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        byte[] message = new byte[12 + encrypted.length];
        // The ciphertext starts at offset 12, after the slot the IV occupies.
        System.arraycopy(encrypted, 0, message, 12, encrypted.length);
        return Base64.getEncoder().encodeToString(message);
    }

    /**
     * The saved RequestedUrl decides the redirect; after the SSO id is ended through
     * UserSessionStore the session must be invalid, and a new sign-in with no saved URL goes to
     * "/".
     */
    @Test
    void passwordSignIn() throws Exception {
        addUser("ann");
        MockHttpServletRequest request = post("j_username", "ann", "j_password", "pw-ann");
        request.getSession().setAttribute("RequestedUrl", "/reports");
        HttpSession session = assertSignedIn(serve(request), "ann", "/reports");
        assertEquals("ann", session.getAttribute("username"));
        // The SSO cookie value is the key under which the sign-in's sessions were grouped, so this
        // ends the session returned above.
        UserSessionStore.getInstance().invalidate(response.getCookie("JSESSIONIDSSO").getValue());
        assertTrue(((MockHttpSession) session).isInvalid());
        serve(post("j_username", "ann", "j_password", "pw-ann"));
        assertEquals("/", response.getRedirectedUrl());
    }

    /**
     * The posted password is wrong, so the sign-in can only come from the remember-me cookie whose
     * value matches the TOKEN row seeded for rita.
     */
    @Test
    void rememberMeSignsInTheTokensUser() throws Exception {
        long userId = addUser("rita");
        add("AaaRememberMeToken", "TOKEN", "remembered", "USER_ID", userId);
        MockHttpServletRequest request = post("j_username", "rita", "j_password", "not-her-password");
        request.setCookies(new Cookie(AuthUtil.REMEMBER_ME_COOKIE, "remembered"));
        assertSignedIn(serve(request), "rita", "/");
    }

    @Test
    void encryptedPasswordIsDecryptedFirst() throws Exception {
        addUser("enc");
        System.setProperty("encrypt.user.password", "true");
        System.setProperty("login.password.key", "page-key");
        // With the property on, j_password must be the Base64 AES-GCM text made under the same
        // passphrase as login.password.key.
        assertSignedIn(serve(post("j_username", "enc", "j_password", encrypt("page-key", "pw-enc"))), "enc", "/");

        // Another passphrase gives another key, so GCM's tag check fails; the test expects status
        // 500 and no SSO cookie.
        serve(post("j_username", "enc", "j_password", encrypt("other-key", "pw-enc")));
        assertEquals(500, response.getStatus());
        assertNull(response.getCookie("JSESSIONIDSSO"));
    }

    /**
     * A session holding oauth="true" and USERNAME completes the second step without any password
     * parameter.
     */
    @Test
    void secondStepOAuthHandOff() throws Exception {
        addUser("olga");
        assertSignedIn(serve(secondStep(Map.of("oauth", "true", "USERNAME", "olga"))), "olga", "/");
    }

    /**
     * Walks the second-step kinds: a two-factor code equal to the CODE row, a smart-card user
     * name, SAML with a right and a wrong code, and a plain j_username in the session.
     */
    @Test
    void secondStepBranches() throws Exception {
        long tina = addUser("tina");
        add("AaaUserTwoFactorDetails", "USER_ID", tina, "ENABLED", true, "CODE", "424242");
        assertSignedIn(serve(twoFactorStep("tina", "424242")), "tina", "/");

        addUser("sam");
        assertSignedIn(serve(secondStep(Map.of("smartcard", "true", "SmartCardUserName", "sam"))), "sam", "/");

        // The SAML branch uses tina's two-factor row, so "424242" signs in while "000000" is
        // forwarded to the error page.
        assertSignedIn(serve(secondStep(Map.of("saml", "true", "j_username", "tina"), "2factor_password", "424242")), "tina", "/");
        serve(secondStep(Map.of("saml", "true", "j_username", "tina"), "2factor_password", "000000"));
        assertEquals("/login/loginerror.jsp", response.getForwardedUrl());

        addUser("paul");
        assertSignedIn(serve(secondStep(Map.of("j_username", "paul"))), "paul", "/");
    }

    /**
     * Registers a provider and AUTHENTICATION feature, gets a code from the local provider's
     * authorize redirect, lets OAuthResponseServlet exchange it and store oscar's token, then
     * completes the sign-in with a later /j_security_check on the same session.
     */
    @Test
    void oauthSignIn() throws Exception {
        OAuthProvider provider = new OAuthProvider(0, "handler-client", "handler-secret");
        String base = "http://localhost:" + provider.start();
        try {
            OAuthDBUtil.addProvider(new OAuthSettings.OAuthSettingsBuilder("handler", base + "/authorize", base + "/token", "handler-client")
                    .errorURL("/login/loginerror.jsp").isEnabled(true).build());
            OAuthUtil.addFeature("handler", Constants.AUTHENTICATION_STATE, null, base + "/userinfo", "handler-secret", "email", "email", null, "http://localhost/OAuthResponseServlet");
            OAuthDBUtil.addUserEmail(addUser("oscar"), "oscar@example.com");

            MockHttpServletRequest page = secondStep(Map.of(Constants.PROVIDER_NAME, "handler", "featureName", Constants.AUTHENTICATION_STATE, Constants.FEATURE_STATE, "random-state"));
            HttpURLConnection authorize = (HttpURLConnection) URI.create(base + "/authorize?client_id=handler-client&state=random-state"
                    + "&redirect_uri=http://localhost/OAuthResponseServlet&login_hint=oscar@example.com").toURL().openConnection();
            authorize.setInstanceFollowRedirects(false);
            MockHttpServletRequest callback = new MockHttpServletRequest(CONTEXT, "GET", "/OAuthResponseServlet");
            // Keeps the word characters after code=, e.g. a Location ending
            // "?code=abc123&state=random-state" yields "abc123".
            callback.setParameter("code", authorize.getHeaderField("Location").replaceAll(".*code=(\\w+).*", "$1"));
            callback.setParameter("state", "random-state");
            // The callback and the final request share page's session, which holds the provider,
            // the feature and the state that the callback's state parameter equals.
            callback.setSession(page.getSession());
            new OAuthResponseServlet().service(callback, response);
            assertEquals(Constants.REDIRECTURL_AUTHENTICATION, response.getRedirectedUrl());
            assertTrue(OAuthDBUtil.checkUserToken(AuthUtil.getUserId("oscar"), OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, "handler")));

            MockHttpServletRequest signIn = new MockHttpServletRequest(CONTEXT, "GET", "/j_security_check");
            signIn.setSession(page.getSession());
            signIn.setCookies(page.getCookies());
            assertSignedIn(serve(signIn), "oscar", "/");
        } finally {
            // Stopping in finally frees the provider's port even when an assertion fails.
            provider.stop();
        }
    }

    @Test
    void smartSignIn() throws Exception {
        addUser("quinn");
        MockHttpServletRequest request = post("smartSignIn", "true");
        request.getSession().setAttribute("QRCODE_LOGIN_USERNAME", "quinn");
        // The user comes from the QRCODE_LOGIN_USERNAME session attribute and the expected
        // redirect is /PassTrixMain.cc.
        assertSignedIn(serve(request), "quinn", "/PassTrixMain.cc");
    }

    @Test
    void authKeySignIn() throws Exception {
        addUser("kim");
        // No parameters at all: the flag and user name for this path come from the session.
        MockHttpServletRequest request = post();
        request.getSession().setAttribute("IS_AUTH_KEY_LOGIN", "true");
        request.getSession().setAttribute("AUTH_KEY_LOGIN_USERNAME", "kim");
        assertSignedIn(serve(request), "kim", "/login/AuthKeyLoginRedirect.jsp");
    }

    @Test
    void concurrentLimitForwardsToTheErrorPage() throws Exception {
        addUser("carl");
        // With a limit of 1 the first sign-in succeeds and the second is forwarded to the error
        // page with ERROR set, CONCURRENT_LOGIN_RESTRICTED in the session and no SSO cookie.
        System.setProperty("concurrent.login.limit", "1");
        assertSignedIn(serve(post("j_username", "carl", "j_password", "pw-carl")), "carl", "/");
        MockHttpServletRequest second = serve(post("j_username", "carl", "j_password", "pw-carl"));
        assertEquals("/login/loginerror.jsp", response.getForwardedUrl());
        assertNotNull(second.getAttribute("ERROR"));
        assertEquals("true", second.getSession().getAttribute("CONCURRENT_LOGIN_RESTRICTED"));
        assertNull(response.getCookie("JSESSIONIDSSO"));
    }

    @Test
    void passwordStepRefusals() throws Exception {
        // Empty name, empty password, wrong password and unknown user each fail; the last two
        // share one message.
        assertFailed(serve(post("j_username", "", "j_password", "x")), "Login name cannot be null");
        assertFailed(serve(post("j_username", "ann", "j_password", "")), "password cannot be null");
        addUser("wes");
        assertFailed(serve(post("j_username", "wes", "j_password", "wrong")), "Invalid loginName or password");
        assertFailed(serve(post("j_username", "nobody", "j_password", "x")), "Invalid loginName or password");

        // A user with two-factor enabled who gives only the right password is forwarded to the
        // error page and gets no SSO cookie from this step.
        long tfa = addUser("tfa");
        add("AaaUserTwoFactorDetails", "USER_ID", tfa, "ENABLED", true, "CODE", "1");
        serve(post("j_username", "tfa", "j_password", "pw-tfa"));
        assertEquals("/login/loginerror.jsp", response.getForwardedUrl());
        assertNull(response.getCookie("JSESSIONIDSSO"));
    }

    @Test
    void wrongTwoFactorCodeRaisesTheBadLoginCount() throws Exception {
        long vic = addUser("vic");
        add("AaaUserTwoFactorDetails", "USER_ID", vic, "ENABLED", true, "CODE", "123456");
        // One wrong code raises BADLOGINCOUNT to 1; a wrong code in a session without the stored
        // credential raises it to 2, and the right code in such a session still redirects to "/".
        serve(twoFactorStep("vic", "654321"));
        assertEquals("/login/loginerror.jsp", response.getForwardedUrl());
        assertNull(response.getCookie("JSESSIONIDSSO"));
        assertEquals(1, AuthDBUtil.getObject("AaaAccount", "BADLOGINCOUNT", "USER_ID", vic));

        Map<String, Object> noCredential = Map.of("username", "vic", "2FactorPrincipal", new UserPrincipal("vic"));
        serve(secondStep(noCredential, "2factor_password", "654321"));
        assertEquals("/login/loginerror.jsp", response.getForwardedUrl());
        assertEquals(2, AuthDBUtil.getObject("AaaAccount", "BADLOGINCOUNT", "USER_ID", vic));
        serve(secondStep(noCredential, "2factor_password", "123456"));
        assertEquals("/", response.getRedirectedUrl());
    }

    @Test
    void smartSignInWithoutAUser() throws Exception {
        // Without QRCODE_LOGIN_USERNAME the session's QRAUTH becomes "failed" and no redirect is
        // sent.
        MockHttpServletRequest request = serve(post("smartSignIn", "true"));
        assertEquals("failed", request.getSession().getAttribute("QRAUTH"));
        assertNull(response.getRedirectedUrl());
    }
}
