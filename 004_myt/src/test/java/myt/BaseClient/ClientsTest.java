/*
 * Runs BaseClient and SecCom against echo servers on free loopback ports. echo() answers in
 * three-byte pieces with a 50 ms pause between them, so a read must keep gathering until it has
 * the full length. The tests check per-pool socket ids, waiting on an empty pool and a failed
 * connect, then SecCom opening an envelope that arrives in parts.
 */
package myt.BaseClient;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import myt.Crypto.CryptUtil;
import myt.Crypto.SecCom.SecCom;

import org.junit.Test;

/** BaseClient's socket pool and SecCom, against small loopback servers. */
public class ClientsTest {

    /** Accepts every connection; each answers what it reads, in parts of three bytes. */
    static ServerSocket echo() throws IOException {
        // Port 0 lets the system choose a free port.
        final ServerSocket server = new ServerSocket(0);
        Thread t = new Thread(() -> {
            try {
                // The loop ends when accept throws, for example once the server socket is closed.
                while (true) {
                    final Socket s = server.accept();
                    new Thread(() -> {
                        try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                            byte[] b = new byte[3];
                            for (int n; (n = in.read(b)) > 0; Thread.sleep(50))
                                out.write(b, 0, n);
                        } catch (Exception e) {
                        }
                    }).start();
                }
            } catch (IOException e) {
            }
        });
        // As a daemon, the accept thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test(timeout = 20000)
    public void poolsKeepTheirOwnHostWaitAndReadWholeReplies() throws Exception {
        try (ServerSocket a = echo(); ServerSocket b = echo()) {
            // Pools of one and two sockets, each on its own server.
            final BaseClient one = new BaseClient(1, "127.0.0.1", a.getLocalPort(), 5);
            BaseClient two = new BaseClient(2, "127.0.0.1", b.getLocalPort(), 5);
            int id = one.getFreeSocket();
            one.SendData(id, "hello!".getBytes(), 6);
            assertEquals("hello!", new String(one.RecvData(id, 6)));
            // a second caller waits until the socket comes back
            Thread giveBack = new Thread(() -> {
                try {
                    Thread.sleep(200);
                    one.putSocket(1);
                } catch (Exception e) {
                }
            });
            giveBack.start();
            // This blocks until the other thread gives socket 1 back.
            assertEquals(1, one.getFreeSocket());
            // Ids are counted per pool, so the second pool also starts at 1.
            assertEquals(1, two.getFreeSocket());
            assertEquals(2, two.getFreeSocket());
            one.FinalClientPool();
            two.FinalClientPool();
        }
        int closed;
        // Binding and then closing at once gives a port where nothing listens.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            // The constructor connects right away, so the failure shows as an IOException here.
            new BaseClient(1, "127.0.0.1", closed, 5);
            fail("nothing listens there");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 20000)
    public void secComReadsAnEnvelopeThatComesInParts() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        byte[] env = CryptUtil.enEnvelopData(kp.getPublic(), "secret".getBytes());
        try (ServerSocket server = echo(); SecCom c = new SecCom("127.0.0.1", server.getLocalPort(), kp.getPublic(), kp.getPrivate(), "me")) {
            c.getOutputStream().write(env);
            // Given the envelope's exact length, recvData must gather every piece before returning
            // the opened content.
            assertEquals("secret", new String(c.recvData(env.length)));
        }
    }
}
