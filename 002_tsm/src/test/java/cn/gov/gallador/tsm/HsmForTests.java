package cn.gov.gallador.tsm;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Starts the HSM stand-in jar (stubs/hsm) on a free loopback port and writes the cacipher.ini that
 * SecretKeyHandlerImpl reads from the working folder. Each test class runs in a JVM of its own.
 */
public class HsmForTests {
    static Process process;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Writes cacipher.ini for the port, and starts the stand-in there unless told not to. */
    static synchronized void start(boolean running) throws Exception {
        if (process != null)
            return;
        int port = freePort();
        Files.write(new File("cacipher.ini").toPath(), ("ciphers=1\nrcctime=0\nDEGUB=0\nhost0=127.0.0.1\nport0=" + port
                + "\ncard0=2\nsocketliveexpire0=10\nsockettimeout0=5\nhead0=0\nSDLJ0=false\n").getBytes());
        if (!running)
            return;
        String jar = System.getProperty("hsm.jar");
        String keys = new File(new File(jar).getParentFile().getParentFile(), "keys.txt").getPath();
        process = new ProcessBuilder("java", "-jar", jar, String.valueOf(port), "0", keys).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening"))
            throw new IllegalStateException("the HSM stand-in did not start: " + line);
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }
}
