/*
 * Runs the launcher's terminal jobs through Main.cli and Main.main against the local HTTP site
 * from TestSite, and checks printed text, exit codes and the files left in a temporary folder.
 * setUp points every launcher setting at the @TempDir through TestSite.scratch and swaps
 * System.out for a buffer, tearDown puts the real stream back, and cli clears the buffer first so
 * each assertion sees one call's output only. The exit codes checked are 0 for done, 10 for update
 * needed, 1 when no manifest can be had and 2 when there is no display.
 */
package ore.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The terminal jobs, through Main as the program runs them, against the stand-in site. */
class MainTest {

    /**
     * Held so tearDown can restore the real stream; without it later tests would keep printing
     * into this test's buffer.
     */
    private static final PrintStream STDOUT = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * JUnit makes a fresh folder per test, so installs from one test never leak into another.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws IOException {
        // One active account named Alex, which the status test expects back as "accounts: [Alex]".
        TestSite.scratch(dir, "{\"accounts\":[{\"profile\":{\"name\":\"Alex\"},\"active\":true}]}");
        // Autoflush on, so everything printed is in the buffer when a test reads it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void tearDown() {
        System.setOut(STDOUT);
    }

    /**
     * Returns Main.cli's exit code instead of exiting, which lets tests assert it directly.
     */
    private int cli(String... args) throws IOException {
        out.reset();
        return Main.cli(List.of(args));
    }

    @Test
    void helpAndVersion() throws Exception {
        Main.main(new String[]{"-h"});
        // Help must name the --install-only job and the ORE_PRISM_META setting.
        assertTrue(out.toString().contains("--install-only") && out.toString().contains("ORE_PRISM_META"), out::toString);
        out.reset();
        Main.main(new String[]{"--version"});
        // Trimmed so the trailing line break does not matter.
        assertEquals("Ore Client launcher " + Version.LAUNCHER, out.toString().trim());
    }

    @Test
    void statusSaysWhereEverythingLives() throws IOException {
        assertEquals(0, cli("--status"));
        String s = out.toString();
        assertTrue(s.contains("launcher folder: " + dir.resolve("home")), s);
        // The Prism program path is resolved from the working folder, so tests must run where
        // stubs/ lives.
        assertTrue(s.contains("prism: [" + Paths.get("stubs/prism").toAbsolutePath() + "]"), s);
        assertTrue(s.contains("game folder: " + dir.resolve("prism/instances/KeepsakeMC/minecraft")), s);
        assertTrue(s.contains("accounts: [Alex]"), s);
    }

    @Test
    void installOnlyFillsTheInstanceAndCheckUpdateFollows() throws IOException {
        // Before any install both the client and the pack are behind 0.0.9, giving exit 10.
        assertEquals(10, cli("--check-update"));
        assertTrue(out.toString().contains("update needed client - to 0.0.9, pack - to 0.0.9"), out::toString);

        assertEquals(0, cli("--install-only"));
        assertTrue(out.toString().contains("done; blocked mods switched off: 0"), out::toString);
        Path instance = dir.resolve("prism/instances/KeepsakeMC");
        assertTrue(Files.readString(instance.resolve("instance.cfg")).contains("JoinServerOnLaunchAddress=play.blockhaven.example"));
        assertTrue(Files.readString(instance.resolve("mmc-pack.json")).contains("\"uid\":\"org.lwjgl3\",\"version\":\"3.3.3\""));
        Path game = instance.resolve("minecraft");
        for (String f : new String[]{"mods/OreClient-0.0.9.jar", "mods/orelib-1.2.0.jar", "mods/ore-minimap-2.1.jar",
            "config/ore-client.txt", "ore-install.json"}) {
            assertTrue(Files.exists(game.resolve(f)), f);
        }

        // Run again after the install, the same manifest leaves nothing to do and the exit code
        // drops to 0.
        assertEquals(0, cli("--check-update"));
        assertTrue(out.toString().contains("-> up to date"), out::toString);
    }

    @Test
    void installOnlySwitchesOffBannedModsAndRepairFetchesAgain() throws IOException {
        // First install only prepares the folder; its output is checked by the test above.
        cli("--install-only");
        Path mods = Prism.gameDir().resolve("mods");
        // One jar the site's manifest blocks, and one known file overwritten with bad content.
        Files.writeString(mods.resolve("AutoMiner-2.jar"), "x");
        Files.writeString(mods.resolve("orelib-1.2.0.jar"), "damaged");

        assertEquals(0, cli("--install-only"));
        assertTrue(out.toString().contains("done; blocked mods switched off: 1"), out::toString);
        assertTrue(Files.exists(mods.resolve("AutoMiner-2.jar.disabled")) && !Files.exists(mods.resolve("AutoMiner-2.jar")));
        // A plain install renames the blocked jar to .disabled but leaves the damaged file as it
        // is.
        assertEquals("damaged", Files.readString(mods.resolve("orelib-1.2.0.jar")));

        // With --repair the damaged file is fetched again and matches the site's copy.
        assertEquals(0, cli("--install-only", "--repair"));
        assertTrue(Files.readString(mods.resolve("orelib-1.2.0.jar")).startsWith("Stand-in for the orelib"));
    }

    @Test
    void offlineUsesTheSavedManifestAndWithoutOneExits1() throws IOException {
        // With the manifest URL missing and nothing saved yet, check-update exits 1.
        TestSite.set("ORE_MANIFEST", TestSite.base() + "/gone.json");
        assertEquals(1, cli("--check-update"));

        TestSite.set("ORE_MANIFEST", TestSite.base() + "/manifest.json");
        cli("--install-only");
        TestSite.set("ORE_MANIFEST", TestSite.base() + "/gone.json");
        // After an install, a missing manifest still gives exit 0, with the HTTP 404 reported and
        // the saved copy used.
        assertEquals(0, cli("--check-update"));
        assertTrue(out.toString().contains("HTTP 404") && out.toString().contains("up to date"), out::toString);
    }

    @Test
    void noDisplayPrintsUsageAndExits2() throws Exception {
        // A separate headless JVM is started so the real process exit code can be read; its
        // classpath is wherever Main was loaded from.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", Paths.get(Main.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).toString(), "ore.launcher.Main").redirectErrorStream(true).start();
        // All output is read before waitFor so the child never stalls on a full pipe.
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(2, p.waitFor());
        assertTrue(printed.contains("No display found") && printed.contains("--check-update"), printed);
    }
}
