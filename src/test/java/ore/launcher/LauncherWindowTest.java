/*
 * Drives LauncherWindow on a real display against a local site, and checks the log written by the
 * Prism launcher under the test home. Swing calls go through invokeAndWait, and asynchronous work
 * is awaited by polling TestSite.waitFor. The tests cover the startup status, a remembered account
 * and a launch, a launch with no account, and settings that reach instance.cfg plus a repair that
 * restores a damaged mod.
 */
package ore.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** The window's jobs under a display (Xvfb in CI), against the stand-in site and the Prism stand-in. */
class LauncherWindowTest {

    /**
     * Two accounts, with Alex marked active, so a saved choice of Steve can be told apart from the
     * default.
     */
    private static final String TWO_ACCOUNTS = "{\"accounts\":[{\"profile\":{\"name\":\"Alex\"},\"active\":true},"
            + "{\"profile\":{\"name\":\"Steve\"}}]}";

    @TempDir
    Path dir;
    /**
     * Every window opened here is disposed after each test.
     */
    private final List<LauncherWindow> windows = new ArrayList<>();

    @BeforeEach
    void display() {
        // Skips rather than fails on a headless machine.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> windows.forEach(Window::dispose));
    }

    private LauncherWindow open() throws Exception {
        // A one-element array carries the window out of the lambda that runs on the event thread.
        LauncherWindow[] w = new LauncherWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            w[0] = new LauncherWindow();
            w[0].setVisible(true);
        });
        windows.add(w[0]);
        return w[0];
    }

    /**
     * Depth-first search of the component tree, so matches come in layout order.
     */
    private static <T extends Component> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    private static String texts(Container c) {
        return find(c, JLabel.class).stream().map(JLabel::getText).collect(Collectors.joining("\n"));
    }

    /**
     * Clicks the first button whose text matches exactly. A missing button throws
     * NoSuchElementException on the event thread.
     */
    private static void click(Container c, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(c, AbstractButton.class).stream()
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow().doClick());
    }

    /**
     * Returns an empty string until Prism has written its log, so polling predicates can call it
     * early.
     */
    private String prismLog() {
        try {
            return Files.readString(dir.resolve("home/prism-launch.log"));
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void startupShowsNewsStatusAndPlayers() throws Exception {
        TestSite.scratch(dir, null);
        LauncherWindow w = open();
        TestSite.waitFor("the status line and player count", () -> texts(w).contains("Press PLAY to install Ore Client 0.0.9.")
                && texts(w).contains("12 players online"));
        assertTrue(texts(w).contains("Ore Client 0.0.9 is out") && texts(w).contains("Winter event"), texts(w));
    }

    @Test
    void chosenAccountIsKeptAndPlayLaunchesIt() throws Exception {
        TestSite.scratch(dir, TWO_ACCOUNTS);
        LauncherWindow first = open();
        SwingUtilities.invokeAndWait(() -> find(first, JComboBox.class).get(0).setSelectedItem("Steve"));
        // Closing the first window and opening a second checks that the chosen account was saved.
        SwingUtilities.invokeAndWait(first::dispose);

        LauncherWindow w = open();
        assertEquals("Steve", find(w, JComboBox.class).get(0).getSelectedItem());
        click(w, "PLAY");
        // PLAY launches the instance with the chosen profile.
        TestSite.waitFor("Prism to start", () -> prismLog().contains("--launch KeepsakeMC --profile Steve"));
        assertTrue(Files.exists(Prism.gameDir().resolve("mods/orelib-1.2.0.jar")));
        // The test treats 1000 as a full bar.
        TestSite.waitFor("the bar to fill", () -> find(w, javax.swing.JProgressBar.class).get(0).getValue() == 1000);
    }

    @Test
    void playWithoutAccountOpensPrismToSignIn() throws Exception {
        TestSite.scratch(dir, null);
        LauncherWindow w = open();
        click(w, "PLAY");
        TestSite.waitFor("Prism to open", () -> prismLog().contains("started with"));
        // Without an account Prism is opened but not told to launch.
        assertFalse(prismLog().contains("--launch"), prismLog());
        TestSite.waitFor("the sign-in hint", () -> texts(w).contains("Sign in with Microsoft there"));
    }

    /** Opens the settings dialog from its link and waits for it. */
    private JDialog settings(LauncherWindow w) throws Exception {
        // The settings link is a JLabel, so a MOUSE_CLICKED event is sent to it. invokeLater
        // returns at once, so the test thread goes on to look for the dialog even if the handler
        // blocks.
        JLabel link = find(w, JLabel.class).stream().filter(l -> "Settings".equals(l.getText())).findFirst().orElseThrow();
        SwingUtilities.invokeLater(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 1, 1, 1, false)));
        JDialog[] d = new JDialog[1];
        TestSite.waitFor("the settings dialog", () -> {
            for (Window o : Window.getWindows()) {
                // Takes the last showing JDialog found among all windows.
                if (o instanceof JDialog && o.isShowing()) d[0] = (JDialog) o;
            }
            return d[0] != null;
        });
        return d[0];
    }

    @Test
    void settingsReachInstanceCfgAndRepairFetchesAgain() throws Exception {
        TestSite.scratch(dir, TWO_ACCOUNTS);
        LauncherWindow w = open();
        JDialog d = settings(w);
        SwingUtilities.invokeAndWait(() -> {
            find(d, JSpinner.class).get(0).setValue(5);
            // Clicks the Join option, which toggles it. The check below then expects
            // JoinServerOnLaunch=false.
            find(d, AbstractButton.class).stream().filter(b -> b.getText().startsWith("Join")).findFirst()
                    .orElseThrow().doClick();
        });
        click(d, "OK");
        TestSite.waitFor("the settings to be saved", () -> Settings.load().memoryGb == 5);

        click(w, "PLAY");
        TestSite.waitFor("Prism to start", () -> prismLog().contains("--launch"));
        String cfg = Files.readString(Prism.instanceDir().resolve("instance.cfg"));
        // 5 GB of memory is written as 5 * 1024 = 5120 MB.
        assertTrue(cfg.contains("MaxMemAlloc=5120") && cfg.contains("JoinServerOnLaunch=false"), cfg);

        Path mod = Prism.gameDir().resolve("mods/orelib-1.2.0.jar");
        // Overwrites an installed mod. Its SHA-1 then differs, and only the repair run is expected
        // to fetch it again.
        Files.writeString(mod, "damaged");
        // The first button is PLAY. Settings are opened only after the launch job has finished and
        // re-enabled it.
        TestSite.waitFor("PLAY to be ready", () -> find(w, AbstractButton.class).get(0).isEnabled());
        click(settings(w), "Repair (reinstall all mods)");
        TestSite.waitFor("the repair", () -> {
            try {
                // The repair has finished once the mod's original content is back.
                return Files.readString(mod).startsWith("Stand-in for the orelib");
            } catch (IOException e) {
                return false;
            }
        });
    }
}
