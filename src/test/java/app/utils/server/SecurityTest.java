package app.utils.server;

import static app.utils.server.TestSupport.configure;
import static app.utils.server.TestSupport.get;
import static app.utils.server.TestSupport.url;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.utils.example.HelloResource;
import app.utils.server.security.oauth.DynamicKeyJwtAccessTokenValidator;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.rs.security.oauth2.filters.OAuthRequestFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;

/**
 * The ways to protect paths, against mock-oauth2-server as the OAuth2/OIDC provider.
 */
class SecurityTest {

    /**
     * Shared by every test: it is started before any test and shut down after all of them, so
     * token issuance and endpoint URLs use one running instance.
     */
    private static final MockOAuth2Server PROVIDER = new MockOAuth2Server();

    private Server server;

    @BeforeAll
    static void startProvider() {
        PROVIDER.start();
    }

    @AfterAll
    static void stopProvider() {
        PROVIDER.shutdown();
    }

    @AfterEach
    void stop() throws Exception {
        // The field stays null when a test fails before starting a server, and in the CXF test,
        // which never assigns it.
        if (server != null) {
            server.stop();
        }
        TestSupport.reset();
    }

    /**
     * Encodes user:password in UTF-8 Base64, the form OidcAccessTokenFilter decodes and splits at
     * the first colon.
     */
    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Issues a one-hour JWT for alice from issuer default with the given audience; the JWT tests
     * pass the request URL as that audience.
     */
    private static String bearer(String audience) {
        return "Bearer " + PROVIDER.issueToken("default", "alice", audience, Map.of(), 3600).serialize();
    }

    @Test
    void basicAuthenticationPassesOnlyTheGeneratedPassword() throws Exception {
        // The password is read back from security.user.password, where generateUserNameAndPassword
        // is expected to store it.
        AppJetty.generateUserNameAndPassword();
        String password = System.getProperty("security.user.password");
        server = TestSupport.start("/", context -> AppJetty.addBasicAuthentication(context, "/secure/*"));
        String url = url(server, "/secure/x");

        // The body names the authenticated user, here "user".
        assertEquals("hello user", get(url, "Authorization", basic("user", password)).body());
        assertEquals(401, get(url, "Authorization", basic("user", "wrong")).statusCode());
        assertEquals(401, get(url).statusCode());
    }

    private void assertJwtProtection(BiConsumer<ServletContextHandler, String> protection) throws Exception {
        // Both JWT protections find the provider's keys through oauth.provider.endpoint, which
        // here is the mock provider's JWKS URL.
        configure("oauth.provider.endpoint", PROVIDER.jwksUrl("default"));
        server = TestSupport.start("/", context -> protection.accept(context, "/secure/*"));
        String url = url(server, "/secure/x");

        // A token whose audience is the request URL passes, and one for another URL is refused, so
        // the audience is checked against the URL.
        assertEquals(200, get(url, "Authorization", bearer(url)).statusCode());
        assertEquals(401, get(url, "Authorization", bearer("http://elsewhere/secure/x")).statusCode());
        assertEquals(401, get(url).statusCode());
    }

    @Test
    void jwtFilterPassesOnlyATokenForTheRequestUrl() throws Exception {
        assertJwtProtection(AppJetty::addJWTAuthorizationViaFilter);
    }

    @Test
    void jwtAuthenticatorPassesOnlyATokenForTheRequestUrl() throws Exception {
        assertJwtProtection(AppJetty::addJWTAuthorizationViaAuthenticator);
    }

    @Test
    void cxfOAuthFilterChecksTheTokenWithTheProvidersKeys() throws Exception {
        // The same free port goes into server.port and into the endpoint address, so the endpoint
        // is served by the server that createServer(bus) builds for this bus.
        int port = TestSupport.freePort();
        configure("oauth.provider.endpoint", PROVIDER.jwksUrl("default"), "server.port", port);
        Bus bus = BusFactory.newInstance().createBus();
        AppJetty.createServer(bus);
        OAuthRequestFilter filter = new OAuthRequestFilter();
        filter.setTokenValidator(new DynamicKeyJwtAccessTokenValidator());
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setBus(bus);
        factory.setResourceClasses(HelloResource.class);
        factory.setProvider(filter);
        String address = "http://localhost:" + port + "/api";
        factory.setAddress(address);
        org.apache.cxf.endpoint.Server endpoint = factory.create();
        try {
            String url = address + "/hello";
            assertEquals("hello", get(url, "Authorization", bearer(address)).body());
            // A second provider signs a token with keys the first never published; it is shut down
            // before the request, which must still be refused.
            MockOAuth2Server other = new MockOAuth2Server();
            other.start();
            String unknownKey = other.issueToken("unknown", "alice", address, Map.of(), 3600).serialize();
            other.shutdown();
            assertEquals(401, get(url, "Authorization", "Bearer " + unknownKey).statusCode());
            assertEquals(401, get(url).statusCode());
        } finally {
            // The endpoint and bus are released here, because the stop hook only handles the
            // server field, which this test leaves unset.
            endpoint.destroy();
            bus.shutdown(true);
        }
    }

    private void assertLegacyOidcProtection(BiConsumer<ServletContextHandler, String> protection) throws Exception {
        // These are the four settings OidcAccessTokenFilter reads: the token endpoint for the
        // password grant, the introspection endpoint, the client id and the scope.
        configure("token.endpoint", PROVIDER.tokenEndpointUrl("default"),
                "validation.endpoint", PROVIDER.url("default/introspect"),
                "public.client.id", "public-client", "scope", "openid");
        server = TestSupport.start("/", context -> protection.accept(context, "/secure/*"));
        String url = url(server, "/secure/x");

        // Basic credentials take the password grant and then introspection; the test expects the
        // mock provider to grant a token for alice/secret.
        assertEquals(200, get(url, "Authorization", basic("alice", "secret")).statusCode());
        // A Bearer token is only introspected, so any audience passes here, unlike in the JWT
        // tests.
        assertEquals(200, get(url, "Authorization", bearer("any")).statusCode());
        // A token from issuer "other" is expected to be refused by the introspection endpoint of
        // issuer "default".
        String unknown = PROVIDER.issueToken("other", "alice", "any", Map.of(), 3600).serialize();
        assertEquals(401, get(url, "Authorization", "Bearer " + unknown).statusCode());
        assertEquals(401, get(url).statusCode());
    }

    @Test
    void legacyOidcFilterAsksTheProvider() throws Exception {
        assertLegacyOidcProtection(AppJetty::addLegacyOIDCViaFilter);
    }

    @Test
    void legacyOidcAuthenticatorAsksTheProvider() throws Exception {
        assertLegacyOidcProtection(AppJetty::addLegacyOIDCViaAuthenticator);
    }

    /**
     * Queues a callback so that the next token the provider issues carries realm_access.roles with
     * the given role. OpenIdLoginWithRoleExtractionService turns that claim into the identity's
     * roles. A new client with its own cookie store follows the login redirects, so each call is a
     * fresh browser session.
     */
    private HttpResponse<String> browse(String url, String role) throws Exception {
        PROVIDER.enqueueCallback(new DefaultOAuth2TokenCallback("default", "alice", "JWT", List.of("app"),
                Map.of("realm_access", Map.of("roles", List.of(role))), 3600));
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.ALWAYS).build();
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void openIdLoginPassesOnlyWithTheRequiredRole() throws Exception {
        // The client id "app" matches the audience the queued token carries.
        configure("oidc.auth.provider.realm.url", PROVIDER.issuerUrl("default"),
                "oidc.auth.client.id", "app", "oidc.auth.client.secret", "secret");
        server = TestSupport.start("/", context -> AppJetty.addOIDAuthorizationCodeFlow(context, "/secure/*"));
        String url = url(server, "/secure/x");

        // The first role gets 200 with the user's name, while another role still logs in but gets
        // 403, so the constraint is on the role and not just on being logged in.
        HttpResponse<String> allowed = browse(url, "TalendRealmRole");
        assertEquals(200, allowed.statusCode());
        assertEquals("hello alice", allowed.body());
        assertEquals(403, browse(url, "other").statusCode());
    }
}
