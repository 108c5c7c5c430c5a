package com.zoho.authentication.oauth;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.bean.BeanHelper;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * 
 * Class that helps with utility methods that use persistence APIs.
 * 
 * 
 */
public class OAuthDBUtil {
	
    private static final Logger LOGGER = Logger.getLogger(OAuthDBUtil.class.getName());

    /**
     * The persistence bean is fetched once, when the class loads, and shared by all methods.
     */
    private static Persistence per = BeanHelper.getPersistenceBean();

    /**
     * Method to add a feature provider to the database
     * 
     * @param oauthsettings The <code>OAuthSettings</code> object that contains the attributes of the provider that is to be added.
     * @throws OAuthException If an error occurs when adding the provider to the database.
     */
    public static void addProvider(OAuthSettings oauthsettings) throws OAuthException {
    	try {
    		// The bean is looked up on every call. Any failure, including a failed lookup, is
    		// wrapped in OAuthException without an error code.
    		OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
    		oAuthBean.addProvider(oauthsettings);
    	} catch (Exception e) {
    		throw new OAuthException(e);
    	}
    }

    /**
     * Method to add a feature to the database so that a feature provider can have a feature enabled using OAuth
     * 
     * @param pid The provider ID of the provider from which the feature is being supported
     * @param name The name of the feature
     * @param description Short description of the feature
     * @param getResourceURL The endpoint URL for getting the resource(used for getting details)
     * @param clientSecret The client secret value for identification
     * @param scope The scope values to be requested (as comma separated values)
     * @param userProperty The name of the property of the corresponding feature in Accounts backend (ex: EMAILID for user's email)
     * @param mappedProperty The name of the property of the corresponding feature from the resource provider (ex: email for email)
     * @param featureRedirectURL The URL to redirect the user after successful authentication and feature enabling
     * @throws OAuthException If an error occurs while adding the feature to the database
     */
    public static void addFeature(int pid, String name, String description, String getResourceURL, String clientSecret, String scope, String userProperty, String mappedProperty, String featureRedirectURL) throws OAuthException {
    	try {
    		OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
    		oAuthBean.addFeature(pid, name, description, getResourceURL, clientSecret, scope, userProperty, mappedProperty, featureRedirectURL);
    	} catch (Exception e) {
    		throw new OAuthException(e);
    	}
    }

    /**
     * Method to delete a provider from the database.
     * 
     * @param pid The provider ID of the provider that is to be deleted.
     * @throws OAuthException If an exception occurs while deleting the provider row from the database.
     */
    public static void deleteProvider(int pid) throws OAuthException {
    	try {
    		OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
    		oAuthBean.deleteProvider(pid);
    	} catch (Exception e) {
    		throw new OAuthException(e);
    	}
    }

    /**
     * Method to delete a feature from the database
     * 
     * @param fid The ID of the feature row of the feature that is to be deleted
     * @throws OAuthException If an error occurs while deleting the row
     */
    public static void deleteFeature(int fid) throws OAuthException {
    	try {
    		OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
    		oAuthBean.deleteFeature(fid);
    	} catch (Exception e) {
    		throw new OAuthException(e);
    	}
    }

    /**
     * Method to update a field in an existing provider.
     * 
     * @param pid The provider ID of the provider that is to be updated
     * @param column The column that is to be updated
     * @param value The value that is to be updated.
     * @throws OAuthException If an error occurs while updating
     */
    public static void updateProvider(int pid, String column, Object value) throws OAuthException {
    	try {
    		OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
    		oAuthBean.updateProvider(pid, column, value);
    	} catch (Exception e) {
    		throw new OAuthException(e);
    	}
    }

    /**
     * Method to update a field in an existing feature.
     * 
     * @param fid The ID of the feature row of the feature that needs to be updated
     * @param column The column that needs to be updated
     * @param value The new value to be placed in the column
     * @throws OAuthException If an error occurs while updating the row.
     */
    public static void updateFeature(int fid, String column, Object value) throws OAuthException {
    	try {
    		OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
    		oAuthBean.updateFeature(fid, column, value);
    	} catch (Exception e) {
    		throw new OAuthException(e);
    	}
    }

    /**
     * Method to insert a token in the database
     * 
     * @param json The <code>JSONObject</code> that contains the token response
     * @param uid The user ID of the user for whom the token should be inserted
     * @param fid The feature ID of the feature for the user
     * @throws OAuthException If an error occurs while inserting the token.
     */
    public static void insertToken(JSONObject json, long uid, int fid) throws OAuthException {
		if(json == null) {
			// Code 7 covers both a null response and a response without an access token.
			throw new OAuthException("Token is null",OAuthException.TOKEN_IS_NULL);
		}

		// access_token is required; refresh_token below is optional and REFRESHTOKEN is left unset
		// without it.
		if(!json.keySet().contains("access_token")) {
			throw new OAuthException("No access token found",OAuthException.TOKEN_IS_NULL);
		}

		//Current time stamp
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		WritableDataObject doj = new WritableDataObject();
		Row r = new Row("OAuthTokens");
		r.set("USER_ID", uid);
		r.set("FEATURE_ID", fid);
		r.set("TOKEN", (json.get("access_token")));
		// org.json's get throws JSONException for a missing key. A response without expires_in
		// therefore fails here, before anything is written.
		r.set("EXPIRESIN", json.get("expires_in"));
		r.set("TIMESTAMP", timestamp);
		if(json.has("refresh_token") && json.keySet().contains("refresh_token")) {
			r.set("REFRESHTOKEN", json.get("refresh_token"));
		}
		// The token row is written through a single add call on the persistence bean.
		try {
			doj.addRow(r);
			per.add(doj);
		}catch(DataAccessException e) {
			LOGGER.log(Level.WARNING, "Error in inserting. ", e);
			// Insert failures are logged and rethrown with code 38.
			throw new OAuthException("Error in inserting user token. Reason: " + e.getMessage(),OAuthException.ERROR_IN_INSERTING_TOKEN);
		}
    }

    public static boolean isTokenValid(long uid, int fid) {
		// getTokenID returns 0 both when no token exists and when the lookup fails, so validity is
		// then checked against token ID 0.
		return (isTokenValid(getTokenID(uid,fid)));
    }

	/**
	 * Read failures are logged and reported as an invalid token rather than thrown.
	 */
	public static boolean isTokenValid(long tokenID) {
		try { 
		Timestamp timestamp = (Timestamp)AuthDBUtil.getObject("OAuthTokens", "TIMESTAMP", "TOKEN_ID", tokenID);
		int expires_in = (Integer)AuthDBUtil.getObject("OAuthTokens", "EXPIRESIN", "TOKEN_ID", tokenID);
		// EXPIRESIN holds seconds and TIMESTAMP holds the insert time. The 1000L makes the product
		// a long, so large values do not overflow int. For example, a token stored at 10:00:00
		// with EXPIRESIN 3600 stays valid until 11:00:00. Because before() is strict, the token
		// counts as expired at exactly 11:00:00.
		Timestamp expiresTimestamp = new Timestamp(timestamp.getTime() + expires_in*1000L);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		return (now.before(expiresTimestamp));
		} catch(DataAccessException e) {
			LOGGER.log(Level.WARNING, "Error in checking token validity. ", e);
			return false;
		}
	}

	public static boolean isExistingUser(String email) throws OAuthException {
		// An empty email is rejected the same way as null, with code 8.
		if(email == null || email.isEmpty()) {
			throw new OAuthException("Email should not be null. ",OAuthException.EMAIL_ID_NULL);
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo","USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));

		Criteria c = new Criteria(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"),Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),QueryConstants.EQUAL);
		// This inner join means a user without an AaaLogin row is never reported as existing, even
		// if the email matches.
		Criteria c2 = new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),Column.getColumn("AaaLogin","USER_ID"),QueryConstants.EQUAL);

		Join contactJoin = new Join("AaaUserContactInfo","AaaContactInfo",c,Join.INNER_JOIN);
		Join loginJoin = new Join("AaaUserContactInfo","AaaLogin",c2,Join.INNER_JOIN);

		// The join conditions are repeated in the WHERE criteria alongside the email match.
		c = c.and(c2);
		Criteria c3 = new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),email,QueryConstants.EQUAL);
		c3 = c3.and(c);
		
		query.setCriteria(c3);
		query.addJoin(contactJoin);
		query.addJoin(loginJoin);
		
		try (
			Connection conn = RelationalAPI.getInstance().getConnection()
			)
		{
			DataSet ds = RelationalAPI.getInstance().executeQuery(query,conn);
			if(ds.next()) {
				return true;
			}

		} catch (QueryConstructionException | SQLException e) {
			throw new OAuthException("Error in checking if user exists in database. " + e.getMessage(),OAuthException.ERROR_IN_CHECKING_IF_USER_EXISTS_IN_DB);
		}
		return false;
	}

	public static long getUserIDbyEmail(String email) throws OAuthException {
		// 0 means no user has this email; it is returned without touching the tables below.
		if(!isExistingUser(email)) {
			return 0;
		}
		try {
			// Two lookups: email to CONTACTINFO_ID, then CONTACTINFO_ID to USER_ID.
			long contactID = (Long)AuthDBUtil.getObject("AaaContactInfo", "CONTACTINFO_ID", "EMAILID", email);
			return (Long)AuthDBUtil.getObject("AaaUserContactInfo", "USER_ID", "CONTACTINFO_ID", contactID);
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Error while retrieving userID from email. ", e);
			throw new OAuthException("Error in getting user ID. " + e.getMessage(),OAuthException.ERROR_IN_GETTING_USER_ID);
		}
	}

	/**
	 * The token is deleted by TOKEN_ID alone, with no check on the owning user or feature.
	 */
	public static void deleteToken(long tokenID) throws OAuthException {
		Row r = new Row("OAuthTokens");
		r.set("TOKEN_ID", tokenID);
		try {
			per.delete(r);
		} catch (DataAccessException e) {
			throw new OAuthException("Error in deleting token from database. " + e.getMessage(),OAuthException.ERROR_IN_DELETING_FROM_DB);
		}
	}

	/**
	 * Only AaaUser is checked here; unlike the email variant, no AaaLogin row is required.
	 */
	public static boolean isExistingUser(long user_id) throws OAuthException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		query.setCriteria(new Criteria(Column.getColumn("AaaUser","USER_ID"),user_id,QueryConstants.EQUAL));
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			DataSet ds = RelationalAPI.getInstance().executeQuery(query,conn);
			if(ds.next()) {
				return true;
			}
		}catch(SQLException | QueryConstructionException e) {
			throw new OAuthException("Error when checking if user is present in database. " + e.getMessage(),OAuthException.ERROR_IN_CHECKING_IF_USER_EXISTS_IN_DB);
		}
		return false;
	}

	/**
	 * Method to get user details, namely the user's login name and domain.
	 * <br>
	 * This is to be used after a user has been verified to be present in the database.
	 *  
	 * @param uid The user ID of the user for whom the info is required
	 * @return A {@code Map} containing the user details.
	 * @throws OAuthException If an error occurs in getting the user details from the database.
	 */
	public static Map<String, String> getUserDetails(long uid) throws OAuthException {
		Map <String,String> userMap = new HashMap<>();
		// An empty map means either the user is absent or, below, that the read failed; callers
		// cannot tell the two apart.
		if(!isExistingUser(uid)) {
			return userMap;
		}
		String userName;
		String domainName;
		try {
			// NAME and DOMAINNAME are read in two separate queries on AaaLogin.
			userName = (String)AuthDBUtil.getObject("AaaLogin", "NAME", "USER_ID", uid); 
            domainName = (String)AuthDBUtil.getObject("AaaLogin", "DOMAINNAME", "USER_ID", uid); 
		}catch(DataAccessException e) {
			LOGGER.log(Level.WARNING, e.toString());
			return userMap;
		}
		userMap.put("userName",userName);
		userMap.put("domainName",domainName);
		return userMap;

	}

	/**
	 * Method to check if a user has a certain feature.
	 * <br>
	 * This method does not validate if the user exists in the database.
	 * 
	 * @param uid The user ID of the user
	 * @param fid The feature ID of the feature
	 * @return {@code true} if the user has the feature, {@code false} otherwise
	 * @throws OAuthException If an error occurs in checking for the token
	 */
	public static boolean checkUserToken(long uid, int fid) throws OAuthException {
		// Only the existence of a token row is checked, not its expiry; use isTokenValid for that.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("OAuthTokens"));
		query.addSelectColumn(Column.getColumn("OAuthTokens","TOKEN_ID"));
		query.addSelectColumn(Column.getColumn("OAuthTokens","USER_ID"));
		query.addSelectColumn(Column.getColumn("OAuthTokens","FEATURE_ID"));

		Criteria c = new Criteria(new Column("OAuthTokens","USER_ID"),uid,QueryConstants.EQUAL);
		Criteria c2 = new Criteria(new Column("OAuthTokens","FEATURE_ID"),fid,QueryConstants.EQUAL);

		c = c.and(c2);
		query.setCriteria(c);
		try (
				Connection conn = RelationalAPI.getInstance().getConnection()
			)
		{
			DataSet ds = RelationalAPI.getInstance().executeQuery(query,conn);
			if(ds.next()) {
				return true;
			}
		}catch(SQLException | QueryConstructionException e) {
			throw new OAuthException("Error in checking if user present in token. " + e.getMessage(),OAuthException.ERROR_IN_CHECKING_USER_TOKEN);
		}
		return false;
	}


	/**
	 * Method to enable a feature provider
	 * 
	 * @param pid The provider ID of the provider that is to be enabled.
	 * @throws OAuthException If an error occurs when enabling the provider.
	 */
    public static void enableProvider(int pid) throws OAuthException {
    	try {
    		OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
    		oAuthBean.enableProvider(pid);
    	} catch (Exception e) {
    		throw new OAuthException(e);
    	}
    }


	/**
	 * Method to disable a feature provider
	 * 
	 * @param pid The provider ID of the provider that is to be disabled.
	 * @throws OAuthException If an error occurs when disabling the provider.
	 */
    public static void disableProvider(int pid) throws OAuthException {
    	try {
    		OAuthBean oAuthBean = (OAuthBean) BeanUtil.lookup("OAuthBean");
    		oAuthBean.disableProvider(pid);
    	} catch (Exception e) {
    		throw new OAuthException(e);
    	}
    }
    
    public static void initFeatureRows() throws OAuthException {
    	try {
    		DataObject dataObject = per.get("OAuthFeatures", (Criteria) null);
    		Iterator<Row> iterator = dataObject.getRows("OAuthFeatures");
    		// Rows are only put into the shared feature map and never removed, so a feature
    		// deleted from the table keeps its cached row.
    		while(iterator.hasNext()) {
    			Row row = iterator.next();
   				// The map is keyed by the feature ID, so a row already cached under the same ID is
   				// replaced.
   				OAuthUtil.getFeaturesRows().put((Integer) row.get("ID"), row);
    		}
    	} catch (Exception e) {
    		LOGGER.log(Level.WARNING, "Error in getting feature details. ", e);
    		throw new OAuthException("Error in getting the feature details from database. " + e.getMessage());
    	}
    }
    
	public static OAuthSettings getSettings(int pid) throws OAuthException {
		SelectQueryImpl selectQueryImpl = new SelectQueryImpl(Table.getTable("OAuthProviders"));
		selectQueryImpl.addSelectColumn(new Column("OAuthProviders", "*"));
		selectQueryImpl.setCriteria(new Criteria(new Column("OAuthProviders", "ID"), pid, QueryConstants.EQUAL));
		String name;
		String endpointURL;
		String tokenURL;
		String logoutURL;
		String revokeTokenURL;
		String clientID;
		boolean getRefreshToken;
		String errorURL;
		boolean isEnabled;
		try {
			DataObject dataObject = per.get(selectQueryImpl);
			Row r = dataObject.getRow("OAuthProviders");
			// Returns null, not an exception, when no provider has this ID.
			if (r == null) {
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
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Error in getting OAuthSettings object. ", e);
			throw new OAuthException("Error in getting OAuthSettings object. " + e.getMessage(), OAuthException.ERROR_IN_GETTING_OAUTHSETTINGS_OBJECT);
		}
		// The builder runs outside the try, so anything it throws is not wrapped in
		// OAuthException.
		return new OAuthSettings.OAuthSettingsBuilder(name, endpointURL, tokenURL, clientID).logoutURL(logoutURL)
				.revokeTokenURL(revokeTokenURL).getRefreshToken(getRefreshToken).errorURL(errorURL).isEnabled(isEnabled)
				.build();
	}

	public static long getTokenID(long uid, int fid){
		long tokenID = 0;
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("OAuthTokens"));
		query.addSelectColumn(new Column("OAuthTokens","TOKEN_ID"));
		query.addSelectColumn(new Column("OAuthTokens","USER_ID"));
		query.addSelectColumn(new Column("OAuthTokens","FEATURE_ID"));

		Criteria c = new Criteria(new Column("OAuthTokens","USER_ID"),uid,QueryConstants.EQUAL);
		Criteria c2 = new Criteria(new Column("OAuthTokens","FEATURE_ID"),fid,QueryConstants.EQUAL);
		c2 = c2.and(c);
		query.setCriteria(c2);
		try (
				Connection connection = RelationalAPI.getInstance().getConnection()
			)
		{
			// The query has no ordering, so if a user has more than one token for a feature, which
			// one comes first is not fixed.
			Record firstRecord = Records.query(query).connection(connection).type(Record.Type.IN_MEMORY).forAllMap(Stream::findFirst).orElse(null);
			if(firstRecord == null) {
				return tokenID;
			}
			tokenID = (long) firstRecord.getObject("TOKEN_ID");
			return tokenID;
		}catch(SQLException e) {
			LOGGER.log(Level.WARNING, "Error in getting token ID from database. ", e);
		}
		return tokenID;
	}

	public static boolean isEmailAvailableForUser(long uid) {
		boolean emailFound = false;
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));
		query.addSelectColumn(Column.getColumn("AaaUserContactInfo","USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));

		Criteria c = new Criteria(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"),Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),uid,QueryConstants.EQUAL);

		Join contactJoin = new Join("AaaUserContactInfo","AaaContactInfo",c,Join.INNER_JOIN);

		c = c.and(c2);
		query.setCriteria(c);
		query.addJoin(contactJoin);

		try(
				Stream<Record> stream = Records.query(query).stream();
			)
		{
			// Only a non-null EMAILID counts. A user linked to contact rows whose EMAILID is null
			// is reported as having no email.
			emailFound = stream.anyMatch(record -> (record.getObject("EMAILID") != null));
		}catch(Exception e) {
			LOGGER.log(Level.WARNING, "Error in getting email mapped to user. ", e);
		}
		return emailFound;
	}
	
	public static void addUserEmail(long user_id, String emailID) throws OAuthException {
		// Each user may have at most one mapped email; a second one is refused with code 25.
		if(isEmailAvailableForUser(user_id)) {
			throw new OAuthException("Email for user already mapped. ",OAuthException.EMAIL_ALREADY_FOUND);
		}
		WritableDataObject dataObject = new WritableDataObject();
		Row contactRow = new Row("AaaContactInfo");
		contactRow.set("EMAILID", emailID);
		try {
			dataObject.addRow(contactRow);
			// The link row copies CONTACTINFO_ID from the contact row after that row has been
			// added. Both rows are written together by the single add call below.
			Row contactIDRow = new Row("AaaUserContactInfo");
			contactIDRow.set("CONTACTINFO_ID",contactRow.get("CONTACTINFO_ID"));
			contactIDRow.set("USER_ID", Long.valueOf(user_id));
			dataObject.addRow(contactIDRow);
			per.add(dataObject);
		}catch(DataAccessException e) {
			throw new OAuthException("Error in adding user email. " + e.getMessage(),OAuthException.ERROR_IN_ADDING_USER_EMAIL);
		}
	}
}
