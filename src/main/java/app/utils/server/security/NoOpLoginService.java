package app.utils.server.security;

import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

/**
 * A login service for security handlers whose authenticator does all the checks itself: it logs
 * nobody in, accepts every identity the authenticator has built, and only holds the identity
 * service that the security handler pairs it with.
 */
public class NoOpLoginService implements LoginService {

    /** The identity service shared with the security handler. */
    private IdentityService identityService = new DefaultIdentityService();

    /**
     * @return the name of this login service
     */
    @Override
    public String getName() {
        // Security handlers and logs can show this fixed name.
        return "NoOpLoginService";
    }

    /**
     * No user is logged in here; the authenticator creates the identity.
     *
     * @return always null
     */
    @Override
    public UserIdentity login(String username, Object credentials, ServletRequest request) {
        // Returning null fails every login that goes through this service, so it only fits
        // authenticators that build the identity themselves.
        return null;
    }

    /**
     * @return always true, the authenticator has already validated the user
     */
    @Override
    public boolean validate(UserIdentity user) {
        // Every identity stays valid on each later request, because nothing is checked here.
        return true;
    }

    /**
     * @return the identity service given to this login service
     */
    @Override
    public IdentityService getIdentityService() {
        return identityService;
    }

    /**
     * @param identityService the identity service to hold
     */
    @Override
    public void setIdentityService(IdentityService identityService) {
        // Replaces the default set at construction, so getIdentityService returns whatever was set
        // last.
        this.identityService = identityService;
    }

    /**
     * Nothing to do: no state is kept per user.
     */
    @Override
    public void logout(UserIdentity user) {
        // nothing to do here
    }
}
