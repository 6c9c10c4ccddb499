package app.utils.server.security.legacy.oidc;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet filter that lets a request through only with credentials that the OpenID Connect
 * provider accepts: Basic user credentials are exchanged for an access token at
 * {@code token.endpoint} (password grant), and the access token, given or obtained, must be
 * active at {@code validation.endpoint} (token introspection).
 */
public class OidcAccessTokenFilter implements Filter {

    /** Logger for this class. */
    private static Logger LOG = LoggerFactory.getLogger(OidcAccessTokenFilter.class);

    /** The settings token.endpoint, validation.endpoint, public.client.id and scope. */
    private final Map<String, String> settings;

    /** The client used to call the provider. */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * @param settings the provider settings, as given by {@code AppJetty.getLegacyOidcConfigs()}
     */
    public OidcAccessTokenFilter(Map<String, String> settings) {
        // The map is read on every request. A missing endpoint key makes URI.create fail with
        // null, which isAuthorized catches and turns into a refusal.
        this.settings = settings;
    }

    /**
     * Continues the chain for a request the provider accepts, else answers 401.
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        if (isAuthorized((HttpServletRequest) req)) {
            chain.doFilter(req, response);
            return;
        }
        final HttpServletResponse httpResp = ((HttpServletResponse) response);
        // The challenge is always Bearer, even when the refused request used Basic.
        httpResp.setHeader("WWW-Authenticate", "Bearer");
        httpResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
    }

    /**
     * Checks the request's Basic credentials or Bearer token with the provider.
     *
     * @param request the HTTP request
     * @return true when the provider accepts the credentials, false otherwise
     */
    public boolean isAuthorized(final HttpServletRequest request) {
        final String authzHeader = request.getHeader("Authorization");
        try {
            // The scheme match is case sensitive, so "basic " or "bearer " falls through to a
            // refusal.
            if (authzHeader != null && authzHeader.startsWith("Basic ")) {
                final String userAndPassword = new String(
                        Base64.getDecoder().decode(authzHeader.substring("Basic ".length())), StandardCharsets.UTF_8);
                // Splits at the first colon, so the password may contain colons: "alice:a:b" gives
                // user "alice" and password "a:b".
                final int colon = userAndPassword.indexOf(':');
                // No colon, or an empty user name (colon at 0), returns false without calling the
                // provider.
                if (colon > 0) {
                    final String accessToken = requestAccessToken(userAndPassword.substring(0, colon),
                            userAndPassword.substring(colon + 1));
                    // The token from the grant is introspected as well, so a successful grant
                    // alone does not pass.
                    return accessToken != null && isActive(accessToken);
                }
            } else if (authzHeader != null && authzHeader.startsWith("Bearer ")) {
                // The rest of the header is taken verbatim, extra spaces included. An empty token
                // is still sent to the provider.
                return isActive(authzHeader.substring("Bearer ".length()));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            LOG.error("Access Token validation was interrupted", e);
        } catch (Exception e) {
            // Any other failure, such as an unreachable provider or a body that is not JSON,
            // denies the request.
            LOG.error("An unexpected error occurred during Access Token validation", e);
        }
        return false;
    }

    /**
     * Exchanges the user's credentials for an access token (resource owner password grant).
     *
     * @return the access token, or null when the provider refuses the grant
     */
    private String requestAccessToken(final String username, final String password) throws Exception {
        // A null client id or scope becomes an empty string because Map.of rejects null values.
        final HttpResponse<String> response = post(settings.get("token.endpoint"), null, Map.of(
                "grant_type", "password",
                "username", username,
                "password", password,
                "client_id", Objects.toString(settings.get("public.client.id"), ""),
                "scope", Objects.toString(settings.get("scope"), "")));
        // Only 200 counts as a grant. The body is logged to show the provider's reason.
        if (response.statusCode() != HttpServletResponse.SC_OK) {
            LOG.error("Access Token request refused with status {}: {}", response.statusCode(), response.body());
            return null;
        }
        return JSONObjectUtils.getString(JSONObjectUtils.parse(response.body()), "access_token");
    }

    /**
     * Asks the provider whether the access token is active (token introspection).
     *
     * @return true when the provider answers 200 with {@code "active": true}
     */
    private boolean isActive(final String accessToken) throws Exception {
        // The token under check also authorizes the introspection call itself.
        final HttpResponse<String> response = post(settings.get("validation.endpoint"), accessToken,
                Map.of("token", accessToken));
        // Only a JSON boolean true passes. A string "true" or a missing field is refused.
        if (response.statusCode() == HttpServletResponse.SC_OK
                && Boolean.TRUE.equals(JSONObjectUtils.parse(response.body()).get("active"))) {
            return true;
        }
        LOG.error("Access Token is not valid, status {}: {}", response.statusCode(), response.body());
        return false;
    }

    /**
     * Posts a form to the provider, with the bearer token as authorization when one is given.
     */
    private HttpResponse<String> post(final String endpoint, final String bearerToken, final Map<String, String> form) throws Exception {
        // Only values are URL-encoded. Keys go out as written, which holds for the fixed ASCII
        // keys used here.
        final String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        final HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(endpoint))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (bearerToken != null) {
            builder.header("Authorization", "Bearer " + bearerToken);
        }
        // Blocks the calling request thread until the provider answers.
        return httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * No specific initialization logic is required.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // nothing to do here
    }

    /**
     * No specific cleanup logic is required.
     */
    @Override
    public void destroy() {
        // nothing to do here
    }
}
