// Stand-in for the host's sign-in framework (see the README): who signed in, to which account and
// service, under which account session (a row of AaaAccHttpSession).
package com.adventnet.authentication;

import java.io.Serializable;

public class Credential implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long userId;
    private final Long accountId;
    private final String sessionId;
    private final String serviceName;

    public Credential(Long userId, Long accountId, String sessionId, String serviceName) {
        this.userId = userId;
        this.accountId = accountId;
        this.sessionId = sessionId;
        this.serviceName = serviceName;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getServiceName() {
        return serviceName;
    }
}
