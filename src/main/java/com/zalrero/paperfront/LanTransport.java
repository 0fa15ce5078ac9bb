/*
 * Carries one TCP link between two devices on a fixed port, either by hosting and accepting a peer
 * that sends the PIN greeting or by joining a given local address. Every frame is a four-byte
 * big-endian length followed by that many UTF-8 bytes, at most MAX. Once linked, connect starts a
 * writer thread that drains the outbound queue and a reader thread that reports frames. If either
 * thread fails, it calls disconnect. Calling close sets the volatile closed flag, which ends the
 * loops and mutes further events.
 */
package com.zalrero.paperfront;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public final class LanTransport implements Closeable {
    public interface Listener {
        void event(String type, String data);
    }

    public static final int PORT = 42815;
    public static final int MAX = 2_097_152;

    private final Listener listener;
    private volatile boolean closed;
    private volatile ServerSocket server;
    /**
     * The linked socket, or during join the one still connecting; host rejects newcomers while it
     * is set.
     */
    private volatile Socket peer;
    private volatile BlockingQueue<String> outbound = new ArrayBlockingQueue<>(16);

    public LanTransport(Listener listener) {
        this.listener = listener;
    }

    private void thread(Runnable task) {
        Thread thread = new Thread(task, "PaperFront-LAN");
        thread.setDaemon(true);
        thread.start();
    }

    private void event(String type, String data) {
        // Once closed, no event reaches the listener.
        if (!closed) listener.event(type, data);
    }

    public static InetAddress localAddress(String text) throws IOException {
        if (!text.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            throw new IOException("Enter the host's IPv4 address");
        }
        for (String group : text.split("\\.")) {
            if (Integer.parseInt(group) > 255) throw new IOException("Invalid IP address");
        }
        InetAddress address = InetAddress.getByName(text);
        if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
            throw new IOException("Use a local Wi-Fi address");
        }
        return address;
    }

    public void host(String pin) {
        thread(() -> {
            try {
                if (closed) return;
                server = new ServerSocket();
                // Reuse lets a new host bind the port while sockets of an earlier session linger
                // in TIME_WAIT.
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(PORT));
                // close may have run between the first check and assigning server, missing this
                // socket, so the flag is checked again.
                if (closed) {
                    server.close();
                    return;
                }
                event("listening", "");
                while (!closed) {
                    Socket socket = server.accept();
                    try {
                        // This short timeout bounds only the greeting; connect raises it after
                        // success.
                        socket.setSoTimeout(3000);
                        DataInputStream input = new DataInputStream(socket.getInputStream());
                        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                        String hello = read(input, 128);
                        // Any other greeting or an existing peer gets REJECTED, and the loop keeps
                        // accepting.
                        if (hello.equals("PAPERFRONT/18/" + pin) && peer == null) {
                            write(output, "PAPERFRONT/18/OK");
                            connect(socket, input);
                        } else {
                            write(output, "REJECTED");
                            socket.close();
                        }
                    } catch (IOException error) {
                        // A failed or timed-out greeting costs only this socket.
                        socket.close();
                    }
                }
            } catch (IOException error) {
                // Also reached when close shuts the server and accept throws, but event then stays
                // silent.
                event("error", "Cannot host: " + error.getMessage());
            }
        });
    }

    public void join(String address, String pin) {
        thread(() -> {
            Socket socket = null;
            try {
                if (closed) return;
                socket = new Socket();
                // Published before connecting so close can abort a connect or greeting still in
                // progress.
                peer = socket;
                socket.connect(new InetSocketAddress(localAddress(address), PORT), 5000);
                socket.setSoTimeout(5000);
                DataInputStream input = new DataInputStream(socket.getInputStream());
                write(new DataOutputStream(socket.getOutputStream()), "PAPERFRONT/18/" + pin);
                if (!read(input, 128).equals("PAPERFRONT/18/OK")) {
                    throw new IOException("Wrong PIN, room occupied, or APK version mismatch");
                }
                connect(socket, input);
            } catch (IOException error) {
                try {
                    if (peer != null) peer.close();
                } catch (IOException ignored) {
                }
                peer = null;
                event("error", "Cannot join: " + error.getMessage());
            }
        });
    }

    private void connect(Socket socket, DataInputStream input) throws IOException {
        if (closed) {
            socket.close();
            return;
        }
        peer = socket;
        socket.setTcpNoDelay(true);
        // A linked writer sends a frame at least every three seconds, so 15 seconds of silence
        // means the link is gone.
        socket.setSoTimeout(15000);
        // Each link gets its own queue, and the writer keeps the captured one, so an old writer
        // cannot take a later link's messages.
        outbound = new ArrayBlockingQueue<>(16);
        BlockingQueue<String> currentOutbound = outbound;
        event("connected", "");
        thread(() -> {
            try {
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                while (!closed && !socket.isClosed()) {
                    // An empty object is sent as a keep-alive when nothing is queued
                    String next = currentOutbound.poll(3, TimeUnit.SECONDS);
                    write(output, next == null ? "{}" : next);
                }
            } catch (Exception ignored) {
                disconnect(socket);
            }
        });
        thread(() -> {
            try {
                while (!closed && !socket.isClosed()) {
                    String next = read(input, MAX);
                    // Keep-alive frames are consumed here and never reach the listener.
                    if (!next.equals("{}")) event("message", next);
                }
            } catch (IOException ignored) {
                disconnect(socket);
            }
        });
    }

    private synchronized void disconnect(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Reader and writer both end here, so only the first call for the current socket clears
        // peer and reports; a socket from an earlier link stays silent.
        if (peer == socket) {
            peer = null;
            outbound.clear();
            event("disconnected", "Connection lost. Rejoin using the host address and PIN.");
        }
    }

    public void send(String packet) {
        // Length is counted in chars here. write() checks the UTF-8 byte size.
        // Read once, as the reader thread may clear peer at any time.
        Socket current = peer;
        if (packet == null || packet.length() > MAX || current == null) return;
        // A full queue of 16 means the writer is stuck, so the link is dropped instead of blocking
        // the page.
        if (!outbound.offer(packet)) disconnect(current);
    }

    static String read(DataInputStream input, int max) throws IOException {
        int length = input.readInt();
        // Zero and negative lengths, which readInt yields when the top bit is set, are refused
        // before allocating; a keep-alive arrives as length 2 then {}.
        if (length < 1 || length > max) throw new IOException("Invalid frame length");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void write(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX) throw new IOException("Message too large");
        output.writeInt(bytes.length);
        output.write(bytes);
        output.flush();
    }

    @Override
    public void close() {
        closed = true;
        try {
            // Closing server and peer unblocks accept and read, so every loop sees closed and
            // exits.
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        Socket current = peer;
        try {
            if (current != null) current.close();
        } catch (IOException ignored) {
        }
        outbound.clear();
    }
}
