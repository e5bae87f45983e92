/*
 * Checks two Prism helpers without any network: writeIni editing the [General] section of an
 * instance file, and pickAsset choosing a release download for the system and CPU.
 */
package ore.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PrismTest {

    @Test
    void writeIniReplacesKeysAndAddsNewOnesUnderGeneral(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("instance.cfg");
        // The spaced "MaxMemAlloc = 1024" line does not count as the same key and is kept.
        Files.write(cfg, List.of("[Other]", "x=1", "[General]", "name=Old", "MaxMemAlloc = 1024", "notes=keep"));
        Map<String, String> values = new LinkedHashMap<>();
        values.put("name", "Ore Client");
        values.put("MaxMemAlloc", "4096");
        values.put("iconKey", "keepsakemc");
        Prism.writeIni(cfg, values);
        // Given keys go straight after the [General] header in case-insensitive name order, the
        // old name line goes, and other sections stay as they were.
        assertEquals(List.of("[Other]", "x=1", "[General]", "iconKey=keepsakemc", "MaxMemAlloc=4096", "name=Ore Client",
                "MaxMemAlloc = 1024", "notes=keep"), Files.readAllLines(cfg));

        Path fresh = dir.resolve("new.cfg");
        Prism.writeIni(fresh, Map.of("a", "1"));
        // A missing file is created holding just the header and the key.
        assertEquals(List.of("[General]", "a=1"), Files.readAllLines(fresh));
    }

    @Test
    void pickAssetChoosesTheBuildForThisSystem() {
        Map<String, Object> release = Json.object("{\"assets\": [{\"name\": \"PrismLauncher-macOS-Legacy-9.zip\"},"
                + "{\"name\": \"PrismLauncher-macOS-9.zip\"}, {\"name\": \"PrismLauncher-Linux-aarch64.AppImage\"},"
                + "{\"name\": \"PrismLauncher-Linux-x86_64.AppImage\"}, {\"name\": \"PrismLauncher-Windows-9.zip\"}]}");
        // false picks the x86_64 build and true the aarch64 one; on mac the non-Legacy zip wins
        // even with true, and for Windows no asset here qualifies, giving null.
        assertEquals("PrismLauncher-Linux-x86_64.AppImage", Prism.pickAsset(release, Platform.Os.LINUX, false).get("name"));
        assertEquals("PrismLauncher-Linux-aarch64.AppImage", Prism.pickAsset(release, Platform.Os.LINUX, true).get("name"));
        assertEquals("PrismLauncher-macOS-9.zip", Prism.pickAsset(release, Platform.Os.MAC, true).get("name"));
        assertNull(Prism.pickAsset(release, Platform.Os.WINDOWS, false));
    }
}
