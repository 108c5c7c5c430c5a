/*
 * Processes a login request from start to finish. It disables caching, hands the request to the
 * realm's thread-local by reflection and can swap in a decrypted password. It then tries a QR
 * smart sign-in, an auth-key login and a concurrent-login check in that order, and each of these
 * may finish the response on its own. Otherwise a valid temp token routes the request to
 * validateAuthentication (second factor, smart card, SAML, OAuth or a session re-login) and its
 * absence routes it to a password login; postHandling then rotates the session id and, when the
 * session's "login_status" is "success", sets the single-sign-on cookie and redirects. The steps
 * hand state to each other through session attributes such as "login_status", "principal",
 * "j_username" and "2FactorPrincipal", and failures forward to the page named by the "error.page"
 * context parameter.
 */
package com.zoho.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.realm.CustomJAASRealm;
import com.adventnet.authentication.twofactor.TwoFactorAuth;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthTokenUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.authentication.session.internal.UserSessionStore;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.authenticator.Constants;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Servlet that handles the login of the user.
 */
public class AuthenticationHandler extends HttpServlet {

    public static final Logger LOGGER = Logger.getLogger(AuthenticationHandler.class.getName());

    /**
     * Looked up once when the class loads. It is null when the realm class or the method can't be
     * found, and then setRequestInThreadLocal does nothing. It is invoked with a null target, so
     * it must be a static method that takes one HttpServletRequest.
     */
    private static final Method SET_REQUEST_IN_THREAD_LOCAL_METHOD_REF = resolveSetRequestInThreadLocalMethod();

    private static final String HEADER_CACHE_CONTROL = "Cache-Control";
    private static final String HEADER_PRAGMA = "Pragma";
    private static final String HEADER_EXPIRES = "Expires";
	private static final  String HEADER_CACHE_CONTROL_VALUE  =  "no-cache, no-store";
	private static final String  HEADER_PRAGMA_VALUE  = "no-cache";

    /**
     * Applied only when the context's PARAMETER-ENCODING init parameter is exactly "UTF-8".
     */
    private static final String CONTENT_TYPE_HTML_UTF8        = "text/html; charset=utf-8; encoding=UTF-8";
    /**
     * Name of the context init parameter whose value is the path that setSessionOnFailure forwards
     * to.
     */
    private static final String ERROR_PAGE_PARAM              = "error.page";
    private static final String USERNAME_NULL_ERROR           = "UserName cannot be null";
    /**
     * Service name used for PAM logins that have no better service, and the service reported for
     * bad-login counting when no Credential is stored.
     */
    private static final String SERVICE_SYSTEM                = "System";
    /**
     * The three landing pages below are chosen by handleSmartSignIn from the product.name and
     * kmp.standalone system properties.
     */
    private static final String LANDING_PAGE_AMP              = "/AMPHome.html";
    private static final String LANDING_PAGE_APICLIENT        = "/apiclient/index.jsp";
    private static final String LANDING_PAGE_PASSTRIX         = "/PassTrixMain.cc";
    /**
     * Matched against the session's "PMP_AUTHRULE_NAME" value and also used as a request parameter
     * name, so either one can trigger smart sign-in.
     */
    private static final String AUTH_TYPE_SMART_SIGN_IN       = "smartSignIn";
    private static final String AUTH_TYPE_AUTH_KEY            = "AUTHKEY";
    private static final String LOGIN_ERROR_PAGE              = "/login/loginerror.jsp";
    /**
     * The configuration value is read through String.valueOf and Boolean.parseBoolean, so only a
     * case-insensitive "true" makes incoming passwords count as encrypted.
     */
    private static final String ENCRYPT_PASSWORD_CONFIG_KEY   = "encrypt.user.password";
    /**
     * The realm class and method are named as strings so the lookup happens by reflection at class
     * load.
     */
    private static final String CUSTOM_JAAS_REALM_CLASS       = "com.adventnet.authentication.realm.CustomJAASRealm";
    private static final String SET_REQUEST_IN_THREAD_LOCAL_METHOD = "setRequestInThreadLocal";

	/**
	 * Handles every HTTP method. After a step reports the request as handled, no later step runs,
	 * which keeps a second forward or redirect from being written to the same response.
	 */
	@Override
   	public void service(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
   		 Optional<String> cipherCookie = AuthTokenUtil.getTempToken(request);
   		 // The cache headers are set first, so they are present on every outcome, including a 500
   		 // error from password decryption.
   		 response.setHeader(HEADER_CACHE_CONTROL,HEADER_CACHE_CONTROL_VALUE);
   		 response.setHeader(HEADER_PRAGMA,HEADER_PRAGMA_VALUE);
   		 response.setDateHeader(HEADER_EXPIRES, 0L);
   		 String encoding = String.valueOf(StandardCharsets.UTF_8);
   		 // getSession() creates a session when none exists, so a session is present from here on.
   		 // The character encoding has to be set before any parameter is read, which is why this
   		 // comes before the password wrapper calls getParameter.
   		 if(encoding.equals(request.getSession().getServletContext().getInitParameter("PARAMETER-ENCODING"))) {
   			 request.setCharacterEncoding(encoding);
   			 response.setCharacterEncoding(encoding);
   			 response.setContentType(CONTENT_TYPE_HTML_UTF8);
   		 }
		// Runs before any PAM call, so the realm can pick up the current request from its
		// thread-local.
		setRequestInThreadLocal(request);
		HttpServletRequest effectiveRequest = wrapDecryptedPasswordIfNeeded(request, response);
		// A null request means wrapDecryptedPasswordIfNeeded has already sent a 500 error, so
		// nothing more may be written.
		if (effectiveRequest == null) {
			return;
		}
		try {
			// Each handler returns true once it has dealt with the request. Some of them only set
			// "login_status" to "failed" and write no response.
			if (handleSmartSignIn(effectiveRequest, response)) {
				return;
			}
			if (handleAuthKeyLogin(effectiveRequest, response)) {
				return;
			}
			// Returns true only after it has forwarded to the login error page because the
			// concurrent-login check refused the user.
			if (enforceConcurrentLogin(effectiveRequest, response)) {
				return;
			}
   			// The token is read again from the effective request. A present token that
   			// AuthTokenUtil accepts selects validateAuthentication, which logs in from state
   			// already in the session. Without such a token the request is handled as a
   			// username/password attempt.
   			cipherCookie = AuthTokenUtil.getTempToken(effectiveRequest);
   			if (cipherCookie.isPresent() && AuthTokenUtil.isValidToken(cipherCookie.get(), effectiveRequest)) {
			    validateAuthentication(effectiveRequest, response);
   			}
   			else {
   				login(effectiveRequest,response);
   			}
   			// Runs after either branch, even one that has already forwarded to the error page. It
   			// acts only on the session's "login_status".
   			postHandling(effectiveRequest, response);
   		}
		catch(DataAccessException e) {
   			// A DataAccessException is logged through its cause and ends on the error page without
   			// rethrowing. Any other exception also reaches the error page and then propagates
   			// wrapped in a RuntimeException.
   			LOGGER.log(Level.SEVERE,"Exception while Authenticating the user : ",e.getCause());
			setSessionOnFailure(effectiveRequest, response);
		}
		catch (Exception e) {
   			setSessionOnFailure(effectiveRequest,response);
   			throw new RuntimeException(e);
   		}
   	}
	

	/**
	 * Looks up the error page from the "error.page" init parameter, drops the temp token, marks
	 * the session as failed and forwards. The response must not be committed yet, since the
	 * servlet API rejects a forward on a committed response.
	 */
	private void setSessionOnFailure(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		RequestDispatcher dispatcher = request.getRequestDispatcher(request.getSession().getServletContext().getInitParameter(ERROR_PAGE_PARAM));
		AuthTokenUtil.removeTempToken(request,response);
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.setAttribute("ERROR_MESSAGE", "Authentication failed");
			session.setAttribute("login_status", "failed");
		}
		dispatcher.forward(request,response);
	}

	/**
	 * Removes every attribute that drives the second-factor step. That includes the cached
	 * "userId", which resolveUserId reads before anything else, so the next attempt looks the user
	 * up again.
	 */
	private void clearTwoFactorSessionState(HttpSession session) {
		session.removeAttribute("2FactorPrincipal");
		session.removeAttribute("userId");
		session.removeAttribute("skipTwoFactor");
		session.removeAttribute("tfaServletPath");
		session.removeAttribute("OTPResendTime");
		session.removeAttribute("WaitTimeToResendOTP");
	}

	/**
	 * Finishes a login from session state. A pending "2FactorPrincipal" is checked first, and then
	 * exactly one of smart card, SAML, OAuth or a plain re-login from the session's "j_username"
	 * is tried; every branch after the first needs principalCreated to still be false. Returns
	 * whether a principal was stored, and service ignores this value. A missing session username
	 * or a null principal in the last branch throws, and service then goes to the error page.
	 */
	private boolean validateAuthentication(HttpServletRequest request, HttpServletResponse response) throws Exception {
			String username = request.getParameter("j_username");
			Principal principal = null;
			boolean principalCreated = false;
			HttpSession session = request.getSession();
			if (principal == null && session.getAttribute("2FactorPrincipal") != null) {
				Principal twoFactorPrincipal = (Principal) session.getAttribute("2FactorPrincipal");
				Credential credential = (Credential) session.getAttribute("com.adventnet.authentication.Credential");
				// The session username replaces the request parameter for the second factor and
				// for bad-login counting. If it is absent, the IOException reaches service's
				// general handler.
				username = (String)session.getAttribute("username");
				if (username == null) {
					throw new IOException(USERNAME_NULL_ERROR);
				}
				// The value is compared through toString, so both the Boolean.TRUE that
				// completeLegacyLogin stores and the string "true" skip the second-factor check.
				if ( (session.getAttribute("skipTwoFactor") != null) && ("true".equals(session.getAttribute("skipTwoFactor").toString()))) {
					LOGGER.log(Level.SEVERE,"skiptwofactor","");
				}
				else if (!validateTwoFactorAuth(username, request, response)) {
					// The bad-login count is keyed on the session username, the service name of the
					// Credential stored by login (System when there is none) and the lowercase
					// "domainname" attribute.
					AuthUtil.updateBadLoginCount((String) session.getAttribute("username"), credential != null ? credential.getServiceName() : SERVICE_SYSTEM, (String) session.getAttribute("domainname"), request, null);
					// The second-factor state is cleared before the failure forward, so a retry
					// starts over instead of reusing the pending principal.
					clearTwoFactorSessionState(session);
					session.setAttribute("login_status", "failed");
					setSessionOnFailure(request, response);
					return false;
				}
				// Clearing the bad-login count is best effort. It needs the Credential's account, and
				// a data-access failure here does not undo the login.
				try {
					if (credential != null) {
						AuthUtil.removeBadLoginStatus(credential.getAccountId());
					}
				}
				catch(DataAccessException e) {
					LOGGER.log(Level.WARNING,"Exception occurred while removing bad login count",e);
				}
				// The pending principal becomes the logged-in one. With principalCreated now true,
				// every branch below is skipped.
				session.setAttribute("principal", twoFactorPrincipal);
				principalCreated = true;
			}if (!principalCreated && (("true".equals(request.getParameter("smartcard"))) || ("true" .equals(session.getAttribute("smartcard"))))) {
				try {
					String smartcardusername = ((String) session.getAttribute("SmartCardUserName"));
					if (smartcardusername != null) {
						// validateCredentials only writes log entries, so a mismatch between
						// request and session names does not stop the login; the session's
						// smart-card name is what PAM receives.
						validateCredentials(username, null, smartcardusername, null);
						// The three-argument PAM.login takes no password and returns a Principal.
						// Any failure is caught below, principalCreated stays false and the method
						// returns false without forwarding.
						principal = PAM.login(smartcardusername, SERVICE_SYSTEM, request);
						session.setAttribute("principal", principal);
						principalCreated = true;
					}
				}
				catch (Exception e) {
						session.setAttribute("SMARTCARDFAILED", "true");
						session.setAttribute("SMARTCARDLOGIN", "failed");
						LOGGER.log(Level.SEVERE,"Authentication failed : {0}",e);
					}
			}
			 else if (!principalCreated && ("true".equals(session.getAttribute("saml")))) {
					try {
						String userInSession = (String) session.getAttribute("j_username");
						String domainInSession = (String) session.getAttribute("domainName");
						boolean twoFactorEnforced;
						try {
							// The domain hint here is the session's "domainName" (capital N). If
							// no user id is found, or the lookup throws, the second factor counts
							// as required.
							Long samlUserId = resolveUserId(userInSession, session, domainInSession);
							twoFactorEnforced = (samlUserId == null) || AuthUtil.isTwofactorLoginEnabled(samlUserId);
						}
						catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception while checking two factor enforcement for SAML user : ", e);
							twoFactorEnforced = true;
						}
						// When the second factor is enforced, validateTwoFactorAuth looks the user
						// up again, this time with the session's lowercase "domainname" as its
						// hint.
						if (!twoFactorEnforced || validateTwoFactorAuth(userInSession, request, response)) {
							validateCredentials(username, request.getParameter(PAM.DOMAINNAME), userInSession, domainInSession);
							if (domainInSession != null) {
								// The domain goes on the request before PAM.login, which is given
								// this same request.
								request.setAttribute("domainName", domainInSession);
							}
							principal = PAM.login(userInSession, SERVICE_SYSTEM, request);
							session.setAttribute("principal", principal);
							principalCreated = true;
						}
						else {
							clearTwoFactorSessionState(session);
							session.setAttribute("login_status", "failed");
							setSessionOnFailure(request, response);
							return false;
						}
					} 
					catch (Exception exp) {
						// Any failure in the SAML branch, PAM included, marks SAMLAUTH "false" on
						// both the request and the session. Nothing is forwarded here, and
						// postHandling decides what happens from "login_status".
						request.setAttribute("SAMLAUTH", "false");
						session.setAttribute("SAMLAUTH", "false");
						LOGGER.log(Level.SEVERE,"Authentication failed :",exp);
					}
				}
			else if (!principalCreated && (("true".equals(session.getAttribute("oauth"))))) {
				try {
					LOGGER.log(Level.INFO, "OAuth Authentication is used");
					// The OAuth branch takes its user from the session's "USERNAME" attribute and
					// runs no second-factor check.
					String userName = ((String) session.getAttribute("USERNAME"));
					principal = PAM.login(userName, SERVICE_SYSTEM, request);
					session.setAttribute("principal", principal);
					principalCreated = true;
				}
				catch (Exception exp) {
					request.setAttribute("oauth", "false");
					session.setAttribute("oauth", "false");
					LOGGER.log(Level.SEVERE,"Authentication failed :",exp);
				}
			}
			else if (!principalCreated) {
				// The last resort logs in again with the "j_username" and domain that login and
				// authenticate stored in the session.
				String loginName = (String)session.getAttribute("j_username");
				String domain = (String)session.getAttribute(PAM.DOMAINNAME);
				request.setAttribute(PAM.DOMAINNAME, domain);
				principal = PAM.login(loginName, SERVICE_SYSTEM, request);
				// The flag is set before the null check, but the throw means true is returned only
				// when a principal exists.
				principalCreated  = true;
			    if(principal == null) {
				    throw new Exception("Principal construction failed!!");
			    }
			    session.setAttribute("principal", principal);
			}
		return principalCreated;

	}

	 /**
	  * Writes a SEVERE log when a non-empty request user or domain differs from the session's
	  * value. An empty or null request value skips that comparison. For example, ("u1", null,
	  * "u2", null) logs only the username mismatch. It never throws and returns nothing.
	  */
	 public void validateCredentials(String userInRequest, String domainInRequest, String userInSession, String domainInSession) {
    	if (StringUtils.isNotEmpty(userInRequest) && !Objects.equals(userInRequest, userInSession)) {
    		LOGGER.log(Level.SEVERE,"UserName differs in SESSION and REQUEST");
    	}
    	if (StringUtils.isNotEmpty(domainInRequest) && !Objects.equals(domainInRequest, domainInSession)) {
    		LOGGER.log(Level.SEVERE,"domainName differs in SESSION and REQUEST");
    	}
    }

	/**
	 * Handles a username/password attempt. authenticate yields a Subject, its Credential is stored
	 * and CustomJAASRealm builds the Principal, and the session then gets the principal, username
	 * and domain. The login is marked "success" only when the user id resolves and second-factor
	 * login is disabled for it. Otherwise, or when any step returns null, the second-factor state
	 * is cleared and the request forwards to the error page.
	 */
	private void login(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String username = request.getParameter("j_username");
		String password = request.getParameter("j_password");
		Subject subject = authenticate(username, password, request);
		HttpSession session = request.getSession();
		if (!Objects.isNull(subject)) {
			Credential credential = getCredential(subject);
			LOGGER.log(Level.FINEST,"Credential obtained after authenticating : {0}",credential);
			if (credential != null) {
				LOGGER.log(Level.FINEST,"credential obj set as attribute to request");
				// Stored under the key that postHandling and validateAuthentication read back.
				session.setAttribute("com.adventnet.authentication.Credential",credential);
			}
			CustomJAASRealm realm = new CustomJAASRealm();
			Principal principal = realm.createPrincipal(username, subject);
			// The login name is logged as a mask, not the real name.
			LOGGER.log(Level.INFO,"principal object constructed for loginName : {0} is : {1}",new Object[] { "*****", principal });
			if (principal == null) {
				LOGGER.log(Level.INFO,"authentication failed for user (principal is null) : {0}",username);
				setSessionOnFailure(request, response);
				return;
			}
			LOGGER.log(Level.INFO,"successfully authenticated user : ***** ");
			session.setAttribute("principal", principal);
			session.setAttribute("Authenticator", "FORM");
			session.setAttribute("j_username", username);
			session.setAttribute(PAM.DOMAINNAME, request.getParameter(PAM.DOMAINNAME));
			boolean twoFactorRequired;
			try {
				// The domain hint comes from the request parameter. A "userId" already cached in
				// the session takes priority over it.
				Long userId = resolveUserId(username, session, request.getParameter(PAM.DOMAINNAME));
				twoFactorRequired = (userId == null) || AuthUtil.isTwofactorLoginEnabled(userId);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while checking two factor enforcement for user : ",e);
				twoFactorRequired = true;
			}
			if (twoFactorRequired) {
				clearTwoFactorSessionState(session);
				session.setAttribute("login_status", "failed");
				setSessionOnFailure(request, response);
				return;
			}
			// The principal is copied to "2FactorPrincipal", and "success" lets postHandling set
			// the SSO cookie and redirect.
			session.setAttribute("2FactorPrincipal", session.getAttribute("principal"));
			session.setAttribute("login_status", "success");
		}
		else {
			setSessionOnFailure(request,response);
		}
	}
	/**
	 * Returns the authenticated Subject, or null with the reason in the request attribute
	 * "login_status". The service name comes from the context path's mapping in AuthDBUtil, with
	 * "System" when no mapping or no path exists; a context "/app" with no mapping, for example,
	 * uses "System". A remember-me token that the service accepts replaces the password check.
	 */
	private Subject authenticate(String loginName, String password, HttpServletRequest request) {
		long startTime = System.currentTimeMillis();
		LOGGER.log(Level.FINEST,"httpServletReq obtained from threadLocal is : {0}",request);
		// The login name is checked before the password, so when both are missing only the login
		// name is reported.
		if (loginName != null && !loginName.equals("")) {
			if (password != null && !password.equals("")) {
				Subject subject = null;
				try {
					String serviceName = null;
					String contextPath = request.getContextPath();
					if (contextPath != null) {
						serviceName = AuthDBUtil.getServiceNameForContext(contextPath);
						LOGGER.log(Level.FINEST,"service name obtained for contextPath : {0} is {1}",new String[] { contextPath, serviceName });
						if (serviceName == null) {
							LOGGER.log(Level.WARNING,"service name obtained for context is null, using System as service name");
							serviceName = SERVICE_SYSTEM;
						}
					} else {
						LOGGER.log(Level.FINEST,"contextpath obtained from request is null. using default service System");
						serviceName = SERVICE_SYSTEM;
					}
					// A non-null map means the remember-me service accepted a token on this
					// request, and the password is not used.
					Map<String,Object> userMap = AuthUtil.getRememberMeService().hasValidAuthToken(request);
					if(userMap == null){
						try {
							// The four-argument PAM.login returns a Subject. The expired and
							// failed-login catches come before LoginException because Java
							// requires a subclass to be caught before its superclass; each one
							// records its message.
							subject = PAM.login(loginName, password, serviceName, request);
							if( subject == null ) {
								LOGGER.log(Level.INFO,"login failed for user : ****");
								request.setAttribute("login_status", "Authentication failed");
								return null;
							}
						} catch( AccountExpiredException aee ) {
							LOGGER.log(Level.FINEST,"AccountExpired for user : **** with msg : {0}",new Object[] { aee.getMessage() } );
							request.setAttribute("login_status",aee.getMessage());
							return null;
						} catch( CredentialExpiredException cee ) {
							LOGGER.log(Level.FINEST,"CredentialExpired for user : **** with msg : {0}",new Object[] { cee.getMessage() } );
							request.setAttribute("login_status", cee.getMessage());
							return null;
						} catch( FailedLoginException fle ) {
							LOGGER.log(Level.FINEST,"FailedLogin for user : **** with msg : {0}",new Object[] { fle.getMessage() } );
							request.setAttribute("login_status", fle.getMessage());
							return null;
						} catch( LoginException le ){
							LOGGER.log(Level.FINEST,"LoginException occured for user : **** with msg : {0}",new Object[] { le.getMessage() });
							request.setAttribute("login_status", le.getMessage());
							return null;
						}catch ( Exception e ) {
								LOGGER.log(Level.SEVERE,"Unexpected error occured while login : ", e);
								request.setAttribute("login_status", e.getMessage());
								return null;
						}
					}else{
						// The user from the token replaces the submitted login name. The service
						// name is added to the map before constructSubject, which is passed a null
						// Subject.
						loginName = (String) userMap.get("loginName");
						String domainName = (String)userMap.get("domainName");
						userMap.put("serviceName", serviceName);
						subject = AuthUtil.getRememberMeService().constructSubject(subject, userMap , request);
						if(domainName != null) {
							request.getSession().setAttribute (PAM.DOMAINNAME , domainName);
						}
					}
					// The success log shows the user id and the elapsed milliseconds, not the
					// login name.
					LOGGER.log(Level.INFO,"successfully authenticated user : {0} in : {1}ms",new Object[] { AuthUtil.getUserId(loginName), (System.currentTimeMillis() - startTime) });
					String domainName = request.getParameter(PAM.DOMAINNAME);
				    	HttpSession session = request.getSession();
				    	session.setAttribute(PAM.DOMAINNAME,domainName);
				    	session.setAttribute("j_username",loginName);
					Object isRememberMeEnabled = session.getAttribute("isRememberMeEnabled");
					// Objects.equals with Boolean.TRUE matches only a Boolean true, not the string
					// "true". The flag is removed so the cookie update is requested once, and the
					// user id is stored for it.
					if(Objects.equals(isRememberMeEnabled,Boolean.TRUE)) {
						session.setAttribute("UpdateRemCookie", true);
						session.removeAttribute("isRememberMeEnabled");
						session.setAttribute("authenticatedUserId", AuthUtil.getUserId(loginName, domainName));
					}
					return subject;
				} 
				catch (Exception exp) {
					LOGGER.log(Level.SEVERE,"Exception occured while login : ",exp);
					request.setAttribute("login_status", exp.getMessage());
					return null;
				}
			}
			else{
				LOGGER.log(Level.INFO,"password cannot be null");
				request.setAttribute("login_status", "password cannot be null");
				return null;
			}
		}
		else{
			LOGGER.log(Level.INFO,"loginName cannot be null");
			request.setAttribute("login_status", "Login name cannot be null");
			return null;
		}
	}
	/**
	 * Reads the outcome the earlier steps left in "login_status". The session id is rotated on
	 * every outcome, so an id seen before authentication no longer names the session. Only
	 * "success" gets the SSO cookie, the store and database associations, and the redirect.
	 */
	private void  postHandling(HttpServletRequest request,HttpServletResponse response) throws IOException,DataAccessException,ServletException {
	// getSession(true) ensures changeSessionId has a session, since it would otherwise throw
	// IllegalStateException.
	HttpSession session = request.getSession(true);
    	String isAuthenticated = (String) session.getAttribute("login_status");
	request.changeSessionId();
	// The token is made before the outcome is known so that the failure handler can invalidate
	// whatever the store already holds under it.
	String ssoID = AuthTokenUtil.generateCookieToken();
	try {
		if (Objects.equals(isAuthenticated, "success")) {
			Cookie cookie = new Cookie(Constants.SINGLE_SIGN_ON_COOKIE, ssoID);
			// A max age of -1 keeps the cookie only until the browser closes. HttpOnly hides it
			// from scripts, and Secure follows the request's own scheme.
			cookie.setMaxAge(-1);
			cookie.setPath("/");
			cookie.setSecure(request.isSecure());
			cookie.setHttpOnly(true);
			response.addCookie(cookie);
			Credential credential = (Credential) session.getAttribute("com.adventnet.authentication.Credential");
			// The SSO associations need the Credential that login stored. Without it the cookie is
			// still set, but no account is linked to the token.
			if(credential != null) {
					UserSessionStore.getInstance().associateSession(ssoID, request.getSession());
					UserSessionStore.getInstance().associateUser(ssoID, credential.getAccountId());
					AuthDBUtil.associateSsoSession(ssoID,credential);
				}
				session.setAttribute("JSESSIONIDSSO",ssoID);
				// Copying "j_username" to "username" matters because enforceConcurrentLogin reads
				// "username" before anything else on later requests.
				session.setAttribute("username",session.getAttribute("j_username"));
				AuthTokenUtil.removeTempToken(request, response);
				String redirectionURL = (String) session.getAttribute("RequestedUrl");
				// The session's "RequestedUrl" is used when it is non-empty, then the context
				// path, then "/". For example, with no stored URL a context "/pm" redirects to
				// "/pm", while the root context "" redirects to "/".
				redirectionURL = StringUtils.isEmpty(redirectionURL) ? StringUtils.isEmpty(request.getContextPath()) ? "/" : request.getContextPath() : redirectionURL;
				response.sendRedirect(response.encodeURL(redirectionURL));
			}
		}
		catch (Exception e) {
			// Drops any store entries under the new token before forwarding to the error page.
			UserSessionStore.getInstance().invalidate(ssoID);
			setSessionOnFailure(request,response);
			LOGGER.log(Level.SEVERE,"Exception occurred while constructing principal :: ",e);
		}
	}
	  /**
	   * Returns the first Credential among the Subject's public credentials, or null when there is
	   * none. With several, the Set's iteration order decides which one is returned.
	   */
	  private Credential getCredential(Subject subject) {
	        Set<?> set = subject.getPublicCredentials(Credential.class);
	        Credential result = null;
	        if (set != null) {
	            Object[] objArr = set.toArray();
	            result = (Credential) (objArr.length > 0 ? objArr[0] : null);
	        }
	        return result;
	    }

	    /**
	     * Uses the session's lowercase "domainname" as the hint. That is the spelling
	     * completeLegacyLogin and handleSmartSignIn write.
	     */
	    private Long resolveUserId(String loginName, HttpSession session) throws Exception {
	    	String domainNameHint = session != null ? (String) session.getAttribute("domainname") : null;
	    	return resolveUserId(loginName, session, domainNameHint);
	    }

	    private Long resolveUserId(String loginName, HttpSession session, String domainNameHint) throws Exception {
	    	Long userId = (session != null && session.getAttribute("userId") != null) ? Long.valueOf(session.getAttribute("userId").toString()) : null;
	    	if (userId == null) {
	    		if (domainNameHint != null) {
	    			String customDomainName = domainNameHint;
	    			if ((session != null) && (session.getAttribute("isPMPCustomDomainHandle") != null)) {
	    				customDomainName = (String) session.getAttribute("PMPCustomDomainName");
	    				if (customDomainName == null) {
	    					customDomainName = domainNameHint;
	    				}
	    			}
	    			if ("domain.backslash.username".equals(System.getProperty("ADUserNameSyntax")) && !loginName.contains("\\") && !domainNameHint.contains("@")) {
	    				userId = AuthUtil.getUserId(domainNameHint + "\\" + loginName, customDomainName);
	    			}
	    			else {
	    				userId = AuthUtil.getUserId(loginName, customDomainName);
	    			}
	    		}
	    		else {
	    			// With no domain hint, the user is looked up by login name alone.
	    			userId = AuthUtil.getUserId(loginName);
	    		}
	    	}
	    	return userId;
	    }

	    /**
	     * Returns true without a second factor only when the "2factor.auth" system property is
	     * unset and second-factor login is disabled for the user. If that property is set, the
	     * user's own implementation always decides. Every lookup or instantiation failure returns
	     * false, which callers treat as a failed second factor.
	     */
	    private boolean validateTwoFactorAuth(String loginName, HttpServletRequest request, HttpServletResponse response) {
	    	HttpSession session = request.getSession(false);
	    	Long userId;
			try {
				userId = resolveUserId(loginName, session);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Authentication failed : ",e);
				return false;
			}
			try {
				if (System.getProperty("2factor.auth") == null && !AuthUtil.isTwofactorLoginEnabled(userId)) {
					return true;
				}
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,"No details for AaaUserTwoFactorDetails table for user {0}",loginName);
				return false;
			}
			try {
				TwoFactorAuth userAuthImpl = (TwoFactorAuth) AuthUtil.getTwoFactorImpl(userId);
				return userAuthImpl.validate(userId, request, response);
			}
			catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while instantiating Two Factor implementation class or No details for AaaUserTwoFactorDetails table for user {0}",loginName);
			}
			return false;
		}


	    /**
	     * Applies only to an existing session whose auth rule or request parameter selects smart
	     * sign-in. Past that check every path returns true, so service stops here. A failure only
	     * sets "QRAUTH" and "login_status" to "failed" and writes no response.
	     */
	    private boolean handleSmartSignIn(HttpServletRequest request, HttpServletResponse response) throws IOException {
	    	HttpSession session = request.getSession(false);
	    	if (session == null) {
	    		return false;
	    	}
	    	Object authRule = session.getAttribute("PMP_AUTHRULE_NAME");
	    	if (!AUTH_TYPE_SMART_SIGN_IN.equals(authRule) && !"true".equals(request.getParameter(AUTH_TYPE_SMART_SIGN_IN))) {
	    		return false;
	    	}
	    	String authenticatedUsername = (String) session.getAttribute("QRCODE_LOGIN_USERNAME");
	    	if (authenticatedUsername == null) {
	    		session.setAttribute("QRAUTH", "failed");
	    		session.setAttribute("login_status", "failed");
	    		return true;
	    	}
	    	String customDomainName = (String) session.getAttribute("PMPCustomDomainName");
	    	// The custom domain is written to the request and to both session spellings before
	    	// PAM.login, so the login and the later lookups all see it.
	    	if (customDomainName != null) {
	    		request.setAttribute(PAM.DOMAINNAME, customDomainName);
	    		session.setAttribute("domainname", customDomainName);
	    		session.setAttribute("domainName", customDomainName);
	    	}
	    	try {
	    		Principal principal = PAM.login(authenticatedUsername, SERVICE_SYSTEM, request);
	    		if (principal == null) {
	    			session.setAttribute("QRAUTH", "failed");
	    			session.setAttribute("login_status", "failed");
	    			return true;
	    		}
	    		String productName = System.getProperty("product.name");
	    		final String landingPage;
	    		if ("ManageEngine Access Manager Plus".equals(productName)) {
	    			landingPage = LANDING_PAGE_AMP;
	    		}
	    		else if ((System.getProperty("kmp.standalone") != null) && Boolean.parseBoolean(System.getProperty("kmp.standalone", "false"))) {
	    			landingPage = LANDING_PAGE_APICLIENT;
	    		}
	    		else {
	    			landingPage = LANDING_PAGE_PASSTRIX;
	    		}
	    		return completeLegacyLogin(request, response, principal, authenticatedUsername, AUTH_TYPE_SMART_SIGN_IN, landingPage, session);
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.SEVERE,"Exception occurred while handling smartSignIn login",e);
	    		session.setAttribute("QRAUTH", "failed");
	    		session.setAttribute("login_status", "failed");
	    		return true;
	    	}
	    }

	    /**
	     * Runs only for a session that has "IS_AUTH_KEY_LOGIN". A session where only the
	     * "AUTHORIZE_" variant is set passes isAuthKeyLogin but fails the direct check. If the
	     * same user, compared case-insensitively, is already logged in, the request goes straight
	     * to the redirect page without a new PAM login.
	     */
	    private boolean handleAuthKeyLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
	    	HttpSession session = request.getSession(false);
	    	if ((session == null) || !isAuthKeyLogin(request) || session.getAttribute("IS_AUTH_KEY_LOGIN") == null) {
	    		return false;
	    	}
	    	String userName = (String) session.getAttribute("AUTH_KEY_LOGIN_USERNAME");
	    	if (userName == null) {
	    		session.setAttribute("login_status", "failed");
	    		return true;
	    	}
	    	try {
	    		Principal principal = request.getUserPrincipal();
	    		if ((principal == null) && (session.getAttribute("principal") != null)) {
	    			principal = (Principal) session.getAttribute("principal");
	    		}
	    		if ((principal != null) && userName.equalsIgnoreCase(principal.getName())) {
	    			response.sendRedirect(response.encodeRedirectURL("/login/AuthKeyLoginRedirect.jsp"));
	    			return true;
	    		}
	    		principal = PAM.login(userName, SERVICE_SYSTEM, request);
	    		if (principal == null) {
	    			session.setAttribute("login_status", "failed");
	    			return true;
	    		}
	    		String requestedUrl = (String) session.getAttribute("RequestedUrl");
	    		if (StringUtils.isBlank(requestedUrl)) {
	    			requestedUrl = StringUtils.isBlank(request.getContextPath()) ? "/" : request.getContextPath();
	    		}
	    		return completeLegacyLogin(request, response, principal, userName, AUTH_TYPE_AUTH_KEY, requestedUrl, session);
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.SEVERE,"Exception occurred while handling auth-key login",e);
	    		session.setAttribute("login_status", "failed");
	    		return true;
	    	}
	    }

	    /**
	     * Marks the session as fully logged in, with the principal also stored as
	     * "2FactorPrincipal" and the second factor skipped, then runs the concurrent-login check.
	     * Only after that check passes does it rotate the session id, set the SSO cookie and
	     * associations, drop the temp token and redirect. An AUTHKEY login always goes to its
	     * fixed redirect page, and other types go to redirectUrl. Every path that returns gives
	     * true.
	     */
	    private boolean completeLegacyLogin(HttpServletRequest request, HttpServletResponse response, Principal principal, String userName, String authType, String redirectUrl, HttpSession session) throws IOException {
	    	session.setAttribute("principal", principal);
	    	session.setAttribute("2FactorPrincipal", principal);
	    	session.setAttribute("j_username", userName);
	    	session.setAttribute("username", userName);
	    	session.setAttribute("skipTwoFactor", Boolean.TRUE);
	    	session.setAttribute("PMP_LOGIN_FLAG","TRUE");
	    	session.setAttribute("PMP_AUTHRULE_NAME",authType);
	    	session.setAttribute("login_status", "success");
	    	session.setAttribute("Authenticator", "FORM");
	    	// The PAM.DOMAINNAME value is copied to both spellings because resolveUserId and
	    	// enforceConcurrentLogin read different ones.
	    	if (session.getAttribute(PAM.DOMAINNAME) != null) {
	    		Object domain = session.getAttribute(PAM.DOMAINNAME);
	    		session.setAttribute("domainName", domain);
	    		session.setAttribute("domainname", domain);
	    	}
	    	try {
	    		Long userId = com.adventnet.passtrix.PersistenceHandler.getUserId(request);
	    		// The check runs before the id rotation and the cookie, so a refused login gets
	    		// neither one.
	    		com.adventnet.passtrix.utils.ConcurrentLoginUtil.checkConcurrentLogin(userId, request);
	    	}
	    	catch (LoginException e) {
	    		session.setAttribute("PMP_LOGIN_FLAG","FALSE");
	    		session.setAttribute("CONCURRENT_LOGIN_RESTRICTED","true");
	    		session.setAttribute("login_status", "failed");
	    		request.setAttribute("ERROR", e.getMessage());
	    		RequestDispatcher dispatcher = request.getRequestDispatcher(LOGIN_ERROR_PAGE);
	    		try {
	    			dispatcher.forward(request, response);
	    			return true;
	    		}
	    		catch (ServletException ex) {
	    			throw new IOException(ex);
	    		}
	    	}
	    	try {
	    		request.changeSessionId();
	    	}
	    	catch (IllegalStateException e) {
	    	}
	    	String ssoId = AuthTokenUtil.generateCookieToken();
	    	// The cookie, the "JSESSIONIDSSO" attribute and the store associations are written
	    	// only when a non-blank token was generated.
	    	if (StringUtils.isNotBlank(ssoId)) {
	    		Cookie cookie = new Cookie(Constants.SINGLE_SIGN_ON_COOKIE, ssoId);
	    		cookie.setMaxAge(-1);
	    		cookie.setPath("/");
	    		cookie.setSecure(request.isSecure());
	    		cookie.setHttpOnly(true);
	    		response.addCookie(cookie);
	    		session.setAttribute("JSESSIONIDSSO", ssoId);
	    	}
	    	Credential credential = (Credential) session.getAttribute("com.adventnet.authentication.Credential");
	    	if (StringUtils.isNotBlank(ssoId) && (credential != null)) {
	    		AuthDBUtil.associateSsoSession(ssoId, credential);
	    		UserSessionStore.getInstance().associateSession(ssoId, request.getSession());
	    		UserSessionStore.getInstance().associateUser(ssoId, credential.getAccountId());
	    	}
	    	AuthTokenUtil.removeTempToken(request, response);
	    	if (AUTH_TYPE_AUTH_KEY.equals(authType)) {
	    		response.sendRedirect(response.encodeRedirectURL("/login/AuthKeyLoginRedirect.jsp"));
	    	}
	    	else {
	    		response.sendRedirect(response.encodeRedirectURL(redirectUrl));
	    	}
	    	return true;
	    }

	    /**
	     * Picks the user from the session's "username", then the request parameter, then the
	     * session's "j_username", taking the first non-blank. For example, a session "u1" and a
	     * parameter "u2" check "u1". A blank user skips the check. A LoginException forwards to
	     * the error page and returns true, and any other failure is logged and lets the login
	     * continue.
	     */
	    private boolean enforceConcurrentLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
	    	HttpSession session = request.getSession(false);
	    	String userName = firstNonBlank(
	    			session != null ? (String) session.getAttribute("username") : null,
	    			request.getParameter("j_username"),
	    			session != null ? (String) session.getAttribute("j_username") : null);
	    	if (StringUtils.isBlank(userName)) {
	    		return false;
	    	}
	    	String domain = firstNonBlank(
	    			request.getParameter(PAM.DOMAINNAME),
	    			session != null ? (String) session.getAttribute("domainname") : null,
	    			session != null ? (String) session.getAttribute("domainName") : null);
	    	try {
	    		Long userId = StringUtils.isNotBlank(domain) ? AuthUtil.getUserId(userName, domain) : AuthUtil.getUserId(userName);
	    		com.adventnet.passtrix.utils.ConcurrentLoginUtil.checkConcurrentLogin(userId, request);
	    		return false;
	    	}
	    	catch (LoginException e) {
	    		// getSession(true) is used because the request may not have a session yet, and the
	    		// failure flags have to be stored in one.
	    		HttpSession failureSession = request.getSession(true);
	    		failureSession.setAttribute("PMP_LOGIN_FLAG","FALSE");
	    		failureSession.setAttribute("CONCURRENT_LOGIN_RESTRICTED","true");
	    		failureSession.setAttribute("login_status", "failed");
	    		request.setAttribute("ERROR", e.getMessage());
	    		RequestDispatcher dispatcher = request.getRequestDispatcher(LOGIN_ERROR_PAGE);
	    		try {
	    			dispatcher.forward(request, response);
	    			return true;
	    		}
	    		catch (ServletException ex) {
	    			throw new IOException(ex);
	    		}
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.WARNING,"Exception occurred while checking concurrent login",e);
	    		return false;
	    	}
	    }

	    /**
	     * Returns the first argument that isn't null, empty or whitespace-only, or null when every
	     * argument is blank; for example (null, " ", "x") gives "x".
	     */
	    private static String firstNonBlank(String... values) {
	    	for(String value : values) {
	    		if(StringUtils.isNotBlank(value)){
	    			return value;
	    		}
	    	}
	    	return null;
	    }

	    /**
	     * True when the session carries either auth-key marker. Without a session the result is
	     * false.
	     */
	    private static boolean isAuthKeyLogin(HttpServletRequest request) {
	    	HttpSession session = request.getSession(false);
	    	return session != null && (session.getAttribute("IS_AUTH_KEY_LOGIN") != null || session.getAttribute("AUTHORIZE_IS_AUTH_KEY_LOGIN") != null);
	    }

	    /**
	     * A blank password or a configuration flag other than true leaves the request unchanged,
	     * so authenticate can report the missing password itself. A decryption result that is null
	     * or equal to the input counts as failure, sends a 500 and returns null, and service reads
	     * that null as a response already sent.
	     */
	    private static HttpServletRequest wrapDecryptedPasswordIfNeeded(HttpServletRequest request, HttpServletResponse response) throws IOException {
	    	String password = request.getParameter("j_password");
	    	if (StringUtils.isBlank(password)) {
	    		return request;
	    	}
	    	// String.valueOf turns a missing configuration value into "null", which parses as
	    	// false.
	    	boolean isPasswordEncrypted = Boolean.parseBoolean(String.valueOf(PersistenceInitializer.getConfigurationValue(ENCRYPT_PASSWORD_CONFIG_KEY)));
	    	if (!isPasswordEncrypted) {
	    		return request;
	    	}
	    	try {
	    		String decryptedPassword = AuthUtil.getAuthHandler().decryptPassword(password, request);
	    		if ((decryptedPassword == null) || password.equals(decryptedPassword)) {
	    			LOGGER.log(Level.SEVERE,"Could not able to decrypt the password");
	    			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    			return null;
	    		}
	    		return new PasswordDecryptingRequestWrapper(request, decryptedPassword);
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.SEVERE,"Exception occurred while decrypting password",e);
	    		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	    		return null;
	    	}
	    }

	    /**
	     * Resolved by name so that the servlet still loads when the realm class or method is
	     * absent. Any failure logs a warning and yields null.
	     */
	    private static Method resolveSetRequestInThreadLocalMethod() {
	    	try {
	    		return Class.forName(CUSTOM_JAAS_REALM_CLASS).getDeclaredMethod(SET_REQUEST_IN_THREAD_LOCAL_METHOD, HttpServletRequest.class);
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.WARNING,"Exception occurred while resolving setRequestInThreadLocal method",e);
	    		return null;
	    	}
	    }

	    /**
	     * Failures are only logged, so a problem with the thread-local never stops a login.
	     */
	    private static void setRequestInThreadLocal(HttpServletRequest request) {
	    	try {
	    		if (SET_REQUEST_IN_THREAD_LOCAL_METHOD_REF != null) {
	    			SET_REQUEST_IN_THREAD_LOCAL_METHOD_REF.invoke(null, request);
	    		}
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.WARNING,"Exception occurred while setting request in thread local",e);
	    	}
	    }


	    /**
	     * Checks every parameter except "j_password" and "2factor_password" and returns true as
	     * soon as one value fails either check. An exception during the scan returns false.
	     */
	    private static boolean isHarmfulContentEntered(HttpServletRequest request) {
	    	try {
	    		Enumeration<String> reqParamNames = request.getParameterNames();
	    		while (reqParamNames.hasMoreElements()) {
	    			final String reqName = reqParamNames.nextElement();
	    			if (reqName == null) {
	    				continue;
	    			}
	    			if ("j_password".equals(reqName) || "2factor_password".equals(reqName)) {
	    				continue;
	    			}
	    			final String[] reqVal = request.getParameterValues(reqName);
	    			if ((reqVal == null) || (reqVal.length == 0)) {
	    				continue;
	    			}
	    			for (String value : reqVal) {
	    				if ((value != null) && (isNotWhiteListed(value) || isBlackListed(value))) {
	    					return true;
	    				}
	    			}
	    		}
	    		return false;
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.SEVERE,"Exception occured while checking Harmful content in request",e);
	    		return false;
	    	}
	    }

	    /**
	     * Escapes "&", strips characters outside \p{Print} (ASCII printable only by default in
	     * Java), collapses whitespace and trims, then cleans with the Jsoup simpleText safelist.
	     * Returns true when the cleaned text differs. Pre-escaping keeps plain ampersands equal:
	     * "a & b" becomes "a &amp; b", which Jsoup writes back unchanged, so the result is false.
	     * An exception counts as not whitelisted.
	     */
	    private static boolean isNotWhiteListed(String unSafe) {
	    	try {
	    		unSafe = unSafe.replaceAll("&", "&amp;");
	    		unSafe = unSafe.replaceAll("[^\\p{Print}]", "");
	    		String safe = Jsoup.clean(removeDuplicateWhitespace(unSafe).trim(), Safelist.simpleText());
	    		return !safe.equals(unSafe);
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.WARNING,"Exception occured in white-list check",e);
	    		return true;
	    	}
	    }

	    /**
	     * Escapes "&" and double quotes, lowercases the value and searches it for the fixed
	     * pattern. Blank input and any exception give false.
	     */
	    private static boolean isBlackListed(String unSafe) {
	    	try {
	    		final String XSS_PATTERN_STRING = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?:owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)script|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cdata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)";
	    		unSafe = unSafe.replaceAll("&", "&amp;");
	    		unSafe = unSafe.replaceAll("\"", "&quot;");
	    		return (unSafe != null) && !"".equals(unSafe.trim()) && validateInputFind(XSS_PATTERN_STRING, unSafe.toLowerCase());
	    	}
	    	catch (Exception e) {
	    		LOGGER.log(Level.WARNING,"Exception occured in black-list check",e);
	    	}
	    	return false;
	    }

	    /**
	     * Turns every run of whitespace into a single space; the pattern is compiled on each call.
	     */
	    private static String removeDuplicateWhitespace(CharSequence inputStr) {
	    	return Pattern.compile("\\s+").matcher(inputStr).replaceAll(" ");
	    }
	    /**
	     * Uses find, so a match anywhere in the input counts, and the pattern is compiled on each
	     * call.
	     */
	    private static boolean validateInputFind(String patternStr, String inputString) {
	    	return Pattern.compile(patternStr).matcher(inputString).find();
	    }

	    /**
	     * Exposes the decrypted password as "j_password" through getParameter, getParameterValues,
	     * getParameterMap and getParameterNames; every other name goes to the wrapped request.
	     */
	    private static final class PasswordDecryptingRequestWrapper extends HttpServletRequestWrapper {
	    	private final String decryptedPassword;

	    	private PasswordDecryptingRequestWrapper(HttpServletRequest request, String decryptedPassword) {
	    		super(request);
	    		this.decryptedPassword = decryptedPassword;
	    	}

	    	@Override
	    	public String getParameter(String name) {
	    		if ("j_password".equals(name)) {
	    			return decryptedPassword;
	    		}
	    		return super.getParameter(name);
	    	}

	    	@Override
	    	public Map<String,String[]> getParameterMap() {
	    		// The map is copied, so the wrapped request's own map isn't changed, and it is
	    		// returned unmodifiable, as the servlet API requires of parameter maps.
	    		Map<String,String[]> map = new HashMap<>(super.getParameterMap());
	    		map.put("j_password", new String[] { decryptedPassword });
	    		return Collections.unmodifiableMap(map);
	    	}

	    	@Override
	    	public Enumeration<String> getParameterNames() {
	    		// Built from the overridden map, so the names stay consistent with
	    		// getParameterMap.
	    		return Collections.enumeration(getParameterMap().keySet());
	    	}

	    	@Override
	    	public String[] getParameterValues(String name) {
	    		if ("j_password".equals(name)) {
	    			return new String[] { decryptedPassword };
	    		}
	    		return super.getParameterValues(name);
	    	}


	    }
}
