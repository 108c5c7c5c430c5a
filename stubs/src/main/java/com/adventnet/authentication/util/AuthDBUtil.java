// Stand-in for the host's sign-in framework (see the README): accounts, account sessions and lookups in
// the Aaa tables, and the service of a context (the setting service.name<context path>).
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class AuthDBUtil {

    public static String getServiceNameForContext(String contextPath) {
        return PersistenceInitializer.getConfigurationValue("service.name" + contextPath);
    }

    /** Records the SSO id on the credential's account session. */
    public static void associateSsoSession(String ssoId, Credential credential) {
        try {
            DataObject sessions = DataAccess.get("AaaAccHttpSession",
                    new Criteria(Column.getColumn("AaaAccHttpSession", "SESSION_ID"), credential.getSessionId(), QueryConstants.EQUAL));
            Row session = sessions.getRow("AaaAccHttpSession");
            session.set("SSO_ID", ssoId);
            sessions.updateRow(session);
            DataAccess.update(sessions);
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The column of the first row whose criteriaColumn holds the value; null when none. */
    public static Object getObject(String table, String column, String criteriaColumn, Object value) throws DataAccessException {
        Row row = DataAccess.get(table, new Criteria(Column.getColumn(table, criteriaColumn), value, QueryConstants.EQUAL)).getRow(table);
        return row == null ? null : row.get(column);
    }

    /** The AaaAccount rows of the login; every account serves every service. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
        Long userId = AuthUtil.getUserId(loginName, domainName);
        return userId == null ? new WritableDataObject()
                : DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "USER_ID"), userId, QueryConstants.EQUAL));
    }

    /** Adds a user with its login and account; a null password allows no password sign-in. */
    public static DataObject addAccountDO(String loginName, String password, String domainName) throws DataAccessException, PasswordException {
        WritableDataObject account = new WritableDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", loginName);
        account.addRow(user);
        Row login = new Row("AaaLogin");
        login.set("USER_ID", user.get("USER_ID"));
        login.set("NAME", loginName);
        login.set("DOMAINNAME", domainName);
        account.addRow(login);
        Row accountRow = new Row("AaaAccount");
        accountRow.set("USER_ID", user.get("USER_ID"));
        accountRow.set("PASSWORD", password == null ? null : hashPassword(loginName, password));
        account.addRow(accountRow);
        return DataAccess.add(account);
    }

    /** The stored form of a password: SHA-256 of the login name and the password, in hex. */
    public static String hashPassword(String loginName, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((loginName + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
