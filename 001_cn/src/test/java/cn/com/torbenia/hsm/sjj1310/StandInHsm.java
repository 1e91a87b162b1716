/*
 * Launches a separate JVM running the HSM jar on a port found free by briefly binding port 0, and
 * waits until the jar's first output line mentions "listening". It then builds the THardLib
 * settings string that points host0/port0 at that port. close() destroys the process.
 */
package cn.com.torbenia.hsm.sjj1310;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Starts the HSM stand-in jar (stubs/hsm) on a free loopback port, and THardLib on it. */
public class StandInHsm implements AutoCloseable {
    public final int port;
    private final Process process;

    public StandInHsm() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The hsm.jar system property overrides the jar path. keys.txt is looked up two folders
        // above the jar, so the default path resolves to stubs/hsm/keys.txt.
        String jar = System.getProperty("hsm.jar", new File("../../stubs/hsm/target/hsm-stand-in.jar").getPath());
        String keys = new File(new File(jar).getParentFile().getParentFile(), "keys.txt").getPath();
        process = new ProcessBuilder("java", "-jar", jar, String.valueOf(port), "0", keys).redirectErrorStream(true).start();
        // Only the first output line is read, with stderr merged in. A startup error line, or end
        // of stream (null), makes the constructor throw.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening"))
            throw new IllegalStateException("the HSM stand-in did not start: " + line);
    }

    /** The settings THardLib reads, as initHSMByContent takes them. */
    public String settings() {
        return "ciphers=1;rcctime=0;DEGUB=0;host0=127.0.0.1;port0=" + port
                + ";card0=2;socketliveexpire0=10;sockettimeout0=5;head0=0;SDLJ0=false";
    }

    public THardLib lib() throws TaHsmException {
        return THardLib.initHSMByContent(settings());
    }

    public void close() {
        process.destroy();
    }
}
