package com.zoho.authentication.oauth;

import java.util.Map;

import org.json.JSONObject;

/**
 * Any feature that implements this interface should have the following methods.
 * The methods in this interface are to be implemented in any feature that would like to authenticate using oauth.
 *
 */
public interface OAuthInterface {

    
    /**
     * Used to get token from authorization code.
     *
     * @param code  - Authorization code obtained - received in response
     * @param feature - feature details obtained from cache
     * @return JSON object with token details received after exchanging the authorization code for a token.
     * @throws OAuthException if an error occurs
     */

    JSONObject getToken(String code, Map<String, Object> feature) throws OAuthException;

    /**
     * used to get details of the user using the authorization code.
     *
     * @param code - authorization code obtained
     * @param feature - feature details obtained from cache
     * @return JSON object with the user details.
     * @throws OAuthException if an error occurs
     */
    JSONObject getDetailsFromAuthCode(String code, Map<String, Object> feature) throws OAuthException;

    /**
     * Used to get new token using refresh token
     *
     * @param tokenID - id of the token in the database
     * @param feature - feature details obtained from cache
     * @return JSON object with the new token details.
     * @throws OAuthException if an error occurs
     */
    JSONObject getNewToken(long tokenID, Map<String, Object> feature) throws OAuthException;

   /**
     * Used to get the user details using the token stored under the given id
     *
     * @param tokenID - id of the token in the database
     * @param feature - feature details obtained from cache
     * @return JSON object with user details.
     * @throws OAuthException if an error occurs
     */
    JSONObject getDetails(long tokenID, Map<String, Object> feature) throws OAuthException;

}
