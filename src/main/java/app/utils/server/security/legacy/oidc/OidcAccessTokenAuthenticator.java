package app.utils.server.security.legacy.oidc;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

/**
 * Authenticates requests through Jetty's security handler with the same provider check as
 * {@link OidcAccessTokenFilter}; an accepted request gets an identity with role "user".
 */
public class OidcAccessTokenAuthenticator extends LoginAuthenticator {

    /** Does the check with the provider. */
    private final OidcAccessTokenFilter accessTokenCheck;

    /**
     * @param settings the provider settings, as given by {@code AppJetty.getLegacyOidcConfigs()}
     */
    public OidcAccessTokenAuthenticator(Map<String, String> settings) {
        // The filter is only used for its isAuthorized check here. It never runs as a filter in
        // the chain.
        this.accessTokenCheck = new OidcAccessTokenFilter(settings);
    }

    /**
     * @return a user with role "user" when the provider accepts the request's credentials, else
     *         {@link Authentication#UNAUTHENTICATED}
     */
    @Override
    public Authentication validateRequest(final ServletRequest req, final ServletResponse res, final boolean mandatory) throws ServerAuthException {
        if (accessTokenCheck.isAuthorized((HttpServletRequest) req)) {
            // Subject and principal are null, so the identity has no user name. Only the role
            // "user" can be matched by constraints.
            final UserIdentity user = new DefaultUserIdentity(null, null, new String[]{"user"});
            return new UserAuthentication(getAuthMethod(), user);
        }
        // Nothing is written to the response here, whatever mandatory is, unlike the filter's 401
        // with a Bearer challenge.
        return Authentication.UNAUTHENTICATED;
    }

    /**
     * @return "OAUTH"
     */
    @Override
    public String getAuthMethod() {
        return "OAUTH";
    }

    /**
     * @return always true, nothing is added to the response
     */
    @Override
    public boolean secureResponse(final ServletRequest request, final ServletResponse response, final boolean mandatory, final Authentication.User validatedUser) throws ServerAuthException {
        return true;
    }
}
