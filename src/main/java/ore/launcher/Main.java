/*
 * Parses the command line and takes one of four paths. It prints help or the version; runs a
 * terminal-only command through cli and exits with its code; refuses to start on a headless
 * system; or sets desktop properties and opens LauncherWindow on the EDT. The cli path drives
 * Core, Prism and Installer, the same classes the window uses.
 */
package ore.launcher;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Entry point. With no arguments, opens the launcher window; the flags run it from a terminal.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        // Help and version take precedence over every other flag and return before anything is
        // loaded.
        if (a.contains("--help") || a.contains("-h")) {
            help();
            return;
        }
        if (a.contains("--version")) {
            System.out.println("Ore Client launcher " + Version.LAUNCHER);
            return;
        }

        if (a.contains("--install-only") || a.contains("--check-update") || a.contains("--status")) {
            // The process exit code carries cli's result: 0 for success, 1 for no manifest, 10 for
            // an update needed.
            System.exit(cli(a));
            return;
        }

        // Exit code 2 marks a missing display when no terminal flag was given.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("No display found. Use --install-only, --check-update or --status here.");
            help();
            System.exit(2);
            return;
        }

        // These properties are set before any window is created so that they take effect.
        System.setProperty("apple.awt.application.name", "Ore Client");
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");

        SwingUtilities.invokeLater(() -> new LauncherWindow().setVisible(true));
    }

    private static void help() {
        System.out.println("Ore Client launcher " + Version.LAUNCHER + "\n"
                + "  (no flags)       open the launcher\n"
                + "  --check-update   say whether Ore Client in the game folder is out of date\n"
                + "  --install-only   install/update into the Prism instance without starting the game [--repair]\n"
                + "  --status         show where everything lives\n"
                + "Test variables: ORE_HOME, ORE_PRISM_DIR, ORE_PRISM_EXE, ORE_MANIFEST (manifest address), ORE_PRISM_META.");
    }

    /** Terminal-only mode, same code the window uses. */
    static int cli(List<String> args) throws IOException {
        // The manifest is loaded first for every command, but --status still runs when it is null.
        Manifest m = Core.loadManifest(System.out::println);

        if (args.contains("--status")) {
            System.out.println("os=" + Platform.OS + " arch=" + (Platform.arm() ? "arm64" : "x64"));
            System.out.println("launcher folder: " + Platform.appDir());
            System.out.println("prism: " + Prism.command());
            System.out.println("prism data: " + Prism.dataDir());
            System.out.println("game folder: " + Prism.gameDir());
            System.out.println("accounts: " + Prism.accounts(null));
            return 0;
        }
        if (m == null) {
            System.err.println("No manifest (offline and nothing saved).");
            return 1;
        }
        Path game = Prism.gameDir();

        if (args.contains("--check-update")) {
            State s = State.read(game);
            Installer.Plan p = Installer.plan(m, s, game, false);
            System.out.println("installed pack " + (s.packVersion.isEmpty() ? "-" : s.packVersion)
                    + ", client " + (s.clientVersion.isEmpty() ? "-" : s.clientVersion)
                    + "; manifest pack " + m.packVersion + ", client " + m.clientVersion
                    + " -> " + (p.nothing() ? "up to date" : "update needed " + p));
            // 10 signals that an update is needed, 0 that the plan has nothing to do.
            return p.nothing() ? 0 : 10;
        }

        // Reaching here means --install-only. --repair is passed through, and progress fractions
        // are ignored.
        Map<?, ?> disabled = Core.prepare(m, Settings.load(), args.contains("--repair"),
                System.out::println, fraction -> { });
        System.out.println("done; blocked mods switched off: " + disabled.size());
        return 0;
    }
}
