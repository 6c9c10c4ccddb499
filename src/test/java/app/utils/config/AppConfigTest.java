/*
 * Checks the layered configuration lookup, where a properties file, the environment and values set
 * through TestSupport.configure are stacked. The assertions fix the order in which these layers
 * win, a value that comes from outside the temporary file, the server address built from a path,
 * and integer lookups with and without a fallback. Every test ends with TestSupport.reset, so
 * state set here does not leak into other tests.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.utils.server.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The layered configuration.
 */
class AppConfigTest {

    @AfterEach
    void reset() {
        TestSupport.reset();
    }

    @Test
    void systemPropertiesWinOverEnvironmentWhichWinsOverFiles(@TempDir Path dir) throws Exception {
        // The file sets PATH, which the environment also defines, so one key shows which layer
        // wins, while only.in.file exists in the file alone.
        Path file = Files.writeString(dir.resolve("app.properties"), "PATH=from-file\nonly.in.file=file\n");
        AppConfig.setConfigFileLocation(file.toString(), "config/application.properties");
        // Reloading after pointing at the new file makes getInstance read it.
        AppConfig.reload();
        AppConfig config = AppConfig.getInstance();

        assertEquals(System.getenv("PATH"), config.getConfig("PATH"));
        assertEquals("file", config.getConfig("only.in.file"));
        // The management base path is not in the temporary file, so its /actuator value comes from
        // another layer.
        assertEquals("/actuator", config.getConfig("server.management.base-path"));
        // A value configured after loading is seen through getInstance without a reload, and it
        // beats the environment.
        TestSupport.configure("PATH", "from-system");
        assertEquals("from-system", AppConfig.getInstance().getConfig("PATH"));
    }

    @Test
    void serverAddressAndIntegerLookups() throws Exception {
        AppConfig config = AppConfig.getInstance();
        // The address joins localhost, port 8065 and the given path, keeping the query as it is.
        assertEquals("http://localhost:8065/api/x?y=1", config.getServerConfigAddress("/api/x?y=1"));
        // Without a fallback a missing key throws, and with one the fallback is returned.
        assertThrows(NoSuchElementException.class, () -> config.getIntConfig("no.such.key"));
        assertEquals(7, config.getIntConfig("no.such.key", 7));
    }
}
