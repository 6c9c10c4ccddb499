package app.utils.server;

import app.utils.config.AppConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.function.Consumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test helpers: settings through system properties, a Jetty server from {@link AppJetty} on a
 * free port, and plain HTTP requests.
 */
public final class TestSupport {

    /**
     * Snapshot of the properties at class load. It is cloned so that later System.setProperty
     * calls cannot change it.
     */
    private static final Properties ORIGINAL = (Properties) System.getProperties().clone();

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestSupport() {
    }

    /** Sets the given key/value pairs as system properties and reloads the configuration. */
    public static void configure(Object... keysAndValues) {
        // Arguments come in key/value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // after the earlier pairs are already set. Values go through toString, so numbers and
        // booleans can be passed, but null throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            System.setProperty(keysAndValues[i].toString(), keysAndValues[i + 1].toString());
        }
        // AppConfig only sees the new properties after a reload.
        AppConfig.reload();
    }

    /** Puts back the system properties, files and context parameters that the tests changed. */
    public static void reset() {
        // Cloned again so the tests' next setProperty calls do not write into the snapshot.
        System.setProperties((Properties) ORIGINAL.clone());
        AppConfig.getContextParamsOverride().clear();
        AppConfig.setConfigFileLocation("config/application.properties");
        AppConfig.reload();
    }

    /** @return a port that was free a moment ago */
    public static int freePort() throws IOException {
        // Port 0 lets the OS choose. The socket is closed before returning, so another process can
        // still take the port first.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts {@link AppJetty#createServer()} on a free port with one context whose servlet at
     * {@code /*} answers "hello " and the remote user; {@code setup} adds what is tested.
     */
    public static Server start(String contextPath, Consumer<ServletContextHandler> setup) throws Exception {
        // Port 0 binds an ephemeral port; url() reads the actual port once the server has started.
        configure("server.port", 0);
        Server server = AppJetty.createServer();
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(contextPath);
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Without authentication getRemoteUser() is null and the body is "hello null".
                response.getWriter().print("hello " + request.getRemoteUser());
            }
        }), "/*");
        // Runs before start so anything setup adds is in place when the server starts.
        setup.accept(context);
        server.setHandler(context);
        server.start();
        return server;
    }

    /** @return the URL of the path on the server's first connector */
    public static String url(Server server, String path) {
        // Only meaningful after start. The cast assumes the first connector is a ServerConnector.
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    /** Sends a GET with the given header name/value pairs. */
    public static HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // Headers come in name/value pairs; an odd count throws.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
