/*
 * Drives AppJetty.parseCmdLineAndPrintBanner with real option strings and checks what they change.
 * Extra property files and context parameters reach AppJetty.cfg(), some options become system
 * properties, and either the banner or the usage text is printed. Standard output is swapped for
 * an in-memory stream before each test and restored after it, so printed text can be asserted.
 */
package app.utils.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line options and the banner.
 */
class CommandLineTest {

    /**
     * Kept so reset can restore the real console, since later tests would otherwise write into
     * this test's buffer.
     */
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void captureOutput() {
        // Autoflush is on, so the text is in the buffer by the time the assertions read it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void reset() {
        System.setOut(console);
        TestSupport.reset();
    }

    @Test
    void optionsSetPropertiesFilesAndContextParameters(@TempDir Path dir) throws Exception {
        Path first = Files.writeString(dir.resolve("a.properties"), "from.a=a\n");
        Path second = Files.writeString(dir.resolve("b.properties"), "from.b=b\n");
        Path banner = Files.writeString(dir.resolve("banner.txt"), "MY BANNER");
        // The port is first set to 1234, so the later check for 9001 shows that a context
        // parameter overrides an existing value.
        TestSupport.configure("server.port", 1234);

        // Two files are passed as one comma-separated value, and from.a is then overridden by a
        // context parameter, so context parameters win over file values.
        AppJetty.parseCmdLineAndPrintBanner(new String[] { "--additional_location", first + "," + second,
                "--context", "test", "--pid", "42", "--stat_port", "7", "--banner", banner.toString(),
                "--context_param", "server.port=9001", "--context_param", "from.a=override" });

        assertEquals("b", AppJetty.cfg().getString("from.b"));
        assertEquals("override", AppJetty.cfg().getString("from.a"));
        assertEquals(9001, AppJetty.cfg().getInt("server.port"));
        assertEquals("test", System.getProperty("context"));
        assertEquals("42", System.getProperty("pid"));
        assertEquals("7", System.getProperty("stat_port"));
        assertTrue(out.toString().contains("MY BANNER"));
    }

    @Test
    void helpAndUnknownOptionsPrintUsageAndFail() {
        for (String option : new String[] { "--help", "--no-such-option" }) {
            // The buffer is cleared for each option, so the usage check sees only that option's
            // output.
            out.reset();
            // Both help and an unknown option print the usage and then throw; the usage is
            // recognized by the --context_param option name.
            assertThrows(RuntimeException.class, () -> AppJetty.parseCmdLineAndPrintBanner(new String[] { option }));
            assertTrue(out.toString().contains("--context_param"), option);
        }
    }
}
