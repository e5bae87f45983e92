/*
 * Checks Manifest parsing defaults, numeric version comparison and blocked-mod lookup, using
 * inline JSON only.
 */
package ore.launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManifestTest {

    @Test
    void parseFallsBackToDefaultsAndDerivedValues() {
        // A number for minecraft gives way to the default, packVersion and packUrl come from the
        // client version, the hash is lower-cased, the jar name ignores a query that holds a
        // slash, and a non-object news entry still counts with an empty title.
        Manifest m = Manifest.parse("{\"minecraft\": 5, \"client\": {\"version\": \"0.0.9\","
                + " \"url\": \"https://x.example/c/OreClient-0.0.9.jar?v=a/b\", \"sha1\": \"ABCD\"}, \"news\": [{}, 3]}");
        assertEquals("26.3", m.minecraft);
        assertEquals("0.0.9", m.packVersion);
        assertEquals("https://blockhaven.example/client/OreClient-0.0.9.mrpack", m.packUrl);
        assertEquals("abcd", m.clientSha1);
        assertEquals("OreClient-0.0.9.jar", m.clientJarName());
        assertEquals(2, m.news.size());
        assertEquals("", m.news.get(1).title);
        assertTrue(m.installable());

        // With no pack URL the manifest is not installable.
        Manifest empty = Manifest.parse("{}");
        assertEquals("", empty.packUrl);
        assertFalse(empty.installable());
    }

    @Test
    void compareVersionsIsNumeric() {
        // Parts compare as numbers, so 19 beats 9, and missing parts match zeros, so 1.0 equals
        // 1.0.0.
        assertEquals(1, Manifest.compareVersions("0.0.19", "0.0.9"));
        assertEquals(-1, Manifest.compareVersions("0.1.0", "0.2"));
        assertEquals(0, Manifest.compareVersions("1.0", "1.0.0"));
        assertEquals(0, Manifest.compareVersions("1.2-rc3", "1.2.3"));
    }

    @Test
    void blockReasonChecksBuiltInPatternsFirst() {
        // Freecam gets the built-in reason over the manifest's own, patterns match without regard
        // to case, a non-text reason gets the default text, and the built-in wurst rule matches a
        // name starting with wurst but not one containing it later.
        Manifest m = Manifest.parse("{\"blockedMods\": {\"*Freecam*\": \"ours\", \"*autominer*\": \"no mining\", \"x*\": 1}}");
        assertTrue(m.blockReason("Freecam-1.2.jar").startsWith("Freecam lets you"));
        assertEquals("no mining", m.blockReason("my-AutoMiner.jar"));
        assertEquals("Not allowed on BlockHaven.", m.blockReason("xaero.jar"));
        assertTrue(m.blockReason("wurst-7.0.jar").startsWith("Hacked clients"));
        assertNull(m.blockReason("my-wurst.jar"));
        assertNull(m.blockReason("sodium.jar"));
    }
}
