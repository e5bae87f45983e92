/*
 * Checks two Core rules. launcherOutdated holds only for an installer version newer than the
 * launcher's. prepare throws before writing the Prism instance when the manifest cannot install.
 */
package ore.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreTest {

    @Test
    void launcherIsOutdatedOnlyForANewerInstaller() {
        assertTrue(Core.launcherOutdated(Manifest.parse("{\"installerVersion\": \"0.1.10\"}")));
        assertFalse(Core.launcherOutdated(Manifest.parse("{\"installerVersion\": \"0.1\"}")));
        // An absent installerVersion reads as empty, which never counts as outdated.
        assertFalse(Core.launcherOutdated(Manifest.parse("{}")));
    }

    @Test
    void prepareRefusesAManifestThatCannotInstall(@TempDir Path dir) throws Exception {
        TestSite.scratch(dir, null);
        // The manifest has a client but no pack, so installable is false.
        Manifest m = Manifest.parse("{\"client\": {\"version\": \"0.0.9\", \"url\": \"https://x.example/c.jar\"}}");
        assertThrows(IOException.class, () -> Core.prepare(m, new Settings(), false, s -> { }, p -> { }));
        // The refusal comes before Prism.writeInstance, so no instance folder appears.
        assertFalse(Files.exists(Prism.instanceDir()));
    }
}
