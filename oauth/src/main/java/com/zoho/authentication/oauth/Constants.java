/*
 * Shared string keys and literals for the OAuth package. They cover the session-variable and
 * feature-map keys, OAuth JSON field names such as access_token, expires_in and refresh_token, the
 * user-map keys put into the session, and token type labels.
 */
package com.zoho.authentication.oauth;

public class Constants {    
    /**
     * Compared case-insensitively with the state stored for the request.
     */
    public static final String AUTHENTICATION_STATE="AUTHENTICATION";
    /**
     * Target of the redirect after a successful OAuth sign-in, once the session attributes are
     * set.
     */
    public static final String REDIRECTURL_AUTHENTICATION= "j_security_check";

    public static final String CODE="code";
    public static final String ACCESS_TOKEN="access_token";
    public static final String PATH="path";

    public static final String PROVIDER_ID="pid";
    public static final String FEATURE_ID="fid";
    public static final String FEATURE_NAME="name";
    public static final String FEATURE_REDIRECTURL="redirectURL";
    public static final String FEATURE_CLIENTSECRET="clientSecret";
    public static final String FEATURE_SCOPE="scope";
    public static final String FEATURE_STATE="state";
    public static final String FEATURE_USERPROPERTY="userProperty";
    public static final String FEATURE_MAPPEDPROPERTY="mappedProperty";
    public static final String FEATURE_RESOURCEURL="resourceURL";
    public static final String TOKEN_EXPIRESIN="expires_in";
    public static final String REFRESH_TOKEN="refresh_token";

    public static final String USERNAME="userName";
    public static final String DOMAINNAME="domainName";

    public static final String ERROR="error";
    public static final String PROVIDER_NAME="providerName";

    public static final String TOKEN_TYPE_ACCESS="Access";
    public static final String TOKEN_TYPE_REFRESH="Refresh";

}
