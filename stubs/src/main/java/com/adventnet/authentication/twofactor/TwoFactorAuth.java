// Stand-in for the host's sign-in framework (see the README): a second factor's check.
package com.adventnet.authentication.twofactor;

import com.adventnet.persistence.DataAccessException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TwoFactorAuth {
    boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws DataAccessException;
}
