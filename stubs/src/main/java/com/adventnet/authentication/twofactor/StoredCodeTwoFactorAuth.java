// Stand-in for the host's sign-in framework (see the README): the one second factor, the code that the
// user typed (parameter 2factor_password) checked against the user's code in AaaUserTwoFactorDetails.
package com.adventnet.authentication.twofactor;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StoredCodeTwoFactorAuth implements TwoFactorAuth {

    @Override
    public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws DataAccessException {
        Object code = AuthDBUtil.getObject("AaaUserTwoFactorDetails", "CODE", "USER_ID", userId);
        return code != null && code.equals(request.getParameter("2factor_password"));
    }
}
