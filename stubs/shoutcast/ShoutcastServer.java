/*
 * Emulates a local SHOUTcast server: an accept thread gives each connection its own daemon thread,
 * which reads the request and headers, then sends browsers the comma-separated statistics page,
 * other clients of /, /; or /7.html an endless stream, and anything else a 404; listener counts
 * are shared state guarded by the instance lock.
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * A stand-in for a SHOUTcast server, for runs and tests: it listens on 127.0.0.1 only, serves its
 * statistics page /7.html from its own state, and sends silence to every client of the stream
 * (GET / or /;) until the client closes. Like a real server, it sends the stream instead of the
 * page to a client whose User-Agent is not a browser's ("Mozilla").
 * Run alone: java shoutcast.ShoutcastServer [port [title]]
 */
public class ShoutcastServer {

    private ServerSocket serverSocket;
    private final Set<Socket> listeners = new HashSet<Socket>();
    private final Set<InetAddress> uniqueAddresses = new HashSet<InetAddress>();
    private int peakListeners;
    private volatile String title = "Bell test stream";
    private volatile int bitrate = 128;
    private volatile int status = 1;
    private volatile int maxListeners = 32;

    public static void main(String[] args) throws Exception {
        final ShoutcastServer server = new ShoutcastServer();
        if (args.length > 1) {
            server.setTitle(args[1]);
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("SHOUTcast stand-in on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    /**
     * Starts listening; port 0 takes any free port (see getPort).
     */
    public void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        startThread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        if (serverSocket.isClosed()) {
                            socket.close();
                            return;
                        }
                        startThread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                }
                catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (this) {
            for (Socket socket : listeners) {
                socket.close();
            }
        }
    }

    public void setTitle(String title) { this.title = title; }
    public void setBitrate(int bitrate) { this.bitrate = bitrate; }
    public void setStatus(int status) { this.status = status; }
    public void setMaxListeners(int maxListeners) { this.maxListeners = maxListeners; }

    private static void startThread(Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        try {
            final BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            final String[] request = String.valueOf(in.readLine()).split(" ");
            boolean browser = false;
            for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                browser |= line.regionMatches(true, 0, "User-Agent:", 0, 11) && line.contains("Mozilla");
            }
            final String path = (request.length > 1 ? request[1] : "");
            final OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html") && browser) {
                final byte[] body = statisticsPage().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                           + "Content-Length: " + body.length + "\r\n\r\n")
                          .getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            }
            else if (path.equals("/") || path.equals("/;") || path.equals("/7.html")) {
                stream(socket, out);
            }
            else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            socket.close();
        }
        catch (IOException e) {
            // the client went away
        }
    }

    private synchronized String statisticsPage() {
        return "<html><body>" + listeners.size() + "," + status + "," + peakListeners + ","
            + maxListeners + "," + uniqueAddresses.size() + "," + bitrate + "," + title
            + "</body></html>";
    }

    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            listeners.add(socket);
            uniqueAddresses.add(socket.getInetAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // The status line is HTTP/1.0 200 OK, whereas a SHOUTcast v1 server answers stream
            // clients with ICY 200 OK; an Icy-MetaData request header is ignored here, so no
            // icy-metaint or in-stream metadata is sent.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate
                       + "\r\nicy-name: " + title + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            final byte[] silence = new byte[1024];
            while (true) {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (InterruptedException e) {
            // stop sending
        }
        finally {
            synchronized (this) {
                listeners.remove(socket);
            }
        }
    }
}
