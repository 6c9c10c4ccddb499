package app.utils.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheckHelper;

/**
 * Basic liveness servlet to be called as part of the jetty servlet context handler to 
 * monitor the container's health.  
 *
 */
public class LivenessServlet extends AppServlet {
	
	public LivenessServlet() {
		super();
	}
	
	public LivenessServlet(CamelContext camelContext) {
		super(camelContext);
	}

	@Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Runs the liveness checks; ReadinessServlet runs the readiness ones.
    if (super.useCamelContext()) {
      setHealthCheckResult(response, HealthCheckHelper.invokeLiveness(super.getCamelContext()));
    } else {
      setHealthCheckResult(response);
    }
	}
}
