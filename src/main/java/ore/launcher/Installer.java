/*
 * Decides what the game folder needs to match the manifest, and installs it. plan compares the
 * manifest with the State ledger and the files on disk; Plan.run fetches the client jar into
 * mods/ and the Modrinth .mrpack (its indexed files, then overrides/ and client-overrides/ over the
 * game folder), removes files the previous pack had and this one lacks, and writes the ledger.
 */
package ore.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Plans and carries out the install of the client jar and the modpack. */
public final class Installer {

    /**
     * Plan carries out what plan decided. The ledger s is changed in place and written to the game
     * folder only at the end of run, so a caller's State object changes with it.
     */
    private Installer() {
    }

    /** What is due: the client jar, the pack, both or neither. */
    public static final class Plan {
        /**
         * Fixed by Installer.plan. run installs the client jar only when client is true and the
         * pack only when pack is true.
         */
        private final boolean client;
        private final boolean pack;
        private final Manifest m;
        private final State s;
        private final Path game;
        /**
         * When true, installPack downloads every indexed file again, even one whose SHA-1 already
         * matches.
         */
        private final boolean repair;

        private Plan(Manifest m, State s, Path game, boolean repair, boolean client, boolean pack) {
            this.m = m;
            this.s = s;
            this.game = game;
            this.repair = repair;
            this.client = client;
            this.pack = pack;
        }

        public boolean nothing() {
            return !client && !pack;
        }

        @Override
        public String toString() {
            // For an empty ledger and a manifest at 0.0.9 with both steps due, this gives "client
            // - to 0.0.9, pack - to 0.0.9".
            List<String> due = new ArrayList<>();
            if (client) due.add("client " + or(s.clientVersion) + " to " + m.clientVersion);
            if (pack) due.add("pack " + or(s.packVersion) + " to " + m.packVersion);
            return due.isEmpty() ? "nothing" : String.join(", ", due);
        }

        private static String or(String version) {
            return version.isEmpty() ? "-" : version;
        }

        /** Carries the plan out, reporting progress from 0 to 1, and records the result. */
        public void run(Consumer<String> log, DoubleConsumer progress) throws IOException {
            // The bar goes to 0 at the start and to 0.1 after the client step. The pack's indexed
            // files fill it from 0.1 to 0.9, and it ends at 1.
            progress.accept(0);
            if (client) {
                log.accept("Installing Ore Client " + m.clientVersion + "...");
                Path mods = game.resolve("mods");
                // Http.download replaces the jar only when its SHA-1 matches the manifest's value,
                // so a failed download leaves the old jar in place.
                Http.download(m.clientUrl, mods.resolve(m.clientJarName()), "SHA-1", m.clientSha1, n -> { });
                // The old jar is removed only after the new one is in place, and only when its
                // name differs. A jar with the same name was already overwritten by the download.
                if (!s.clientJar.isEmpty() && !s.clientJar.equals(m.clientJarName())) {
                    Files.deleteIfExists(mods.resolve(s.clientJar));
                }
                // These fields reach disk only at s.write below. If installPack throws, the saved
                // ledger still shows the old client, so the next plan schedules the client again.
                s.clientVersion = m.clientVersion;
                s.clientJar = m.clientJarName();
            }
            progress.accept(pack ? 0.1 : 1);
            if (pack) {
                installPack(log, progress);
            }
            s.write(game);
            progress.accept(1);
        }

        private void installPack(Consumer<String> log, DoubleConsumer progress) throws IOException {
            log.accept("Downloading the modpack " + m.packVersion + "...");
            // The archive goes to the system temp directory, not the game folder. The finally
            // block deletes it whether or not the install succeeds.
            Path mrpack = Files.createTempFile("ore-pack", ".mrpack");
            try {
                Http.download(m.packUrl, mrpack, "SHA-1", null, n -> { });
                try (ZipFile zip = new ZipFile(mrpack.toFile())) {
                    ZipEntry indexEntry = zip.getEntry("modrinth.index.json");
                    if (indexEntry == null) throw new IOException("The modpack has no modrinth.index.json.");
                    Map<String, Object> index;
                    try (InputStream in = zip.getInputStream(indexEntry)) {
                        index = Json.object(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    // With no "files" array this list is empty. Nothing is downloaded, and every
                    // path in the old ledger is then removed below.
                    List<Object> files = Json.list(index.get("files"));
                    TreeSet<String> installed = new TreeSet<>();
                    for (int k = 0; k < files.size(); k++) {
                        Map<String, Object> f = Json.map(files.get(k));
                        // A missing "env" gives an empty map and then "", so the file is
                        // installed. Only an explicit client value of "unsupported" skips it.
                        if ("unsupported".equals(Json.str(Json.map(f.get("env")).get("client"), ""))) continue;
                        String path = Json.str(f.get("path"), "");
                        String sha1 = Json.str(Json.map(f.get("hashes")).get("sha1"), "");
                        Path target = game.resolve(path);
                        // Short-circuit order: repair always downloads. Otherwise the file is
                        // hashed only when it exists, and it is fetched again when it is absent or
                        // its SHA-1 differs.
                        if (repair || !Files.exists(target) || !sha1.equalsIgnoreCase(sha1(target))) {
                            log.accept("Downloading " + path);
                            Http.download(Json.str(Json.list(f.get("downloads")).get(0), ""), target, "SHA-1",
                                    sha1, n -> { });
                        }
                        // A path is recorded even when no download was needed, so the new ledger
                        // lists every client file of this pack.
                        installed.add(path);
                        // Example with 4 files: after the second file (k = 1) this reports 0.1 +
                        // 0.8 * 2 / 4 = 0.5. An empty list never reaches this line, so there is no
                        // division by zero.
                        progress.accept(0.1 + 0.8 * (k + 1) / files.size());
                    }
                    // client-overrides/ is copied after overrides/, so it wins when both hold the
                    // same path. Override files are not added to installed, so later packs never
                    // remove them.
                    for (String prefix : new String[]{"overrides/", "client-overrides/"}) {
                        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                            ZipEntry entry = e.nextElement();
                            if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                            // Strips the prefix, so "overrides/config/a.txt" lands at
                            // game/config/a.txt.
                            Path target = game.resolve(entry.getName().substring(prefix.length()));
                            Files.createDirectories(target.getParent());
                            try (InputStream in = zip.getInputStream(entry)) {
                                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    }
                    // Removes only the paths the previous pack recorded and this index lacks.
                    // deleteIfExists returns false for a file that is already gone, so that case
                    // is not logged.
                    for (String old : s.files) {
                        if (!installed.contains(old) && Files.deleteIfExists(game.resolve(old))) {
                            log.accept("Removed " + old);
                        }
                    }
                    // The ledger's file list becomes exactly this pack's set, in sorted order from
                    // the TreeSet.
                    s.files.clear();
                    s.files.addAll(installed);
                }
            } finally {
                Files.deleteIfExists(mrpack);
            }
            // Reached only when the whole pack step succeeded. A failure leaves the ledger's old
            // pack version, so the pack stays due.
            s.packVersion = m.packVersion;
            s.minecraft = m.minecraft;
            s.loader = m.loader;
        }
    }

    /** Compares the manifest with what the ledger says is installed and what is still on disk. */
    public static Plan plan(Manifest m, State s, Path game, boolean repair) {
        // The client is due on repair, on a version change, when no jar is recorded, or when the
        // recorded jar is missing from mods/.
        boolean client = repair || !m.clientVersion.equals(s.clientVersion)
                || s.clientJar.isEmpty() || !Files.exists(game.resolve("mods").resolve(s.clientJar));
        // The pack is due on repair, on a change of pack, Minecraft or loader version, or when any
        // file in the ledger is missing. One missing file makes the whole pack step run.
        boolean pack = repair || !m.packVersion.equals(s.packVersion) || !m.minecraft.equals(s.minecraft)
                || !m.loader.equals(s.loader) || s.files.stream().anyMatch(f -> !Files.exists(game.resolve(f)));
        return new Plan(m, s, game, repair, client, pack);
    }

    /**
     * Reads the whole file into memory. HexFormat gives lowercase hex, which is why the
     * comparisons use equalsIgnoreCase.
     */
    private static String sha1(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
