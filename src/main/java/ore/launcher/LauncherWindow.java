/*
 * Builds and runs the launcher's Swing window. The constructor loads images and fonts first, then
 * assembles the top bar, the control column and the news column. It then starts a background
 * thread that fetches the manifest, fills the news, reports install or update status and polls the
 * player count. Pressing PLAY, or Repair in settings, runs playFlow on its own thread, guarded by
 * the busy flag; playFlow makes sure Prism is present, prepares the install through Core and
 * launches with the chosen account. Background threads touch Swing only through say, progress and
 * invokeLater, and each settings change is saved as soon as it is made.
 */
package ore.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Taskbar;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * The launcher window: backdrop image, news list, account picker and the PLAY button.
 */
public final class LauncherWindow extends JFrame {

    // Palette
    static final Color NAVY = new Color(0x0e1026);
    static final Color PANEL = new Color(0x1b2044);
    static final Color LINE = new Color(0x2c3366);
    static final Color GOLD = new Color(0xffc440);
    static final Color GOLD_HI = new Color(0xffd866);
    static final Color TEXT = new Color(0xecedf5);
    static final Color MUTED = new Color(0xc3c7de);
    static final Color DIM = new Color(0x8e93b5);

    /**
     * Loaded once at construction and shared by the account picker, the settings dialog and
     * playFlow; each change is written back with save().
     */
    private final Settings settings = Settings.load();
    /**
     * Null until a manifest loads. startup sets it, and playFlow retries the load while it is
     * still null. Until then the link buttons use their fixed fallback addresses.
     */
    private Manifest manifest;

    // Fallback fonts; replaced by the bundled Inter fonts when they load
    private Font regular = new Font("SansSerif", Font.PLAIN, 13);
    private Font bold = new Font("SansSerif", Font.BOLD, 13);
    /**
     * Starts as the bold fallback; loadAssets replaces it with the extra-bold face, or with bold
     * if that face cannot be loaded.
     */
    private Font extra = bold;
    private BufferedImage backdrop;

    private final JButton play = new JButton("PLAY");
    /**
     * The range is 0..1000 so that progress(p) can map a fraction to tenths of a percent.
     */
    private final JProgressBar bar = new JProgressBar(0, 1000);
    private final JLabel status = new JLabel("Starting...");
    private final JLabel players = new JLabel(" ");
    private final JComboBox<String> account = new JComboBox<>();
    private final JPanel newsList = new JPanel();

    /**
     * Set on the EDT in onPlay and cleared by the play thread, hence volatile; while it is true,
     * further PLAY presses are ignored.
     */
    private volatile boolean busy;
    /**
     * Sentinel combo entry; selecting it stores an empty string in settings.account, never this
     * text.
     */
    private static final String ACTIVE = "Prism's active account";

    public LauncherWindow() {
        super("Ore Client");
        // Must run before the panels are built, because the layout methods read regular, bold and
        // extra and rely on the UIManager defaults set there.
        loadAssets();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        BufferedImage icon = image("/icon-256.png");
        if (icon != null) {
            setIconImage(icon);
            // Taskbar support depends on the platform, so any failure here is swallowed and only
            // the window icon remains.
            try {
                if (Taskbar.isTaskbarSupported()
                        && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
                    Taskbar.getTaskbar().setIconImage(icon);
                }
            } catch (Throwable ignored) {
            }
        }

        final JPanel root = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.setColor(NAVY);
                g2.fillRect(0, 0, getWidth(), getHeight());
                if (backdrop != null) {
                    // scale to cover the panel, centered
                    double s = Math.max((double) getWidth() / backdrop.getWidth(),
                            (double) getHeight() / backdrop.getHeight());
                    // With a 980x580 panel and a 1920x1080 image, s = max(0.510, 0.537) ≈ 0.537,
                    // so the image is drawn about 1031x580 at x ≈ -25: the height fits and the
                    // width overflow is cropped evenly from both sides.
                    int w = (int) (backdrop.getWidth() * s);
                    int h = (int) (backdrop.getHeight() * s);
                    g2.drawImage(backdrop, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
                }
                // Overlay that is nearly opaque at the left edge and thins out by 62% of the
                // width. GradientPaint is acyclic, so everything right of that point keeps the
                // lighter alpha, leaving the left-hand controls readable over the image.
                GradientPaint scrim = new GradientPaint(0, 0, new Color(14, 16, 38, 235),
                        getWidth() * 0.62f, 0, new Color(14, 16, 38, 60));
                g2.setPaint(scrim);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        root.setBorder(new EmptyBorder(22, 30, 24, 30));
        setContentPane(root);

        root.add(topBar(), BorderLayout.NORTH);
        root.add(leftColumn(), BorderLayout.WEST);
        root.add(newsColumn(), BorderLayout.EAST);

        setSize(980, 580);
        setMinimumSize(new Dimension(860, 520));
        // Passing null centers the window on the screen.
        setLocationRelativeTo(null);

        play.addActionListener(e -> onPlay(false));
        // Fills the picker from Prism's account list before the window shows; the
        // manifest-dependent work then runs off the EDT in startup.
        refreshAccounts();
        new Thread(this::startup, "startup").start();
    }

    // ---- layout ----

    private JComponent topBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);
        JLabel logo = new JLabel("Ore Client");
        logo.setFont(extra.deriveFont(15f));
        logo.setForeground(GOLD);
        // Uses the wordmark scaled to 280x56 when the resource exists; otherwise the text logo
        // built above is shown.
        BufferedImage wordmark = image("/wordmark.png");
        if (wordmark != null) {
            Image scaled = wordmark.getScaledInstance(280, 56, Image.SCALE_SMOOTH);
            bar.add(new JLabel(new ImageIcon(scaled)), BorderLayout.WEST);
        } else {
            bar.add(logo, BorderLayout.WEST);
        }

        JPanel links = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        links.setOpaque(false);
        // The lambdas read manifest at click time, so the buttons use the manifest's addresses
        // once startup has loaded it and the fixed fallbacks before that.
        links.add(linkButton("Store", () -> open(manifest != null ? manifest.store
                : "https://mcserver.example/store")));
        links.add(linkButton("Discord", () -> open(manifest != null ? manifest.discord
                : "https://discord.gg/example")));
        links.add(linkButton("Guide", () -> open(manifest != null ? manifest.guide
                : "https://clientguide.example/client")));
        links.add(linkButton("Settings", this::showSettings));
        bar.add(links, BorderLayout.EAST);
        return bar;
    }

    /**
     * Builds the bottom-anchored control stack; the leading glue pushes everything down. Every
     * child gets LEFT_ALIGNMENT because a vertical BoxLayout lines children up by alignmentX. It
     * configures the shared fields players, account, play, bar and status rather than creating new
     * components.
     */
    private JComponent leftColumn() {
        JPanel col = new JPanel();
        col.setOpaque(false);
        col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
        // Only the width matters here: BorderLayout gives a WEST child its preferred width and
        // stretches its height.
        col.setPreferredSize(new Dimension(330, 100));

        col.add(Box.createVerticalGlue());

        players.setFont(regular);
        players.setForeground(MUTED);
        players.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(players);
        col.add(Box.createVerticalStrut(14));

        JLabel acctLabel = new JLabel("Playing as");
        acctLabel.setFont(regular.deriveFont(12f));
        acctLabel.setForeground(DIM);
        acctLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(acctLabel);

        account.setFont(regular);
        account.setMaximumSize(new Dimension(300, 30));
        account.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Each non-null selection is saved at once, and the sentinel entry is mapped back to an
        // empty string.
        account.addActionListener(e -> {
            Object sel = account.getSelectedItem();
            if (sel != null) {
                settings.account = ACTIVE.equals(sel) ? "" : sel.toString();
                settings.save();
            }
        });
        col.add(account);
        col.add(Box.createVerticalStrut(12));

        // Gold rounded button, lighter on hover
        play.setFont(extra.deriveFont(20f));
        play.setForeground(NAVY);
        play.setBackground(GOLD);
        play.setFocusPainted(false);
        play.setBorderPainted(false);
        // Default background painting is turned off so that only the rounded shape drawn by the
        // custom UI shows.
        play.setContentAreaFilled(false);
        play.setOpaque(false);
        play.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        play.setUI(new BasicButtonUI() {
            @Override
            public void paint(Graphics g, JComponent c) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Grey when disabled (while busy), the lighter gold on hover, plain gold
                // otherwise. The shape is filled first, and super.paint then draws the label text
                // on top.
                g2.setColor(!c.isEnabled() ? new Color(0x6b7099)
                        : ((AbstractButton) c).getModel().isRollover() ? GOLD_HI : GOLD);
                g2.fill(new RoundRectangle2D.Float(0, 0, c.getWidth(), c.getHeight(), 14, 14));
                super.paint(g, c);
            }
        });
        play.setMaximumSize(new Dimension(300, 56));
        play.setPreferredSize(new Dimension(300, 56));
        play.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(play);
        col.add(Box.createVerticalStrut(12));

        // This is the progress bar field, not the local panel named bar in topBar.
        bar.setMaximumSize(new Dimension(300, 8));
        bar.setPreferredSize(new Dimension(300, 8));
        bar.setBorderPainted(false);
        bar.setForeground(GOLD);
        bar.setBackground(LINE);
        bar.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(bar);
        col.add(Box.createVerticalStrut(8));

        status.setFont(regular.deriveFont(12f));
        status.setForeground(MUTED);
        status.setAlignmentX(Component.LEFT_ALIGNMENT);
        col.add(status);

        col.add(Box.createVerticalStrut(30));
        return col;
    }

    private JComponent newsColumn() {
        JPanel col = new JPanel(new BorderLayout());
        col.setOpaque(false);
        col.setPreferredSize(new Dimension(340, 100));

        JLabel head = new JLabel("News");
        head.setFont(extra.deriveFont(16f));
        head.setForeground(TEXT);
        head.setBorder(new EmptyBorder(14, 0, 8, 0));
        col.add(head, BorderLayout.NORTH);

        newsList.setOpaque(false);
        newsList.setLayout(new BoxLayout(newsList, BoxLayout.Y_AXIS));
        // The scroll pane and its viewport are made transparent so the backdrop shows behind the
        // cards.
        JScrollPane scroll = new JScrollPane(newsList);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(14);
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        col.add(scroll, BorderLayout.CENTER);
        return col;
    }

    /**
     * Returns a label that acts as a button: a click runs the action, and hovering switches the
     * text to gold and back to MUTED.
     */
    private JComponent linkButton(String text, Runnable action) {
        JLabel l = new JLabel(text);
        l.setFont(bold.deriveFont(13f));
        l.setForeground(MUTED);
        l.setBorder(new EmptyBorder(6, 10, 6, 10));
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                action.run();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                l.setForeground(GOLD);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                l.setForeground(MUTED);
            }
        });
        return l;
    }

    /**
     * Rebuilds every card from manifest.news on each call; with no manifest it only clears the
     * list. It runs on the EDT from startup, and the revalidate and repaint at the end are needed
     * because the children change after layout.
     */
    private void fillNews() {
        newsList.removeAll();
        if (manifest != null) {
            for (Manifest.News item : manifest.news) {
                JPanel card = new JPanel(new BorderLayout(0, 4)) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        Graphics2D g2 = (Graphics2D) g;
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setColor(new Color(27, 32, 68, 215));
                        // Width and height minus one keep the outline stroke inside the component
                        // bounds.
                        g2.fill(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 12, 12));
                        g2.setColor(LINE);
                        g2.draw(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 12, 12));
                    }
                };
                card.setOpaque(false);
                card.setBorder(new EmptyBorder(10, 12, 10, 12));
                // The fixed body width makes the HTML label wrap, and esc keeps titles from being
                // read as markup.
                JLabel title = new JLabel("<html><body style='width:215px'>" + esc(item.title) + "</body></html>");
                title.setFont(bold);
                title.setForeground(GOLD);
                JLabel date = new JLabel(item.date);
                date.setFont(regular.deriveFont(11f));
                date.setForeground(DIM);
                JPanel head = new JPanel(new BorderLayout());
                head.setOpaque(false);
                head.add(title, BorderLayout.CENTER);
                head.add(date, BorderLayout.SOUTH);
                JLabel body = new JLabel("<html><body style='width:215px'>" + esc(item.body) + "</body></html>");
                body.setFont(regular.deriveFont(12f));
                body.setForeground(MUTED);
                card.add(head, BorderLayout.NORTH);
                card.add(body, BorderLayout.CENTER);
                // Only cards with a non-empty link get the hand cursor and a click handler.
                if (!item.link.isEmpty()) {
                    card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    card.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            open(item.link);
                        }
                    });
                }
                card.setAlignmentX(Component.LEFT_ALIGNMENT);
                // BoxLayout stretches children up to their maximum size, so a card may take the
                // full width while its height is capped at its preferred height plus 400.
                card.setMaximumSize(new Dimension(Integer.MAX_VALUE, card.getPreferredSize().height + 400));
                newsList.add(card);
                newsList.add(Box.createVerticalStrut(10));
            }
        }
        newsList.revalidate();
        newsList.repaint();
    }

    /**
     * Ampersands are replaced first so the entities produced by the later replacements are not
     * escaped twice: "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Rebuilds the picker as the sentinel followed by Prism's account names. The saved account is
     * reselected only if it is still listed; otherwise the sentinel is selected.
     */
    private void refreshAccounts() {
        List<String> names = Prism.accounts(null);
        // A fresh model is filled off the picker, so the listener does not save the sentinel
        // over settings.account before the saved choice is read back below.
        DefaultComboBoxModel<String> items = new DefaultComboBoxModel<>();
        items.addElement(ACTIVE);
        for (String n : names) {
            items.addElement(n);
        }
        account.setModel(items);
        account.setSelectedItem(!settings.account.isEmpty() && names.contains(settings.account)
                ? settings.account : ACTIVE);
    }

    // ---- background work ----

    private void startup() {
        // Runs on the startup thread; loadManifest reports its progress through say, which is safe
        // to call off the EDT.
        Manifest m = Core.loadManifest(this::say);
        manifest = m;
        // The messages are checked in priority order: unreachable manifest, outdated launcher,
        // nothing installed (empty clientVersion), then whether the install plan has anything to
        // do.
        SwingUtilities.invokeLater(() -> {
            fillNews();
            if (m == null) {
                say("Could not reach mcserver.example. Check your connection.");
                return;
            }
            State s = State.read(Prism.gameDir());
            boolean installed = !s.clientVersion.isEmpty();
            if (Core.launcherOutdated(m)) {
                say("A newer launcher is out: " + m.installerUrl);
            } else if (!installed) {
                say("Press PLAY to install Ore Client " + m.clientVersion + ".");
            } else if (Installer.plan(m, s, Prism.gameDir(), false).nothing()) {
                say("Ore Client " + m.clientVersion + " is up to date.");
            } else {
                say("Update ready: Ore Client " + m.clientVersion + ". Press PLAY to install it.");
            }
        });
        // The player count is fetched once, on this thread, after the UI work has been queued.
        if (m != null) {
            pollPlayers(m);
        }
    }

    private void pollPlayers(Manifest m) {
        try {
            String body = Http.getString(m.status, 6000);
            // Negative counts, including the -1 default passed to Json.num, leave the label
            // unchanged. A count of 1 reads "1 player" and any other count reads "N players".
            long count = Json.num(Json.object(body).get("players"), -1L);
            if (count >= 0) {
                SwingUtilities.invokeLater(() -> players.setText(
                        count + (count == 1 ? " player" : " players") + " online  \u00b7  " + m.serverIp));
            }
        } catch (IOException | RuntimeException ignored) {
            // keep the old number
        }
    }

    private void say(String text) {
        // Callable from any thread: the label update is posted to the EDT, wrapped in 300px-wide
        // HTML so long messages wrap, and the text is also echoed to standard output.
        SwingUtilities.invokeLater(() -> status.setText("<html><body style='width:300px'>" + esc(text) + "</body></html>"));
        System.out.println(text);
    }

    private void progress(double p) {
        // Maps a fraction to the bar's 0..1000 range, truncating: 0.4567 becomes 456.
        SwingUtilities.invokeLater(() -> bar.setValue((int) (p * 1000)));
    }

    private void onPlay(boolean repair) {
        // Checked and set on the EDT, so a second click before the thread finishes returns here.
        // The finally block always clears the flag and re-enables PLAY on the EDT, even after a
        // failure.
        if (busy) {
            return;
        }
        busy = true;
        play.setEnabled(false);
        new Thread(() -> {
            try {
                playFlow(repair);
            } catch (Exception e) {
                say("Something went wrong: " + e.getMessage());
                try {
                    // Failures are appended to launcher.log in the app folder as well as shown in
                    // the status line; an error while writing the log is ignored.
                    Files.write(Platform.appDir().resolve("launcher.log"),
                            (e + "\n").getBytes(),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } catch (Exception ignored) {
                }
            } finally {
                busy = false;
                SwingUtilities.invokeLater(() -> play.setEnabled(true));
            }
        }, "play").start();
    }

    private void playFlow(boolean repair) throws Exception {
        // Retries the manifest load when startup could not get one.
        if (manifest == null) {
            manifest = Core.loadManifest(this::say);
        }
        if (manifest == null) {
            throw new IOException("Could not reach mcserver.example. Check your connection and try again.");
        }

        if (!Prism.installed()) {
            int go = askYesNo("Ore Client uses Prism Launcher to sign you in with Microsoft and start Minecraft. "
                    + "Prism is free and open source. Download it now (about 100 MB)?");
            if (go != JOptionPane.YES_OPTION) {
                say("Prism Launcher is needed. Get it at prismlauncher.org/download.");
                return;
            }
            say("Downloading Prism Launcher...");
            // A one-element array lets the lambda update it. A status line is emitted only after
            // more than 512 KiB have arrived since the last one, and got >> 20 shows whole MiB,
            // e.g. 5,500,000 bytes shows as 5 MB.
            final long[] lastShown = {0};
            Prism.download(this::say, got -> {
                if (got - lastShown[0] > 512 * 1024) {
                    lastShown[0] = got;
                    say("Downloading Prism Launcher... " + (got >> 20) + " MB");
                }
            });
            // Checked again after the download; if Prism is still not found, the attempt ends with
            // an error.
            if (!Prism.installed()) {
                throw new IOException("Prism did not install. Get it at prismlauncher.org/download.");
            }
        }

        progress(0);
        Core.prepare(manifest, settings, repair, this::say, this::progress);
        // The picker is rebuilt on the EDT while this thread reads the account list again to
        // decide how to launch.
        SwingUtilities.invokeLater(this::refreshAccounts);

        List<String> names = Prism.accounts(null);
        // With no accounts, Prism is opened so the user can add one, and this run ends without
        // launching the game.
        if (names.isEmpty()) {
            say("Prism is opening. Sign in with Microsoft there (Profile > Manage Accounts > "
                    + "Add Microsoft), then press PLAY again.");
            Prism.launch(null, false);
            return;
        }
        // The saved account is passed only if Prism still lists it; otherwise null is passed.
        String pick = !settings.account.isEmpty() && names.contains(settings.account)
                ? settings.account : null;
        Prism.launch(pick, true);
        say("Starting Minecraft in Prism...");
        // When the setting is on, the whole JVM exits three seconds after the launch call.
        if (settings.closeAfterLaunch) {
            Thread.sleep(3000);
            System.exit(0);
        }
    }

    private int askYesNo(String text) throws Exception {
        // Called from the play thread, so the dialog runs on the EDT through invokeAndWait, and
        // the answer is carried out in a one-element array.
        final int[] answer = new int[1];
        SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(
                this, text, "Ore Client", JOptionPane.YES_NO_OPTION));
        return answer[0];
    }

    private void showSettings() {
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 6));
        // Spinner bounded to 0..32 GB in steps of 1; 0 means automatic, and the label shows the
        // current automatic value.
        SpinnerNumberModel mem = new SpinnerNumberModel(settings.memoryGb, 0, 32, 1);
        JPanel memRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        memRow.add(new JLabel("Memory in GB (0 = automatic, now " + Platform.autoMemoryGb() + "):"));
        memRow.add(new JSpinner(mem));
        JCheckBox join = new JCheckBox("Join ExampleCraft when the game starts", settings.joinOnStart);
        JCheckBox close = new JCheckBox("Close this launcher after starting the game", settings.closeAfterLaunch);
        panel.add(memRow);
        panel.add(join);
        panel.add(close);

        JButton openGame = new JButton("Open game folder");
        openGame.addActionListener(e -> openPath(Prism.gameDir()));
        JButton repair = new JButton("Repair (reinstall all mods)");
        // Repair closes the settings dialog, then starts the same play flow with repair set.
        repair.addActionListener(e -> {
            SwingUtilities.getWindowAncestor(repair).dispose();
            onPlay(true);
        });
        JButton openHome = new JButton("Open launcher folder");
        openHome.addActionListener(e -> openPath(Platform.appDir()));
        panel.add(openGame);
        panel.add(repair);
        panel.add(openHome);

        int r = JOptionPane.showConfirmDialog(this, panel, "Ore Client settings", JOptionPane.OK_CANCEL_OPTION);
        // The three settings are saved only on OK; the folder and repair buttons act at once
        // regardless of the choice.
        if (r == JOptionPane.OK_OPTION) {
            // The cast holds because the model was built from int values.
            settings.memoryGb = (Integer) mem.getValue();
            settings.joinOnStart = join.isSelected();
            settings.closeAfterLaunch = close.isSelected();
            settings.save();
        }
    }

    // ---- assets and helpers ----

    private void loadAssets() {
        // Each asset falls back to what was there before: a missing backdrop stays null, leaving
        // only the navy fill, and each font keeps its SansSerif fallback. extra falls back to
        // bold, which by then may already be the loaded SemiBold face. The UIManager defaults
        // apply to components created afterwards, including the dialogs.
        backdrop = image("/backdrop.jpg");
        regular = font("/fonts/Inter-Regular.ttf", regular);
        bold = font("/fonts/Inter-SemiBold.ttf", bold);
        extra = font("/fonts/Inter-ExtraBold.ttf", bold);
        UIManager.put("Label.font", regular);
        UIManager.put("Button.font", bold);
        UIManager.put("CheckBox.font", regular);
        UIManager.put("OptionPane.messageFont", regular);
    }

    private static BufferedImage image(String resource) {
        try (InputStream in = LauncherWindow.class.getResourceAsStream(resource)) {
            // Returns null for a missing resource, a read error, or a format ImageIO has no reader
            // for.
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static Font font(String resource, Font fallback) {
        try (InputStream in = LauncherWindow.class.getResourceAsStream(resource)) {
            if (in == null) {
                return fallback;
            }
            // createFont returns a 1-point font, so it is resized to 13 to match the fallbacks;
            // any failure returns the fallback.
            return Font.createFont(Font.TRUETYPE_FONT, in).deriveFont(13f);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static void open(String url) {
        try {
            // Uses the desktop browser when it is supported, otherwise the open command on macOS
            // or xdg-open elsewhere; every failure is silently ignored.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } else {
                new ProcessBuilder(Platform.OS == Platform.Os.MAC ? "open" : "xdg-open", url).start();
            }
        } catch (Exception ignored) {
        }
    }

    private static void openPath(java.nio.file.Path p) {
        try {
            // The folder is created first, so opening a directory that does not exist yet still
            // works.
            Files.createDirectories(p);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(p.toFile());
            } else {
                new ProcessBuilder(Platform.OS == Platform.Os.MAC ? "open" : "xdg-open", p.toString()).start();
            }
        } catch (Exception ignored) {
        }
    }
}
