// Stand-in for the positioning server (wss://<key>.colocator.net/socket/<key>), which can't be had: a TLS
// WebSocket (the part of RFC 6455 the client uses) that keeps each ClientMessage, answers each frame, sends ServerMessages.
package stubs;

import com.squareup.wire.Wire;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.pelvevik.androidcolocator.messaging.ClientMessage;
import net.pelvevik.androidcolocator.messaging.ServerMessage;

public final class PositioningServer implements Closeable {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** Each ClientMessage received, in order. */
    public final BlockingQueue<ClientMessage> received = new LinkedBlockingQueue<>();
    /** The path and query of each accepted socket. */
    public final List<String> opened = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    private PositioningServer(ServerSocket server) {
        this.server = server;
    }

    public static PositioningServer start() throws Exception {
        char[] password = System.getProperty("stubs.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        ServerSocket socket = tls.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.3", 443));
        final PositioningServer server = new PositioningServer(socket);
        Thread accepting = new Thread(server::accept, "PositioningServer");
        accepting.setDaemon(true);
        accepting.start();
        return server;
    }

    private void accept() {
        try {
            while (true) {
                final Socket client = server.accept();
                clients.add(client);
                Thread serving = new Thread(() -> serve(client), "PositioningServer client");
                serving.setDaemon(true);
                serving.start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            String path = line(in).split(" ")[1];
            String key = null;
            // Only Sec-WebSocket-Key is read; RFC 6455 has the server refuse a handshake that
            // lacks the Upgrade, Connection or Sec-WebSocket-Version headers.
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase().startsWith("sec-websocket-key:")) {
                    key = header.substring(18).trim();
                }
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            synchronized (out) {
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            opened.add(path);
            while (true) {
                int first = in.readUnsignedByte();
                int second = in.readUnsignedByte();
                // The FIN bit is ignored, so a split message is not put together: each binary
                // frame is parsed alone, unlike RFC 6455.
                int opcode = first & 0x0F;
                long length = second & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                // An unmasked client frame is accepted here; RFC 6455 has the server close the
                // connection on one.
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 0x8) {
                    frame(out, 0x8, payload);
                    return;
                } else if (opcode == 0x9) {
                    frame(out, 0xA, payload);
                } else if (opcode != 0xA) {
                    if (opcode == 0x2) {
                        received.add(new Wire().parseFrom(payload, ClientMessage.class));
                    }
                    // the client takes any frame as the batch's acknowledgement: an unsolicited pong
                    frame(out, 0xA, new byte[0]);
                }
            }
        } catch (Exception e) {
            // the client or close() ended the connection
        }
    }

    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("US-ASCII");
    }

    /** A final, unmasked server frame. */
    private static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift));
            }
        }
        frame.write(payload);
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    /** Sends the message to every open socket. */
    public void send(ServerMessage message) throws IOException {
        for (Socket client : clients) {
            if (!client.isClosed()) {
                frame(client.getOutputStream(), 0x2, message.toByteArray());
            }
        }
    }

    /** Drops every open socket without a closing handshake, as a lost network does. */
    public void drop() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
        clients.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
        drop();
    }
}
