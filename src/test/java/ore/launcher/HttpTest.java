/*
 * Runs Http against a local test site. A download with the wrong digest must leave the existing
 * file alone. A correct one must replace it, report its byte count and leave no temporary file. A
 * status outside 2xx must become an IOException that names the code and the URL.
 */
package ore.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpTest {

    @Test
    void downloadChecksTheDigestBeforeReplacingTheFile(@TempDir Path dir) throws Exception {
        String url = TestSite.base() + "/client/OreClient-0.0.9.jar";
        Path dest = dir.resolve("mods/OreClient.jar");
        Files.createDirectories(dest.getParent());
        Files.writeString(dest, "old");
        // A SHA-1 is 40 hex digits, so "00" can never match, and the download throws after
        // streaming.
        IOException e = assertThrows(IOException.class, () -> Http.download(url, dest, "SHA-1", "00", n -> { }));
        assertTrue(e.getMessage().contains(url), e.getMessage());
        // The temporary file was never moved over dest, so the old content survives.
        assertEquals("old", Files.readString(dest));

        long[] got = {0};
        Http.download(url, dest, "SHA-1", "1DCB8A30D5E9A2A586272C6B2FCD1EC907394C37", n -> got[0] = n);
        // The callback receives the running total, so its last value equals the file size.
        assertEquals(Files.size(dest), got[0]);
        try (var left = Files.list(dest.getParent())) {
            // Only OreClient.jar remains, which shows the .part file was moved or deleted.
            assertEquals(1, left.count());
        }
    }

    @Test
    void statusOutside2xxIsAnError() throws Exception {
        String url = TestSite.base() + "/missing.json";
        IOException e = assertThrows(IOException.class, () -> Http.getString(url, 5000));
        assertEquals("HTTP 404 from " + url, e.getMessage());
    }
}
