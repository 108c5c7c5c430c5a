// Stand-in for the host product's concurrent-login check (see the README): the setting
// concurrent.login.limit caps the SSO sessions recorded for a user in AaaAccHttpSession.
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class ConcurrentLoginUtil {

    /** Refuses a user who already holds as many SSO sessions as the limit allows; no limit when it is unset. */
    public static void checkConcurrentLogin(Long userId, HttpServletRequest request) throws LoginException {
        String limit = PersistenceInitializer.getConfigurationValue("concurrent.login.limit");
        if (limit == null || userId == null) {
            return;
        }
        int sessions = 0;
        try {
            for (Iterator<Row> rows = DataAccess.get("AaaAccHttpSession", new Criteria(Column.getColumn("AaaAccHttpSession", "USER_ID"), userId, QueryConstants.EQUAL))
                    .getRows("AaaAccHttpSession"); rows.hasNext();) {
                sessions += rows.next().get("SSO_ID") != null ? 1 : 0;
            }
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
        if (sessions >= Integer.parseInt(limit)) {
            throw new LoginException("The user already has " + sessions + " sessions, the most allowed");
        }
    }
}
