/*
 * Carries an OAuth failure as a checked exception with a message and an optional integer code, so
 * callers can branch on getErrorCode() against the constants declared here instead of parsing
 * text. Only the two-argument constructor sets the code. The other two leave it at the int default
 * of 0, which no constant uses, so 0 means no code was given. toString reports both the code and
 * the message.
 */
package com.zoho.authentication.oauth;

/**
 * Custom Exception class. This exception is thrown by classes providing authentication using oauth.
 *
 */
public class OAuthException extends Exception {

    /**
     * Fixed serial version, so serialized instances match this class while its fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    public static final int INVALID_SSOID = 1;

    public static final int INVALID_STATE_VALUE = 2;

    /**
     * Codes are matched by value, not by position: this one is 45 although it is declared third,
     * so a new constant must take an unused number rather than the next one in line.
     */
    public static final int AUTHORIZATION_CODE_NOT_RECEIVED = 45;

    public static final int TOKEN_NOT_RECEIVED = 3;

    public static final int USERDETAILS_NOT_RECIEVED = 4;

    public static final int PROVIDER_NOT_ENABLED = 5;

    public static final int AUTHORIZATION_CODE_IS_NULL = 6;

    public static final int TOKEN_IS_NULL = 7;

    public static final int EMAIL_ID_NULL = 8;

    public static final int USERID_IS_NULL = 9;

    public static final int USERNAME_IS_NULL = 10;

    public static final int FID_IS_NULL = 11;

    public static final int REFRESH_TOKEN_IS_NULL = 12;

    public static final int NO_SUCH_PROVIDER = 13;

    public static final int ERROR_IN_CREATING_NEW_USER = 14;

    public static final int USER_ALREADY_EXISTS = 15;

    public static final int PROVIDER_DOES_NOT_SUPPORT_REFRESH_TOKEN = 16;

    public static final int ACCESS_TOKEN_NOT_VALID = 17;

    public static final int USER_PROPERTY_NOT_RECEIVED = 18;

    public static final int FEATURE_OBJECT_NULL = 19;

    public static final int PROVIDER_OBJECT_NULL = 20;

    public static final int DETAILS_NULL = 21;

    public static final int MANDATORY_COLUMNS_NULL = 22;

    public static final int SESSION_NULL = 23;

    public static final int USER_CREDENTIAL_NULL = 24;
    
    public static final int EMAIL_ALREADY_FOUND = 25;

    public static final int OAUTHHANDLER_CLASS_INSTANCE_CREATION_FAILED = 26;

    public static final int FEATURE_DETAILS_NOT_RETRIEVED = 27;

    public static final int ERROR_IN_ADDING_PROVIDER_DETAILS = 28;
    
    public static final int ERROR_IN_INITIALISING_CACHE=29;
    
    public static final int ERROR_IN_UPDATING_DETAILS_IN_CACHE=30;
    
    public static final int ERROR_IN_ENABLING_PROVIDER=31;
 
    public static final int ERROR_IN_ADDING_PROVIDER_DETAILS_TO_CACHE=32;

    public static final int ERROR_IN_UPDATING_DETAILS_IN_DB=33;

    /**
     * Cache deletion is 35 and database deletion is 34, so match on the constant rather than on an
     * assumed ordering.
     */
    public static final int ERROR_IN_DELETING_FROM_CACHE=35;

    public static final int ERROR_IN_DELETING_FROM_DB=34;

    public static final int ERROR_IN_ADDING_FEATURE_IN_DB=36;

    public static final int ERROR_IN_ADDING_FEATURE_IN_CACHE=37;
  
    public static final int ERROR_IN_INSERTING_TOKEN=38;

    public static final int ERROR_IN_CHECKING_IF_USER_EXISTS_IN_DB = 39;

    public static final int ERROR_IN_GETTING_USER_ID = 40;

    public static final int ERROR_IN_CHECKING_USER_TOKEN = 41;
   
    public static final int ERROR_IN_GETTING_OAUTHSETTINGS_OBJECT = 42;

    public static final int ERROR_IN_ADDING_USER_EMAIL = 43;

    public static final int ERROR_IN_GETTING_FEATURE_DETAILS = 44;
    
    /**
     * Set only by the two-argument constructor; otherwise it stays 0.
     */
    private int errorCode;

    /**
     * Constructor of class OAuthException
     *
     * @param message   - exception message to be returned. 
     * @param errorCode - errorCode to be returned
     */
    public OAuthException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Constructor of class OAuthException
     *
     * @param message - exception message to be returned.
     */
    public OAuthException(String message) {
        // Leaves errorCode at 0, so getErrorCode cannot tell callers which failure occurred.
        super(message);
    }
    
    /**
     * Constructor of class OAuthException
     *
     * @param e - exception to be returned 
     */
        public OAuthException(Exception e) {
		// Wraps the cause, so getMessage returns the cause's toString and errorCode stays 0.
		super(e);
        }

    /**
     *
     * @return Error code of exception
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 
     * @return String representation of the Exception
     */
    @Override
    public String toString() {
        // For example, new OAuthException("x", 7) prints as OAuthException: [errorCode=7,
        // message=x].
        return "OAuthException: [" + "errorCode=" + errorCode + ", message=" + this.getMessage() + "]";
    }
}
