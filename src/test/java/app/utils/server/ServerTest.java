/*
 * Starts Jetty servers through AppJetty and TestSupport and checks each piece AppJetty can add.
 * These are the default port, the CXF JAX-RS servlet under /services, liveness and readiness
 * backed by Camel health checks, info and shutdown endpoints under the management base path,
 * Jolokia, CXF JMX registration and the CORS filter. A test that starts a server keeps it in the
 * field so the after-each hook can stop it, and the shared configuration is reset after every
 * test.
 */
package app.utils.server;

import static app.utils.server.TestSupport.get;
import static app.utils.server.TestSupport.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.utils.config.AppConfig;
import app.utils.example.HelloResource;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.health.HealthCheckRegistry;
import org.apache.camel.health.HealthCheckResultBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.health.AbstractHealthCheck;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Jetty server, the JAX-RS servlet, the management endpoints, Jolokia, CXF JMX and CORS.
 */
class ServerTest {

    private Server server;

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        TestSupport.reset();
    }

    /**
     * Builds a servlet that writes the given text on GET, so a response body shows which servlet a
     * path reached.
     */
    private static HttpServlet answering(String text) {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().print(text);
            }
        };
    }

    @Test
    void serverListensOn8065WhenThePortIsUnset() throws Exception {
        // The location is set with no arguments and the configuration reloaded, so the port is
        // unset when the server is created.
        AppConfig.setConfigFileLocation();
        AppConfig.reload();
        server = AppJetty.createServer();
        server.start();
        // The first connector's local port is read after start, once the connector is bound.
        assertEquals(8065, ((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    @Test
    void jaxRsServletServesTextAndDom4jDocuments() throws Exception {
        server = TestSupport.start("/", context -> AppJetty.addCxfJaxRSServlet(context, HelloResource.class.getName()));
        // Resources registered by class name answer below /services, and the xml path shows that a
        // dom4j Document is written as XML.
        assertEquals("hello", get(url(server, "/services/hello")).body());
        assertTrue(get(url(server, "/services/hello/xml")).body().contains("<hello>world</hello>"));
    }

    @Test
    void livenessAndReadinessRunTheirOwnCamelChecks() throws Exception {
        DefaultCamelContext camel = new DefaultCamelContext();
        // A readiness-only check that always reports down: with isLiveness false it stays out of
        // liveness, so /actuator/health remains UP while /actuator/ready answers 500.
        HealthCheckRegistry.get(camel).register(new AbstractHealthCheck("warming-up") {
            @Override
            public boolean isLiveness() {
                return false;
            }

            @Override
            protected void doCall(HealthCheckResultBuilder builder, Map<String, Object> options) {
                builder.down();
            }
        });
        // Camel is started before the servlets query its registry, and it is stopped in finally
        // even when an assertion fails.
        camel.start();
        try {
            server = TestSupport.start("/", context -> {
                AppJetty.addHealthCheck(context, new LivenessServlet(camel));
                AppJetty.addCamelHealthCheck(context, new ReadinessServlet(camel));
            });
            assertEquals("{\"status\":\"UP\"}", get(url(server, "/actuator/health")).body().trim());
            assertEquals(500, get(url(server, "/actuator/ready")).statusCode());
        } finally {
            camel.stop();
        }
        // In the second round the servlets have no Camel context, and both endpoints answer 200.
        server.stop();
        server = TestSupport.start("/", context -> {
            AppJetty.addHealthCheck(context, new LivenessServlet());
            AppJetty.addCamelHealthCheck(context, new ReadinessServlet());
        });
        assertEquals(200, get(url(server, "/actuator/health")).statusCode());
        assertEquals(200, get(url(server, "/actuator/ready")).statusCode());
    }

    @Test
    void managementEndpointsFollowTheBasePathAndContextPath() throws Exception {
        server = TestSupport.start("/", context -> {
            // With the root context, both endpoints answer under the /actuator base path.
            AppJetty.addInfoEndpoint(context, answering("info"));
            AppJetty.addShutdownEndpoint(context, answering("shutdown"));
        });
        assertEquals("info", get(url(server, "/actuator/info")).body());
        assertEquals("shutdown", get(url(server, "/actuator/shutdown")).body());
        server.stop();

        // With context path /app, the health endpoint answers at /app/health.
        server = TestSupport.start("/app", context -> AppJetty.addHealthCheck(context, new LivenessServlet()));
        assertEquals("{\"status\":\"UP\"}", get(url(server, "/app/health")).body().trim());
        server.stop();

        // After the location is set with no arguments, health answers at /health on the root
        // context, without the /actuator prefix.
        AppConfig.setConfigFileLocation();
        server = TestSupport.start("/", context -> AppJetty.addHealthCheck(context, new LivenessServlet()));
        assertEquals("{\"status\":\"UP\"}", get(url(server, "/health")).body().trim());
    }

    @Test
    void jolokiaAnswersUnderTheBasePath() throws Exception {
        // Jolokia's version request answers with JSON that names the agent.
        server = TestSupport.start("/", AppJetty::addJolokiaServlet);
        assertTrue(get(url(server, "/actuator/jolokia/version")).body().contains("\"agent\""));
    }

    @Test
    void cxfBusAndEndpointAppearOnThePlatformMBeanServer() throws Exception {
        // A new bus keeps the MBean query below, which filters on this bus's id, limited to its
        // own Bus and endpoint MBeans.
        Bus bus = BusFactory.newInstance().createBus();
        AppJetty.addJmxManagement(bus);
        JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
        factory.setBus(bus);
        factory.setResourceClasses(HelloResource.class);
        factory.setAddress("http://localhost:" + TestSupport.freePort() + "/jmx");
        factory.create();
        try {
            // Both the bus and the created endpoint must be registered, and the names are printed
            // if either check fails.
            Set<ObjectName> names = ManagementFactory.getPlatformMBeanServer()
                    .queryNames(new ObjectName("org.apache.cxf:bus.id=" + bus.getId() + ",*"), null);
            assertTrue(names.stream().anyMatch(name -> "Bus".equals(name.getKeyProperty("type"))), names.toString());
            assertTrue(names.stream().anyMatch(name -> "Bus.Service.Endpoint".equals(name.getKeyProperty("type"))), names.toString());
        } finally {
            // The bus is shut down in finally, together with its endpoint, even when an assertion
            // fails.
            bus.shutdown(true);
        }
    }

    @Test
    void crossOriginRequestsGetTheCorsHeaders() throws Exception {
        server = TestSupport.start("/", AppJetty::addCrossOriginFilter);
        // A request with an Origin header gets that origin back, and a request without one gets no
        // CORS header.
        assertEquals("http://example.org",
                get(url(server, "/x"), "Origin", "http://example.org").headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertFalse(get(url(server, "/x")).headers().firstValue("Access-Control-Allow-Origin").isPresent());
    }
}
