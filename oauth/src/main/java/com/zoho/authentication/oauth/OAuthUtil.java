package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * This class holds all the methods for OAuth2 main functions such as
 * providers &amp; features addition, deletion &amp; getting.
 *
 */
public class OAuthUtil {
    public static final Logger LOGGER = Logger.getLogger(OAuthUtil.class.getName());
    protected static final HashMap<Integer, OAuthSettings> PROVIDERS_MAP = new HashMap<>();
    protected static final HashMap<Integer, Row> FEATURE_ROWS = new HashMap<>();

    static {
        try {
            initCache();
        } catch (OAuthException e) {
            LOGGER.log(Level.INFO, e.toString());
        }
    }

    /**
     * Returns the providers map object stored as the cache.
     * @return A HashMap containing OAuthSettings objects with provider ids as keys
     */
    protected static HashMap<Integer, OAuthSettings> getProvidersMap(){
        return PROVIDERS_MAP;
    }

    /**
     * Returns the feature rows map object stored as the cache.
     * @return A HashMap containing feature Row objects with feature ids as keys
     */
    protected static HashMap<Integer, Row> getFeaturesRows(){
        return FEATURE_ROWS;
    }

    /**
     * Initialises the cache for {@link OAuthSettings} and
     * Feature {@link Row} by pulling the data from the database.
     * @throws OAuthException If database retrieval is not possible.
     */
    public static void initCache() throws OAuthException{
        initProvidersCache();
        OAuthDBUtil.initFeatureRows();
    }

    /**
     * Initialises the cache for {@link OAuthSettings} data
     * by pulling the data from the database.
     * @throws OAuthException If database retrieval is not possible.
     */
    public static void initProvidersCache() throws OAuthException{
        try {
            DataObject dataObject = DataAccess.get("OAuthProviders", (Criteria)null);
            for(Iterator<?> i = dataObject.getRows("OAuthProviders"); i.hasNext();){
                Row r = (Row)i.next();
                int pid = r.getInt("ID");
                OAuthSettings oauthsettings = OAuthDBUtil.getSettings(pid);
                try {
                    PROVIDERS_MAP.put(pid, oauthsettings);
                } catch (Throwable t) {
                    throw new OAuthException("Error in initialising the cache. " + t.getMessage(), OAuthException.ERROR_IN_INITIALISING_CACHE);
                }
            }
        } catch (DataAccessException e) {
            throw new OAuthException("Problem while initializing the providers from database into cache. " + e.getMessage());
        }
    }

    /**
     * Get features values for the given feature id.
     * @param fid Feature Id
     * @return Map of a feature's property values
     * @throws OAuthException If given feature id is not found
     */
    public static Map<String, Object> getFeature(int fid) throws OAuthException{
        Map<String, Object> featureMap = new HashMap<>();
        try {
            Row r = FEATURE_ROWS.get(fid);
            featureMap.put("fid", r.getInt("ID")); //feature id
            featureMap.put("pid", r.get("PROVIDER_ID")); //provider id
            featureMap.put("name", r.getString("NAME")); //feature name
            featureMap.put("resourceURL", r.getString("GETRESOURCEURL")); //get resource url
            featureMap.put("clientSecret", r.getString("CLIENTSECRET")); //clientSecret
            featureMap.put("scope", r.getString("SCOPE")); //scope
            featureMap.put("userProperty", r.getString("USERPROPERTY")); //user property
            featureMap.put("mappedProperty", r.getString("MAPPEDPROPERTY")); //mapped property
            featureMap.put("redirectURL", r.getString("FEATUREREDIRECTURL")); //feature redirect url
            return featureMap;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, e.toString());
            throw new OAuthException("Error in retrieving feature details from Cache. " + e.getMessage(), OAuthException.FEATURE_DETAILS_NOT_RETRIEVED);
        }
    }

    /**
     * Checks given {@link HttpServletRequest request} for session &amp;
     * then returns the unmodifiable map containing following values: <br/>
     * "pid", "code" (authorization code), "state", "path", "fid".
     * @param request The HttpServletRequest object of the request received
     * @return Map of session variables
     * @throws OAuthException If the supplied parameters given are invalid
     * or session objects are not found
     */
    public static Map<String, Object> getSessionVariables(HttpServletRequest request) throws OAuthException{
        if(request.getParameter("error") != null){
            throw new OAuthException("Error in authentication. " + request.getParameter("error"));
        }
        
        Map<String, Object> sessionVariablesMap = new HashMap<>();
        HttpSession session = request.getSession(false);
        if(session != null){
            if(session.getAttribute("providerName") == null || ((String) session.getAttribute("providerName")).isEmpty()){
                throw new OAuthException("Provider Name is null.", OAuthException.PROVIDER_OBJECT_NULL);
            }
            else if(getProviderID((String) session.getAttribute("providerName")) == 0){
                throw new OAuthException("No such provider.", OAuthException.NO_SUCH_PROVIDER);
            }
            else{
                sessionVariablesMap.put("pid", getProviderID((String) session.getAttribute("providerName")));
            }
    
            if(request.getParameter("code") == null || request.getParameter("code").isEmpty()){ //if authorization code is null
                throw new OAuthException("Authorization code is null.", OAuthException.AUTHORIZATION_CODE_IS_NULL);
            }
            else{
                sessionVariablesMap.put("code", request.getParameter("code"));
                if(request.getParameter("state") == null || request.getParameter("state").isEmpty()){ //if value matching the state created earlier is null
                    throw new OAuthException("State is null.", OAuthException.INVALID_STATE_VALUE);
                }
                else if(!request.getParameter("state").equals(session.getAttribute("state"))){ //the state must be the random value that the sign-in page kept in the session
                    throw new OAuthException("Invalid state value.", OAuthException.INVALID_STATE_VALUE);
                }
                else{
                    sessionVariablesMap.put("state", session.getAttribute("featureName")); //the unique feature name that the sign-in page chose
                    sessionVariablesMap.put("path", request.getContextPath());
                    if(request.getContextPath().isEmpty())
                        sessionVariablesMap.put("path", "/");
                }

                if(!checkState((String) sessionVariablesMap.get("state"))){
                    throw new OAuthException("Invalid state value.", OAuthException.INVALID_STATE_VALUE);
                }
                else{
                    int fid = getFeature((String) sessionVariablesMap.get("state"), (int) sessionVariablesMap.get("pid"));
                    sessionVariablesMap.put("fid", fid);
                    return Collections.unmodifiableMap(sessionVariablesMap);
                }
            }
        }
        else{
            throw new OAuthException("Session not found. ", OAuthException.SESSION_NULL);
        }
    }

    /**
     * Gets the OAuth handler configuration value.
     * @return The value of OAuth handler property
     */
    public static String getOAuthHandler(){
        return PersistenceInitializer.getConfigurationValue("OAuthHandler");
    }

    /**
     * Parses the API response into minidev {@link JSONObject}.
     * @param responseBody Response from API
     * @return A minidev.json JSONObject
     */
    public static JSONObject parseJSONresponse(String responseBody){
        return (JSONObject) JSONValue.parse(responseBody);
    }

    /**
     * Checks whether the provided state value is valid.
     * @param state The state value to be checked
     * @return true if state is valid, false otherwise
     */
    public static boolean checkState(String state){
        for(Map.Entry<Integer, Row> entry : getFeaturesRows().entrySet()){
            Row row = entry.getValue();
            if (row != null && state.equals(row.get("NAME"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the provided provider id is valid.
     * @param pid The provider id to be checked
     * @return true if the id is valid, false otherwise
     * @throws OAuthException If the provider settings can't be read from the cache
     */
    public static boolean checkProvider(int pid) throws OAuthException{
        try {
            return getSettingsFromCache(pid) != null;
        }
        catch (OAuthException e) {
            if (e.getErrorCode() == OAuthException.PROVIDER_OBJECT_NULL) {
                return false;
            }
            throw e;
        }
    }

    /**
     * Checks whether the provided provider name is valid.
     * @param providerName The provider name to be checked
     * @return true if the name is valid, false otherwise
     */
    public static boolean checkProvider(String providerName){
        try {
            return checkProvider(getProviderID(providerName));
        }
        catch (OAuthException e) {
            LOGGER.log(Level.FINE, "Provider not found.", e);
            return false;
        }
    }

    /**
     * Gets the feature from cache using unique name
     * of feature given as a parameter.
     * @param state The unique feature name
     * @param pid The id of the feature's provider
     * @return The feature id of the unique feature name, or 0 if no such feature exists
     * @throws OAuthException If the feature can't be looked up
     */
    public static int getFeature(String state, int pid) throws OAuthException{
        //to get the id of a feature having a particular state (unique feature name)
        for(Map.Entry<Integer, Row> entry : getFeaturesRows().entrySet()){
            Row row = entry.getValue();
            if(row == null){
                continue;
            }
            if (state.equals(row.get("NAME")) && pid == (int)row.get("PROVIDER_ID")) {
                return entry.getKey();
            }
        }
        return 0;
    }

    /**
     * Gets the feature from cache using unique name
     * of feature given as a parameter.
     * @param state The unique feature name
     * @param providerName The name of the feature's provider
     * @return The feature id of the unique feature name, or 0 if no such feature exists
     * @throws OAuthException If the feature can't be looked up
     */
    public static int getFeature(String state, String providerName) throws OAuthException{
        return getFeature(state, getProviderID(providerName));
    }

    /**
     * Checks whether the provider of the id provided is enabled or not.
     * @param pid The id of the provider
     * @return true if the named provider is enabled, false otherwise
     * @throws OAuthException If given id is not found
     */
    public static boolean checkEnabledProvider(int pid) throws OAuthException{
        return getSettingsFromCache(pid).isEnabled();
    }

    /**
     * Checks whether the provider of the name provided is enabled or not.
     * @param providerName The name of the provider
     * @return true if the named provider is enabled, false otherwise
     * @throws OAuthException If given provider name is not found
     */
    public static boolean checkEnabledProvider(String providerName) throws OAuthException{
        return getSettingsFromCache(getProviderID(providerName)).isEnabled();
    }

    /**
     * Gets provider id from the MAP on the basis of
     * provider name provided.
     * @param name The name of the provider
     * @return Provider id of the given provider name, or 0 if not found
     */
    public static int getProviderID(String name) {
        for(Map.Entry<Integer, OAuthSettings> entry : getProvidersMap().entrySet()){
            OAuthSettings settings = entry.getValue();
            if(settings == null) {
                continue;
            }
            if(name.equals(settings.getName())){
                return entry.getKey();
            }
        }
        LOGGER.log(Level.WARNING, "No such provider found.");
        return 0;
    }

    /**
     * Adds the feature to the database &amp; cache. The providerName is the corresponding provider name and the
     * featureName is a unique string for a feature.
     * The getResourceURL is used for fetching resources. The clientSecret is the secret code of the client.
     * The scope is the scope of the provider. The userProperty is the property's name that is given by the
     * provider and <b>mappedProperty</b> is the custom property name mapped to that of the userProperty.
     * The featureRedirectURL is where you will be redirected after the successful authentication.
     * @param providerName The provider name to which this feature will belong
     * @param featureName The unique name of the feature
     * @param description The description of the feature
     * @param getResourceURL The link which is used for fetching the resources
     * @param clientSecret The secret code of the client
     * @param scope The scope of the feature
     * @param userProperty The feature attribute
     * @param mappedProperty The custom property name mapped to the userProperty
     * @param featureRedirectURL The feature redirect url
     * @throws OAuthException If the providerName provided is incorrect or if any errors while
     * adding to the database
     */
    public static void addFeature(String providerName, String featureName, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL) throws OAuthException{
        OAuthDBUtil.addFeature(getProviderID(providerName), featureName, description, getResourceURL, clientSecret, scope, userProperty, mappedProperty, featureRedirectURL);
    }

    /**
     * Deletes the provider from the database &amp; the cache. Also deletes the
     * tokens (if any) and features under the provider (if any).
     * @param providerName The provider's name to be deleted
     * @throws OAuthException If the provider is not found or if any
     * errors while deleting the provider, associated features or tokens
     */
    public static void deleteProvider(String providerName) throws OAuthException{
        OAuthDBUtil.deleteProvider(getProviderID(providerName));
    }

    /**
     * Deletes the feature from the database &amp; cache. Also deletes the
     * token (if any) associated to the feature.
     * @param featureName The feature name to be deleted
     * @param providerName The provider name of the above feature
     * @throws OAuthException If the feature is not found or if any
     * errors while deleting the feature or token
     */
    public static void deleteFeature(String featureName, String providerName) throws OAuthException{
        OAuthDBUtil.deleteFeature(getFeature(featureName, getProviderID(providerName)));
    }

    /**
     * Use this method for updating the provider by selecting the property to be updated
     * from the properties of {@link OAuthSettings} like <i>tokenURL, clientID</i> etc.
     * @param providerName The name of the provider to be updated
     * @param column The property to be updated
     * @param value The new value
     * @throws OAuthException If the name of the provider given is invalid
     * or any errors while the database update operation
     */
    public static void updateProvider(String providerName, String column, Object value) throws OAuthException{
        OAuthDBUtil.updateProvider(getProviderID(providerName), column, value);
    }

    /**
     * Use this method for updating the feature by selecting the property to be updated
     * from the properties of feature like <i>providerName, name</i> etc.
     * @param featureName The unique feature name
     * @param providerName The corresponding provider name
     * @param column The property of the feature
     * @param value The new value
     * @throws OAuthException If the name of the provider given is invalid
     * or any errors while the database update operation
     */
    public static void updateFeature(String featureName, String providerName, String column, Object value) throws OAuthException{
        OAuthDBUtil.updateFeature(getFeature(featureName, getProviderID(providerName)), column, value);
    }

    /**
     * Use this method for enabling the provider
     * @param providerName The provider name to be enabled
     * @throws OAuthException If the provider name is invalid
     * or any error while updating the database
     */
    public static void enableProvider(String providerName) throws OAuthException{
        OAuthDBUtil.enableProvider(getProviderID(providerName));
    }

    /**
     * Use this method for disabling the provider
     * @param providerName The provider name to be disabled
     * @throws OAuthException If the provider name is invalid
     * or any error while updating the database
     */
    public static void disableProvider(String providerName) throws OAuthException{
        OAuthDBUtil.disableProvider(getProviderID(providerName));
    }
    
    /**
     * This method finds the settings for the specified provider.
     * @param providerName The provider's name to find the settings for
     * @return The {@link OAuthSettings} of the specified provider
     * @throws OAuthException If no such provider is found
     */
    public static OAuthSettings getSettings(String providerName) throws OAuthException{
        return OAuthDBUtil.getSettings(getProviderID(providerName));
    }

    /**
     * Revokes Access Token or Refresh Token from the external provider.
     * @param token The Access or Refresh Token to be revoked
     * @param tokenType The type of token (Access or Refresh)
     * @param oauthsettings The settings of the corresponding provider
     * @return <code>true</code> if the token is revoked, <code>false</code> otherwise
     */
    public static boolean revokeToken(String token, String tokenType, OAuthSettings oauthsettings){
        try {
            String tokenRevocationUrl = oauthsettings.getRevokeTokenURL() + "token=" + URLEncoder.encode(token, "UTF-8");
            URL url = new URL(tokenRevocationUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            connection.disconnect();

            if(responseCode == HttpURLConnection.HTTP_OK){
                LOGGER.log(Level.FINE, "{0} has been revoked.", tokenType);
                return true;
            }
            else{
                LOGGER.log(Level.WARNING, "Error in revoking {0} token.", tokenType);
                return false;
            }
        }
        catch(Exception e){
            LOGGER.log(Level.WARNING, e.toString());
            return false;
        }
    }

    /**
     * Revokes the tokens stored under the given Token ID. The Refresh Token is revoked
     * if the provider issues one and it is present; otherwise the Access Token is revoked
     * if it is still valid.
     * <br/><br/><i><b>Note: </b>Revocation of tokens is done by the specified Token ID
     * and not by the specified Token String (argument of {@link #revokeToken(String, String, OAuthSettings)} method)</i>
     * @param tokenID The Token ID of the tokens to be revoked
     * @param oauthsettings The {@link OAuthSettings} of the corresponding provider
     * @return <code>true</code> if the token is revoked or no longer valid, <code>false</code> otherwise
     */
    public static boolean revokeToken(long tokenID, OAuthSettings oauthsettings){
        try{
            if(oauthsettings.isGetRefreshToken()){
                String refreshToken = (String)AuthDBUtil.getObject("OAuthTokens", "REFRESHTOKEN", "TOKEN_ID", tokenID);
                if(refreshToken != null){
                    return revokeToken(refreshToken, "Refresh", oauthsettings);
                }
            }

            String accessToken = (String)AuthDBUtil.getObject("OAuthTokens", "TOKEN", "TOKEN_ID", tokenID);
            if(!OAuthDBUtil.isTokenValid(tokenID)){
                return true;
            }
            return revokeToken(accessToken, "Access", oauthsettings);
        }
        catch(DataAccessException e){
        	LOGGER.log(Level.WARNING, "Error while revoking token : {0}", e);
            return false;
        }
    }

    /**
     * Gets {@link OAuthSettings} from the cache MAP on the basis of
     * provider id provided.
     * @param pid The id of the provider
     * @return The OAuthSettings
     * @throws OAuthException If pid isn't found
     */
    public static OAuthSettings getSettingsFromCache(int pid) throws OAuthException{
        if(PROVIDERS_MAP.get(pid) == null){
            throw new OAuthException("OAuthSettings object is null.", OAuthException.PROVIDER_OBJECT_NULL);
        }
        LOGGER.log(Level.INFO, PROVIDERS_MAP.toString());
        return PROVIDERS_MAP.get(pid);
    }

    /**
     * Gets feature {@link Row} object from the cache MAP on the basis of
     * feature id provided.
     * @param fid The id of the feature
     * @return The feature Row object
     * @throws OAuthException If fid isn't found
     */
    public static Row getFeatureRowFromCache(int fid) throws OAuthException{
        Row r = FEATURE_ROWS.get(fid);
        if(r == null){
            throw new OAuthException("No row object found for feature id given.", OAuthException.FEATURE_OBJECT_NULL);
        }
        return (Row) r.clone();
    }

    /**
     * Returns OAuthSettings from the {@link Row} object provided.
     * @param r Row object of provider of class Row
     * @return OAuthSettings object of the provider, or null if the Row is null
     * @throws OAuthException If the Row object is invalid
     */
    public static OAuthSettings getSettings(Row r) throws OAuthException{
        String name, endpointURL, tokenURL, logoutURL, revokeTokenURL, clientID, errorURL;
        boolean getRefreshToken, isEnabled;

        try{
            if(r == null){
                return null;
            }

            name = r.getString("NAME");
            endpointURL = r.getString("ENDPOINTURL");
            tokenURL = r.getString("TOKENURL");
            logoutURL = r.getString("LOGOUTURL");
            revokeTokenURL = r.getString("REVOKETOKENURL");
            clientID = r.getString("CLIENTID");
            getRefreshToken = r.getBoolean("GETREFRESHTOKEN");
            errorURL = r.getString("ERRORREDIRECTURL");
            isEnabled = r.getBoolean("ISENABLED");
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in getting OAuthSettings object. ", e);
            throw new OAuthException("Error in getting OAuthSettings object. " + e.getMessage(), OAuthException.ERROR_IN_GETTING_OAUTHSETTINGS_OBJECT);
        }
        
        return new OAuthSettings.OAuthSettingsBuilder(name, endpointURL, tokenURL, clientID)
        				.logoutURL(logoutURL)
        				.revokeTokenURL(revokeTokenURL)
        				.getRefreshToken(getRefreshToken)
        				.errorURL(errorURL)
        				.isEnabled(isEnabled)
        				.build();
    }
}
