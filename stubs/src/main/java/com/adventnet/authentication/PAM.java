// Stand-in for the host's pluggable sign-in (see the README): password and trusted sign-ins of the
// users in the Aaa tables; each sign-in opens an account session, a row of AaaAccHttpSession.
package com.adventnet.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthTokenUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.sun.security.auth.UserPrincipal;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class PAM {
    /** The request parameter, or attribute, that names the user's domain. */
    public static final String DOMAINNAME = "domainName";

    /** Password sign-in: the user's Subject, holding its Principal and a Credential. */
    public static Subject login(String loginName, String password, String serviceName, HttpServletRequest request) throws LoginException {
        Row account = account(loginName, domainOf(request), serviceName);
        if (account == null || account.get("PASSWORD") == null || !account.get("PASSWORD").equals(AuthDBUtil.hashPassword(loginName, password))) {
            throw new FailedLoginException("Invalid loginName or password");
        }
        return subject(account, loginName, serviceName);
    }

    /** Trusted sign-in of an existing user, whose Credential is recorded in the session. */
    public static Principal login(String loginName, String serviceName, HttpServletRequest request) throws LoginException {
        Subject subject = subject(loginName, domainOf(request), serviceName);
        request.getSession().setAttribute(AuthUtil.CREDENTIAL, subject.getPublicCredentials(Credential.class).iterator().next());
        return subject.getPrincipals().iterator().next();
    }

    /** The Subject of an existing user: its Principal and, as public credential, the Credential of a new account session. */
    public static Subject subject(String loginName, String domainName, String serviceName) throws LoginException {
        Row account = account(loginName, domainName, serviceName);
        if (account == null) {
            throw new FailedLoginException("No such user");
        }
        return subject(account, loginName, serviceName);
    }

    private static Row account(String loginName, String domainName, String serviceName) throws LoginException {
        try {
            return AuthDBUtil.getAccountDO(loginName, serviceName, domainName).getRow("AaaAccount");
        } catch (DataAccessException e) {
            throw new LoginException(e.getMessage());
        }
    }

    private static Subject subject(Row account, String loginName, String serviceName) throws LoginException {
        try {
            Row session = new Row("AaaAccHttpSession");
            session.set("SESSION_ID", AuthTokenUtil.generateCookieToken());
            session.set("USER_ID", account.get("USER_ID"));
            WritableDataObject dataObject = new WritableDataObject();
            dataObject.addRow(session);
            DataAccess.add(dataObject);
            Subject subject = new Subject();
            subject.getPrincipals().add(new UserPrincipal(loginName));
            subject.getPublicCredentials().add(new Credential((Long) account.get("USER_ID"), (Long) account.get("ACCOUNT_ID"), session.getString("SESSION_ID"), serviceName));
            return subject;
        } catch (DataAccessException e) {
            throw new LoginException(e.getMessage());
        }
    }

    private static String domainOf(HttpServletRequest request) {
        String domainName = request.getParameter(DOMAINNAME);
        return domainName != null ? domainName : (String) request.getAttribute(DOMAINNAME);
    }
}
