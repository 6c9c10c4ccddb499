package app.utils.server.security.oauth;

import app.utils.config.AppConfig;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides security authentication for web requests using a JSON Web Token (JWT) access token.
 * This class manages the retrieval and validation of JWTs provided in authorization headers,
 * verifying their signatures and claims against public keys obtained from a specified JSON Web Key Set (JWKS) endpoint.
 */
public class JwtAccessTokenAuthenticator extends LoginAuthenticator {

    /** Set of JWT claims that must be present in the token for it to be considered valid. */
    private static final Set<String> REQUIRED_CLAIMS = Set.of("iss", "iat", "exp", "aud");

    /** Logger for logging events and debug information for this class. */
    private static Logger LOG = LoggerFactory.getLogger(JwtAccessTokenAuthenticator.class);

    /** Source for JSON Web Keys (JWK) used to verify the JWT signatures. */
    private final JWKSource<SecurityContext> jwkSource;

    /**
     * Constructs a new JWT access token authenticator that retrieves public keys from the specified JWKS URI.
     */
    public JwtAccessTokenAuthenticator() {
        // Reads the same config key as the other classes. A value that is not valid URI syntax
        // fails construction.
        try {
            final URI uri = new URI(AppConfig.getInstance().getConfigs().getString("oauth.provider.endpoint"));
            final URL url = uri.toURL();
            // With caching on, key sets are reused across requests rather than fetched once per
            // token.
            this.jwkSource = JWKSourceBuilder.create(url)
                    .cache(true)
                    .build();
        } catch (URISyntaxException | MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Validates the request by extracting and verifying the JWT access token from the Authorization header.
     * If the token is valid, the user is considered authenticated.
     *
     * @param req The servlet request.
     * @param res The servlet response.
     * @param mandatory If true, authentication is mandatory.
     * @return An authentication object indicating whether the request is authenticated.
     */
    @Override
    public Authentication validateRequest(final ServletRequest req, final ServletResponse res, final boolean mandatory) throws ServerAuthException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final String authzHeader = request.getHeader("Authorization");
        // The prefix check is case-sensitive and needs exactly one space. A header such as "bearer
        // abc" or "Basic ..." ends up unauthenticated.
        if (authzHeader != null && authzHeader.startsWith("Bearer ")) {
            final String accessToken = authzHeader.substring("Bearer ".length());
            // The empty check rejects a header of just "Bearer " before any parsing. Verification
            // happens only after both checks pass.
            if (accessToken != null && !accessToken.isEmpty() && verifyJWTAccessToken(request, accessToken)) {
                // The identity has no subject or principal. Every valid token gets the single role
                // "user", so authorization can only test that role.
                final UserIdentity user = new DefaultUserIdentity(null, null, new String[]{"user"});
                return new UserAuthentication(getAuthMethod(), user);
            }
        }
        // This result is returned whatever the value of mandatory, and nothing is written to the
        // response here.
        return Authentication.UNAUTHENTICATED;
    }

    /**
     * Verifies the JWT access token by decoding it and checking the signature and claims.
     *
     * @param request The servlet request that contains the access token.
     * @param accessToken The access token to be verified.
     * @return true if the token is valid, false otherwise.
     */
    private boolean verifyJWTAccessToken(final HttpServletRequest request, final String accessToken) {
        try {
            // Parsing only decodes the token. Nothing is trusted until process() succeeds.
            final JWT decodedJwt = JWTParser.parse(accessToken);

            final String algorithmName = decodedJwt.getHeader().getAlgorithm().toString();
            // Only RS256, RS384 and RS512 get past this point. Any other value is rejected before
            // a key lookup.
            final JWSAlgorithm algorithm = getAlgorithm(algorithmName);
            // A new processor is built for each request because the expected audience depends on
            // the request URL.
            final ConfigurableJWTProcessor<SecurityContext> processor = getProcessor(request, algorithm);
            // Checks the typ header, the signature (using a JWKS key that fits the algorithm and
            // kid) and then the claims. Any failure throws.
            processor.process(decodedJwt, null);

            LOG.debug("Access Token with algorithm {} is valid", algorithmName);
            return true;
        } catch (ParseException | BadJOSEException | JOSEException e) {
            // Library failures are logged and end as false, which the caller turns into
            // UNAUTHENTICATED.
            LOG.error("Access Token is not valid", e);
        } catch(Exception e) {
            // Any other exception is also caught. A bad token can therefore never propagate an
            // error out of validateRequest.
            LOG.error("An unexpected error occurred during Access Token validation", e);
        }
        return false;
    }

    /**
     * Retrieves the algorithm used for signing the JWT based on the algorithm name provided.
     *
     * @param algorithmName The name of the algorithm.
     * @return The corresponding JWSAlgorithm.
     * @throws BadJOSEException If the algorithm is unsupported.
     */
    private JWSAlgorithm getAlgorithm(final String algorithmName) throws BadJOSEException {
        return switch (algorithmName) {
            case "RS256" -> JWSAlgorithm.RS256;
            case "RS384" -> JWSAlgorithm.RS384;
            case "RS512" -> JWSAlgorithm.RS512;
            // Thrown as BadJOSEException so that verifyJWTAccessToken handles it like any other
            // invalid token.
            default -> throw new BadJOSEException("Unsupported algorithm: " + algorithmName);
        };
    }

    /**
     * Configures the JWT processor with the given algorithm and verifies the JWT claims.
     *
     * @param request The servlet request that contains the access token.
     * @param algorithm The algorithm to be used for JWT verification.
     * @return The configured JWT processor.
     */
    private ConfigurableJWTProcessor<SecurityContext> getProcessor(final HttpServletRequest request, final JWSAlgorithm algorithm) {
        final JWSKeySelector<SecurityContext> keySelector = new JWSVerificationKeySelector<>(algorithm, jwkSource);
        // The request URL includes scheme, host, port and path but not the query string. A token
        // issued for one path or host is refused on another, even for the same API.
        final String requestPath = request.getRequestURL().toString();
        // the audience should be the route of the api called
        final JWTClaimsSet exactMatchClaims = new JWTClaimsSet.Builder()
                .audience(requestPath)
                .build();
        // Create & configure the processor
        final ConfigurableJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
        // Only accept tokens whose "typ" header is JWT
        processor.setJWSTypeVerifier(new DefaultJOSEObjectTypeVerifier<>(new JOSEObjectType("JWT")));
        processor.setJWSKeySelector(keySelector);
        // "aud" must match the request URL exactly, and iss, iat, exp and aud must all be present.
        // exp is also checked against the current time.
        processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(exactMatchClaims, REQUIRED_CLAIMS));
        return processor;
    }

    /**
     * Returns the authentication method used, which is "OAUTH" in this case.
     *
     * @return The authentication method.
     */
    @Override
    public String getAuthMethod() {
        // This name is recorded in the UserAuthentication created for valid tokens.
        return "OAUTH";
    }

    /**
     * Ensures the response is secured. Always returns true in this implementation.
     *
     * @param request The servlet request.
     * @param response The servlet response.
     * @param mandatory If true, secure response is mandatory.
     * @param validatedUser The validated user.
     * @return Always true, indicating the response is secured.
     */
    @Override
    public boolean secureResponse(final ServletRequest request, final ServletResponse response, final boolean mandatory, final Authentication.User validatedUser) throws ServerAuthException {
        // Nothing is added to or checked on the response.
        return true;
    }
}
