/*
 * Starts the local site once per test JVM and hands its base URL to every test, and points the
 * launcher's settings at scratch folders by setting system properties. scratch must run before the
 * launcher is called in a test; base starts the server on first use, and set can change one
 * setting mid-test.
 */
package ore.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

/** Runs the stand-in site from stubs/ once for all tests, and points the launcher at scratch folders. */
final class TestSite {

    /**
     * Null until the first call to base, then the scheme, host and port with no trailing slash.
     */
    private static String base;

    private TestSite() {
    }

    /**
     * Synchronized so tests running at the same time still start only one server.
     */
    static synchronized String base() throws IOException {
        if (base == null) {
            // Runs the site source file directly with port 0 so the system picks a free port; the
            // path is relative to the working folder.
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/SiteStub.java", "0").redirectErrorStream(true).start();
            // Stops the site when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String first = r.readLine();
            assertNotNull(first, "the stand-in site did not start");
            // The first line is the startup banner; the pattern keeps the URL after " on " up to
            // its first slash.
            base = first.replaceAll(".* on (http://[^/]+)/.*", "$1");
            // Keeps reading the site's request log so its output pipe never fills and blocks the
            // server.
            Thread drain = new Thread(() -> r.lines().forEach(l -> { }));
            drain.setDaemon(true);
            drain.start();
        }
        return base;
    }

    /** Launcher and Prism folders under dir, both stand-ins, and Prism's accounts when given. */
    static void scratch(Path dir, String accountsJson) throws IOException {
        set("ORE_HOME", dir.resolve("home").toString());
        set("ORE_PRISM_DIR", dir.resolve("prism").toString());
        set("ORE_PRISM_EXE", Paths.get("stubs/prism").toAbsolutePath().toString());
        set("ORE_MANIFEST", base() + "/manifest.json");
        set("ORE_PRISM_META", base() + "/meta/");
        Files.createDirectories(dir.resolve("prism"));
        // Null skips the accounts file.
        if (accountsJson != null) Files.writeString(dir.resolve("prism/accounts.json"), accountsJson);
    }

    static void set(String name, String value) {
        // A system property under ore.env. stands in for the variable, since Java cannot change
        // its own environment at runtime.
        System.setProperty("ore.env." + name, value);
    }

    static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        // Polls every 100 ms for up to 30 seconds, then fails the test naming what it waited for.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (ok.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }
}
