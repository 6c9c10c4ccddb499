package app.utils.example;

import app.utils.server.AppJetty;
import app.utils.server.LivenessServlet;
import app.utils.server.ReadinessServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The library's example: a service with a JAX-RS resource under basic authentication and the
 * management endpoints, started the way a service author starts one.
 */
public class ExampleServer {

    /**
     * Starts the example service and waits until it stops.
     *
     * @param args the command line, see {@code --help}
     * @throws Exception when the server cannot start
     */
    public static void main(String[] args) throws Exception {
        AppJetty.parseCmdLineAndPrintBanner(args);
        // Generates the credentials that the basic authentication added below checks.
        AppJetty.generateUserNameAndPassword();
        Server server = AppJetty.createServer();
        // SESSIONS gives the context a session handler.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        AppJetty.addCxfJaxRSServlet(context, HelloResource.class.getName());
        AppJetty.addHealthCheck(context, new LivenessServlet());
        AppJetty.addCamelHealthCheck(context, new ReadinessServlet());
        AppJetty.addJolokiaServlet(context);
        AppJetty.addCrossOriginFilter(context);
        // Only paths under /services/ require credentials. The management endpoints added above
        // stay open.
        AppJetty.addBasicAuthentication(context, "/services/*");
        server.setHandler(context);
        AppJetty.addSSLSupport(server);
        server.start();
        // join keeps main blocked until the server stops.
        server.join();
    }
}
