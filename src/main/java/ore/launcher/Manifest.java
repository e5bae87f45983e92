/*
 * Turns the launcher's JSON manifest into a Manifest object and answers questions about it:
 * whether an install has all it needs, what the client jar is called locally, how two versions
 * order, and whether a mod file is banned. parse builds a fresh object and reads each field with
 * its built-in default as the fallback, so a sparse or partial manifest still yields usable
 * values. Some fallbacks depend on values read earlier in parse: the pack version falls back to
 * the client version, and the pack URL is built from the pack version. Banned-mod checks always
 * run the built-in patterns before the manifest's own.
 */
package ore.launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The parsed launcher manifest: pinned Minecraft and loader versions, client and pack downloads,
 * server details, links, news and the banned-mod list.
 */
public final class Manifest {

    public static final String URL = "https://blockhaven.example/client/manifest.json";

    /** One news card: a title, when, a body of text, and an optional 'read more' link. */
    public static final class News {
        /**
         * Each field starts empty so a news item that lacks a key still renders as an empty string
         * rather than null.
         */
        public String title = "";
        public String date = "";
        public String body = "";
        public String link = "";
    }

    /**
     * These defaults survive whenever the manifest omits the key, because parse passes the current
     * value as the fallback.
     */
    public String minecraft = "26.3";
    public String loader = "0.20.1";

    public String serverName = "BlockHaven";
    public String serverIp = "play.blockhaven.example";

    /**
     * Client and pack fields default to empty, which makes installable() return false until a
     * manifest supplies them.
     */
    public String clientVersion = "";
    public String clientUrl = "";
    public String clientSha1 = "";

    public String packVersion = "";
    public String packUrl = "";

    public String installerVersion = "";
    public String installerUrl = "https://vendor.example/client";

    public String crossplatVersion = "";

    public String store = "https://blockhaven.example/store";
    public String discord = "https://discord.gg/EXAMPLE";
    public String guide = "https://vendor.example/client";
    public String status = "https://blockhaven.example/api/status";

    public final List<News> news = new ArrayList<>();

    /** Banned mod name pattern (lowercase, '*' wildcard) to reason. */
    public final Map<String, String> blocked = new LinkedHashMap<>();

    public static Manifest parse(String json) {
        Map<String, Object> root = Json.object(json);
        Manifest m = new Manifest();
        m.minecraft = Json.str(root.get("minecraft"), m.minecraft);
        m.loader = Json.str(root.get("loader"), m.loader);

        Map<String, Object> server = Json.map(root.get("server"));
        m.serverName = Json.str(server.get("name"), m.serverName);
        m.serverIp = Json.str(server.get("ip"), m.serverIp);

        Map<String, Object> client = Json.map(root.get("client"));
        m.clientVersion = Json.str(client.get("version"), "");
        m.clientUrl = Json.str(client.get("url"), "");
        // Lowercased so that a hash written in upper or mixed case in the manifest compares equal
        // to a lowercase hex digest.
        m.clientSha1 = Json.str(client.get("sha1"), "").toLowerCase(Locale.ROOT);

        // Order matters here: clientVersion must already be read, and packUrl below depends on
        // this value. With no packVersion and client version "0.0.9", the pack version becomes
        // "0.0.9" and the pack URL is derived from it; if both are empty, packUrl stays empty.
        m.packVersion = Json.str(root.get("packVersion"), m.clientVersion);
        m.packUrl = Json.str(root.get("packUrl"),
            m.packVersion.isEmpty() ? "" : "https://blockhaven.example/client/OreClient-" + m.packVersion + ".mrpack");
        m.installerVersion = Json.str(root.get("installerVersion"), "");
        m.installerUrl = Json.str(root.get("installerUrl"), m.installerUrl);
        m.crossplatVersion = Json.str(root.get("crossplatVersion"), "");

        Map<String, Object> links = Json.map(root.get("links"));
        m.store = Json.str(links.get("store"), m.store);
        m.discord = Json.str(links.get("discord"), m.discord);
        m.guide = Json.str(links.get("guide"), m.guide);
        m.status = Json.str(links.get("status"), m.status);

        // Every list element becomes a News entry, including ones without a title, so the news
        // list mirrors the manifest's order and length.
        for (Object o : Json.list(root.get("news"))) {
            Map<String, Object> item = Json.map(o);
            News n = new News();
            n.title = Json.str(item.get("title"), "");
            n.date = Json.str(item.get("date"), "");
            n.body = Json.str(item.get("body"), "");
            n.link = Json.str(item.get("link"), "");
            m.news.add(n);
        }
        for (Map.Entry<String, Object> e : Json.map(root.get("blockedMods")).entrySet()) {
            // The reason text falls back to a generic refusal message when the manifest gives a
            // pattern without a usable reason.
            m.blocked.put(e.getKey().toLowerCase(Locale.ROOT), Json.str(e.getValue(), "Not allowed on BlockHaven."));
        }
        return m;
    }

    /**
     * All five values must be non-empty; a missing hash alone is enough to block an install.
     */
    public boolean installable() {
        return !clientUrl.isEmpty() && !clientSha1.isEmpty() && !packUrl.isEmpty()
            && !minecraft.isEmpty() && !loader.isEmpty();
    }

    /** Final path segment of the client URL ("OreClient-0.0.9.jar"), for local file names. */
    public String clientJarName() {
        String u = clientUrl;
        // The query string is cut first so a slash inside it cannot be taken as the path
        // separator. For ".../OreClient-0.0.9.jar?v=2" the result is "OreClient-0.0.9.jar"; with
        // no slash at all, lastIndexOf gives -1 and the whole string is returned.
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        return u.substring(u.lastIndexOf('/') + 1);
    }

    /**
     * Numeric compare of dotted versions so "0.0.19" > "0.0.9" (a plain string compare gets
     * that backwards). Non-numeric segments compare as 0.
     */
    public static int compareVersions(String a, String b) {
        // Dots, plus signs and hyphens all split segments, so "1.2-rc3" becomes [1, 2, rc3] and
        // compares as 1.2.3.
        String[] pa = a.split("[.+-]");
        String[] pb = b.split("[.+-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A shorter version is padded with zeros, so "1.0" and "1.0.0" compare equal.
            long x = i < pa.length ? digits(pa[i]) : 0;
            long y = i < pb.length ? digits(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static long digits(String s) {
        try {
            // Letters are stripped before parsing. A segment with no digits becomes "" and throws,
            // and so does one too long for a long; both count as 0.
            return Long.parseLong(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Built-in patterns, always checked before the manifest's own list. */
    private static final Map<String, String> DEFAULT_BLOCKED = new LinkedHashMap<>();
    static {
        // Patterns without a leading '*' must match from the start of the name: "wurst*" matches
        // "wurst-7.0.jar" but not "my-wurst.jar".
        for (String p : new String[]{"meteor-client*", "wurst*", "liquidbounce*", "aristois*",
            "bleachhack*", "thunderhack*", "rusherhack*", "*killaura*", "*autoclicker*", "*auto-clicker*"})
            DEFAULT_BLOCKED.put(p, "Hacked clients are not allowed on BlockHaven.");
        for (String p : new String[]{"*xray*", "*x-ray*", "*seedcracker*", "*seed-cracker*"})
            DEFAULT_BLOCKED.put(p, "X-ray and seed cracking are not allowed on BlockHaven.");
        DEFAULT_BLOCKED.put("*baritone*", "Bots that play for you (Baritone) are not allowed on BlockHaven.");
        DEFAULT_BLOCKED.put("*freecam*", "Freecam lets you look inside other players' bases, so it is not allowed on BlockHaven.");
    }

    /** Reason this mod file matches a banned-mod pattern, or null if it's allowed. */
    public String blockReason(String fileName) {
        String n = fileName.toLowerCase(Locale.ROOT);
        // The built-in map is searched first, so a manifest entry with the same pattern cannot
        // change that pattern's reason. The first match in insertion order decides which reason is
        // returned.
        for (Map.Entry<String, String> e : DEFAULT_BLOCKED.entrySet()) {
            if (glob(e.getKey(), n)) return e.getValue();
        }
        for (Map.Entry<String, String> e : blocked.entrySet()) {
            if (glob(e.getKey(), n)) return e.getValue();
        }
        return null;
    }

    static boolean glob(String pattern, String name) {
        StringBuilder re = new StringBuilder();
        // The -1 limit keeps empty leading and trailing pieces, so "*xray*" splits into ["",
        // "xray", ""] and becomes ".*" + quoted "xray" + ".*". Each piece is quoted so that dots
        // and other regex characters in a pattern match literally.
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) re.append(".*");
            re.append(Pattern.quote(parts[i]));
        }
        // matches() needs the whole name to fit the pattern, which is why patterns carry explicit
        // '*' at the ends.
        return name.matches(re.toString());
    }
}
