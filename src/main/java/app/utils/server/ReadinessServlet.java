package app.utils.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheckHelper;

/**
 * Simple readiness servlet that, when given a Camel Context, invokes its readiness
 * {@link org.apache.camel.health.HealthCheck}s and returns status 200 for a healthy and
 * 500 for an un-healthy service  
 *
 */
public class ReadinessServlet extends AppServlet {
  
  public ReadinessServlet() {
    super();
  }
  
  public ReadinessServlet(CamelContext camelContext) {
    super(camelContext);
  }
  
	@Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Without a Camel context this always returns 200, so the service is reported ready as soon as
    // it can serve requests.
    if (super.useCamelContext()) {
      setHealthCheckResult(response, HealthCheckHelper.invokeReadiness(super.getCamelContext()));
    } else {
      setHealthCheckResult(response);
    }
  }
}
