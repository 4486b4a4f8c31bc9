package store;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Start command (part of the stand-ins): runs the store-server stand-in on a free loopback port and
 * the MIDlet (target/mplay.jar) in MicroEmulator's phone window, with a JAD whose Cymeza-Host points
 * at that server, a file record store, the server's sessions kept in target/sessions.txt and a
 * device profile whose screen is all paintable. Closing the phone window, or quitting the MIDlet, ends
 * both.
 */
public final class Start {
    public static void main(String[] args) throws Exception {
        StoreServer server = new StoreServer(0, StoreServer.DATA, Paths.get("target/sessions.txt"));
        List<String> jad = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("target/mplay.jad"), StandardCharsets.ISO_8859_1)) {
            jad.add(line.startsWith("Cymeza-Host:") ? "Cymeza-Host: " + server.url() : line);
        }
        System.setProperty("stubs.smsgateway", server.url() + "/gateway");
        Path run = Paths.get("target/run.jad");
        Files.write(run, jad, StandardCharsets.ISO_8859_1);
        System.out.println("Store server on " + server.url());
        org.microemu.app.Main.main(new String[] {"--device", "org/microemu/device/default/mplay.xml", "--rms", "file", "--quit",
                "--appclasspath", "target/mplay.jar",
                "--propertiesjad", run.toString(), "cymeza.melocat.midp.CymezaMIDlet"});
    }
}
