<%-- Stand-in for the host's sign-in page, the host's part of an OAuth sign-in: it keeps the provider
     (parameter provider) in the session, issues the temp token as the host's first step does, and
     sends the browser to the provider with the AUTHENTICATION feature and a random state, both kept in
     the session; login_hint is handed on. --%>
<%@ page import="com.adventnet.authentication.util.AuthTokenUtil, com.zoho.authentication.oauth.Constants, com.zoho.authentication.oauth.OAuthSettings, com.zoho.authentication.oauth.OAuthUtil, java.net.URLEncoder, java.util.Map" %><%
    OAuthUtil.initCache();
    String provider = request.getParameter("provider");
    int pid = OAuthUtil.getProviderID(provider);
    OAuthSettings settings = OAuthUtil.getSettingsFromCache(pid);
    Map<String, Object> feature = OAuthUtil.getFeature(OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, pid));
    session.setAttribute(Constants.PROVIDER_NAME, provider);
    String token = AuthTokenUtil.generateCookieToken();
    session.setAttribute(AuthTokenUtil.TEMP_TOKEN, token);
    Cookie cookie = new Cookie(AuthTokenUtil.TEMP_TOKEN, token);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    response.addCookie(cookie);
    String state = AuthTokenUtil.generateCookieToken();
    session.setAttribute(Constants.FEATURE_STATE, state);
    session.setAttribute("featureName", Constants.AUTHENTICATION_STATE);
    String hint = request.getParameter("login_hint");
    response.sendRedirect(settings.getEndpointURL() + "?response_type=code&client_id=" + URLEncoder.encode(settings.getClientID(), "UTF-8")
            + "&redirect_uri=" + URLEncoder.encode((String) feature.get(Constants.FEATURE_REDIRECTURL), "UTF-8")
            + "&scope=" + URLEncoder.encode((String) feature.get(Constants.FEATURE_SCOPE), "UTF-8")
            + "&state=" + state + (hint == null ? "" : "&login_hint=" + URLEncoder.encode(hint, "UTF-8")));
%>
