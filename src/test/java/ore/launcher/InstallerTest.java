/*
 * Checks Installer.plan decisions through Plan.toString and nothing(). No download happens here,
 * only comparisons of the manifest, the ledger and files in a temporary game folder. Each test
 * starts from a ledger matching the manifest and changes one thing.
 */
package ore.launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstallerTest {

    @TempDir
    Path game;

    private final Manifest m = Manifest.parse("{\"client\": {\"version\": \"0.0.9\","
            + " \"url\": \"https://x.example/OreClient-0.0.9.jar\", \"sha1\": \"ab\"}}");

    /** The state of a finished install of m, with its files on disk. */
    private State installed() throws Exception {
        // Builds a ledger equal to m and creates the recorded files on disk, so every existence
        // check in plan passes.
        State s = new State();
        s.packVersion = "0.0.9";
        s.clientVersion = "0.0.9";
        s.clientJar = "OreClient-0.0.9.jar";
        s.minecraft = m.minecraft;
        s.loader = m.loader;
        s.files.add("mods/lib.jar");
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(game.resolve("mods/lib.jar"), "");
        Files.writeString(game.resolve("mods/OreClient-0.0.9.jar"), "");
        return s;
    }

    @Test
    void planIsEmptyForAMatchingInstallAndFullOnRepair() throws Exception {
        State s = installed();
        assertTrue(Installer.plan(m, s, game, false).nothing());
        // Repair makes both steps due even when everything matches.
        assertEquals("client 0.0.9 to 0.0.9, pack 0.0.9 to 0.0.9", Installer.plan(m, s, game, true).toString());
        // An empty ledger shows its versions as "-".
        assertEquals("client - to 0.0.9, pack - to 0.0.9", Installer.plan(m, new State(), game, false).toString());
    }

    @Test
    void planDueClientOnNewVersionOrMissingJar() throws Exception {
        State s = installed();
        s.clientVersion = "0.0.8";
        assertEquals("client 0.0.8 to 0.0.9", Installer.plan(m, s, game, false).toString());

        s = installed();
        // The versions still match, but the missing jar alone makes the client due.
        Files.delete(game.resolve("mods/OreClient-0.0.9.jar"));
        assertEquals("client 0.0.9 to 0.0.9", Installer.plan(m, s, game, false).toString());
    }

    @Test
    void planDuePackOnOtherVersionsOrMissingFile() throws Exception {
        for (String field : new String[]{"packVersion", "minecraft", "loader"}) {
            State s = installed();
            // Sets the public String field by reflection. The regex accepts whichever old version
            // the field gives.
            State.class.getField(field).set(s, "1.0");
            assertTrue(Installer.plan(m, s, game, false).toString().matches("pack \\S+ to 0.0.9"), field);
        }
        State s = installed();
        // One missing ledger file makes the pack step due.
        Files.delete(game.resolve("mods/lib.jar"));
        assertEquals("pack 0.0.9 to 0.0.9", Installer.plan(m, s, game, false).toString());
    }
}
