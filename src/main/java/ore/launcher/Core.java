/*
 * The steps that the window and the terminal share. loadManifest fetches the manifest and keeps
 * the last good copy in the launcher folder for offline starts. prepare writes the Prism instance,
 * installs what the Installer plans, and then switches off banned mods in the game's mods folder
 * by renaming them to NAME.disabled, Prism's mark for a disabled mod.
 */
package ore.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/** Manifest loading and the install steps behind PLAY and --install-only. */
public final class Core {

    private Core() {
    }

    /** The manifest from ORE_MANIFEST or Manifest.URL, else the saved copy; null when neither. */
    public static Manifest loadManifest(Consumer<String> log) {
        String url = Platform.getenv("ORE_MANIFEST") != null ? Platform.getenv("ORE_MANIFEST") : Manifest.URL;
        Path saved = Platform.appDir().resolve("manifest.json");
        try {
            String text = Http.getString(url, 15000);
            Manifest m = Manifest.parse(text);
            Files.createDirectories(saved.getParent());
            Files.write(saved, text.getBytes(StandardCharsets.UTF_8));
            return m;
        } catch (IOException | RuntimeException e) {
            log.accept("Could not load the manifest: " + e);
        }
        try {
            if (!Files.exists(saved)) return null;
            log.accept("Using the manifest saved on the last visit.");
            return Manifest.parse(new String(Files.readAllBytes(saved), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static boolean launcherOutdated(Manifest m) {
        return !m.installerVersion.isEmpty() && Manifest.compareVersions(m.installerVersion, Version.LAUNCHER) > 0;
    }

    /** Writes the instance and installs; returns the banned mods switched off, file name to reason. */
    public static Map<String, String> prepare(Manifest m, Settings settings, boolean repair, Consumer<String> log,
                                              DoubleConsumer progress) throws IOException {
        if (!m.installable()) throw new IOException("The manifest has no complete client and pack download.");
        Prism.writeInstance(m, settings.effectiveMemoryGb(), settings.joinOnStart ? m.serverIp : null);
        Path game = Prism.gameDir();
        Installer.plan(m, State.read(game), game, repair).run(log, progress);

        Map<String, String> disabled = new LinkedHashMap<>();
        Path mods = game.resolve("mods");
        if (!Files.isDirectory(mods)) return disabled;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : ds) {
                String name = jar.getFileName().toString();
                String reason = m.blockReason(name);
                if (reason == null) continue;
                Files.move(jar, mods.resolve(name + ".disabled"), StandardCopyOption.REPLACE_EXISTING);
                log.accept("Switched off " + name + ": " + reason);
                disabled.put(name, reason);
            }
        }
        return disabled;
    }
}
