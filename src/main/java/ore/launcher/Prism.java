/*
 * Connects the launcher to Prism Launcher: it locates an installed Prism, downloads one if needed,
 * keeps one managed instance in sync with the Manifest, and starts Prism. command() is the hub of
 * the class: installed, dataDir (and so every instance path), and launch all call it again and
 * probe the filesystem each time. writeInstance writes the component stack first, which may fetch
 * Prism's metadata over the network, then the instance settings, then the game folder and icon.
 * download installs to Platform.appDir(), which is one of the places command() searches.
 */
package ore.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

/**
 * Prism Launcher integration: finds or downloads Prism, writes one managed instance from the
 * manifest, and launches it.
 */
public final class Prism {

    /**
     * Used as the instance folder name and as the --launch argument, so changing it orphans any
     * instance written under the old name.
     */
    public static final String INSTANCE_ID = "KeepsakeMC";
    public static final String FLATPAK = "org.prismlauncher.PrismLauncher";
    /** GitHub's release metadata for Prism. */
    static final String RELEASES_API = "https://api.github.com/repos/PrismLauncher/PrismLauncher/releases/latest";

    private Prism() {
    }

    // ---- locating ------------------------------------------------------------------------------------------------

    /** The command to run Prism, or null when Prism is not installed anywhere we know to look. */
    public static List<String> command() {
        String override = Platform.getenv("ORE_PRISM_EXE");
        // The override only counts if the path exists; otherwise the normal per-OS search runs.
        if (override != null && !override.isEmpty() && Files.exists(Paths.get(override))) {
            return List.of(override);
        }
        Path home = Platform.home();
        switch (Platform.OS) {
            case MAC:
                // Each candidate is an app bundle, and the bundle's inner binary must be
                // executable; the last one is where download unpacks Prism on Mac.
                for (Path candidate : new Path[]{
                    Paths.get("/Applications/Prism Launcher.app"),
                    home.resolve("Applications/Prism Launcher.app"),
                    Platform.appDir().resolve("Prism Launcher.app")}) {
                    Path exe = candidate.resolve("Contents/MacOS/prismlauncher");
                    if (Files.isExecutable(exe)) return List.of(exe.toString());
                }
                return null;
            case WINDOWS:
                String local = Platform.getenv("LOCALAPPDATA");
                if (local != null) {
                    Path exe = Paths.get(local, "Programs", "PrismLauncher", "prismlauncher.exe");
                    if (Files.exists(exe)) return List.of(exe.toString());
                }
                return null;
            default:
                // The AppImage our own download places on Linux.
                Path managed = managedAppImage();
                // The AppImage placed by download is preferred over any other Prism on the system.
                if (Files.isExecutable(managed)) return List.of(managed.toString());
                // On PATH, including an AppImage someone symlinked.
                String path = Platform.getenv("PATH");
                if (path != null) {
                    for (String dir : path.split(":")) {
                        for (String name : new String[]{"prismlauncher", "PrismLauncher"}) {
                            Path p = Paths.get(dir, name);
                            // Empty PATH entries are skipped so that a relative path is never
                            // taken from the working directory; directories named like the binary
                            // are ignored.
                            if (!dir.isEmpty() && Files.isExecutable(p) && !Files.isDirectory(p)) {
                                return List.of(p.toString());
                            }
                        }
                    }
                }
                // A flatpak is recognised only by its data folder under ~/.var/app, and is run
                // through the flatpak command rather than by path.
                if (Files.exists(home.resolve(".var/app").resolve(FLATPAK))) {
                    return List.of("flatpak", "run", FLATPAK);
                }
                for (Path dir : new Path[]{home.resolve("Applications"), home.resolve("Downloads"),
                    home.resolve("Desktop")}) {
                    if (!Files.isDirectory(dir)) continue;
                    // Only executable AppImages count, so a download that has not been marked
                    // executable is passed over.
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "PrismLauncher*.AppImage")) {
                        for (Path p : ds) {
                            if (Files.isExecutable(p)) return List.of(p.toString());
                        }
                    } catch (IOException ignored) {
                    }
                }
                // null here is what installed() and launch() read as "not installed".
                return null;
        }
    }

    /** Where our download puts the Linux AppImage. */
    static Path managedAppImage() {
        return Platform.appDir().resolve("prism").resolve("PrismLauncher.AppImage");
    }

    public static boolean installed() {
        return command() != null;
    }

    // ---- instance data -------------------------------------------------------------------------------------------

    /** Prism's data folder: an override env var, the flatpak's folder, else the OS default. */
    public static Path dataDir() {
        String override = Platform.getenv("ORE_PRISM_DIR");
        if (override != null && !override.isEmpty()) return Paths.get(override);
        // A flatpak keeps its data under ~/.var/app.
        List<String> cmd = command();
        // Only the flatpak form of command() has more than one element and starts with "flatpak",
        // which is how the flatpak case is told apart.
        if (cmd != null && cmd.size() > 1 && cmd.get(0).equals("flatpak")) {
            return Platform.home().resolve(".var/app").resolve(FLATPAK).resolve("data/PrismLauncher");
        }
        return Platform.defaultPrismData();
    }

    public static Path instanceDir() {
        return dataDir().resolve("instances").resolve(INSTANCE_ID);
    }

    /** The game folder: .minecraft when the instance has one, else minecraft. */
    public static Path gameDir() {
        // Checked on each call, so the answer switches to .minecraft as soon as that folder
        // appears.
        Path nested = instanceDir().resolve(".minecraft");
        return Files.isDirectory(nested) ? nested : instanceDir().resolve("minecraft");
    }

    /** The Minecraft accounts Prism knows, for the dashboard to show. */
    public static List<String> accounts(String[] activeOut) {
        List<String> names = new ArrayList<>();
        try {
            Path file = dataDir().resolve("accounts.json");
            if (!Files.exists(file)) return names;
            Map<String, Object> root = Json.object(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            for (Object o : Json.list(root.get("accounts"))) {
                Map<String, Object> acct = Json.map(o);
                String name = Json.str(Json.map(acct.get("profile")).get("name"), "");
                if (name.isEmpty()) continue;
                // Duplicate profile names are listed once, keeping the order of their first
                // appearance.
                if (!names.contains(name)) names.add(name);
                if (Json.bool(acct.get("active"), false) && activeOut != null) activeOut[0] = name;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return names;
    }

    // ---- the instance writer -------------------------------------------------------------------------------------

    /**
     * Make the managed instance match the manifest: Minecraft and Fabric from the pinned versions,
     * memory in GB (at least 2), and the server as a join-on-launch target.
     */
    public static void writeInstance(Manifest m, int memoryGb, String server) throws IOException {
        Path dir = instanceDir();
        Files.createDirectories(dir);
        // The pack is written first; if it throws, for instance because the metadata cannot be
        // fetched, instance.cfg is left as it was.
        writePack(dir, m.minecraft, m.loader);

        Map<String, String> cfg = new LinkedHashMap<>();
        cfg.put("ConfigVersion", "1.3");
        cfg.put("InstanceType", "OneSix");
        cfg.put("name", "Ore Client");
        cfg.put("iconKey", "keepsakemc");
        cfg.put("AutomaticJava", "true");
        cfg.put("OverrideMemory", "true");
        // Prism takes megabytes: 4 GB becomes 4096, and anything below 2, including 0 or negative
        // input, becomes 2048.
        cfg.put("MaxMemAlloc", String.valueOf(Math.max(2, memoryGb) * 1024));
        cfg.put("MinMemAlloc", "512");
        cfg.put("LowMemWarning", "false");
        // A null server disables join-on-launch and clears the stored address, so a previous
        // target does not linger.
        cfg.put("JoinServerOnLaunch", server != null ? "true" : "false");
        cfg.put("JoinServerOnLaunchAddress", server == null ? "" : server);
        writeIni(dir.resolve("instance.cfg"), cfg);

        // gameDir() is called after the instance folder exists, and creates minecraft unless a
        // .minecraft folder is already there.
        Files.createDirectories(gameDir());
        copyIcon();
    }

    /** Set or add keys under [General]; unknown keys and the file's existing shape survive. */
    static void writeIni(Path file, Map<String, String> values) throws IOException {
        List<String> lines = Files.exists(file) ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8))
            : new ArrayList<>();
        // A missing section header is added at the top, so the insert point below always exists.
        if (lines.stream().noneMatch(l -> l.trim().equals("[General]"))) lines.add(0, "[General]");
        for (Map.Entry<String, String> e : values.entrySet()) {
            String line = e.getKey() + "=" + e.getValue();
            int found = -1;
            for (int i = 0; i < lines.size(); i++) {
                // Matching is by prefix "key=" anywhere in the file and only the first hit is
                // replaced; a line written as "key = value" does not match, so a new line is added
                // beside it.
                if (lines.get(i).startsWith(e.getKey() + "=")) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                lines.set(found, line);
            } else {
                // New keys go directly after [General], one at a time, so they appear in reverse
                // map order: adding A then B gives [General], B, A.
                int general = 0;
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).trim().equals("[General]")) {
                        general = i;
                        break;
                    }
                }
                lines.add(general + 1, line);
            }
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** The instance icon in Prism's icon folder, unless one is already there. */
    private static void copyIcon() {
        // An icon already in place is never overwritten, and a missing resource or copy failure is
        // silently skipped.
        try (InputStream in = Prism.class.getResourceAsStream("/icon-256.png")) {
            Path dest = dataDir().resolve("icons/keepsakemc.png");
            if (in == null || Files.exists(dest)) return;
            Files.createDirectories(dest.getParent());
            Files.copy(in, dest);
        } catch (IOException ignored) {
        }
    }

    /** mmc-pack.json: the instance's component stack. */
    private static void writePack(Path dir, String mc, String loader) throws IOException {
        Path packFile = dir.resolve("mmc-pack.json");
        // The existing pack is kept only when its Minecraft and loader versions equal the pinned
        // ones and an org.lwjgl3 entry exists; otherwise, or if it cannot be parsed, it is
        // rebuilt.
        if (Files.exists(packFile)) {
            try {
                Map<String, String> have = new HashMap<>();
                Map<String, Object> pack = Json.object(new String(Files.readAllBytes(packFile), StandardCharsets.UTF_8));
                for (Object o : Json.list(pack.get("components"))) {
                    Map<String, Object> c = Json.map(o);
                    have.put(Json.str(c.get("uid"), ""), Json.str(c.get("version"), ""));
                }
                if (mc.equals(have.get("net.minecraft")) && loader.equals(have.get("net.fabricmc.fabric-loader"))
                    && have.get("org.lwjgl3") != null) {
                    return; // already exactly the pinned stack
                }
            } catch (RuntimeException ignored) {
                // unreadable pack file: rewrite below
            }
        }

        // Three metadata requests are made, for Minecraft, the intermediary mappings of that
        // Minecraft version, and the loader; any failure stops the write.
        Map<String, Object> mcMeta = meta("net.minecraft/" + mc);
        Map<String, Object> intermediary = meta("net.fabricmc.intermediary/" + mc);
        Map<String, Object> loaderMeta = meta("net.fabricmc.fabric-loader/" + loader);

        // The LWJGL build listed by the Minecraft version itself.
        String lwjgl = null, lwjglUid = "org.lwjgl3";
        // The last org.lwjgl* requirement wins, and its "suggests" version is preferred over
        // "equals" when both are present.
        for (Object o : Json.list(mcMeta.get("requires"))) {
            Map<String, Object> r = Json.map(o);
            String uid = Json.str(r.get("uid"), "");
            if (uid.startsWith("org.lwjgl")) {
                lwjglUid = uid;
                lwjgl = Json.str(r.containsKey("suggests") ? r.get("suggests") : r.get("equals"), null);
            }
        }
        if (lwjgl == null) throw new IOException("Prism has no LWJGL version listed for Minecraft " + mc + ".");

        // Components are written in dependency order: LWJGL, Minecraft, intermediary mappings,
        // then the Fabric loader.
        List<Map<String, Object>> comps = new ArrayList<>();
        comps.add(comp(lwjglUid, lwjgl, "LWJGL 3", null, "cachedVolatile", "dependencyOnly"));
        comps.add(comp("net.minecraft", mc, "Minecraft", mcMeta.get("requires"), "important"));
        comps.add(comp("net.fabricmc.intermediary", mc, "Intermediary Mappings", intermediary.get("requires"),
            "cachedVolatile", "dependencyOnly"));
        comps.add(comp("net.fabricmc.fabric-loader", loader, "Fabric Loader", loaderMeta.get("requires")));

        Map<String, Object> file = new LinkedHashMap<>();
        file.put("components", comps);
        file.put("formatVersion", 1);
        Files.write(packFile, Json.write(file).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> comp(String uid, String version, String name, Object requires,
                                            String... flags) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("uid", uid);
        c.put("version", version);
        c.put("cachedName", name);
        c.put("cachedVersion", version);
        if (requires != null) c.put("cachedRequires", requires);
        for (String f : flags) c.put(f, true);
        return c;
    }

    /** A launcher-meta document, fetched from Prism's own index so the writer matches Prism's stack. */
    private static Map<String, Object> meta(String component) throws IOException {
        // The override is used as a prefix, so it must end with a slash to form a valid document
        // path.
        String base = Platform.getenv("ORE_PRISM_META") != null ? Platform.getenv("ORE_PRISM_META")
            : "https://meta.prismlauncher.org/v1/";
        return Json.object(Http.getString(base + component + ".json", 20000));
    }

    // ---- launching ------------------------------------------------------------------------------------------------

    /** Start Prism, optionally launching the instance (and one specific account) right away. */
    public static void launch(String account, boolean andPlay) throws IOException {
        List<String> found = command();
        if (found == null) throw new IOException("Prism Launcher is not installed.");
        // A copy is made so the flatpak command list from command() can be extended with
        // arguments.
        List<String> cmd = new ArrayList<>(found);
        if (andPlay) {
            cmd.add("--launch");
            cmd.add(INSTANCE_ID);
            if (account != null && !account.isEmpty()) {
                cmd.add("--profile");
                cmd.add(account);
            }
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        // Prism's stdout and stderr are merged and appended to prism-launch.log; the process is
        // started and never waited on.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(Platform.appDir().resolve("prism-launch.log").toFile()));
        // Without FUSE an AppImage cannot be mounted, so ask it to extract and run instead.
        if (Platform.OS == Platform.Os.LINUX && !Files.exists(Paths.get("/dev/fuse"))) {
            pb.environment().put("APPIMAGE_EXTRACT_AND_RUN", "1");
        }
        // The log's folder must exist before start(), which opens the redirect file.
        Files.createDirectories(Platform.appDir());
        pb.start();
    }

    // ---- downloading and installing Prism --------------------------------------------------------------------------

    /** Pick the right build from GitHub's asset list. */
    public static Map<String, Object> pickAsset(Map<String, Object> release, Platform.Os os, boolean arm) {
        // The first matching asset in GitHub's list order is returned.
        for (Object o : Json.list(release.get("assets"))) {
            Map<String, Object> a = Json.map(o);
            String name = Json.str(a.get("name"), "");
            if (os == Platform.Os.LINUX && name.equals(
                arm ? "PrismLauncher-Linux-aarch64.AppImage" : "PrismLauncher-Linux-x86_64.AppImage")) {
                return a;
            }
            // Any macOS zip that is not a Legacy build qualifies. No Windows case exists, so on
            // Windows this returns null and download fails with the "no download" message.
            if (os == Platform.Os.MAC && name.startsWith("PrismLauncher-macOS-") && name.endsWith(".zip")
                && !name.contains("Legacy")) {
                return a;
            }
        }
        return null;
    }

    /** Download Prism (checked against GitHub's published SHA-256 when there is one) and install it locally. */
    public static String download(Consumer<String> log, LongConsumer total) throws IOException {
        Map<String, Object> release = Json.object(Http.getString(RELEASES_API, 20000));
        Map<String, Object> asset = pickAsset(release, Platform.OS, Platform.arm());
        if (asset == null) {
            throw new IOException("No Prism download for this system. Get it from https://prismlauncher.org/download");
        }
        String url = Json.str(asset.get("browser_download_url"), "");
        // Only accept files from Prism's own GitHub releases.
        if (!url.startsWith("https://github.com/PrismLauncher/PrismLauncher/releases/download/")) {
            throw new IOException("Unexpected Prism download address.");
        }
        String digest = Json.str(asset.get("digest"), "");
        // A digest such as "sha256:<hex>" yields the hex after the 7-character prefix; any other
        // form gives null.
        String expected = digest.startsWith("sha256:") ? digest.substring(7) : null;
        // Size is shifted to whole megabytes, so 157286400 bytes shows as 150 MB.
        log.accept("Downloading Prism Launcher " + Json.str(release.get("tag_name"), "") + " ("
            + (Json.num(asset.get("size"), 0) >> 20) + " MB)...");
        Files.createDirectories(Platform.appDir().resolve("prism"));
        if (Platform.OS == Platform.Os.LINUX) {
            Path img = managedAppImage();
            Http.download(url, img, "SHA-256", expected, total);
            // Execute permission is granted to every user, not only the owner, so command() finds
            // it executable.
            img.toFile().setExecutable(true, false);
            return "Prism Launcher is ready.";
        }
        // The archive keeps its GitHub asset name inside appDir/prism, or prism.zip when no name
        // is given.
        Path zip = Platform.appDir().resolve("prism").resolve(Json.str(asset.get("name"), "prism.zip"));
        Http.download(url, zip, "SHA-256", expected, total);
        Path target = Platform.appDir();
        // The old bundle is removed first so ditto extracts into an empty spot.
        deleteTree(target.resolve("Prism Launcher.app")); // a fresh bundle replaces the old
        Process p = new ProcessBuilder("ditto", "-x", "-k", zip.toString(), target.toString())
            .redirectErrorStream(true).start();
        try {
            // A non-zero exit from ditto fails the install and leaves the zip on disk; it is only
            // deleted after a successful unpack.
            if (p.waitFor() != 0) throw new IOException("Could not unpack Prism.");
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
        Files.deleteIfExists(zip);
        return "Prism Launcher is ready.";
    }

    /** Delete a directory tree, used when replacing a managed Prism install. */
    static void deleteTree(Path dir) throws IOException {
        // NOFOLLOW_LINKS makes a dangling symlink count as existing, so it is still removed.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
