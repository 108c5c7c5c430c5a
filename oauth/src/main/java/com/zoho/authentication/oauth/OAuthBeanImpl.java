/*
 * Persists provider and feature configuration through DataAccess and keeps OAuthUtil's caches in
 * step. Providers are cached as OAuthSettings keyed by ID, and features as Rows keyed by ID. Every
 * method writes the database first and touches the cache only after that write succeeds. A cache
 * failure is reported with its own error code even though the database change has already been
 * committed. Update methods fetch the row by ID criteria, change it, mark it with updateRow and
 * persist it with DataAccess.update.
 */
package com.zoho.authentication.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OAuthBeanImpl implements OAuthBean{

    protected static final Logger LOGGER=Logger.getLogger(OAuthBeanImpl.class.getName());
    
    @Override
    public void disableProvider(int pid) throws OAuthException {
        Row row;
        
        try {
            DataObject dataObject=DataAccess.get("OAuthProviders", new Criteria(Column.getColumn("OAuthProviders", "ID"), pid,QueryConstants.EQUAL));
            row=dataObject.getRow("OAuthProviders");
            // The cache entry is rebuilt from the updated row through getSettings rather than
            // changed in place, so it reflects every column of the stored provider.
            row.set("ISENABLED", false);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        } catch (DataAccessException e) {
            throw new OAuthException("Error in disabling provider in database. "+e.getMessage(), OAuthException.ERROR_IN_UPDATING_DETAILS_IN_DB);
        }
        
        // Throwable is caught here, so even runtime errors from rebuilding the settings surface as
        // an OAuthException.
        try{
            OAuthUtil.getProvidersMap().put(pid, OAuthUtil.getSettings(row));
        }catch(Throwable t){
            throw new OAuthException("Error in disabling provider in cache. "+t.getMessage(), OAuthException.ERROR_IN_UPDATING_DETAILS_IN_CACHE);
        }
    }

    @Override
    public void enableProvider(int pid) throws OAuthException {
        Row row;
        
        try {
            DataObject dataObject=DataAccess.get("OAuthProviders",new Criteria(Column.getColumn("OAuthProviders", "ID"), pid,QueryConstants.EQUAL));
            row=dataObject.getRow("OAuthProviders");
            row.set("ISENABLED", true);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        } catch (DataAccessException e) {
            throw new OAuthException("Error in enabling provider in database. "+e.getMessage(), OAuthException.ERROR_IN_UPDATING_DETAILS_IN_DB);
        }
        
        try{
            OAuthUtil.getProvidersMap().put(pid,OAuthUtil.getSettings(row));
        }catch(Throwable t){
            throw new OAuthException("Adding new provider to cache failed. "+t.getMessage(), OAuthException.ERROR_IN_ADDING_PROVIDER_DETAILS_TO_CACHE);
        }
    }
    
    @Override
    public void updateFeature(int fid,String column,Object value) throws OAuthException {
        Row row;
        
        try {
            DataObject dataObject=DataAccess.get("OAuthFeatures",new Criteria(Column.getColumn("OAuthFeatures", "ID"), fid,QueryConstants.EQUAL));
            row=dataObject.getRow("OAuthFeatures");
            // The column name is upper-cased, so a caller may pass "scope" to set the SCOPE
            // column.
            row.set(column.toUpperCase(), value);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        } catch (DataAccessException e) {
            throw new OAuthException("Error in updating feature details in database. "+e.getMessage(), OAuthException.ERROR_IN_UPDATING_DETAILS_IN_DB);
        }
        
        try{
            // Features are cached as the updated Row itself, with no conversion.
            OAuthUtil.getFeaturesRows().put(fid,row);
        }catch(Exception e){
            throw new OAuthException("Error in updating feature details in cache. "+e.getMessage(), OAuthException.ERROR_IN_UPDATING_DETAILS_IN_CACHE);
        }
    }
    
    @Override
    public void updateProvider(int pid,String column,Object value) throws OAuthException {
        Row row;
        
        try {
            DataObject dataObject=DataAccess.get("OAuthProviders",new Criteria(Column.getColumn("OAuthProviders", "ID"), pid,QueryConstants.EQUAL));
            row=dataObject.getRow("OAuthProviders");
            row.set(column.toUpperCase(), value);
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        } catch (DataAccessException e) {
            throw new OAuthException("Error in updating provider details in database. "+e.getMessage(), OAuthException.ERROR_IN_UPDATING_DETAILS_IN_DB);
        }
        
        try{
            OAuthUtil.getProvidersMap().put(pid,OAuthUtil.getSettings(row));
        }catch(Throwable t){
            throw new OAuthException("Adding new provider to cache failed. "+t.getMessage(), OAuthException.ERROR_IN_UPDATING_DETAILS_IN_CACHE);
        }
    }

    @Override
    public void deleteFeature(int fid) throws OAuthException {
        // The delete uses a Row that carries only the ID value to pick the feature.
        Row r= new Row("OAuthFeatures");
        r.set("ID",fid);
        
        try{
            DataAccess.delete(r);
        }catch(DataAccessException e){
            throw new OAuthException("Error in deleting feature from database. "+e.getMessage(), OAuthException.ERROR_IN_DELETING_FROM_DB);
        }
        
        try{
            OAuthUtil.getFeaturesRows().remove(Integer.valueOf(fid));
        }catch(Exception e){
            throw new OAuthException("Error in deleting feature from cache. "+e.getMessage(), OAuthException.ERROR_IN_DELETING_FROM_CACHE);
        }
    }
    
    @Override
    public void addFeature(int pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL) throws OAuthException {
        // A feature needs a non-zero pid and non-empty name, resource URL, client secret, scope
        // and redirect URL. Description may be null.
        if(pid==0 || (name==null || name.isEmpty()) || (getResourceURL==null || getResourceURL.isEmpty()) || (clientSecret==null || clientSecret.isEmpty()) || (scope==null || scope.isEmpty()) || (featureRedirectURL==null || featureRedirectURL.isEmpty())) {
            throw new OAuthException("Mandatory columns should not be null in table OAuthFeatures. ", OAuthException.MANDATORY_COLUMNS_NULL);
        }
        
        WritableDataObject dobj=new WritableDataObject();
        Row r=new Row("OAuthFeatures");
        
        r.set("PROVIDER_ID",pid);
        r.set("NAME",name);
        r.set("DESCRIPTION",description);
        r.set("GETRESOURCEURL",getResourceURL);
        r.set("CLIENTSECRET",clientSecret);
        r.set("SCOPE",scope);
        // userProperty and mappedProperty are left unset when null instead of being written as
        // null.
        if(userProperty!=null){
            r.set("USERPROPERTY",userProperty);
        }
        if(mappedProperty!=null){
            r.set("MAPPEDPROPERTY",mappedProperty);
        }
        r.set("FEATUREREDIRECTURL",featureRedirectURL);
        
        try{
            dobj.addRow(r);
            DataAccess.add(dobj);
        }catch(Throwable t){
            throw new OAuthException("Error in adding feature details in database. " + t.getMessage(), OAuthException.ERROR_IN_ADDING_FEATURE_IN_DB);
        }
        
        try{
            // The ID is read only after DataAccess.add, because the row built above never sets it
            // itself.
            OAuthUtil.getFeaturesRows().put(r.getInt("ID"), r);
        }catch(Throwable e){
            throw new OAuthException("Error in adding feature details in cache. " + e.getMessage(), OAuthException.ERROR_IN_ADDING_FEATURE_IN_CACHE);
        }
    }

    @Override
    public void addProvider(OAuthSettings oauthsettings) throws OAuthException {
        
        if(oauthsettings == null) {
            throw new OAuthException("Provider object cannot be null. ", OAuthException.PROVIDER_OBJECT_NULL);
        }
        
        // A provider needs a non-empty name, endpoint URL, token URL and client ID. The remaining
        // settings are written even when null.
        if(oauthsettings.getName()==null || oauthsettings.getName().isEmpty() || oauthsettings.getEndpointURL()==null || oauthsettings.getEndpointURL().isEmpty() || oauthsettings.getTokenURL()==null || oauthsettings.getTokenURL().isEmpty() || oauthsettings.getClientID()==null || oauthsettings.getClientID().isEmpty()){
            throw new OAuthException("Mandatory columns should not be null in table OAuthProviders.", OAuthException.MANDATORY_COLUMNS_NULL);
        }
        
        WritableDataObject dobj=new WritableDataObject();
        Row r=new Row("OAuthProviders");
        
        r.set("NAME",oauthsettings.getName());
        r.set("ENDPOINTURL",oauthsettings.getEndpointURL());
        r.set("TOKENURL",oauthsettings.getTokenURL());
        r.set("CLIENTID",oauthsettings.getClientID());
        r.set("LOGOUTURL",oauthsettings.getLogoutURL());
        r.set("REVOKETOKENURL",oauthsettings.getRevokeTokenURL());
        r.set("GETREFRESHTOKEN",oauthsettings.isGetRefreshToken());
        r.set("ERRORREDIRECTURL", oauthsettings.getErrorURL());
        r.set("ISENABLED", oauthsettings.isEnabled());
        
        try{
            dobj.addRow(r);
            DataAccess.add(dobj);
        }catch(DataAccessException e){
            LOGGER.log(Level.WARNING, e.toString());
            throw new OAuthException("Error in adding provider to database. "+e.getMessage(), OAuthException.ERROR_IN_ADDING_PROVIDER_DETAILS);
        }
        
        try{
            // The caller's OAuthSettings object is cached directly under the new ID, whereas
            // enable, disable and update rebuild it from the row through getSettings.
            OAuthUtil.getProvidersMap().put(r.getInt("ID"),oauthsettings);
        }catch(Throwable t){
            throw new OAuthException("Adding new provider to cache failed. "+t.getMessage());
        }
    }

    @Override
    public void deleteProvider(int pid) throws OAuthException {
        Row r= new Row("OAuthProviders");
        // The column is set by index 1. The cache key is read back from this row as ID, so the
        // index must address the ID column.
        r.set(1,pid);
        
        try{
            DataAccess.delete(r);
        }catch(Throwable t){
            throw new OAuthException("Error in deleting provider from database. "+t.getMessage(), OAuthException.ERROR_IN_DELETING_FROM_DB);
        }
        
        try{
            OAuthUtil.getProvidersMap().remove(r.getInt("ID"));
        }catch(Throwable t){
            throw new OAuthException("Error in deleting provider from cache. "+t.getMessage(), OAuthException.ERROR_IN_DELETING_FROM_CACHE);
        }
    } 
    
}
