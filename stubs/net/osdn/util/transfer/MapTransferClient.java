/*
 * Small working replacement of the MapTransfer library's client, which no registry serves: only
 * the members that sbs.util.robohon.remote.Robohon calls, and the message format that the robot
 * stand-in (stubs/standin) speaks too.
 *
 * It opens two TCP connections: requests go out on the send port and get one answer each, events
 * come in on the receive port and get one answer each. A message is one line of key=value pairs
 * joined by '&', keys and values URL-encoded in UTF-8; an empty line is an empty map.
 */
package net.osdn.util.transfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapTransferClient {
    private final String host;
    private final int sendPort;
    private final int recvPort;
    private volatile MapTransferCallback callback;

    private Socket sendSocket;
    private BufferedReader sendIn;
    private Writer sendOut;
    private Socket recvSocket;
    private volatile boolean connected;

    /**
     * @param host the host name or address; an IPv6 literal may come in brackets, e.g. "[::1]"
     */
    public MapTransferClient(String host, int sendPort, int recvPort) {
        this.host = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        this.sendPort = sendPort;
        this.recvPort = recvPort;
    }

    public void setCallback(MapTransferCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens both connections within the timeout (milliseconds), closing any earlier ones, then
     * calls {@link MapTransferCallback#onConnect()}.
     */
    public void connect(int timeout) throws IOException {
        synchronized (this) {
            close();
            long deadline = System.currentTimeMillis() + timeout;
            Socket recv = open(recvPort, timeout);
            Socket send;
            try {
                send = open(sendPort, (int) Math.max(1, deadline - System.currentTimeMillis()));
            } catch (IOException e) {
                recv.close();
                throw e;
            }
            sendSocket = send;
            sendIn = reader(send);
            sendOut = new OutputStreamWriter(send.getOutputStream(), "UTF-8");
            recvSocket = recv;
            connected = true;

            Thread reader = new Thread(() -> readEvents(recv), "MapTransferClient-events");
            reader.setDaemon(true);
            reader.start();
        }
        MapTransferCallback cb = callback;
        if (cb != null) {
            cb.onConnect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * @return the local address of the request connection, or null before the first connect
     */
    public synchronized InetAddress getLocalAddress() {
        return sendSocket == null ? null : sendSocket.getLocalAddress();
    }

    /**
     * Sends one request and waits for its answer.
     */
    public synchronized Map<String, String> send(Map<String, String> data) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        sendOut.write(encode(data) + "\n");
        sendOut.flush();
        String line = sendIn.readLine();
        if (line == null) {
            throw new IOException("connection closed by " + host);
        }
        return decode(line);
    }

    /** One message line from a map, without the line end. */
    public static String encode(Map<String, String> data) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> pair : data.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /** The map of one message line; key order is kept. */
    public static Map<String, String> decode(String line) throws IOException {
        Map<String, String> data = new LinkedHashMap<>();
        if (line.isEmpty()) {
            return data;
        }
        for (String pair : line.split("&")) {
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            data.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return data;
    }

    private Socket open(int port, int timeout) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    }

    private void readEvents(Socket socket) {
        try {
            BufferedReader in = reader(socket);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            String line;
            while ((line = in.readLine()) != null) {
                MapTransferCallback cb = callback;
                Map<String, String> answer = cb == null ? null : cb.onReceive(decode(line));
                out.write(encode(answer == null ? Collections.<String, String>emptyMap() : answer) + "\n");
                out.flush();
            }
        } catch (IOException e) {
            // the event connection has ended
        }
        synchronized (this) {
            if (socket != recvSocket) {
                return; // a later connect() has replaced it
            }
            close();
        }
        MapTransferCallback cb = callback;
        if (cb != null) {
            cb.onDisconnect();
        }
    }

    private void close() {
        connected = false;
        for (Socket socket : new Socket[] {sendSocket, recvSocket}) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
        recvSocket = null;
    }
}
