/*
 * Runs the server side of an OAuth authorization-code flow for one provider: it exchanges a code
 * for tokens, refreshes tokens from a stored refresh token, and fetches the user profile with a
 * bearer token. Provider-wide values (client ID, token URL, refresh support) come from the
 * settings loaded once in the constructor. Per-feature values (client secret, redirect URL,
 * resource URL, expected user property) come from the feature map passed to each call.
 * getDetailsFromAuthCode chains getToken into getDetails, and the tokenID variants first read the
 * stored token from the OAuthTokens table.
 */
package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Implements OAuthInterface.
 * Provides methods to perform actions necessary for authentication using oauth.
 *
 */
public class OAuthImpl implements OAuthInterface {

    private static final Logger LOGGER = Logger.getLogger(OAuthImpl.class.getName());

    /**
     * The settings of this instance's provider.
     */
    public OAuthSettings oauthsettings;
    /**
     * Loads the settings of the provider with the given id from the cache.
     */
    public OAuthImpl(int pid) throws OAuthException {
	// The settings object is immutable and held for the instance's lifetime, so a provider change
	// in the cache needs a new OAuthImpl.
	this.pid = pid;
	this.oauthsettings = OAuthUtil.getSettingsFromCache(pid);
    }

    int pid;
    /**
     * {@inheritDoc}
     */
    public JSONObject getToken(String code, Map<String, Object> feature) throws OAuthException {

        if (code == null || code.isEmpty()) {
            throw new OAuthException("Authorization code is null. ", OAuthException.AUTHORIZATION_CODE_IS_NULL);
        }

	if(feature==null)
	   throw new OAuthException("Map with feature details should not be null. ",OAuthException.FEATURE_OBJECT_NULL);

        // The client ID is provider-wide while the secret and redirect URL are per feature; under
        // the OAuth 2.0 standard the redirect URL must match the one used in the authorization
        // request.
        ClientID clientId = new ClientID(oauthsettings.getClientID());
        Secret secret = new Secret((String)feature.get("clientSecret"));
        URI redirectURL = URI.create((String)feature.get("redirectURL"));
        AuthorizationCode authCode = new AuthorizationCode(code);

        try {

            // ClientSecretPost sends the client ID and secret as form parameters in the request
            // body, while the refresh path uses HTTP Basic.
            TokenRequest tokenRequest = new TokenRequest(new URI(oauthsettings.getTokenURL()),
                    new ClientSecretPost(clientId, secret),
                    new AuthorizationCodeGrant(authCode, redirectURL));

            HTTPResponse httpResponse = tokenRequest.toHTTPRequest().send();
	    String responseBody = httpResponse.getContent();
            // The body is parsed twice, into a minidev object so Nimbus can classify it and again
            // into org.json for the return value, so the caller gets every field the provider
            // sent.
            net.minidev.json.JSONObject tokenJson = OAuthUtil.parseJSONresponse(responseBody);
            TokenResponse response = TokenResponse.parse(tokenJson);

            // A body with an error field parses as an error response rather than an access-token
            // response, so reaching here means the provider refused the code.
            if (!(response instanceof AccessTokenResponse)) {
                throw new OAuthException("Error in receiving token :" + tokenJson.getAsString("error"), OAuthException.TOKEN_NOT_RECEIVED);
            }

            return new JSONObject(responseBody);
        } catch (URISyntaxException | IOException | com.nimbusds.oauth2.sdk.ParseException ex) {
            // Transport and parse failures are logged and thrown as TOKEN_NOT_RECEIVED.
            LOGGER.log(Level.WARNING, ex.toString());
            throw new OAuthException("Error in receiving token :" + ex, OAuthException.TOKEN_NOT_RECEIVED);
        }
    }

   
   /**
     * Used to get user details using an access token.
     */
    public JSONObject getDetails(String token, Map<String, Object> feature) throws OAuthException {

	if(feature==null)
	   throw new OAuthException("Map with feature details should not be null. ",OAuthException.FEATURE_OBJECT_NULL);

        if (token == null || token.isEmpty()) {
            throw new OAuthException("Token received is null.", OAuthException.TOKEN_IS_NULL);
        }

        try {

            // A malformed resourceURL raises MalformedURLException, which is an IOException, and
            // so ends in the empty-object return below.
            URL url = new URL((String)feature.get("resourceURL"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            int responseCode = connection.getResponseCode();

            // Any status other than 200 reads the error stream as JSON with an error field; a body
            // without one raises org.json's unchecked JSONException, which the IOException catch
            // below does not handle.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()))) {
                    String responseBody = in.lines().collect(Collectors.joining());
                    throw new OAuthException("Error in getting user details. " + new JSONObject(responseBody).getString("error"), OAuthException.USERDETAILS_NOT_RECIEVED);
                }
            }

            String responseBody;
            try ( BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                responseBody = in.lines().collect(Collectors.joining());
            }

            JSONObject details = new JSONObject(responseBody);

            // userProperty names the profile field the feature relies on, and a profile without it
            // is rejected rather than returned.
            if (!details.has((String) feature.get("userProperty"))) {
                throw new OAuthException("Expected value about user not received. ",OAuthException.USER_PROPERTY_NOT_RECEIVED);
            }

            return details;
        } catch (IOException ex) {
            // I/O failures are logged and turned into an empty JSONObject rather than an
            // exception, so callers must check for missing fields.
            LOGGER.log(Level.WARNING, ex.toString());
        }

        return new JSONObject();
    }

    /**
     * {@inheritDoc}
     */
    public JSONObject getDetails(long tokenID, Map<String, Object> feature) throws OAuthException {

        String token = null;
        try {
            // A database error returns null rather than throwing, while a null token goes on to
            // the TOKEN_IS_NULL check in the string overload.
            token = (String) AuthDBUtil.getObject("OAuthTokens", "TOKEN", "TOKEN_ID", tokenID);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, ex.toString());
            return null;
        }
        return getDetails(token, feature);
    }

    /**
     * {@inheritDoc}
     * Will check if the provider supports refresh token.
     */
    public JSONObject getNewToken(long tokenID, Map<String, Object> feature) throws OAuthException {

        // Checked before the feature map, so a provider without refresh support fails with this
        // code even when feature is null.
        if (!oauthsettings.isGetRefreshToken()) {
            throw new OAuthException("The provider does not support refresh tokens. ", OAuthException.PROVIDER_DOES_NOT_SUPPORT_REFRESH_TOKEN);
        }

	if(feature==null)
	   throw new OAuthException("Map with feature details should not be null. ",OAuthException.FEATURE_OBJECT_NULL);

        String refreshToken = null;
         try {
            // A database error is only logged, so it ends at the REFRESH_TOKEN_IS_NULL check
            // below.
            refreshToken = (String) AuthDBUtil.getObject("OAuthTokens", "REFRESHTOKEN", "TOKEN_ID", tokenID);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.WARNING, ex.toString());
        }
        if (refreshToken == null || refreshToken.isEmpty()) {
            throw new OAuthException("Refresh Token is null. ", OAuthException.REFRESH_TOKEN_IS_NULL);
        }
        // ClientSecretBasic sends the credentials in an HTTP Basic Authorization header.
        ClientAuthentication clientAuth = new ClientSecretBasic(new ClientID(oauthsettings.getClientID()), new Secret((String)feature.get("clientSecret")));

        try {

            TokenRequest tokenRequest = new TokenRequest(new URI(oauthsettings.getTokenURL()),clientAuth,new RefreshTokenGrant(new RefreshToken(refreshToken)));
            HTTPResponse httpResponse = tokenRequest.toHTTPRequest().send();
	    String responseBody = httpResponse.getContent();
            net.minidev.json.JSONObject tokenJson = OAuthUtil.parseJSONresponse(responseBody);
            TokenResponse response = TokenResponse.parse(tokenJson);
            
            if (!(response instanceof AccessTokenResponse)) {
                throw new OAuthException("Error in receiving token. " + tokenJson.getAsString("error"), OAuthException.TOKEN_NOT_RECEIVED);
            }
            
            // Returns the raw body, so the caller receives the new access token and any new
            // refresh token the provider includes; nothing is stored here.
            return new JSONObject(responseBody);
        } catch (URISyntaxException | IOException | com.nimbusds.oauth2.sdk.ParseException ex) {
            LOGGER.log(Level.WARNING, ex.toString());
            throw new OAuthException("Error in receiving token. " + ex, OAuthException.TOKEN_NOT_RECEIVED);
        }
    }

    
   /**
    *{@inheritDoc}
    */
   public JSONObject getDetailsFromAuthCode(String code, Map<String, Object> feature) throws OAuthException {
        // getToken has already required an access-token response, so access_token is present for
        // getString.
        JSONObject access = getToken(code, feature);
        return getDetails(access.getString("access_token"), feature);
   }
}
