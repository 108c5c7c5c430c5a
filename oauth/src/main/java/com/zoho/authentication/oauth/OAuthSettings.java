/*
 * Holds one OAuth provider's configuration as an immutable value built through the nested builder.
 * The builder's constructor takes the four required values (name, authorization endpoint, token
 * endpoint, client ID), and chained setters fill the optional URLs and flags. build then copies
 * the builder's current state into a new object through the private constructor. Optional fields
 * left unset stay null for URLs and false for flags, so a provider is disabled and without refresh
 * support unless the builder sets them. The class has only getters, so its values cannot be
 * changed once built.
 */
package com.zoho.authentication.oauth;

/**
 * This is a settings class containing the settings for a particular oauth provider.
 *
 */
public class OAuthSettings {

                private final String name;

                private final String endpointURL;

                private final String tokenURL;

                private final String clientID;

                private final String logoutURL;

                private final String revokeTokenURL;

                private final String errorURL;
                /**
                 * When false, OAuthImpl refuses refresh-token requests for this provider before
                 * any network call.
                 */
                private final boolean getRefreshToken;
                /**
                 * Defaults to false through the builder; call isEnabled(true) for an active
                 * provider.
                 */
                private final boolean isEnabled;

                /**
                 * Private, so instances come only from build(). Each field is copied, so later
                 * setter calls on the same builder do not affect settings already built.
                 */
                private OAuthSettings(OAuthSettingsBuilder oAuthSettingsBuilder) {
                                name = oAuthSettingsBuilder.name;
                                endpointURL = oAuthSettingsBuilder.endpointURL;
                                tokenURL = oAuthSettingsBuilder.tokenURL;
                                clientID = oAuthSettingsBuilder.clientID;
                                logoutURL = oAuthSettingsBuilder.logoutURL;
                                revokeTokenURL = oAuthSettingsBuilder.revokeTokenURL;
                                errorURL = oAuthSettingsBuilder.errorURL;
                                getRefreshToken = oAuthSettingsBuilder.getRefreshToken;
                                isEnabled = oAuthSettingsBuilder.isEnabled;
                }

                public String getName() {
                                return name;
                }

                public String getEndpointURL() {
                                return endpointURL;
                }

                /**
                 * Token endpoint used for both the authorization-code exchange and the refresh
                 * request.
                 */
                public String getTokenURL() {
                                return tokenURL;
                }

                /**
                 * Client identifier sent with token requests; the matching secret is not held in
                 * this class.
                 */
                public String getClientID() {
                                return clientID;
                }


                public String getLogoutURL() {
                                return logoutURL;
                }

                public String getRevokeTokenURL() {
                                return revokeTokenURL;
                }

                public String getErrorURL() {
                                return errorURL;
                }

                public boolean isGetRefreshToken() {
                                return getRefreshToken;
                }

                public boolean isEnabled() {
                                return isEnabled;
                }

                /**
                 * Builder class. Used to build object of class OAuthSettings Constructor with required parameters. Set methods for setting optional
                 * parameters.
                 *
                 */
                public static class OAuthSettingsBuilder {

                                /**
                                 * Required values are final in the builder and set only by its
                                 * constructor, so the chained setters cannot change them.
                                 */
                                private final String name;

                                private final String endpointURL;

                                private final String tokenURL;

                                private final String clientID;

                                /**
                                 * Optional fields have no defaults beyond null and false, and the
                                 * setters accept any value, including null, without checks.
                                 */
                                private String logoutURL;

                                private String revokeTokenURL;

                                private String errorURL;

                                private boolean getRefreshToken;

                                private boolean isEnabled;

                                /**
                                 * Constructor for OAuthSettingsBuilder having required parameters.
                                 *
                                 * @param name        - name or identifier of the provider being used
                                 * @param endpointURL - URL for providers authorization end point
                                 * @param tokenURL    - URL for providers token end point
                                 * @param clientID    - provider application id
                                 */
                                public OAuthSettingsBuilder(String name, String endpointURL, String tokenURL, String clientID) {
                                                this.name = name;
                                                this.endpointURL = endpointURL;
                                                this.tokenURL = tokenURL;
                                                this.clientID = clientID;
                                }

                                public OAuthSettingsBuilder logoutURL(String url) {
                                                this.logoutURL = url;
                                                return this;
                                }

                                public OAuthSettingsBuilder revokeTokenURL(String url) {
                                                this.revokeTokenURL = url;
                                                return this;
                                }

                                public OAuthSettingsBuilder errorURL(String url) {
                                                this.errorURL = url;
                                                return this;
                                }

                                /**
                                 * Records whether the provider supports refresh tokens and returns
                                 * the builder for chaining.
                                 */
                                public OAuthSettingsBuilder getRefreshToken(boolean doGetRefreshToken) {
                                                this.getRefreshToken = doGetRefreshToken;
                                                return this;
                                }

                                public OAuthSettingsBuilder isEnabled(boolean isEnabled) {
                                                this.isEnabled = isEnabled;
                                                return this;
                                }

                                /**
                                 *
                                 * @return the built OAuthSettings object.
                                 */
                                public OAuthSettings build() {
                                                // Each call creates a new object, so a builder can
                                                // be reused: calling build(), then
                                                // getRefreshToken(true), then build() again gives
                                                // two settings that differ only in the refresh flag.
                                                return new OAuthSettings(this);
                                }
                }

}
