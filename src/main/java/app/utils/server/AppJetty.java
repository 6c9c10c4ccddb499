/*
 * Static helpers that build an embedded Jetty server, or a CXF Jetty engine, from the shared
 * AppConfig composite configuration, covering port and host, TLS, management servlets under a
 * common base path, a CORS filter and one of several security setups. Each helper reads its
 * settings through cfg() when called, so values reflect the configuration as last loaded. The two
 * methods that set system properties, generateUserNameAndPassword and parseCmdLineAndPrintBanner,
 * end by calling AppConfig.reload so later reads see those values. Authenticator-based setups
 * replace the context's security handler, while filter-based ones add a filter and leave the
 * handler alone.
 */
package app.utils.server;

import app.utils.config.AppConfig;
import app.utils.server.security.NoOpLoginService;
import app.utils.server.security.OpenIdLoginWithRoleExtractionService;
import app.utils.server.security.legacy.oidc.OidcAccessTokenAuthenticator;
import app.utils.server.security.legacy.oidc.OidcAccessTokenFilter;
import app.utils.server.security.oauth.JwtAccessTokenAuthenticator;
import app.utils.server.security.oauth.JwtAccessTokenFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.apache.camel.support.jsse.KeyManagersParameters;
import org.apache.camel.support.jsse.KeyStoreParameters;
import org.apache.camel.support.jsse.SSLContextParameters;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.jsse.TLSServerParametersConfig;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.KeyManagersType;
import org.apache.cxf.configuration.security.KeyStoreType;
import org.apache.cxf.configuration.security.TLSServerParametersType;
import org.apache.cxf.jaxrs.provider.dom4j.DOM4JProvider;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.apache.cxf.management.counters.CounterRepository;
import org.apache.cxf.management.jmx.InstrumentationManagerImpl;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.openid.OpenIdAuthenticator;
import org.eclipse.jetty.security.openid.OpenIdConfiguration;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jolokia.http.AgentServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for creating and configuring the embedded
 * Jetty Server.   Provides methods to setup Jetty, basic authentication, JWT filters, OIDC authentication 
 *
 */
public class AppJetty {
	private static Logger LOG = LoggerFactory.getLogger(AppJetty.class);

	/**
	 * Looks up the singleton on every call rather than caching it, so values changed by
	 * AppConfig.reload are picked up by later callers.
	 */
	public static CompositeConfiguration cfg() {
		return AppConfig.getInstance().getConfigs();
	}

	/**
	 * Simple creates a new Jetty Server and reads the port from configuration {@code server.port}, if not set the server listens to 8065
	 * 
	 * No ServletContextHandler is added or any other servlet
	 * @return the new, unstarted server
	 */
	public static Server createServer() {
		// Server(int) opens a plain HTTP connector on that port; addSSLSupport later replaces it
		// when TLS is required.
		int webPort = cfg().getInt("server.port", 8065);
		return new Server(webPort);
	}

	/**
	 * Creates and installs a cxf jax-rs servlet with for the provided {@code servletContext} using the
	 * cxf provided {@code CXFNonSpringJaxrsServlet}. serves all sub-paths of {@code /services/* }
	 * 
	 * @param servletContext - the servlet context for which to create the listener
	 * @param applicationClassName - the jax-rs service class to create
	 */
	public static void addCxfJaxRSServlet(ServletContextHandler servletContext, String applicationClassName) {
		ServletHolder cxfServletHolder = new ServletHolder(new CXFNonSpringJaxrsServlet());
		// The servlet builds the JAX-RS resources from this class name at init time, and
		// DOM4JProvider is registered as the only extra entity provider.
		cxfServletHolder.setInitParameter("jaxrs.serviceClasses", applicationClassName);
		cxfServletHolder.setInitParameter("jaxrs.providers", DOM4JProvider.class.getName());
		servletContext.addServlet(cxfServletHolder, "/services/*");
	}

	/**
	 * Builds a CXF-managed Jetty engine instead of a standalone Server. It takes host, port and
	 * protocol from server.host, server.port and server.protocol. Because getInt is called without
	 * a default here, a missing server.port makes the configuration library throw rather than fall
	 * back to 8065.
	 */
	public static JettyHTTPServerEngine createServer(Bus cxfBus) throws GeneralSecurityException, IOException {
		JettyHTTPServerEngineFactory serverEngineFactory = cxfBus
				.getExtension(JettyHTTPServerEngineFactory.class);
		// Null whenever security.require-ssl is false or absent, in which case no TLS parameters
		// are registered.
		TLSServerParameters params = getTLSConfig();
		if (params != null) {
			// TLS is registered for server.host, the host the engine below is created for.
			serverEngineFactory.setTLSServerParametersForPort(cfg().getString("server.host"), cfg().getInt("server.port"), params);
		}
		// The TLS parameters are registered before this call so the factory already holds them for
		// this host and port when it builds the engine.
		return serverEngineFactory.createJettyHTTPServerEngine(cfg().getString("server.host"), cfg().getInt("server.port"),
				cfg().getString("server.protocol"));
	}

	private static String getMgmtContextPath(ServletContextHandler servletContext) {
		// A context path longer than "/" already separates the app, so management paths go
		// straight under it; only the root context gets the configured base path. For example,
		// context "/" with base path "/actuator" gives "/actuator/health", while context "/app"
		// gives "/app/health". An unset base path puts them straight under the root.
		return servletContext.getContextPath().length() > 1 ? "" : cfg().getString("server.management.base-path", "");
	}

	public static void addJolokiaServlet(ServletContextHandler servletContext) {
		ServletHolder servletHolder = new ServletHolder("jolokia", AgentServlet.class);
		servletContext.addServlet(servletHolder, String.format("%s/jolokia/*", getMgmtContextPath(servletContext)));
	}

	public static void addHealthCheck(ServletContextHandler servletContext, HttpServlet servlet) {
		ServletHolder liveServletHolder = new ServletHolder(servlet);
		// Liveness endpoint, for example "/actuator/health" on the root context or "/health" under
		// a context such as "/app".
		servletContext.addServlet(liveServletHolder, String.format("%s/health", getMgmtContextPath(servletContext)));
	}

	public static void addCamelHealthCheck(ServletContextHandler servletContext, HttpServlet servlet) {
		ServletHolder readyServletHolder = new ServletHolder(servlet);
		// Readiness endpoint, kept apart from /health so a caller can tell "process alive" from
		// "routes ready".
		servletContext.addServlet(readyServletHolder, String.format("%s/ready", getMgmtContextPath(servletContext)));
	}

	public static void addInfoEndpoint(ServletContextHandler servletContext, HttpServlet servlet) {
		ServletHolder servletHolder = new ServletHolder(servlet);
		// Mapped at the same management prefix as the health endpoints.
		servletContext.addServlet(servletHolder, String.format("%s/info", getMgmtContextPath(servletContext)));
	}

	public static void addShutdownEndpoint(ServletContextHandler servletContext, HttpServlet servlet) {
		ServletHolder shutdownHolder = new ServletHolder(servlet);
		// Only mounts the servlet; whatever shutdown the servlet performs is its own code.
		servletContext.addServlet(shutdownHolder, String.format("%s/shutdown", getMgmtContextPath(servletContext)));
	}

	/**
	 * Turns on CXF JMX instrumentation on the platform MBean server, so CXF MBeans show up beside
	 * the JVM ones, then attaches a counter repository to the same bus.
	 */
	public static void addJmxManagement(Bus cxfBus) {
		InstrumentationManagerImpl im = new InstrumentationManagerImpl(cxfBus);
		im.setUsePlatformMBeanServer(true);
		im.getMBeanServer();
		im.setBus(cxfBus);
		im.setEnabled(true);
		im.init();
		CounterRepository cxfCounter = new CounterRepository();
		cxfCounter.setBus(cxfBus);
	}

	public static void addCrossOriginFilter(ServletContextHandler servletContext) {
		// Uses CrossOriginFilter defaults because no init parameters are set, and matches only
		// REQUEST dispatches, so forwards and includes pass without CORS handling.
		FilterHolder holder = new FilterHolder(CrossOriginFilter.class);
		holder.setName("cross-origin");
		servletContext.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
	}

	/**
	 * Protects constraintPath with HTTP Basic and the role "user", backed by a single in-memory
	 * user taken from security.user.name and security.user.password. Calling
	 * generateUserNameAndPassword first ensures both keys have values.
	 */
	public static void addBasicAuthentication(ServletContextHandler servletContext, String constraintPath) {
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		Constraint constraint = new Constraint();
		constraint.setName("BASIC");
		constraint.setRoles(new String[] { "user"});
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec(constraintPath);
		mapping.setConstraint(constraint);
		security.setConstraintMappings(Collections.singletonList(mapping));
		BasicAuthenticator authenticator = new BasicAuthenticator();
		servletContext.setSecurityHandler(security);
		// The same realm name goes to the security handler and the login service, so the challenge
		// and the user lookup name one realm.
		String realmName = "TalendRealm";
		security.setRealmName(realmName);
		security.setAuthenticator(authenticator);
		UserStore userStore = new UserStore();
		// The one user gets role "user", which is exactly the role the constraint above demands.
		userStore.addUser(cfg().getString("security.user.name"),
				new Password(cfg().getString("security.user.password")), new String[] { "user" });
		HashLoginService loginService = new HashLoginService();
		loginService.setName(realmName);
		loginService.setUserStore(userStore);
		security.setLoginService(loginService);
	}

	/**
	 * Adds a token-checking filter for constraintPath without touching the security handler, so it
	 * can sit beside a handler installed by another method.
	 */
	public static void addLegacyOIDCViaFilter(ServletContextHandler servletContext, String constraintPath) {
		OidcAccessTokenFilter filter = new OidcAccessTokenFilter(getLegacyOidcConfigs());
		FilterHolder filterHolder = new FilterHolder(filter);
		servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
	}

	/**
	 * Same legacy OIDC settings as the filter variant, enforced through Jetty's constraint
	 * machinery: requests under constraintPath must authenticate with role "user".
	 */
	public static void addLegacyOIDCViaAuthenticator(ServletContextHandler servletContext, String constraintPath) {
		ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
		Constraint constraint = new Constraint();
		constraint.setName("OAUTH");
		constraint.setRoles(new String[] { "user" });
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec(constraintPath);
		mapping.setConstraint(constraint);
		securityHandler.setConstraintMappings(Collections.singletonList(mapping));

		OidcAccessTokenAuthenticator authenticator = new OidcAccessTokenAuthenticator(getLegacyOidcConfigs());
		securityHandler.setAuthenticator(authenticator);

		// The authenticator does the checks; the security handler still needs a login service
		NoOpLoginService loginService = new NoOpLoginService();
		securityHandler.setLoginService(loginService);
		servletContext.setSecurityHandler(securityHandler);
	}

	/**
	 * Merges config/legacy-oidc.properties into the shared configuration on every call, then
	 * copies four keys into a new map. A key absent from all sources maps to null, since getString
	 * without a default returns null.
	 */
	public static Map<String, String> getLegacyOidcConfigs() {
		String oidcConfigfileLocation = "config/legacy-oidc.properties";
		AppConfig.addConfigsFromFile(cfg(), oidcConfigfileLocation);
		Map<String, String> settings = new HashMap<>();
		settings.put("token.endpoint", cfg().getString("token.endpoint"));
		settings.put("validation.endpoint", cfg().getString("validation.endpoint"));
		settings.put("public.client.id", cfg().getString("public.client.id"));
		settings.put("scope", cfg().getString("scope"));
		return settings;
	}

	/**
	 * The JWT filter takes no settings here, so whatever it checks is fixed inside that class.
	 */
	public static void addJWTAuthorizationViaFilter(ServletContextHandler servletContext, String constraintPath) {
		JwtAccessTokenFilter filter = new JwtAccessTokenFilter();
		FilterHolder filterHolder = new FilterHolder(filter);
		servletContext.addFilter(filterHolder, constraintPath, EnumSet.of(DispatcherType.REQUEST));
	}

	/**
	 * Constraint wiring matches the legacy OIDC authenticator variant; only the authenticator
	 * class differs.
	 */
	public static void addJWTAuthorizationViaAuthenticator(ServletContextHandler servletContext, String constraintPath) {
		ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
		Constraint constraint = new Constraint();
		constraint.setName("OAUTH");
		constraint.setRoles(new String[] { "user" });
		constraint.setAuthenticate(true);

		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec(constraintPath);
		mapping.setConstraint(constraint);
		securityHandler.setConstraintMappings(Collections.singletonList(mapping));

		JwtAccessTokenAuthenticator authenticator = new JwtAccessTokenAuthenticator();
		securityHandler.setAuthenticator(authenticator);

		// The authenticator does the checks; the security handler still needs a login service
		NoOpLoginService loginService = new NoOpLoginService();
		securityHandler.setLoginService(loginService); 
		servletContext.setSecurityHandler(securityHandler);
	}

	/**
	 * Sets up the OpenID Connect authorization code flow on constraintPath. Access needs the role
	 * "TalendRealmRole", which the authenticated user must therefore carry from the login service.
	 * Provider URL, client id and client secret come from the oidc.auth.* keys.
	 */
	public static void addOIDAuthorizationCodeFlow(ServletContextHandler servletContext, String constraintPath) {
		ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
		securityHandler.setRealmName("TalendRealm");

		Constraint constraint = new Constraint();
		constraint.setName("OPENID");
		constraint.setRoles(new String[] { "TalendRealmRole" });
		constraint.setAuthenticate(true);

		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec(constraintPath);
		mapping.setConstraint(constraint);
		securityHandler.setConstraintMappings(Collections.singletonList(mapping));

		OpenIdConfiguration openIdConfig = new OpenIdConfiguration(
				cfg().getString("oidc.auth.provider.realm.url"),
				cfg().getString("oidc.auth.client.id"),
				cfg().getString("oidc.auth.client.secret"));

		// Logs the client authentication method the OpenID configuration reports, which decides
		// how the client secret is sent to the provider.
		LOG.info(String.format("Will authenticate with OpenId Provider using %s method", openIdConfig.getAuthMethod()));

		OpenIdLoginWithRoleExtractionService openIdLoginService = new OpenIdLoginWithRoleExtractionService(openIdConfig);
		// In this flow the login service does the provider work, unlike the token setups, which
		// pair their authenticator with NoOpLoginService.
		securityHandler.setLoginService(openIdLoginService);

		OpenIdAuthenticator authenticator = new OpenIdAuthenticator();
		securityHandler.setAuthenticator(authenticator);
		servletContext.setSecurityHandler(securityHandler);

		// Sessions are cached in memory only, nothing is persisted
		SessionHandler sessionHandler = new SessionHandler();
		DefaultSessionCache sessionCache = new DefaultSessionCache(sessionHandler);

		// With a null data store, sessions exist only in this process's cache, so a restart or a
		// second instance forces the user to log in again.
		NullSessionDataStore nullDataStore = new NullSessionDataStore();
		sessionCache.setSessionDataStore(nullDataStore);

		sessionHandler.setSessionCache(sessionCache);
		servletContext.setSessionHandler(sessionHandler);
	}

	/**
	 * Builds CXF TLS server parameters from the server.ssl.* keys, or returns null when
	 * security.require-ssl is off so createServer(Bus) skips TLS.
	 */
	private static TLSServerParametersConfig getTLSConfig() throws IOException, GeneralSecurityException {
		if (cfg().getBoolean("security.require-ssl", false)) {
			TLSServerParametersType tlsServerParameters = new TLSServerParametersType();
			tlsServerParameters.setCertAlias(cfg().getString("server.ssl.key-store-alias"));

			// Neither required nor wanted, so the server never asks clients for certificates and
			// TLS is one-way.
			ClientAuthentication cau = new ClientAuthentication();
			cau.setRequired(false);
			cau.setWant(false);
			tlsServerParameters.setClientAuthentication(cau);

			KeyManagersType kmt = new KeyManagersType();

			KeyStoreType kst = new KeyStoreType();
			// A relative keystore path resolves against the working directory of the JVM.
			kst.setFile(Paths.get(cfg().getString("server.ssl.key-store")).toAbsolutePath().toString());
			kst.setPassword(cfg().getString("server.ssl.key-store-password"));
			kst.setType(cfg().getString("server.ssl.key-store-type"));
			kmt.setKeyStore(kst);

			// The keystore password doubles as the private key password, so both must be equal in
			// the keystore.
			kmt.setKeyPassword(cfg().getString("server.ssl.key-store-password"));
			tlsServerParameters.setKeyManagers(kmt);

			return new TLSServerParametersConfig(tlsServerParameters);
		}
		return null;
	}

	/**
	 * When security.require-ssl is true, swaps all of the server's connectors for a single HTTPS
	 * connector on server.port and server.host. The plain HTTP connector from createServer() is
	 * dropped, so no HTTP port stays open. When the flag is false, the server is left unchanged.
	 */
	public static void addSSLSupport(Server server) {
		if (cfg().getBoolean("security.require-ssl", false)) {
			// HTTPS configuration
			HttpConfiguration https_config = new HttpConfiguration();
			https_config.setSecureScheme("https");
			// Secure scheme and port are what Jetty uses when it builds URLs that must point at
			// the HTTPS side.
			https_config.setSecurePort(cfg().getInt("server.port"));

			// Marks requests on this connector as secure and exposes TLS details as request
			// attributes.
			SecureRequestCustomizer src = new SecureRequestCustomizer();
			https_config.addCustomizer(src);
			// Looking at the passed keystore
			File keystoreFile = Paths.get(cfg().getString("server.ssl.key-store")).toFile();
			// Checked up front so a wrong path fails with the absolute file name rather than a
			// deeper keystore loading error.
			if (!keystoreFile.exists()) {
				throw new RuntimeException(
						new StringBuilder("Could not setup keystore ").append(keystoreFile.getAbsolutePath())
								.append(" file not found").toString());
			}
			SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
			sslContextFactory.setKeyStorePath(keystoreFile.getAbsolutePath());
			sslContextFactory.setKeyStorePassword(cfg().getString("server.ssl.key-store-password"));
			sslContextFactory.setKeyStoreType(cfg().getString("server.ssl.key-store-type"));
			// The CertAlias selects which certificate of the keystore to use
			sslContextFactory.setCertAlias(cfg().getString("server.ssl.key-store-alias"));

			// Starting the factory now loads the keystore, so a bad password, type or alias fails
			// during setup, wrapped in a RuntimeException, not later when the server starts.
			try {
				sslContextFactory.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// HTTPS connector
			ServerConnector https = new ServerConnector(server,
					new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
							new HttpConnectionFactory(https_config) });
			https.setPort(cfg().getInt("server.port"));
			https.setHost(cfg().getString("server.host"));
			server.setConnectors(new Connector[] { https });
		}

	}

	/**
	 * Gives Camel components TLS settings from the same server.ssl.* keys as the Jetty and CXF
	 * paths, or null when TLS is off.
	 */
	public static SSLContextParameters buildSSLContext() {
		CompositeConfiguration cfg = AppConfig.getInstance().getConfigs();
		if (cfg.getBoolean("security.require-ssl", false)) {
			KeyStoreParameters keyStoreParameters = new KeyStoreParameters();
			// Loaded as a resource by Camel, so unlike the Jetty path this name may be classpath-
			// or file-based. No keystore type is set here; the store password is reused as the key
			// password.
			keyStoreParameters.setResource(cfg.getString("server.ssl.key-store"));
			keyStoreParameters.setPassword(cfg.getString("server.ssl.key-store-password"));
			KeyManagersParameters keyManagersParameters = new KeyManagersParameters();
			keyManagersParameters.setKeyStore(keyStoreParameters);
			keyManagersParameters.setKeyPassword(cfg.getString("server.ssl.key-store-password"));
			SSLContextParameters sslContextParameters = new SSLContextParameters();
			sslContextParameters.setKeyManagers(keyManagersParameters);
			// Same alias key as the other two TLS builders, so every path presents the same
			// certificate.
			sslContextParameters.setCertAlias(cfg.getString("server.ssl.key-store-alias"));
			return sslContextParameters;
		}
		return null;
	}

	/**
	 * Fills in missing Basic auth credentials: an empty user name becomes "user" and an empty
	 * password becomes a random UUID. Both are written as system properties. The configuration is
	 * reloaded once, and only if something changed. For example, with a name set and no password,
	 * only the password is generated and one reload runs.
	 */
	public static void generateUserNameAndPassword() {
		String currentUser = AppConfig.getInstance().getConfig("security.user.name");
		boolean doReload = false;
		if (StringUtils.isEmpty(currentUser)) {
			currentUser = "user";
			System.setProperty("security.user.name", currentUser);
			doReload = true;
			LOG.warn("username is not available, generating");
		}
		String currentPassword = AppConfig.getInstance().getConfig("security.user.password");

		if (StringUtils.isEmpty(currentPassword)) {
			currentPassword = UUID.randomUUID().toString();
			System.setProperty("security.user.password", currentPassword);
			doReload = true;
			LOG.warn("password is not available, generating");
			// The generated password is printed because it cannot be known any other way; on every
			// start without a configured password it changes.
			LOG.warn(String.format(
					"%n%nUsing generated security credentials %n" +
							"username: %s %n" +
							"password: %s%n%n" +
							"This generated password is for development use only. %n" +
							"Your security configuration must be updated before running your application in production.%n",
					currentUser, currentPassword));
		}
		if (doReload) {
			AppConfig.reload();
		}
	}

	/**
	 * Parses the command line into system properties and config locations, reloads the
	 * configuration, then prints the banner. Help output ends in a RuntimeException("Exit") to
	 * stop startup; a parse error prints usage and rethrows wrapped.
	 */
	public static void parseCmdLineAndPrintBanner(String[] args) {
		Options options = new Options();
		Option help = Option.builder("h").longOpt("help").desc("print this message").build();
		Option contextParam = Option.builder().longOpt("context_param")
				.desc("To override a context parameter or a property --context_param  key=value")
				.numberOfArgs(2).valueSeparator('=').build();
		Option context = Option.builder().longOpt("context").desc("To set the context name ").hasArg().build();
		Option stat = Option.builder().longOpt("stat_port").desc("To set statistic port number ").hasArg().build();
		Option pid = Option.builder().longOpt("pid").desc("To force pid of the job ").hasArg().build();
		Option configLoc = Option.builder().longOpt("additional_location")
				.desc("To set the configuration files to read, separated by ,").hasArgs().valueSeparator(',').build();
		Option banner = Option.builder().longOpt("banner").desc("To set the location of the banner file").hasArg().build();
		options.addOption(help).addOption(contextParam).addOption(context).addOption(stat).addOption(pid)
				.addOption(configLoc).addOption(banner);
		CommandLineParser parser = new DefaultParser();
		HelpFormatter helper = new HelpFormatter();
		try {
			CommandLine cmd = parser.parse(options, args);
			if (cmd.hasOption(help)) {
				helper.printHelp("Usage:", options);
				throw new RuntimeException("Exit");
			}
			if (cmd.hasOption(configLoc)) {
				String[] configFiles = cmd.getOptionValues(configLoc);
				// Locations are set before the reload below, so the reload reads these files.
				AppConfig.setConfigFileLocation(configFiles);
			}
			if (cmd.hasOption(context)) {
				System.setProperty("context", cmd.getOptionValue(context));
			}
			if (cmd.hasOption(contextParam)) {
				String[] keysAndValues = cmd.getOptionValues(contextParam);
				// Steps through key/value pairs two at a time; with an odd count the last key has
				// no value and is skipped.
				for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
					AppConfig.addContextParamProperty(keysAndValues[i], keysAndValues[i + 1]);
				}
			}
			if (cmd.hasOption(banner)) {
				System.setProperty("banner.location", cmd.getOptionValue(banner));
			}
			if (cmd.hasOption(pid)) {
				System.setProperty("pid", cmd.getOptionValue(pid));
			}
			if (cmd.hasOption(stat)) {
				System.setProperty("stat_port", cmd.getOptionValue(stat));
			}

			// Runs after every property is set, so the values above, including banner.location,
			// are visible to printBanner.
			AppConfig.reload();
			printBanner();
		} catch (ParseException e) {
			helper.printHelp("Usage:", options);
			throw new RuntimeException(e);
		}
	}

	private static void printBanner() {
		// The default path is relative to the working directory, so it is found only when the JVM
		// starts from the project root.
		String bannerFile = AppConfig.getInstance().getConfigs().getString("banner.location", "src/main/resources/config/banner.txt");
		Path bannerPath = Paths.get(bannerFile);
		// A missing banner file is skipped silently, and a read error is only logged, so the
		// banner never stops startup.
		if (Files.exists(bannerPath)) {
			try {
				System.out.println(Files.readString(bannerPath));
			} catch (IOException e) {
				LOG.error("Error while reading banner file {}", e.getMessage());
			}
		}
	}
}
