// Stand-in for an OAuth 2.0 provider (see the README), a sign-in service that these machines can't
// reach: a small HTTP server on localhost with one client. Who signs in is the authorization
// request's login_hint. Arguments: port, client id, client secret.
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthProvider {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String clientId;
    private final String clientSecret;
    private final HttpServer server;
    /** Each unused code's {email, redirect_uri}. */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** Each access token's {email, refresh token it came with}. */
    private final Map<String, String[]> accessTokens = new ConcurrentHashMap<>();
    /** Each refresh token's email. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    /** Port 0 takes a free port. */
    public OAuthProvider(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/userinfo", this::userInfo);
        server.createContext("/revoke", this::revoke);
    }

    public static void main(String[] args) throws IOException {
        int port = new OAuthProvider(Integer.parseInt(args[0]), args[1], args[2]).start();
        System.out.println("OAuth provider stand-in at http://localhost:" + port);
    }

    /** Starts serving; returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Redirects to redirect_uri with a fresh code and the state. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        String redirect = query.get("redirect_uri");
        // Unlike a real OAuth 2.0 provider, nobody signs in here: the redirect happens at once,
        // redirect_uri is required, and response_type and scope are never read.
        if (!clientId.equals(query.get("client_id")) || redirect == null || query.get("login_hint") == null) {
            send(exchange, 400, error("invalid_request"));
            return;
        }
        String code = newToken();
        codes.put(code, new String[] { query.get("login_hint"), redirect });
        // The state parameter is always appended, empty when the request had none, whereas RFC
        // 6749 returns state only when the client sent one.
        exchange.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** The authorization_code and refresh_token grants, the client's id and secret in the form or as HTTP Basic. */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] client = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            form.put("client_id", URLDecoder.decode(client[0], StandardCharsets.UTF_8));
            form.put("client_secret", URLDecoder.decode(client[client.length - 1], StandardCharsets.UTF_8));
        }
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            send(exchange, 401, error("invalid_client"));
            return;
        }
        String email = null;
        String refreshToken = form.get("refresh_token");
        if ("authorization_code".equals(form.get("grant_type"))) {
            // Codes here live until they are redeemed, while RFC 6749 requires them to expire
            // shortly after issue.
            String[] grant = codes.remove(String.valueOf(form.get("code")));
            if (grant != null && grant[1].equals(form.get("redirect_uri"))) {
                email = grant[0];
                refreshToken = newToken();
                refreshTokens.put(refreshToken, email);
            }
        } else if ("refresh_token".equals(form.get("grant_type")) && refreshToken != null) {
            email = refreshTokens.get(refreshToken);
        }
        // Any grant_type other than these two gets invalid_grant here, where RFC 6749 answers
        // unsupported_grant_type.
        if (email == null) {
            send(exchange, 400, error("invalid_grant"));
            return;
        }
        String accessToken = newToken();
        accessTokens.put(accessToken, new String[] { email, refreshToken });
        // expires_in is a fixed 3600, but the access token stays valid until it is revoked or the
        // server stops.
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"" + refreshToken + "\"}");
    }

    /** The signed-in user's email for a Bearer access token. */
    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] user = authorization.startsWith("Bearer ") ? accessTokens.get(authorization.substring(7)) : null;
        if (user == null) {
            send(exchange, 401, error("invalid_token"));
            return;
        }
        // Only email is returned, while an OpenID Connect userinfo response always carries sub.
        send(exchange, 200, "{\"email\":\"" + user[0].replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    /** Ends the token named by the parameter token; a refresh token takes the access tokens it gave along. */
    private void revoke(HttpExchange exchange) throws IOException {
        String query = parameters(exchange.getRequestURI().getRawQuery()).get("token");
        // No client authentication is asked for, unlike RFC 7009, and the token may also come in
        // the query string.
        String token = String.valueOf(query != null ? query : parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token"));
        accessTokens.remove(token);
        if (refreshTokens.remove(token) != null) {
            accessTokens.values().removeIf(user -> user[1].equals(token));
        }
        send(exchange, 200, "{}");
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }

    private static String newToken() {
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        return HexFormat.of().formatHex(token);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
