// Stand-in for the host's registration of the current request (see the README): each request is the
// realm's current request while it is served.
package com.adventnet.authentication.realm;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class CurrentRequestFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        CustomJAASRealm.setRequestInThreadLocal((HttpServletRequest) request);
        try {
            chain.doFilter(request, response);
        } finally {
            CustomJAASRealm.setRequestInThreadLocal(null);
        }
    }
}
