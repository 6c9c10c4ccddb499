package app.utils.server.security.oauth;

import app.utils.config.AppConfig;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.SecurityContext;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PublicKey;
import java.util.List;

import org.apache.cxf.rs.security.jose.jws.JwsSignatureVerifier;
import org.apache.cxf.rs.security.jose.jws.PublicKeyJwsSignatureVerifier;
import org.apache.cxf.rs.security.jose.jwt.JwtToken;
import org.apache.cxf.rs.security.oauth2.filters.JwtAccessTokenValidator;

/**
 * A custom implementation of {@link JwtAccessTokenValidator} that dynamically retrieves
 * and uses the appropriate public key for verifying JSON Web Tokens (JWTs).
 * This class extends the default validator functionality by fetching a matching public
 * key from the OAuth provider's JSON Web Key Set (JWKS) to verify the signature of an access token.
 *
 * <p>Usage:</p>
 * This validator is designed to work with APIs that are part of an OAuth 2.0 ecosystem,
 * where access tokens are signed using a private key associated with a public key in the
 * JWKS hosted by the OAuth provider.
 *
 * @see JwtAccessTokenValidator
 */
public class DynamicKeyJwtAccessTokenValidator extends JwtAccessTokenValidator {

    /**
     * The JSON Web Key Source, which is dynamically configured with a remote JWKS URI.
     * It is used to obtain the public key needed to verify the JWT signature.
     */
    private final JWKSource<SecurityContext> jwkSource;

    /**
     * Constructs a new {@code DynamicKeyJwtAccessTokenValidator}. This constructor initializes the
     * {@link JWKSource} using the JWKS endpoint URL provided by the applications configuration.
     *
     * @throws RuntimeException if the URI is malformed or the URL cannot be created.
     */
    public DynamicKeyJwtAccessTokenValidator() {
        // The parent constructor runs first. This class only replaces how the signature verifier
        // is built, so the parent's other token checks still apply.
        super();
        try {
            // This config key is shared by all three classes, so they all read keys from one JWKS
            // URL. A value that is not valid URI syntax fails at construction, not at the first
            // request.
            final URI uri = new URI(AppConfig.getInstance().getConfigs().getString("oauth.provider.endpoint"));
            final URL url = uri.toURL();
            // With caching on, the fetched key set is reused across requests instead of being
            // downloaded for every token.
            this.jwkSource = JWKSourceBuilder.create(url)
                    .cache(true)
                    .build();
        } catch (URISyntaxException | MalformedURLException e) {
            // A checked exception becomes unchecked so construction fails outright. No instance
            // exists without a key source.
            throw new RuntimeException(e);
        }
    }

    /**
     * Overrides the {@link JwtAccessTokenValidator#getInitializedSignatureVerifier(JwtToken)} method
     * to dynamically retrieve the appropriate public key for verifying the JWT signature.
     * This method locates the matching key from the JWKS endpoint using the 'kid' (Key ID) from the
     * JWT header.
     *
     * @param jwt The JwtToken containing the JWT header and claims for the access token being validated.
     * @return A {@code JwsSignatureVerifier} initialized with the dynamically retrieved public key.
     * @throws RuntimeException if a matching key cannot be found or the key cannot be converted.
     */
    @Override
    protected JwsSignatureVerifier getInitializedSignatureVerifier(final JwtToken jwt) {
        PublicKey publicKey = null;
        try {
            // Keys are matched only by the token's kid. Key type and algorithm are not filtered
            // here.
            final JWKMatcher keyMatcher = new JWKMatcher.Builder()
                    .keyID(jwt.getJwsHeaders().getKeyId())
                    .build();

            final JWKSelector keySelector = new JWKSelector(keyMatcher);
            // A null security context is passed, so the source gets no per-request context.
            final List<JWK> jwks = this.jwkSource.get(keySelector, null);

            // An empty result means no key in the provider's set has this kid. This throws instead
            // of returning a verifier.
            if (jwks.isEmpty()) {
                throw new RuntimeException("Failed to find a matching public key for JWT verification. Key ID '" + jwt.getJwsHeaders().getKeyId() + "' does not correspond to any key in the JWK set retrieved from provider");
            }
            // If several keys share the kid, only the first one returned is used.
            final JWK jwk = jwks.get(0);
            // The key is read as RSA. Failure in converting to a public key surfaces as
            // JOSEException.
            publicKey = jwk.toRSAKey().toPublicKey();
        } catch(KeySourceException e) {
            throw new RuntimeException("Unable to get Access Token signature Public Key from provider", e);
        } catch(JOSEException e) {
            throw new RuntimeException("Unable to convert Access Token signature Public Key from provider", e);
        }

        // The algorithm comes from the token header and is paired with the key found above.
        return new PublicKeyJwsSignatureVerifier(publicKey, jwt.getJwsHeaders().getSignatureAlgorithm());
    }
}
