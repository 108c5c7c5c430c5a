package com.zoho.authentication.session.internal;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * The sessions and the account that each SSO id stands for, so that the sessions of one sign-in can
 * be ended together.
 */
public class UserSessionStore {

    private static final UserSessionStore INSTANCE = new UserSessionStore();

    private final Map<String, Set<HttpSession>> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> accounts = new ConcurrentHashMap<>();

    public static UserSessionStore getInstance() {
        return INSTANCE;
    }

    public void associateSession(String ssoId, HttpSession session) {
        sessions.computeIfAbsent(ssoId, id -> ConcurrentHashMap.newKeySet()).add(session);
    }

    public void associateUser(String ssoId, Long accountId) {
        accounts.put(ssoId, accountId);
    }

    /**
     * Invalidates the sessions of the SSO id and forgets it. A session that has already ended is
     * passed over.
     */
    public void invalidate(String ssoId) {
        accounts.remove(ssoId);
        Set<HttpSession> ended = sessions.remove(ssoId);
        if (ended != null) {
            for (HttpSession session : ended) {
                try {
                    session.invalidate();
                } catch (IllegalStateException e) {
                    // already invalidated
                }
            }
        }
    }
}
