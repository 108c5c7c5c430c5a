/*
 * Completes an OAuth sign-in callback. It reads the values stored for the request through
 * OAuthUtil, checks that the provider is enabled and that the state is the authentication state,
 * then exchanges the code for an access token and fetches the user's details. The configured user
 * property from those details is matched against local accounts. A known user gets a stored token,
 * session attributes and a redirect to j_security_check, while an unknown user is handled by
 * redirectUnAuthenticatedUser. When an SSO cookie is present, its value must first match the SSO
 * ID stored for the current credential's session.
 */
package com.zoho.authentication.oauth;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponse implements OAuthResponse {

    private static final Logger LOGGER=Logger.getLogger(AuthResponse.class.getName());

    @Override
    public void handleResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, OAuthException {
        // Runs before any of the OAuthUtil lookups below, such as checkEnabledProvider, getFeature
        // and getSettingsFromCache.
        OAuthUtil.initCache();
        Map<String,Object> sessionVariables=OAuthUtil.getSessionVariables(request);
        
        // Both stay null unless the SSO branch fills them, and the check further down uses that to
        // avoid a second token exchange for the same code.
        JSONObject details = null, access = null ;
        
        // The provider ID checked here comes from the session variables, not from the feature
        // record used to build oauthImpl.
        if(! OAuthUtil.checkEnabledProvider((Integer)sessionVariables.get(Constants.PROVIDER_ID))) {
            throw new OAuthException("The provider chosen is not enabled.", OAuthException.PROVIDER_NOT_ENABLED);
        }
        
        // The stored state must be present, and the comparison ignores case. Any other state skips
        // this block and ends in the error redirect at the bottom of the method.
        if (((String)sessionVariables.get(Constants.FEATURE_STATE)).equalsIgnoreCase(Constants.AUTHENTICATION_STATE)) {
            Map<String,Object> feature=OAuthUtil.getFeature((Integer)sessionVariables.get(Constants.FEATURE_ID));
            OAuthImpl oauthImpl=new OAuthImpl((Integer)feature.get(Constants.PROVIDER_ID));

            // The cookie name comes from a system property and falls back to JSESSIONIDSSO when
            // that property is unset.
            String ssoIDrequest = AuthUtil.getCookieValue(request, System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME","JSESSIONIDSSO"));
            
            // An existing SSO session must belong to the same user who is now signing in
            if (ssoIDrequest != null) {
                Credential credential = AuthUtil.getUserCredential();
                String ssoIDfromDB = null;
                try {
                    // With no signed-in credential, or if this lookup fails, ssoIDfromDB stays null,
                    // the comparison below fails, and the request goes to the error URL.
                    ssoIDfromDB = credential == null ? null : (String) AuthDBUtil.getObject("AaaAccHttpSession", "SSO_ID", "SESSION_ID", credential.getSessionId());
                } catch(DataAccessException e) {
                    LOGGER.log(Level.WARNING, "Error in retrieving SSO ID of user from database.", e);
                }
                
                // Objects.equals treats null as a value, so with a cookie present, a null ID from
                // the database always counts as a mismatch.
                if (! Objects.equals(ssoIDrequest, ssoIDfromDB)) {
                    // The client is redirected to the provider's error URL before the exception is
                    // thrown, so the caller still sees the failure after the response is
                    // committed.
                    response.sendRedirect(OAuthUtil.getSettingsFromCache((Integer)sessionVariables.get(Constants.PROVIDER_ID)).getErrorURL());
                    LOGGER.info("The SSO ID in request is invalid.");
                    throw new OAuthException("Invalid SSO ID in request.", OAuthException.INVALID_SSOID);
                }
                
                // Results are kept in access and details so that a fall-through to the general
                // sign-in path below reuses them instead of spending the code twice.
                access = oauthImpl.getToken((String)sessionVariables.get(Constants.CODE), feature);
                details = oauthImpl.getDetails((String) access.get(Constants.ACCESS_TOKEN),feature);
                String value = details.getString((String) feature.get(Constants.FEATURE_USERPROPERTY));

                boolean checkAuth=authenticate(value);
                
                // An unknown user loses the current session here; redirectUnAuthenticatedUser can
                // later open a fresh one through setSessionValues.
                if(!checkAuth) {
                    request.getSession().invalidate();
                    redirectUnAuthenticatedUser(request, sessionVariables, details, feature, response);
                    return ;
                }
                Long user_id = getUserID(value) ;
                // When the OAuth user is the one already signed in, the user is sent back to the
                // stored path with no token bookkeeping. When it is a different user, the old
                // session is dropped and control continues to the full sign-in below with the
                // fetched token and details.
                if (user_id.compareTo(credential.getUserId()) == 0) {
                    response.sendRedirect((String)sessionVariables.get(Constants.PATH));
                    return ;
                } else {
                    request.getSession().invalidate();
                }
            }
            
            // Both values are null only when no SSO cookie was sent, because the SSO branch either
            // returns or fills them.
            if(access == null && details == null){
                access = oauthImpl.getToken((String)sessionVariables.get(Constants.CODE), feature);
                details = oauthImpl.getDetails(access.getString(Constants.ACCESS_TOKEN), feature);
            }

            String value = details.getString((String) feature.get(Constants.FEATURE_USERPROPERTY));
            boolean checkAuth=authenticate(value);

            // Token handling for a known user: a still-valid stored token is kept. An invalid one
            // is deleted and replaced by the new access JSON. A user with no stored token for the
            // feature gets one inserted.
            if(checkAuth){
                long user_id = getUserID(value);
                Map<String,String> userMap=OAuthDBUtil.getUserDetails(user_id);
                boolean isUserToken=OAuthDBUtil.checkUserToken(user_id,(Integer)sessionVariables.get(Constants.FEATURE_ID));
                if(isUserToken){
                    if(!OAuthDBUtil.isTokenValid(user_id, (Integer)sessionVariables.get(Constants.FEATURE_ID))){
                        long tokenID=OAuthDBUtil.getTokenID(user_id,(Integer)sessionVariables.get(Constants.FEATURE_ID));
                        OAuthDBUtil.deleteToken(tokenID);
                        OAuthDBUtil.insertToken(access, user_id, (Integer) sessionVariables.get(Constants.FEATURE_ID));
                    }
                }
                else{
                    OAuthDBUtil.insertToken(access, user_id, (Integer) feature.get(Constants.FEATURE_ID));
                }
                
                LOGGER.log(Level.INFO, "The user has been authenticated.");
                // Session attributes are set before the redirect so that the login check target
                // finds them in the session.
                setSessionValues(request, userMap);
                response.sendRedirect(Constants.REDIRECTURL_AUTHENTICATION);
                return;
            }
            redirectUnAuthenticatedUser(request, sessionVariables, details, feature, response);
            return;
        }
        // Reached only when the state is not the authentication state. The error redirect is sent
        // first and then the exception is thrown.
        String errorURL=OAuthUtil.getSettingsFromCache((Integer)sessionVariables.get(Constants.PROVIDER_ID)).getErrorURL();
        response.sendRedirect(errorURL);
        throw new OAuthException("The given state does not match the required state for authentication.", OAuthException.INVALID_STATE_VALUE);
    }

    /**
     * With the base validateNewUser, which returns false, this always ends in the error redirect.
     * Only an override that accepts the details creates an account through addUserDO and signs the
     * user in.
     */
    protected void redirectUnAuthenticatedUser(HttpServletRequest request, Map<String,Object> sessionVariables,
            JSONObject details, Map<String,Object> resourceDetails, HttpServletResponse response) throws OAuthException, IOException {
        LOGGER.log(Level.FINE, "The user is not present in the database.");
        if(validateNewUser(details, (String) resourceDetails.get(Constants.FEATURE_USERPROPERTY))) {
            long user_id = addUserDO(details, resourceDetails);
            Map<String,String> userMap = OAuthDBUtil.getUserDetails(user_id);
            setSessionValues(request, userMap);
            response.sendRedirect(Constants.REDIRECTURL_AUTHENTICATION);
            LOGGER.log(Level.INFO, "The user has been authenticated.");
            return;
        }
            
        LOGGER.log(Level.INFO, "The user is not found in database.");
        response.sendRedirect(OAuthUtil.getSettingsFromCache((Integer) sessionVariables.get(Constants.PROVIDER_ID)).getErrorURL());
    }
    
    private void setSessionValues(HttpServletRequest request, Map<String,String> userMap) {
        // Passing true creates a new session when handleResponse has just invalidated the old one.
        HttpSession session = request.getSession(true);

        session.setAttribute("oauth","true");
        session.setAttribute("login_status","success");

        session.setAttribute("USERNAME",userMap.get(Constants.USERNAME));
        session.setAttribute("DOMAINNAME",userMap.get(Constants.DOMAINNAME));
    }
    
    /**
     * The property value named by FEATURE_USERPROPERTY serves as the account name and is also
     * recorded as the user's email. The OAuthException for an existing user is not among the
     * caught types, so it propagates with its own code. JSON, data access and password failures
     * are rethrown as ERROR_IN_CREATING_NEW_USER.
     */
    protected long addUserDO(JSONObject details, Map<String, Object> resourceDetails) throws OAuthException {
        if(details == null) {
            throw new OAuthException("Details object is null.", OAuthException.DETAILS_NULL);
        } else if(resourceDetails == null) {
            throw new OAuthException("Feature object is null.", OAuthException.FEATURE_OBJECT_NULL);
        }
        try {
            String key = (String) resourceDetails.get(Constants.FEATURE_USERPROPERTY);
            DataObject accDO = AuthDBUtil.getAccountDO(details.getString(key), "System", null);
            if(! accDO.isEmpty()) {
                throw new OAuthException("User already exists.", OAuthException.USER_ALREADY_EXISTS);
            }
            
            AuthDBUtil.addAccountDO(details.getString(key), null, null);
            // The new user's ID is read back by name after the account is added, because
            // addAccountDO returns nothing that is used here.
            long user_id = AuthUtil.getUserId(details.getString(key));
            OAuthDBUtil.addUserEmail(user_id,details.getString(key));
            LOGGER.log(Level.FINE, "User successfully created.");
            
            return user_id;
        } catch (JSONException | DataAccessException | PasswordException e) {
            throw new OAuthException("Error in creating new user. "+e.getMessage(), OAuthException.ERROR_IN_CREATING_NEW_USER);
        }
    }

    protected boolean validateNewUser(JSONObject details, String columnName) {
        // Always refuses, so new users are never created automatically unless a subclass overrides
        // this.
        return false;
    }

    protected long getUserID(String value) throws OAuthException {
        // The matched property value is treated as an email for the lookup.
        return OAuthDBUtil.getUserIDbyEmail(value);
    }

    protected boolean authenticate(String value) throws OAuthException {
        // Only checks that an account exists for the value; no password is involved.
        return OAuthDBUtil.isExistingUser(value);
    }

    /**
     * A credential is required. A stored token for the feature is revoked through
     * OAuthUtil.revokeToken with the provider settings, and then deleted locally. The session is
     * invalidated whether or not a token existed.
     */
    protected void logout(Map<String,Object> feature, OAuthSettings oauthsettings, HttpServletRequest request) throws OAuthException {
        Credential credential = AuthUtil.getUserCredential() ;
        if (credential == null) {
            throw new OAuthException("No user credential found.", OAuthException.USER_CREDENTIAL_NULL);
        }
        
        if(OAuthDBUtil.checkUserToken(credential.getUserId(), (Integer) feature.get(Constants.FEATURE_ID))) {
            long tokenID = OAuthDBUtil.getTokenID(AuthUtil.getUserCredential().getUserId(), (Integer) feature.get(Constants.FEATURE_ID));
            OAuthUtil.revokeToken(tokenID,oauthsettings);
            OAuthDBUtil.deleteToken(tokenID);
        }
	
        request.getSession().invalidate();
        LOGGER.log(Level.FINE, "User logged out.");
    }
    
}
