package app.utils.server;

import app.utils.config.AppConfig;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheck;
import org.apache.commons.configuration2.CompositeConfiguration;

/**
 * This application servlet abstract class provides common
 * methods for retrieving configuration settings, setting the response based on the state of
 * the camel context, and also provides the {@link CamelContext} for subclasses.
 *
 */
public abstract class AppServlet extends HttpServlet {
  
  /**
   * Null when the no-argument constructor was used.
   */
  private CamelContext camelContext;
  /**
   * Boxed Boolean: null only if a subclass bypasses both constructors, and then unboxing it in a
   * check throws.
   */
  private Boolean useCamelContext;
  
  protected AppServlet(CamelContext camelContext) {
    setCamelContext(camelContext);
    // if a camel context is set, then this is true
    setUseCamelContext(true);
  }
  
  protected AppServlet() {
    // no camel context supplied, set to false
    setUseCamelContext(false);
  }

	public CamelContext getCamelContext() {
    return camelContext;
  }

  public void setCamelContext(CamelContext camelContext) {
    this.camelContext = camelContext;
  }
  
  /**
   * Subclasses call the Camel health checks only when this is true; false means the servlet always
   * reports UP.
   */
  public Boolean useCamelContext() {
    return useCamelContext;
  }
  
  public void setUseCamelContext(Boolean checkCamelContext) {
    this.useCamelContext = checkCamelContext;
  }
  
  /**
   * Provides a shortcut for retrieving the AppConfig. 
   *
   * @return the AppConfig composite configuration instance.
   */
  public CompositeConfiguration cfg() {
    return AppConfig.getInstance().getConfigs();
  }
  
  /**
   * Helper method to determine the success or failure of the health checks to be invoked.
   *  
   * @param response the HTTP response object used to set the http status code (UP = 200, otherwise 500)
   * @param results the collection of health check results
   * @throws IOException if the response cannot be written
   */
	protected void setHealthCheckResult(HttpServletResponse response, Collection<HealthCheck.Result> results) throws IOException {
		// Any state other than UP, including DOWN or UNKNOWN, gives 500. An empty result
		// collection counts as healthy.
		if (results.stream().anyMatch(it -> it.getState() != HealthCheck.State.UP)) {
			// The failure response carries no body; only the status tells the caller.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().println("{\"status\":\"UP\"}");
		}
	}

	/**
	 * Used when there is no Camel context, so it reports UP unconditionally.
	 */
	protected static void setHealthCheckResult(HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().println("{\"status\":\"UP\"}");
	}

}
