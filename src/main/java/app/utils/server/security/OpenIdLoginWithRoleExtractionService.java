package app.utils.server.security;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.openid.OpenIdConfiguration;
import org.eclipse.jetty.security.openid.OpenIdLoginService;
import org.eclipse.jetty.security.openid.OpenIdUserPrincipal;
import org.eclipse.jetty.server.UserIdentity;

/**
 * An OpenID Connect login service that gives the logged-in identity the roles the provider lists
 * in the ID token's claim {@code realm_access.roles}, so that role constraints can be applied.
 */
public class OpenIdLoginWithRoleExtractionService extends OpenIdLoginService {

    /**
     * @param configuration the OpenID Connect provider's configuration
     */
    public OpenIdLoginWithRoleExtractionService(OpenIdConfiguration configuration) {
        super(configuration);
    }

    /**
     * Logs the user in with the provider, then adds the roles of the ID token.
     *
     * @return the identity with its roles, or null when the login failed
     */
    @Override
    public UserIdentity login(String identifier, Object credentials, ServletRequest request) {
        UserIdentity user = super.login(identifier, credentials, request);
        if (user == null) {
            return null;
        }
        // Assumes the parent's identity holds an OpenIdUserPrincipal; any other principal makes
        // this cast throw ClassCastException.
        Map<String, Object> claims = ((OpenIdUserPrincipal) user.getUserPrincipal()).getCredentials().getClaims();
        String[] roles = new String[0];
        // A missing realm_access, or roles that are not an Object[], leaves the identity with no
        // roles instead of failing the login.
        if (claims.get("realm_access") instanceof Map<?, ?> realmAccess && realmAccess.get("roles") instanceof Object[] list) {
            // Each entry becomes its String.valueOf form, so a null entry turns into the role
            // "null".
            roles = Arrays.stream(list).map(String::valueOf).toArray(String[]::new);
        }
        // Builds a new identity with the same subject and principal so that the roles take effect.
        return getIdentityService().newUserIdentity(user.getSubject(), user.getUserPrincipal(), roles);
    }
}
