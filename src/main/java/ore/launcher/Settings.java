/*
 * Persists launcher options as a JSON file in the platform app directory. load starts from the
 * field defaults and overwrites each field read from the file. save writes all four fields back.
 * effectiveMemoryGb turns the auto memory setting into a number.
 */
package ore.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Per-user launcher options persisted as JSON. */
public final class Settings {

    /** 0 = auto (detect RAM). */
    public int memoryGb = 0;
    public boolean joinOnStart = true;
    public boolean closeAfterLaunch = false;
    public String account = "";

    private static Path file() {
        return Platform.appDir().resolve("launcher-settings.json");
    }

    public static Settings load() {
        Settings s = new Settings();
        try {
            if (Files.exists(file())) {
                Map<String, Object> m = Json.object(new String(Files.readAllBytes(file()), StandardCharsets.UTF_8));
                // A missing key falls back to the same default as the field's initializer, so an
                // absent or partial file keeps the defaults.
                s.memoryGb = (int) Json.num(m.get("memoryGb"), 0L);
                s.joinOnStart = Json.bool(m.get("joinOnStart"), true);
                s.closeAfterLaunch = Json.bool(m.get("closeAfterLaunch"), false);
                s.account = Json.str(m.get("account"), "");
            }
        } catch (IOException | RuntimeException ignored) {
            // fall back to defaults
        }
        return s;
    }

    public void save() {
        try {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("memoryGb", memoryGb);
            m.put("joinOnStart", joinOnStart);
            m.put("closeAfterLaunch", closeAfterLaunch);
            m.put("account", account);
            // Creates the app directory first so that the first save on a fresh machine can write.
            // Any failure is dropped, leaving the old file or none.
            Files.createDirectories(file().getParent());
            Files.write(file(), Json.write(m).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // best-effort persistence
        }
    }

    public int effectiveMemoryGb() {
        // Zero or below defers to detection: memoryGb 0 gives Platform.autoMemoryGb(), while 6
        // gives 6.
        return memoryGb > 0 ? memoryGb : Platform.autoMemoryGb();
    }
}
