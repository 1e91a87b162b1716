/*
 * Exercises the Server framework and the object pool over real loopback sockets. The tests
 * register Echo services with a worker count and read state back through getConnections and the
 * displayStatus text. They show that Server(n) caps the workers its services may reserve, that the
 * idle count is that cap minus the reserved workers, and that a worker may serve sockets from any
 * port or any Server in the process. Thing's static counters track what the pool builds and
 * recycles.
 */
package myt;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import myt.BaseSvr.Server;
import myt.BaseSvr.Service;
import myt.ObjectPool.DefaultObjectFactory;
import myt.ObjectPool.MYTDefaultPool;
import myt.ObjectPool.Poolable;
import myt.ObjectPool.Recyclable;

import org.junit.Test;

/** The server framework and the object pool. */
public class ServerTest {

    /** A caller's own service: answers each line with its name and the line. */
    public static class Echo implements Service {
        final String name;

        public Echo(String name) {
            this.name = name;
        }

        /**
         * Reads a single line and answers it prefixed with the service name. If the client closes
         * before a newline, the answer carries the text null.
         */
        public void serve(InputStream in, OutputStream out) throws IOException {
            String line = new BufferedReader(new InputStreamReader(in)).readLine();
            out.write((name + ":" + line + "\n").getBytes());
            out.flush();
        }

        public void serve(Socket sock) throws IOException {
            serve(sock.getInputStream(), sock.getOutputStream());
        }
    }

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and returns that
     * number for the server to listen on.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The 5-second timeout makes a hung server fail the test instead of blocking it. null comes
     * back when the server closes without replying.
     */
    static String ask(int port, String line) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write((line + "\n").getBytes());
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    static String status(Server server) {
        StringWriter w = new StringWriter();
        server.displayStatus(new PrintWriter(w, true));
        return w.toString();
    }

    /** Waits until the server counts n connections; a worker frees its socket after the reply. */
    static boolean connections(Server server, int n) throws InterruptedException {
        // Polls at most 100 times every 50 ms, about 5 seconds, because the count drops only after
        // a worker is done with its socket.
        for (int i = 0; i < 100 && server.getConnections() != n; i++) {
            Thread.sleep(50);
        }
        return server.getConnections() == n;
    }

    @Test
    public void eachPortIsServedByItsOwnService() throws Exception {
        Server server = new Server(10);
        int a = freePort(), b = freePort();
        // A cap of 10 with one worker reserved per service leaves 8 idle, as checked once the
        // sockets below are done.
        server.addService(new Echo("A"), a, 1);
        server.addService(new Echo("B"), b, 1);
        for (int i = 0; i < 3; i++) {
            assertEquals("A:x" + i, ask(a, "x" + i));
            assertEquals("B:y" + i, ask(b, "y" + i));
        }
        // both workers busy, then one socket queued on each port: each is served by its port's service
        try (Socket busy1 = new Socket("127.0.0.1", a); Socket busy2 = new Socket("127.0.0.1", a);
                Socket x = new Socket("127.0.0.1", a)) {
            // The pauses let busy1 and busy2 take both workers and let x, then y, queue behind
            // them.
            Thread.sleep(200);
            try (Socket y = new Socket("127.0.0.1", b)) {
                Thread.sleep(200);
                x.getOutputStream().write("x\n".getBytes());
                y.getOutputStream().write("y\n".getBytes());
                // x and y are written before the busy sockets reply, so they are served only when
                // workers free up. The answers show that each queued socket gets its own port's
                // service, whichever worker takes it.
                busy1.getOutputStream().write("1\n".getBytes());
                busy2.getOutputStream().write("2\n".getBytes());
                assertEquals("A:x", new BufferedReader(new InputStreamReader(x.getInputStream())).readLine());
                assertEquals("B:y", new BufferedReader(new InputStreamReader(y.getInputStream())).readLine());
            }
        }
        assertTrue(connections(server, 0));
        assertTrue(status(server).contains("当前系统空闲连接数为8"));
        // Removal returns true once and false for a port no longer served. It gives the worker
        // back, which raises the idle count to 9.
        assertTrue(server.removeService(a));
        assertFalse(server.removeService(a));
        assertTrue(status(server).contains("当前系统空闲连接数为9"));
        server.removeService(b);
    }

    @Test
    public void aServiceThatThrowsLeavesItsWorker() throws Exception {
        Server server = new Server(10);
        int port = freePort();
        server.addService(new Echo("A") {
            public void serve(InputStream in, OutputStream out) throws IOException {
                String line = new BufferedReader(new InputStreamReader(in)).readLine();
                if (line.equals("boom"))
                    throw new IllegalStateException(line);
                out.write((name + ":" + line + "\n").getBytes());
            }
        }, port, 1);
        // The exception closes the socket without a reply. The next request is still answered, so
        // the only worker stayed in service.
        assertNull(ask(port, "boom"));
        assertEquals("A:next", ask(port, "next"));
        server.removeService(port);
    }

    @Test
    public void twoServersInOneProcessEachServeTheirOwnSockets() throws Exception {
        Server one = new Server(5), two = new Server(5);
        int a = freePort(), b = freePort();
        one.addService(new Echo("A"), a, 2);
        two.addService(new Echo("B"), b, 0); // no workers of its own: another server's worker takes its sockets
        for (int i = 0; i < 5; i++) {
            assertEquals("A:x" + i, ask(a, "x" + i));
            assertEquals("B:y" + i, ask(b, "y" + i));
        }
        try (Socket busy = new Socket("127.0.0.1", b)) {
            // While the busy socket is held, server two counts it and names port b. Server one
            // counts no connection and keeps 5 - 2 = 3 idle.
            assertTrue(connections(two, 1));
            assertTrue(status(two).contains("的" + b + "端口上"));
            assertTrue(connections(one, 0));
            assertTrue(status(one).contains("当前系统空闲连接数为3"));
            busy.getOutputStream().write("z\n".getBytes());
            assertEquals("B:z", new BufferedReader(new InputStreamReader(busy.getInputStream())).readLine());
        }
        assertTrue(status(two).contains("当前系统空闲连接数为5"));
        one.removeService(a);
        two.removeService(b);
    }

    @Test
    public void aServiceBeyondTheLimitIsNotStarted() throws Exception {
        Server server = new Server(2);
        int port = freePort();
        // Three workers exceed the cap of 2, so nothing listens on the port and the idle count
        // stays at 2.
        server.addService(new Echo("A"), port, 3);
        try {
            new Socket("127.0.0.1", port).close();
            fail("the port should not be listening");
        } catch (ConnectException expected) {
        }
        assertTrue(status(server).contains("当前系统空闲连接数为2"));
    }

    public static class Thing implements Recyclable {
        static int made, recycled;

        public Thing(String s) {
            made++;
        }

        public void recycle() {
            recycled++;
        }

        public void smell() {
        }
    }

    @Test(timeout = 20000)
    public void poolGivesOutAndTakesBackFactoryObjects() throws Exception {
        // The counters are static, so they are reset before counting.
        Thing.made = Thing.recycled = 0;
        DefaultObjectFactory f = new DefaultObjectFactory(Thing.class, new Class[] { String.class }, new Object[] { "x" });
        assertEquals(Thing.class, f.getCreatedClass());
        MYTDefaultPool pool = MYTDefaultPool.getInstance(1, 3, f, null);
        // The pool builds one object when it is created, and another only when every built object
        // is already out.
        assertEquals(1, Thing.made);
        Poolable first = pool.get();
        Poolable second = pool.get();
        assertNotSame(first, second);
        assertEquals(2, Thing.made);
        pool.put(first);
        // A returned object is handed out again before any new one is built.
        assertSame(first, pool.get());
        pool.get();
        // With three objects out, get waits 200 ms and returns null. The test timeout guards the
        // calls to get that have no timeout.
        assertNull("none left within the timeout", pool.get(200));
        f.decommission(second);
        assertEquals(1, Thing.recycled);
    }
}
