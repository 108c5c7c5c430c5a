/*
 * Administrative operations on OAuth providers and their features, identified by integer pid and
 * fid: add, delete, update a single column, and enable or disable a provider. The implementation
 * writes each change to the database and then mirrors it in OAuthUtil's cache.
 */
package com.zoho.authentication.oauth;

import com.adventnet.persistence.DataAccessException;

public interface OAuthBean {
    
    void deleteProvider(int pid) throws OAuthException ;
    
    void addProvider(OAuthSettings oauthsettings) throws OAuthException ;
    
    void addFeature(int pid, String name, String description, String getResourceURL, String clientSecret,
            String scope, String userProperty, String mappedProperty, String featureRedirectURL) throws OAuthException ;
    
    void deleteFeature(int fid) throws DataAccessException, OAuthException;
    
    void updateProvider(int pid, String column, Object value) throws OAuthException;
    
    void disableProvider(int pid) throws OAuthException ;
   
    void updateFeature(int fid, String column, Object value) throws OAuthException;
    
    void enableProvider(int pid) throws OAuthException;
    
}
