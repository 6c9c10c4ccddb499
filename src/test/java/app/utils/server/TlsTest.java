/*
 * Tests check AppJetty's TLS handling against the test keystore in three places: Jetty connectors,
 * a CXF bus whose Jetty engine publishes a JAX-RS resource, and the Camel SSL parameters. Each
 * test sets system properties through configure, which reloads AppConfig. The AfterEach hook stops
 * any Jetty server left in the field and restores the properties, so settings don't carry over
 * between tests. HTTPS requests go through a client that trusts the keystore's certificate.
 */
package app.utils.server;

import static app.utils.server.TestSupport.configure;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.utils.example.HelloResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * HTTPS on Jetty, the CXF Jetty engine over TLS, and the Camel SSL parameters, with the test
 * keystore (alias app-utils, password changeit).
 */
class TlsTest {

    /**
     * Only the Jetty test assigns this, so stop can still shut the server down when an assertion
     * fails partway.
     */
    private Server server;

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        TestSupport.reset();
    }

    private static String keystore() throws Exception {
        // The classpath URL goes through URI to Path, so configureSsl receives a filesystem path
        // string.
        return Path.of(TlsTest.class.getResource("/keystore.p12").toURI()).toString();
    }

    private static void configureSsl(String keystore) {
        // configure takes alternating keys and values and turns each into a string, so true
        // becomes "true".
        configure("security.require-ssl", true, "server.ssl.key-store", keystore, "server.ssl.key-store-password", "changeit",
                "server.ssl.key-store-type", "PKCS12", "server.ssl.key-store-alias", "app-utils");
    }

    /** Sends a GET with a client that trusts the test keystore. */
    private static HttpResponse<String> get(String url) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = TlsTest.class.getResourceAsStream("/keystore.p12")) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only trust managers are given, so the client checks the server's certificate but
        // presents none of its own.
        ssl.init(null, trust.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void jettyServesHttpsOnlyWhenSslIsRequired() throws Exception {
        // Port 0 lets Jetty pick a free port, which is read back from the connector after start.
        configure("server.port", 0);
        server = AppJetty.createServer();
        Connector[] plain = server.getConnectors();
        AppJetty.addSSLSupport(server);
        // With require-ssl not yet set, addSSLSupport must leave the connector array exactly as it
        // was.
        assertArrayEquals(plain, server.getConnectors());

        configureSsl(keystore());
        AppJetty.addSSLSupport(server);
        ServletContextHandler context = new ServletContextHandler();
        AppJetty.addHealthCheck(context, new LivenessServlet());
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        assertEquals("{\"status\":\"UP\"}", get("https://localhost:" + port + "/actuator/health").body().trim());
        // Plain HTTP sent to the port now serving TLS fails at the transport level instead of
        // returning a response.
        assertThrows(IOException.class, () -> TestSupport.get("http://localhost:" + port + "/actuator/health"));

        configureSsl("no/such/keystore.p12");
        RuntimeException missing = assertThrows(RuntimeException.class, () -> AppJetty.addSSLSupport(new Server()));
        // The error names the missing keystore as an absolute path, resolved against the working
        // directory.
        assertTrue(missing.getMessage().contains(Path.of("no/such/keystore.p12").toAbsolutePath().toString()));
    }

    private static String publishHello(String protocol) throws Exception {
        int port = TestSupport.freePort();
        configure("server.host", "127.0.0.2", "server.port", port, "server.protocol", protocol);
        Bus bus = BusFactory.newInstance().createBus();
        AppJetty.createServer(bus);
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setBus(bus);
        factory.setResourceClasses(HelloResource.class);
        // The address repeats the configured host and port, so the request below reaches the
        // endpoint over the chosen protocol.
        factory.setAddress(protocol + "://127.0.0.2:" + port + "/api");
        factory.create();
        try {
            return get(protocol + "://127.0.0.2:" + port + "/api/hello").body();
        } finally {
            // Shutting the bus down in finally also stops its engine when the request throws,
            // before the next publishHello call.
            bus.shutdown(true);
        }
    }

    @Test
    void cxfEngineServesOnTheConfiguredHostOverTlsWhenRequired() throws Exception {
        configureSsl(keystore());
        assertEquals("hello", publishHello("https"));
        // Only the flag changes while the keystore settings stay, so the plain HTTP case shows the
        // flag alone decides.
        configure("security.require-ssl", false);
        assertEquals("hello", publishHello("http"));
    }

    @Test
    void camelSslParametersCreateAnSslContextOnlyWhenSslIsOn() throws Exception {
        configureSsl("file:" + keystore());
        assertNotNull(AppJetty.buildSSLContext().createSSLContext(new DefaultCamelContext()));
        configure("security.require-ssl", false);
        // With require-ssl off, buildSSLContext returns null even though the keystore properties
        // are still set.
        assertNull(AppJetty.buildSSLContext());
    }
}
