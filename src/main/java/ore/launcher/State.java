/*
 * Records what is installed in a modpack instance directory, in its ore-install.json file. The
 * record holds the pack, client and loader details plus the set of installed file entries. read
 * fills a fresh State field by field from that file, and write serializes every field back under
 * the same keys, so a state that is read, changed and written keeps its shape.
 */
package ore.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Install ledger for the modpack directory, kept as JSON. */
public final class State {

    public String packVersion = "";
    public String clientVersion = "";
    public String clientJar = "";
    public String minecraft = "";
    public String loader = "";
    /**
     * The TreeSet keeps entries unique and sorted, so duplicates in the file collapse.
     */
    public final Set<String> files = new TreeSet<>();

    /** Reads the ledger, returning an empty state when absent or unreadable. */
    public static State read(Path instance) {
        State s = new State();
        Path file = instance.resolve("ore-install.json");
        try {
            if (Files.exists(file)) {
                Map<String, Object> m = Json.object(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                s.packVersion = Json.str(m.get("packVersion"), "");
                s.clientVersion = Json.str(m.get("clientVersion"), "");
                s.clientJar = Json.str(m.get("clientJar"), "");
                s.minecraft = Json.str(m.get("minecraft"), "");
                s.loader = Json.str(m.get("loader"), "");
                // Each element is stored in its String.valueOf form, so non-string entries are
                // kept as text.
                for (Object o : Json.list(m.get("files"))) {
                    s.files.add(String.valueOf(o));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // an unreadable ledger yields whatever was parsed so far
        }
        return s;
    }

    /**
     * Unlike Settings.save, write passes failures to the caller after creating the instance
     * directory.
     */
    public void write(Path instance) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("packVersion", packVersion);
        m.put("clientVersion", clientVersion);
        m.put("clientJar", clientJar);
        m.put("minecraft", minecraft);
        m.put("loader", loader);
        // The files are written as a list in the set's sorted order.
        m.put("files", new ArrayList<String>(files));
        Files.createDirectories(instance);
        Files.write(instance.resolve("ore-install.json"), Json.write(m).getBytes(StandardCharsets.UTF_8));
    }
}
