package cymeza.melocat.midp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import store.StoreServer;

/**
 * Test harness: runs the MIDlet in MicroEmulator inside the test JVM (one MIDlet per JVM), with
 * target/classes as its class path, presses keys and reads the screen on show.
 */
public final class Phone {
    public static final int LEFT = -6, RIGHT = -7;

    /** URLs the MIDlet handed to platformRequest. */
    public static final List<String> requests = new ArrayList<String>();

    private Phone() {
    }

    /** Starts the MIDlet with an in-memory record store and a JAD holding the given pairs. */
    public static void start(String... properties) throws IOException {
        startWith("memory", properties);
    }

    public static void startWith(String rms, String... properties) throws IOException {
        requests.clear();
        File jad = File.createTempFile("mplay", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: mPlay\nMIDlet-Vendor: Cymeza\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: mPlay,,cymeza.melocat.midp.CymezaMIDlet\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        for (int i = 0; i < properties.length; i += 2) {
            out.write(properties[i] + ": " + properties[i + 1] + "\n");
        }
        out.close();
        Headless.main(new String[] {"--logCallLocation", "false", "--rms", rms, "--appclasspath", new File("target/classes").getAbsolutePath(),
                "--propertiesjad", jad.getAbsolutePath(), "cymeza.melocat.midp.CymezaMIDlet"});
        // the MIDlet starts on a thread of its own: wait until it shows its canvas
        until(() -> running() && access() != null && access().getCurrent() != null, () -> "the MIDlet did not start");
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return emulator.getRecordStoreManager(); }
            public Launcher getLauncher() { return emulator.getLauncher(); }
            public String getAppProperty(String key) { return emulator.getAppProperty(key); }
            public InputStream getResourceAsStream(String name) { return emulator.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { emulator.notifyDestroyed(context); }
            public void destroyMIDletContext(MIDletContext context) { emulator.destroyMIDletContext(context); }
            public int checkPermission(String permission) { return emulator.checkPermission(permission); }
            public boolean platformRequest(String url) {
                synchronized (requests) {
                    requests.add(url);
                }
                return false;
            }
        });
    }

    /**
     * Starts the store-server stand-in on a free port, with stubs/store/store.txt where each given
     * "name=value" replaces the line of that name.
     */
    public static StoreServer store(String... settings) throws IOException {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(StoreServer.DATA, StandardCharsets.ISO_8859_1)) {
            for (String setting : settings) {
                if (line.startsWith(setting.substring(0, setting.indexOf('=') + 1))) {
                    line = setting;
                }
            }
            lines.add(line);
        }
        Path data = Files.createTempFile("store", ".txt");
        Files.write(data, lines, StandardCharsets.ISO_8859_1);
        return new StoreServer(0, data);
    }

    /** Accept on the licence screen's menu. */
    public static void accept() {
        waitFor("EulaScreen");
        press(LEFT);
        waitFor("PopUpMenu", "Accept");
        press(LEFT);
    }

    /** Starts the MIDlet on a store server and takes it through activation to the startup text. */
    public static void toStartup(String rms, StoreServer server, String... properties) throws IOException {
        List<String> jad = new ArrayList<String>(java.util.Arrays.asList("Cymeza-Host", server.url()));
        jad.addAll(java.util.Arrays.asList(properties));
        startWith(rms, jad.toArray(new String[0]));
        accept();
        waitFor("PromptScreen", "Welcome to the music store.");
    }

    /** Starts again on the file record store, past the startup text to the update check prompt. */
    public static void restart(StoreServer server) throws IOException {
        startWith("file", "Cymeza-Host", server.url());
        waitFor("PromptScreen", "Welcome to the music store.");
        press(LEFT);
        waitFor("PromptScreen", "Check for updates now?");
    }

    /** Options > Register on a fresh catalog screen. */
    public static void openRegister() {
        press(LEFT);
        waitFor("PopUpMenu", "Register");
        for (int i = 0; i < 3; i++) {
            action(Canvas.DOWN);
        }
        press(LEFT);
    }

    /** Activation and startup text, to the catalog download prompt. */
    public static void toCatalogPrompt(String rms, StoreServer server, String... properties) throws IOException {
        toStartup(rms, server, properties);
        press(LEFT);
        waitFor("PromptScreen", "Download the music catalog now?");
    }

    /** Activation, startup text and catalog download, to the catalog screen. */
    public static void toCatalog(String rms, StoreServer server, String... properties) throws IOException {
        toCatalogPrompt(rms, server, properties);
        press(LEFT);
        waitFor("MainScreen", "Rock");
    }

    /** Quits from the catalog screen: Exit, then Yes. */
    public static void exitFromCatalog() {
        press(RIGHT);
        waitFor("PromptScreen", "Exit mPlay?");
        press(LEFT);
        waitForQuit();
    }

    /** Empties the file record store (under the test JVM's user.home). */
    public static void clearFileStore() throws IOException {
        Path home = Paths.get(System.getProperty("user.home"), ".microemulator");
        if (Files.exists(home)) {
            try (java.util.stream.Stream<Path> files = Files.walk(home)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Deletes a record store while no MIDlet runs. */
    public static void deleteRecord(String name) throws Exception {
        RecordStore.deleteRecordStore(name);
    }

    /** The platform pauses, resumes or destroys the MIDlet. */
    public static void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    public static void destroy() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    /** A record store's bytes, or null when there is none. */
    public static byte[] record(String name) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() == 0 ? new byte[0] : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    /** True while the MIDlet has not quit. */
    public static boolean running() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals(CymezaMIDlet.class.getName());
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Runs the call on the MIDlet's UI event thread and waits for it. */
    public static <T> T onUi(final Callable<T> call) {
        final CompletableFuture<T> result = new CompletableFuture<T>();
        DisplayAccess access = access();
        if (access == null) {
            // quitting: its display is gone
            waitForQuit();
            return null;
        }
        access.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    result.complete(call.call());
                } catch (Throwable t) {
                    result.completeExceptionally(t);
                }
            }
        });
        // a MIDlet that quits stops its event queue: then there is nothing to wait for
        for (int i = 0; i < 100 && running(); i++) {
            try {
                return result.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // wait on
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (running()) {
            throw new IllegalStateException("the UI thread does not answer");
        }
        return null;
    }

    /** The screen ScreenManager shows, or null (the splash). */
    public static Object current() {
        return onUi(new Callable<Object>() {
            public Object call() throws Exception {
                Object manager = access().getCurrent();
                Field f = manager.getClass().getDeclaredField("currentScreen");
                f.setAccessible(true);
                return f.get(manager);
            }
        });
    }

    public static String screen() {
        Object s = current();
        return s == null ? "splash" : s.toString();
    }

    /** A field of the object, by name, up its class chain. */
    public static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Every string painted on the screen, soft key labels included, one per line. */
    public static String text() {
        return onUi(new Callable<String>() {
            public String call() {
                final StringBuilder text = new StringBuilder();
                BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setClip(0, 0, 240, 320);
                access().paint(new J2SEDisplayGraphics(g, null) {
                    public void drawString(String s, int x, int y, int anchor) {
                        text.append(s).append('\n');
                        super.drawString(s, x, y, anchor);
                    }
                });
                return text.toString();
            }
        });
    }

    public static void press(final int key) {
        // the key goes into the display's event queue: wait until the queue has handled it
        access().keyPressed(key);
        onUi(new Callable<Object>() {
            public Object call() {
                return null;
            }
        });
    }

    /** Presses the key of a Canvas game action (UP, DOWN, LEFT, RIGHT, FIRE). */
    public static void action(int gameAction) {
        press(((Canvas) access().getCurrent()).getKeyCode(gameAction));
    }

    /** Waits until the named screen shows a text holding every part. */
    public static void waitFor(String screenName, String... parts) {
        final String[] seen = {""};
        until(() -> {
            String name = screen();
            seen[0] = name + ": " + text().replace('\n', ' ');
            boolean all = name.equals(screenName);
            for (int i = 0; all && i < parts.length; i++) {
                all = seen[0].contains(parts[i]);
            }
            return all;
        }, () -> "waiting for " + screenName + " " + String.join(", ", parts) + ", saw " + seen[0]);
    }

    /** Waits until the screen no longer shows the part. */
    public static void waitForNo(String part) {
        until(() -> !text().replace('\n', ' ').contains(part), () -> "still showing " + part);
    }

    /** Waits until the MIDlet has quit. */
    public static void waitForQuit() {
        until(() -> !running(), () -> "still running on " + screen());
    }

    /** Polls the condition for up to 20 seconds, then fails with the message. */
    private static void until(BooleanSupplier condition, Supplier<String> failure) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(failure.get());
            }
            sleep(50);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
