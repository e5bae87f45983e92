/*
 * Answers OS-dependent questions for the launcher: which OS and CPU it runs on, where its own
 * files and Prism's data live, and how much memory to give the game. Every answer can be steered
 * for tests through "ore." system properties or ORE_ environment variables, and these are checked
 * before the real values. Paths fall back to the user's home whenever an expected environment
 * variable is unset or empty.
 */
package ore.launcher;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/** Where things live on each OS. Everything is rooted at the user's home, never a hardcoded user. */
public final class Platform {

    public enum Os {WINDOWS, MAC, LINUX}

    /**
     * Detected once, when the class loads, so later changes to the ore.os property have no effect;
     * an unset os.name maps to LINUX.
     */
    public static final Os OS = detect(System.getProperty("ore.os", System.getProperty("os.name", "")));

    private Platform() {
    }

    /**
     * Env lookup that tests can override with an "ore.env." system property of the same name.
     * Without that property the real environment is used.
     */
    public static String getenv(String name) {
        String override = System.getProperty("ore.env." + name);
        return override != null ? override : System.getenv(name);
    }

    public static Os detect(String name) {
        String o = name.toLowerCase(Locale.ROOT);
        // "Windows 11" gives WINDOWS and "Mac OS X" gives MAC; any other name, including an empty
        // one, counts as LINUX.
        if (o.startsWith("win")) return Os.WINDOWS;
        if (o.contains("mac") || o.contains("darwin")) return Os.MAC;
        return Os.LINUX;
    }

    /** Whether the CPU is 64-bit ARM. */
    public static boolean arm() {
        String a = System.getProperty("ore.arch", System.getProperty("os.arch", "")).toLowerCase(Locale.ROOT);
        // Only 64-bit ARM names count, so a 32-bit "arm" architecture reports false.
        return a.contains("aarch64") || a.contains("arm64");
    }

    public static Path home() {
        return Paths.get(System.getProperty("user.home"));
    }

    private static Path env(String name) {
        String v = getenv(name);
        // An empty variable is treated the same as an unset one, so callers fall back to defaults
        // instead of resolving against the working directory.
        return v == null || v.isEmpty() ? null : Paths.get(v);
    }

    /** Our own files: downloaded Prism and the launch log. */
    public static Path appDir() {
        // ORE_HOME replaces the whole per-OS choice, including on Windows and Mac.
        Path override = env("ORE_HOME");
        if (override != null) return override;
        switch (OS) {
            case WINDOWS:
                Path appData = env("APPDATA");
                return (appData != null ? appData : home()).resolve("OreClient");
            case MAC:
                return home().resolve("Library/Application Support/OreClient");
            default:
                Path xdg = env("XDG_DATA_HOME");
                // On Linux the XDG data directory is used when it is set, otherwise
                // ~/.local/share, in both cases with OreClient appended.
                return (xdg != null ? xdg : home().resolve(".local/share")).resolve("OreClient");
        }
    }

    /** Where Prism keeps its data by default. */
    public static Path defaultPrismData() {
        switch (OS) {
            case WINDOWS:
                Path appData = env("APPDATA");
                return (appData != null ? appData : home()).resolve("PrismLauncher");
            case MAC:
                return home().resolve("Library/Application Support/PrismLauncher");
            default:
                Path xdg = env("XDG_DATA_HOME");
                return (xdg != null ? xdg : home().resolve(".local/share")).resolve("PrismLauncher");
        }
    }

    /** Physical RAM in bytes, 8 GiB when the OS will not say. */
    public static long physicalMemoryBytes() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            // Total memory is only available through the com.sun extension interface; on other
            // JVMs, or when the call throws, the 8 GiB default is used.
            if (os instanceof com.sun.management.OperatingSystemMXBean) {
                return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize();
            }
        } catch (Throwable ignored) {
            // unknown platform: fall through to the default
        }
        // 8 shifted left 30 bits is 8 GiB in bytes.
        return 8L << 30;
    }

    /** A quarter of RAM, clamped to 3-6 GB. */
    public static int autoMemoryGb() {
        // Bytes are floored to whole GiB before dividing. 16 GiB gives 4; 8 GiB gives 2, raised to
        // 3; 32 GiB gives 8, capped at 6.
        return (int) Math.max(3, Math.min(6, (physicalMemoryBytes() >> 30) / 4));
    }
}
