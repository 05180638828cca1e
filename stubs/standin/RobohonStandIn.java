/*
 * Plain stand-in for the robot's remote app (sbs.util.robohon.remote.RemoteRobohonActivity), which
 * runs on the robot, a device these machines lack. It listens on all local addresses:
 * - RemoteIntentTarget.PORT: starts "the app" when asked for it (200), refuses any other (404);
 * - Robohon.SEND_PORT: answers each request from its settings and the state it keeps;
 * - Robohon.RECV_PORT: pushes each event to every connected client;
 * - Robohon.VIDEO_STREAM_PORT: GET /camera answers a blank JPEG frame.
 *
 * Run: java -cp target/classes standin.RobohonStandIn [key=value ...]
 * Settings: name, userName, userNameForSpeech, userBirthday (y/M/d), versionName, systemLanguage
 * (a language tag), batteryLevel, pose. Each line typed on standard input is an event in the
 * message format, e.g. method=onShake, and is pushed to every connected client.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.osdn.util.transfer.MapTransferClient;
import sbs.util.net.RemoteIntentTarget;
import sbs.util.robohon.remote.Robohon;
import sbs.util.robohon.remote.Servo;

public class RobohonStandIn implements Closeable {
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final PrintStream out;

    private final int[] servoPositions = new int[Servo.SERVO_FOOT_LEFT + 1];
    private boolean autoFaceTracking;
    private boolean muted;
    private String ttsLanguage;
    private String asrLanguage;

    private final HttpServer intentServer;
    private final HttpServer cameraServer;
    private final ServerSocket requestServer;
    private final ServerSocket eventServer;
    private final List<Link> requestLinks = new CopyOnWriteArrayList<>();
    private final List<Link> eventLinks = new CopyOnWriteArrayList<>();

    /**
     * Starts listening on all four ports.
     * @param settings settings that replace the plain defaults
     * @param out where it prints what it is asked to say
     */
    public RobohonStandIn(Map<String, String> settings, PrintStream out) throws IOException {
        this.settings.put("name", "Robohon");
        this.settings.put("userName", "User");
        this.settings.put("userNameForSpeech", "User");
        this.settings.put("userBirthday", "2000/1/1");
        this.settings.put("versionName", "1.0.0");
        this.settings.put("systemLanguage", "ja-JP");
        this.settings.put("batteryLevel", "100");
        this.settings.put("pose", "stand");
        this.settings.putAll(settings);
        this.out = out;
        ttsLanguage = Locale.forLanguageTag(this.settings.get("systemLanguage")).getLanguage();
        asrLanguage = ttsLanguage;

        intentServer = HttpServer.create(new InetSocketAddress(RemoteIntentTarget.PORT), 0);
        intentServer.createContext("/startActivity", this::startActivity);
        intentServer.start();
        cameraServer = HttpServer.create(new InetSocketAddress(Robohon.VIDEO_STREAM_PORT), 0);
        cameraServer.createContext("/camera", this::camera);
        cameraServer.start();
        requestServer = new ServerSocket(Robohon.SEND_PORT);
        eventServer = new ServerSocket(Robohon.RECV_PORT);
        daemon(this::accept);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            settings.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        try (RobohonStandIn robot = new RobohonStandIn(settings, System.out)) {
            System.out.println("Robohon stand-in is running; type events such as method=onShake");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                robot.push(line);
            }
        }
    }

    /**
     * Pushes one event line to every connected client and waits for each answer.
     */
    public void push(String event) {
        for (Link link : eventLinks) {
            try {
                link.exchange(event);
            } catch (IOException e) {
                eventLinks.remove(link);
            }
        }
    }

    /**
     * The robot goes away: every port and connection is closed.
     */
    @Override
    public void close() throws IOException {
        intentServer.stop(0);
        cameraServer.stop(0);
        requestServer.close();
        eventServer.close();
        for (Link link : requestLinks) {
            link.socket.close();
        }
        for (Link link : eventLinks) {
            link.socket.close();
        }
    }

    private synchronized Map<String, String> answer(Map<String, String> request) {
        Map<String, String> res = new LinkedHashMap<>();
        String method = String.valueOf(request.get("method"));
        String language = request.get("language");
        switch (method) {
        case "getState":
            res.put("result", muted ? "ActiveNoListen" : "Active");
            break;
        case "isMuted":
            res.put("result", Boolean.toString(muted));
            break;
        case "enableListening":
            muted = false;
            if (language != null) {
                setAsrLanguage(language);
            }
            break;
        case "disableListening":
            muted = true;
            break;
        case "setTtsLanguage":
            ttsLanguage = language;
            out.println("TTS language: " + language);
            break;
        case "setAsrLanguage":
            setAsrLanguage(language);
            break;
        case "speak":
            out.println("speak [" + (language != null ? language : ttsLanguage) + "] " + request.get("text")
                    + " (emotion=" + request.get("emotion") + ", behavior=" + request.get("behavior")
                    + ", force=" + request.get("force") + ")");
            daemon(() -> push("method=onSpeakComplete"));
            break;
        case "getServoPosition":
            int id = Integer.parseInt(request.get("servoId"));
            if (id >= Servo.SERVO_LEG_TOP_RIGHT && id <= Servo.SERVO_FOOT_LEFT) {
                res.put("result", Integer.toString(servoPositions[id]));
            }
            break;
        case "setServoPosition":
            id = Integer.parseInt(request.get("servoId"));
            boolean known = id >= Servo.SERVO_LEG_TOP_RIGHT && id <= Servo.SERVO_FOOT_LEFT;
            if (known) {
                servoPositions[id] = Integer.parseInt(request.get("pos"));
            }
            res.put("result", known ? "0" : "-1");
            break;
        case "setAutoFaceTracking":
            autoFaceTracking = "true".equals(request.get("enabled"));
            break;
        case "isAutoFaceTracking":
            res.put("result", Boolean.toString(autoFaceTracking));
            break;
        default:
            // getName answers the setting "name", getUserBirthday "userBirthday", and so on.
            if (method.startsWith("get") && method.length() > 3) {
                String key = Character.toLowerCase(method.charAt(3)) + method.substring(4);
                if (settings.containsKey(key)) {
                    res.put("result", settings.get(key));
                }
            }
        }
        return res;
    }

    private void setAsrLanguage(String language) {
        asrLanguage = language;
        out.println("ASR language: " + asrLanguage);
    }

    private void startActivity(HttpExchange exchange) throws IOException {
        Map<String, String> intent = MapTransferClient.decode(String.valueOf(exchange.getRequestURI().getRawQuery()));
        boolean app = "sbs.util.robohon.remote".equals(intent.get("package"))
                && "sbs.util.robohon.remote.RemoteRobohonActivity".equals(intent.get("class"));
        if (app) {
            out.println("started " + intent.get("class"));
        }
        exchange.sendResponseHeaders(app ? 200 : 404, -1);
        exchange.close();
    }

    private void camera(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, jpeg.size());
        try (OutputStream body = exchange.getResponseBody()) {
            jpeg.writeTo(body);
        }
    }

    private void accept() {
        try {
            while (true) {
                // A client opens its event connection first, so by the time its first request is
                // answered, the events pushed reach it.
                eventLinks.add(new Link(eventServer.accept()));
                Link link = new Link(requestServer.accept());
                requestLinks.add(link);
                daemon(() -> serve(link));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Link link) {
        try (Socket socket = link.socket) {
            String line;
            while ((line = link.in.readLine()) != null) {
                link.write(MapTransferClient.encode(answer(MapTransferClient.decode(line))));
            }
        } catch (IOException | RuntimeException e) {
            // the client has gone, or sent a request without the keys it needs: it is closed
        }
        requestLinks.remove(link);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** One accepted connection: message lines in and out. */
    private static class Link {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
        }

        void write(String line) throws IOException {
            out.write(line + "\n");
            out.flush();
        }

        /** Writes one line and reads its answer. */
        synchronized String exchange(String line) throws IOException {
            write(line);
            String answer = in.readLine();
            if (answer == null) {
                throw new IOException("closed");
            }
            return answer;
        }
    }
}
