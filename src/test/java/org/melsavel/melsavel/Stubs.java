package org.melsavel.melsavel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * Test harness: starts stubs/server.py on a free port of this machine, once a JVM, and routes
 * every https address that the app opens to it as http://127.0.0.1:PORT/host/path, so main code
 * keeps its addresses.
 */
public final class Stubs {
    private static int port;
    private static Process server;

    private Stubs() { }

    /** Starts the stub server (if not running) and installs the routing; returns its port. */
    public static synchronized int start() throws IOException {
        if (server != null && server.isAlive()) return port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        File dir = new File(System.getProperty("project.dir", "."), "stubs");
        server = new ProcessBuilder("python3", new File(dir, "server.py").getPath(), String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        if (!"ready".equals(out.readLine())) throw new IOException("stub server did not start");
        Runtime.getRuntime().addShutdownHook(new Thread(Stubs::stop));
        System.setProperty("stubs.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Route() : null);
        } catch (Error alreadySet) {
            // Another sandbox of this JVM set it; its Route reads the port from the property too.
        }
        return port;
    }

    /** Stops the stub server: the app's https requests then fail as without a network. */
    public static synchronized void stop() {
        if (server != null) server.destroy();
        server = null;
    }

    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new URL("http", "127.0.0.1",
                    Integer.parseInt(System.getProperty("stubs.port")), "/" + url.getHost() + url.getFile()).openConnection();
        }

        @Override
        protected int getDefaultPort() { return 443; }
    }
}
