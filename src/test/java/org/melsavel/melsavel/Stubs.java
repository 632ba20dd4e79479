/*
 * Starts the Python stub server once and routes every https address opened through java.net.URL to
 * it, so app code keeps its real addresses. start picks a free port, launches the process, waits
 * for its ready line, publishes the port in the stubs.port system property and installs a JVM-wide
 * handler factory. Route rewrites each https URL to a local http one; Routed wraps the resulting
 * connection, forwarding calls to it while still reporting the https URL. stop kills the process
 * and also runs from a shutdown hook.
 */
package org.melsavel.melsavel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Test harness: starts stubs/server.py on a free port of this machine, once a JVM, and routes
 * every https address that the app opens to it as http://127.0.0.1:PORT/host/path, so main code
 * keeps its addresses.
 */
public final class Stubs {
    /**
     * Kept so a repeated start, while the process is alive, returns the same port without
     * launching again.
     */
    private static int port;
    /**
     * Null before start and after stop; together with isAlive it lets start relaunch a server that
     * was stopped or has died.
     */
    private static Process server;

    private Stubs() { }

    /** Starts the stub server (if not running) and installs the routing; returns its port. */
    public static synchronized int start() throws IOException {
        if (server != null && server.isAlive()) return port;
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // Python server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        File dir = new File(System.getProperty("project.dir", "."), "stubs");
        // stderr is inherited so server errors reach the test output, while stdout stays a pipe
        // for the ready handshake.
        server = new ProcessBuilder("python3", new File(dir, "server.py").getPath(), String.valueOf(port))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the server writes its first line; any other text, or end of stream
        // giving null, throws.
        if (!"ready".equals(out.readLine())) throw new IOException("stub server did not start");
        Runtime.getRuntime().addShutdownHook(new Thread(Stubs::stop));
        // Route reads the port from this property on every connection rather than from the field,
        // which matters when a Route from another Stubs class is the one installed.
        System.setProperty("stubs.port", String.valueOf(port));
        try {
            // The factory can be set only once per JVM and a second call throws an Error. Other
            // protocols get null so their default handlers stay; since the rewritten URL is http,
            // it is not routed again.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Route() : null);
        } catch (Error alreadySet) {
            // Another sandbox of this JVM set it; its Route reads the port from the property too.
        }
        return port;
    }

    /** Stops the stub server: the app's https requests then fail as without a network. */
    public static synchronized void stop() {
        // Only destroys the process; the installed handler stays, so later https requests go to a
        // closed port.
        if (server != null) server.destroy();
        server = null;
    }

    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new Routed(url, (HttpURLConnection) new URL("http", "127.0.0.1",
                    Integer.parseInt(System.getProperty("stubs.port")), "/" + url.getHost() + url.getFile()).openConnection());
        }

        /**
         * Port reported for https URLs that give none.
         */
        @Override
        protected int getDefaultPort() { return 443; }
    }

    /** The connection to the stub, seen by the app under the https address that it opened. */
    private static final class Routed extends HttpURLConnection {
        /**
         * The real connection to the stub; the overrides that follow forward to it, while setters
         * not overridden here only change the wrapper's own fields.
         */
        private final HttpURLConnection inner;

        Routed(URL url, HttpURLConnection inner) {
            // super(url) makes getURL return the https address the app opened, not the local stub
            // address.
            super(url);
            this.inner = inner;
        }

        @Override public void connect() throws IOException { inner.connect(); }
        @Override public void disconnect() { inner.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public void setRequestMethod(String method) throws ProtocolException { inner.setRequestMethod(method); }
        @Override public String getRequestMethod() { return inner.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { inner.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { inner.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return inner.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return inner.getRequestProperties(); }
        @Override public void setConnectTimeout(int timeout) { inner.setConnectTimeout(timeout); }
        @Override public int getConnectTimeout() { return inner.getConnectTimeout(); }
        @Override public void setReadTimeout(int timeout) { inner.setReadTimeout(timeout); }
        @Override public int getReadTimeout() { return inner.getReadTimeout(); }
        @Override public void setInstanceFollowRedirects(boolean follow) { inner.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return inner.getInstanceFollowRedirects(); }
        @Override public void setDoOutput(boolean output) { inner.setDoOutput(output); }
        @Override public boolean getDoOutput() { return inner.getDoOutput(); }
        @Override public void setDoInput(boolean input) { inner.setDoInput(input); }
        @Override public void setUseCaches(boolean caches) { inner.setUseCaches(caches); }
        @Override public void setFixedLengthStreamingMode(int length) { inner.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { inner.setFixedLengthStreamingMode(length); }
        @Override public void setChunkedStreamingMode(int chunk) { inner.setChunkedStreamingMode(chunk); }
        @Override public OutputStream getOutputStream() throws IOException { return inner.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return inner.getInputStream(); }
        @Override public InputStream getErrorStream() { return inner.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return inner.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return inner.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return inner.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return inner.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return inner.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return inner.getHeaderFields(); }
        @Override public long getContentLengthLong() { return inner.getContentLengthLong(); }
        @Override public String getContentType() { return inner.getContentType(); }
    }
}
