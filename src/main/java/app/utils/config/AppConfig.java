package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.ConfigurationConverter;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfig {

    private static AppConfig instance;
    private static List<String> sourceFileLocations = List.of("config/application.properties");
    private CompositeConfiguration configs = new CompositeConfiguration();
    private static Properties contextParamsOverride = new Properties();
    private static Logger LOG = LoggerFactory.getLogger(AppConfig.class);

    /**
     * CompositeConfiguration answers a key from the first added configuration that has it, so
     * context parameters win over system properties, system properties win over environment
     * variables, and all of them win over the file values added after them.
     */
    private AppConfig() throws ConfigurationException {

        //  Add the context parameters given on the command line
        configs.addConfiguration(ConfigurationConverter.getConfiguration(contextParamsOverride));
        //  Add values provided via System and Environment impl
        configs.addConfiguration(new SystemConfiguration());
        configs.addConfiguration(new EnvironmentConfiguration());

        //  Add override values from property files
        if (sourceFileLocations != null) {
            // The location list is read at construction, so a change from setConfigFileLocation
            // only takes effect on the first getInstance or the next reload.
            sourceFileLocations.forEach(
                    sourceFileLocation -> AppConfig.addConfigsFromFile(this.configs, sourceFileLocation));
        }
    }

    /**
     * Add property override files to the cascaded configuration
     *
     * @param configs            the full config including properties from source files, System and Environment properties
     * @param sourceFileLocation the location of the property file, on the file system or the classpath
     */
    public static void addConfigsFromFile(CompositeConfiguration configs, String sourceFileLocation) {
        // A missing or unreadable file is logged and skipped, so startup continues with whatever
        // the other sources provide.
        try {
            Path filePath = Path.of(sourceFileLocation);

            // The file system is tried first; the same string is used as a classpath resource name
            // only when no file exists at that path.
            if (Files.exists(filePath)) {
                Configurations configurations = new Configurations();
                configs.addConfiguration(configurations.properties(filePath.toFile()));
            } else {
                try (InputStream resourceAsStream = AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {
                    if (resourceAsStream != null) {
                        Properties properties = new Properties();
                        properties.load(resourceAsStream);
                        for (String key : properties.stringPropertyNames()) {
                            String value = properties.getProperty(key);
                            // Classpath values go through addProperty rather than as a separate
                            // configuration.
                            configs.addProperty(key, value);
                        }
                    } else {
                        LOG.error("Failed to read properties from file '{}", sourceFileLocation);
                    }
                }
            }
        } catch (ConfigurationException | IOException e) {
            LOG.error("Failed to retrieve configs from file '{}'", sourceFileLocation, e);
        }
    }

    /**
     * Passing nothing or null means no property files are loaded, only system and environment
     * values. List.of rejects null elements.
     */
    public static void setConfigFileLocation(String... fileLocations) {
        if (fileLocations != null && fileLocations.length > 0) {
            sourceFileLocations = List.of(fileLocations);
        } else {
            sourceFileLocations = null;
        }
    }

    /**
     * This table is shared static state, read first when the configuration is built or reloaded.
     */
    public static void addContextParamProperty(Object key, Object value) {
        contextParamsOverride.put(key, value);
    }

    public static Properties getContextParamsOverride() {
        return contextParamsOverride;
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            try {
                instance = new AppConfig();
            } catch (ConfigurationException e) {
                throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
            }
        }
        return instance;
    }

    /**
     * This discards the current instance and builds a new one, so the sources are read again with
     * the current location list.
     */
    public static void reload() {
        AppConfig.instance = null;
        AppConfig.getInstance();
    }
    public CompositeConfiguration getConfigs() {
        return configs;
    }

    public String getConfig(String name) {
        return AppConfig.getInstance().getConfigs().getString(name);
    }

    /**
     * Without a default, a missing key makes the lookup throw.
     */
    public int getIntConfig(String name) {
        return AppConfig.getInstance().getConfigs().getInt(name);
    }

    public int getIntConfig(String name, int defaultValue) {
        return AppConfig.getInstance().getConfigs().getInt(name, defaultValue);
    }

    /**
     * Get REST service URL, using protocol, host and port from the config and endpoint path from the provided context file
     *
     * @param endpointFromContextFile endpoint path from context file
     * @return server URL
     */
    public String getServerConfigAddress(String endpointFromContextFile) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme(AppConfig.getInstance().getConfig("server.protocol"));
        uriBuilder.setHost(AppConfig.getInstance().getConfig("server.host"));
        // The port must parse as an int, or the lookup fails.
        uriBuilder.setPort(AppConfig.getInstance().getIntConfig("server.port"));
        return uriBuilder.build().toString();
    }

    /**
     * Get REST service URI, using protocol, host and port from the config and endpoint path from the provided context file
     *
     * @param endpointFromContextFile endpoint path from context file
     * @return server URI
     */
    public URI getServerConfigURI(String endpointFromContextFile) throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
        uriBuilder.setScheme(AppConfig.getInstance().getConfig("server.protocol"));
        uriBuilder.setHost(AppConfig.getInstance().getConfig("server.host"));
        uriBuilder.setPort(AppConfig.getInstance().getIntConfig("server.port"));
        return uriBuilder.build();
    }
}
