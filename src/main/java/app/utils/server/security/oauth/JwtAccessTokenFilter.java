package app.utils.server.security.oauth;

import app.utils.config.AppConfig;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.JwkProviderBuilder;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.interfaces.RSAPublicKey;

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
 * A servlet filter that validates JWT (JSON Web Token) access tokens present in the HTTP Authorization header.
 * This filter checks for a Bearer token in the Authorization header, verifies its signature, and validates
 * its claims according to the configured OAuth provider settings.
 */
public class JwtAccessTokenFilter implements Filter {

    /** Logger for this class. */
    private static Logger LOG = LoggerFactory.getLogger(JwtAccessTokenFilter.class);

    /** Provider for JSON Web Key Set (JWKS) used to retrieve public keys for JWT verification. */
    private final JwkProvider jwkProvider;

    /**
     * Constructs the JwtAccessTokenFilter and initializes the JWK provider using configuration settings.
     */
    public JwtAccessTokenFilter() {
        try {
            // Same config key as the other classes, used here with a different JWKS client
            // library. A value that is not valid URI syntax fails construction.
            final URI uri = new URI(AppConfig.getInstance().getConfigs().getString("oauth.provider.endpoint"));
            final URL url = uri.toURL();
            // With caching on, keys already looked up by kid are served from memory instead of
            // fetched again.
            this.jwkProvider = new JwkProviderBuilder(url)
                    .cached(true)
                    .build();
        } catch (URISyntaxException | MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Processes the HTTP request, checks for a Bearer token in the Authorization header, and verifies the token's
     * authenticity and claims. If the token is valid, the request proceeds down the filter chain.
     *
     * @param req The servlet request.
     * @param response The servlet response.
     * @param chain The filter chain to pass the request along (or to stop if invalid).
     * @throws IOException If an I/O error occurs.
     * @throws ServletException If a servlet error occurs.
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final String authzHeader = request.getHeader("Authorization");
        // The prefix check is case-sensitive and needs exactly one space. Anything else gets the
        // 401 response below.
        if (authzHeader != null && authzHeader.startsWith("Bearer ")) {
            final String accessToken = authzHeader.substring("Bearer ".length());
            // The empty check rejects a bare "Bearer " before decoding.
            if (accessToken != null && !accessToken.isEmpty() && verifyJWTAccessToken(request, accessToken)) {
                // The chain continues only for a verified token. Every other path stops here
                // without calling the chain.
                chain.doFilter(request, response);
                return;
            }
        }
        final HttpServletResponse httpResp = ((HttpServletResponse)response);
        // The challenge header is set before sendError, because the response is committed once
        // sendError runs.
        httpResp.setHeader("WWW-Authenticate", "Bearer");
        httpResp.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorized");
    }

    /**
     * Verifies the provided JWT access token by decoding it, retrieving the corresponding RSA public key,
     * and verifying its signature and claims (e.g., audience).
     *
     * @param request The HTTP request (used to extract the audience).
     * @param accessToken The JWT access token to validate.
     * @return true if the token is valid, false otherwise.
     */
    private boolean verifyJWTAccessToken(final HttpServletRequest request, final String accessToken) {
        try {
            // Decoding only splits the token and reads its parts. The signature is not checked
            // until verify().
            final DecodedJWT decodedJwt = JWT.decode(accessToken);
            final String kid = decodedJwt.getKeyId();
            final String algorithmName = decodedJwt.getAlgorithm();
            // The key is fetched only for supported algorithms. An unsupported algorithm is
            // rejected before any JWKS request.
            final Algorithm algorithm = getAlgorithm(kid, algorithmName);
            final String requestPath = request.getRequestURL().toString();
            // the audience should be the route of the api called
            final JWTVerifier verifier = JWT.require(algorithm)
                    .withAudience(requestPath)
                    .build();
            verifier.verify(decodedJwt); // throws exception if the token is not valid
            LOG.debug("Access Token with algorithm {} is valid", algorithmName);
            return true;
        } catch (JwkException e) {
            // Covers a kid that is unknown or missing from the provider, and failures fetching the
            // key set. All of them reject the request with 401.
            LOG.error("Unable to get Access Token signature Public Key from provider", e);
        } catch (JWTVerificationException e) {
            LOG.error("Access Token is not valid", e);
        } catch(Exception e) {
            // Any other exception, including a failed cast of the key, also ends as false and so
            // as 401.
            LOG.error("An unexpected error occurred during Access Token validation", e);
        }
        return false;
    }

    /**
     * Retrieves the appropriate algorithm object based on the specified algorithm name (e.g., RS256, RS384, RS512),
     * retrieving the RSA public key from the JWK set.
     *
     * @param kid The Key ID for the JWT.
     * @param algorithmName The algorithm name to determine the verification method.
     * @return The {@link Algorithm} object used to verify the JWT signature.
     * @throws JwkException If an error occurs while retrieving the public key.
     * @throws JWTVerificationException If the algorithm is unsupported.
     */
    private Algorithm getAlgorithm(final String kid, final String algorithmName) throws JwkException, JWTVerificationException {
        return switch (algorithmName) {
            // The private key is null because these Algorithm objects are used only to verify,
            // never to sign.
            case "RS256" -> Algorithm.RSA256(getRSAPublicKey(kid), null);
            case "RS384" -> Algorithm.RSA384(getRSAPublicKey(kid), null);
            case "RS512" -> Algorithm.RSA512(getRSAPublicKey(kid), null);
            default -> throw new JWTVerificationException("Unsupported algorithm: " + algorithmName);
        };
    }

    /**
     * Retrieves the RSA public key from the JWK set using the provided Key ID (kid).
     *
     * @param kid The Key ID for the JWT.
     * @return The RSA public key associated with the given Key ID.
     * @throws JwkException If the public key cannot be retrieved from the JWK set.
     */
    private RSAPublicKey getRSAPublicKey(final String kid) throws JwkException {
        // With caching on, repeated lookups of the same kid do not go back to the provider.
        Jwk jwk = jwkProvider.get(kid);
        // The cast assumes the provider's key for this kid is RSA. Any other key type throws, and
        // verifyJWTAccessToken treats that as an invalid token.
        return (RSAPublicKey) jwk.getPublicKey();
    }

    /**
     * Initializes the filter. This method is called when the filter instance is being placed into service.
     * No specific initialization logic is required.
     *
     * @param filterConfig The filter configuration.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // nothing to do here
    }

    /**
     * Destroys the filter. This method is called when the filter instance is being removed from service.
     * No specific cleanup logic is required.
     */
    @Override
    public void destroy() {
        // nothing to do here
    }
}
