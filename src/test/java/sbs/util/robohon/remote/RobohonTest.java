/*
 * Runs Robohon end to end against one RobohonStandIn that the whole class shares on the fixed
 * local ports, and checks what it printed in a single shared buffer. Rules that need answers the
 * robot never gives run against a ScriptedClient, which is put into a Robohon's client field,
 * keeps the last request and returns a copy of a preset answer. Recorder gathers callbacks in a
 * thread-safe list, so a test can compare their order directly or poll for events that arrive
 * asynchronously. Because tests share the robot, its muted and language state, and the buffer,
 * checks on printed text use contains, and every test that changes shared state sets it back.
 */
package sbs.util.robohon.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.osdn.util.transfer.MapTransferClient;
import sbs.util.net.RemoteIntentTarget;
import standin.RobohonStandIn;

/**
 * Each job runs through Robohon against the robot stand-in on this machine; the rules that need
 * answers the stand-in never gives run against a {@link ScriptedClient}.
 */
class RobohonTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Kept so that startStandIn can start a second robot with the same settings after the
     * reconnect test closes the first.
     */
    private static final Map<String, String> SETTINGS = new HashMap<>();
    /**
     * Never reset, so output from every earlier test is still here; checks must look for a line
     * rather than compare the whole text.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Not final, because the reconnect test closes this robot and puts a new one in its place;
     * stopRobot closes whichever one is current.
     */
    private static RobohonStandIn robot;

    @BeforeAll
    static void startRobot() throws IOException {
        SETTINGS.put("name", "Robo");
        SETTINGS.put("userName", "Taro");
        SETTINGS.put("userNameForSpeech", "たろう");
        // Given in y/M/d form; readsRobotAndOwnerInfo expects it to read back as 2001-02-03.
        SETTINGS.put("userBirthday", "2001/2/3");
        // The "-beta" suffix lets readsRobotAndOwnerInfo check that getVersion keeps only the
        // three leading numbers, giving 2, 3 and 4.
        SETTINGS.put("versionName", "2.3.4-beta");
        // The robot takes "en" from this tag as its TTS language, so a speak without a locale
        // prints "[en]", and getSystemLanguage gives Locale.ENGLISH.
        SETTINGS.put("systemLanguage", "en-US");
        SETTINGS.put("batteryLevel", "77");
        SETTINGS.put("pose", "hand_sit");
        robot = startStandIn();
    }

    @AfterAll
    static void stopRobot() throws IOException {
        robot.close();
    }

    private static RobohonStandIn startStandIn() throws IOException {
        // Autoflush makes each println reach the buffer at once, and UTF-8 matches the decoding in
        // printed() so that Japanese text compares equal.
        return new RobohonStandIn(SETTINGS, new PrintStream(printed, true, "UTF-8"));
    }

    private static String printed() throws IOException {
        return printed.toString("UTF-8");
    }

    /** Connects, and makes one request so that the stand-in has taken both connections. */
    private static Robohon connect(Recorder recorder) throws IOException {
        Robohon robohon = new Robohon(LOOPBACK, recorder);
        // The robot accepts an event connection before each request connection, so once this
        // request has an answer, pushed events reach this Robohon.
        robohon.getName();
        return robohon;
    }

    @Test
    void connectsOverIpv4AndIpv6() throws IOException {
        Recorder recorder = new Recorder();
        Robohon robohon = new Robohon(LOOPBACK, recorder);
        // The list is checked right away with no await, which shows that onConnect has arrived
        // before the constructor returns.
        assertEquals(Arrays.asList("onConnect"), recorder.events);
        assertTrue(robohon.isConnected());
        assertEquals(LOOPBACK, robohon.getRemoteAddress());
        assertTrue(robohon.getLocalAddress().isLoopbackAddress());

        // The robot listens on all local addresses, so the IPv6 loopback reaches the same
        // settings.
        Robohon ipv6 = new Robohon(InetAddress.getByName("::1"));
        assertTrue(ipv6.isConnected());
        assertEquals("Robo", ipv6.getName());
    }

    @Test
    void readsRobotAndOwnerInfo() throws Exception {
        Robohon robohon = new Robohon(LOOPBACK);
        assertEquals("2.3.4-beta", robohon.getVersionName());
        assertArrayEquals(new int[] {2, 3, 4}, robohon.getVersion());
        assertEquals("Robo", robohon.getName());
        assertEquals("Taro", robohon.getUserName());
        assertEquals("たろう", robohon.getUserNameForSpeech());
        // Compared as a Date at local midnight, which is what SimpleDateFormat gives for a date
        // with no time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2001-02-03"), robohon.getUserBirthday());
    }

    @Test
    void readsStatus() throws IOException {
        Robohon robohon = new Robohon(LOOPBACK);
        assertEquals(Pose.HandSit, robohon.getPose());
        // Active only while the robot is not muted; listensAndReceivesRecognitionEvents ends by
        // enabling listening again, so the order in which tests run does not matter.
        assertEquals(State.Active, robohon.getState());
        assertFalse(robohon.isMuted());
        assertEquals(77, robohon.getBatteryLevel());
    }

    @Test
    void speaksWithEveryOverload() throws IOException {
        Recorder recorder = new Recorder();
        Robohon robohon = new Robohon(LOOPBACK, recorder);
        robohon.speak("a");
        robohon.speak(Locale.JAPANESE, "b");
        robohon.speak("c", true);
        robohon.speak(Locale.JAPANESE, "d", true);
        // A Behavior on its own sends empty text, so the expected line holds two spaces after the
        // language tag.
        robohon.speak(Behavior.Assign);
        robohon.speak(Behavior.Assign, true);
        robohon.speak("e", Emotion.Anger_3, Behavior.Assign);
        robohon.speak(Locale.CHINESE, "f", Emotion.Sadness_2, Behavior.Assign);
        robohon.speak("g", true, Emotion.Happiness_4, Behavior.Assign);
        robohon.speak(Locale.CHINESE, "h", true, Emotion.Anger_1, Behavior.Assign);
        // The String overload passes any behavior name through unchanged, such as "wave" here.
        robohon.speak("i", false, Emotion.Sadness_1, "wave");
        robohon.speak(Locale.JAPANESE, "j", true, Emotion.Happiness_2, "bow");
        robohon.waitForSpeechToFinish();
        robohon.stopSpeech();

        // When no locale is given, the robot prints its own TTS language, "en"; when emotion and
        // behavior are left out, happiness-1 and assign are sent, and force defaults to false.
        String[] expected = {
            "[en] a (emotion=happiness-1, behavior=assign, force=false)",
            "[ja] b (emotion=happiness-1, behavior=assign, force=false)",
            "[en] c (emotion=happiness-1, behavior=assign, force=true)",
            "[ja] d (emotion=happiness-1, behavior=assign, force=true)",
            "[en]  (emotion=happiness-1, behavior=assign, force=false)",
            "[en]  (emotion=happiness-1, behavior=assign, force=true)",
            "[en] e (emotion=anger-3, behavior=assign, force=false)",
            "[zh] f (emotion=sadness-2, behavior=assign, force=false)",
            "[en] g (emotion=happiness-4, behavior=assign, force=true)",
            "[zh] h (emotion=anger-1, behavior=assign, force=true)",
            "[en] i (emotion=sadness-1, behavior=wave, force=false)",
            "[ja] j (emotion=happiness-2, behavior=bow, force=true)",
        };
        for (String line : expected) {
            // println ends each line with the platform line separator, and matching it keeps one
            // line from matching the start of a longer one.
            assertTrue(printed().contains("speak " + line + System.lineSeparator()), line);
        }
        // The robot pushes onSpeakComplete from its own thread after each speak, so the test waits
        // for all twelve instead of checking once.
        recorder.await("onSpeakComplete", expected.length);
    }

    @Test
    void listensAndReceivesRecognitionEvents() throws IOException {
        Recorder recorder = new Recorder();
        Robohon robohon = new Robohon(LOOPBACK, recorder);
        // Muting is kept by the robot and answers isMuted and getState, so this test unmutes again
        // before it ends.
        robohon.disableListening();
        assertTrue(robohon.isMuted());
        assertEquals(State.ActiveNoListen, robohon.getState());
        robohon.enableListening();
        assertFalse(robohon.isMuted());
        robohon.disableListening();
        robohon.enableListening(Locale.JAPANESE);
        assertEquals(State.Active, robohon.getState());
        // The Locale overload sends its language, which the robot prints as "ja".
        assertTrue(printed().contains("ASR language: ja"));

        // push waits for Robohon's answer, so each callback has already been recorded when the
        // assertion below runs; the expected entry shows the basic text followed by the kana in
        // parentheses.
        robot.push("method=onRecognize&lvcsr_basic=%E3%81%AF%E3%81%84&lvcsr_kana=hai");
        // With no result keys, the recognition prints as empty text with empty parentheses.
        robot.push("method=onRecognize");
        robot.push("method=onReject");
        robot.push("method=onCancel&reason=Muted");
        assertEquals(Arrays.asList("onConnect", "onRecognize はい(hai)", "onRecognize ()", "onReject",
                "onCancel Muted"), recorder.events);
    }

    @Test
    void setsLanguages() throws IOException {
        Recorder recorder = new Recorder();
        Robohon robohon = new Robohon(LOOPBACK, recorder);
        assertEquals(Locale.ENGLISH, robohon.getSystemLanguage());
        robohon.setAsrLanguage(Locale.CHINESE);
        assertTrue(printed().contains("ASR language: zh"));
        robohon.setTtsLanguage(Locale.CHINESE);
        robohon.speak("tts");
        // Set back to English, because speaksWithEveryOverload expects "[en]" for calls without a
        // locale and could run after this test.
        robohon.setTtsLanguage(Locale.ENGLISH);
        // The trailing space makes the match end at exactly "tts", so longer text cannot match.
        assertTrue(printed().contains("speak [zh] tts "));
        recorder.await("onSpeakComplete", 1);
    }

    @Test
    void movesServos() throws IOException {
        Robohon robohon = new Robohon(LOOPBACK);
        assertEquals(ServoState.OK, robohon.setServoPosition(Servo.SERVO_NECK, 30, 500));
        assertEquals(30, robohon.getServoPosition(Servo.SERVO_NECK));
        // The robot accepts only ids from SERVO_LEG_TOP_RIGHT to SERVO_FOOT_LEFT and answers -1
        // for any other; that answer becomes Failed.
        assertEquals(ServoState.Failed, robohon.setServoPosition(14, 30, 500));
        // The robot leaves result out for an unknown servo, and Robohon then gives
        // Integer.MIN_VALUE.
        assertEquals(Integer.MIN_VALUE, robohon.getServoPosition(14));
    }

    @Test
    void tracksAndDetectsFaces() throws IOException {
        Recorder recorder = new Recorder();
        Robohon robohon = new Robohon(LOOPBACK);
        robohon.setFaceDetectionListener(recorder);
        robohon.setAutoFaceTracking(true);
        assertTrue(robohon.isAutoFaceTracking());
        robohon.setAutoFaceTracking(false);
        assertFalse(robohon.isAutoFaceTracking());

        // Faces are separated by ';', and each one has eight fields: left, top, right, bottom,
        // distanceH, distanceV, degreesH, degreesV.
        robot.push("method=onFaceDetection&faces=0.1,0.2,0.4,0.5,30,2,5,-3;0.1,0.2,0.3,0.4,10,2,0,0");
        assertEquals(2, recorder.faces.size());
        FaceRectF face = recorder.faces.get(0);
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.4f, 0.5f}, new float[] {face.left, face.top, face.right, face.bottom});
        assertArrayEquals(new double[] {30, 2, 5, -3}, new double[] {face.distanceH, face.distanceV, face.degreesH, face.degreesV});
        // The mean distances are (30+2)/2 = 16 for the first face and (10+2)/2 = 6 for the second,
        // so the second face is the nearby one.
        assertSame(recorder.faces.get(1), FaceRectF.getNearbyFace(recorder.faces));
    }

    @Test
    void opensVideoStream() throws IOException {
        try (InputStream in = new Robohon(LOOPBACK).openVideoStream()) {
            BufferedImage frame = ImageIO.read(in);
            // The robot sends a blank 320 by 240 JPEG, so the width shows that a real frame was
            // decoded.
            assertEquals(320, frame.getWidth());
        }
    }

    @Test
    void receivesButtonAndEnvironmentEventsAndReconnects() throws Exception {
        Recorder recorder = new Recorder();
        Robohon robohon = connect(recorder);
        robohon.setEnvironmentEventCallback(recorder);
        List<String> environment = Arrays.asList("onPutDownStandup", "onChargeStart", "onChargeStop",
                "onLowBatt", "onStopAlarm", "onEarphoneConnect", "onLocation", "onPutDownBack", "onShake",
                "onUpsideDown", "onServoMoved");
        robot.push("method=onHomeDown");
        for (String event : environment) {
            robot.push("method=" + event);
        }
        List<String> expected = new ArrayList<>(Arrays.asList("onConnect", "onHomeDown"));
        expected.addAll(environment);
        assertEquals(expected, recorder.events);

        // Closing the robot closes every event connection, and Robohon's event reader then reports
        // onDisconnect on its own thread, which is why the test awaits it.
        robot.close();
        recorder.await("onDisconnect", 1);
        assertFalse(robohon.isConnected());
        // Nothing listens on any port now, so connecting fails.
        assertThrows(IOException.class, () -> new Robohon(LOOPBACK));
        // Only the activity-start port answers, always with 200, so starting the app succeeds but
        // no data port ever accepts, and the connect with timeout 300 still fails.
        HttpServer appOnly = HttpServer.create(new InetSocketAddress(RemoteIntentTarget.PORT), 0);
        appOnly.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        appOnly.start();
        assertThrows(IOException.class, () -> new Robohon(LOOPBACK, 300), "app starts, nothing accepts");
        appOnly.stop(0);

        // The new robot binds the same ports, and the next request on the old Robohon connects
        // again.
        robot = startStandIn();
        assertEquals("Robo", robohon.getName());
        assertTrue(robohon.isConnected());
        // Reconnecting brings a second onConnect to the same recorder.
        recorder.await("onConnect", 2);
    }

    // The rules below

    @Test
    void parsesVersionName() throws IOException {
        ScriptedClient client = scripted();
        client.answer.put("result", "7");
        // Missing parts become 0, so "7" gives 7, 0, 0 and "1.2" gives 1, 2, 0; a name with no
        // leading number, such as "beta", gives all zeros.
        assertArrayEquals(new int[] {7, 0, 0}, client.robohon.getVersion());
        client.answer.put("result", "1.2");
        assertArrayEquals(new int[] {1, 2, 0}, client.robohon.getVersion());
        client.answer.put("result", "beta");
        assertArrayEquals(new int[] {0, 0, 0}, client.robohon.getVersion());
    }

    @Test
    void unknownOrMissingStateIsUnknown() throws IOException {
        ScriptedClient client = scripted();
        client.answer.put("result", "Sleeping");
        assertEquals(State.Unknown, client.robohon.getState());
        // With no result key at all, the state is still Unknown rather than an error.
        client.answer.clear();
        assertEquals(State.Unknown, client.robohon.getState());
    }

    @Test
    void mapsSystemLanguageTagsAndFallsBackToJapanese() throws IOException {
        ScriptedClient client = scripted();
        client.answer.put("result", "ZH-Hant-TW");
        // The language part is matched case-insensitively, so "ZH" maps to Locale.CHINESE.
        assertEquals(Locale.CHINESE, client.robohon.getSystemLanguage());
        client.answer.put("result", "ja-JP");
        // The answer has changed to ja-JP, but the first result is kept, so a fresh client is
        // needed for each case below.
        assertEquals(Locale.CHINESE, client.robohon.getSystemLanguage(), "cached");
        client = scripted();
        client.answer.put("result", "fr-FR");
        // A language with no mapping, and also a missing result, both fall back to
        // Locale.JAPANESE.
        assertEquals(Locale.JAPANESE, client.robohon.getSystemLanguage());
        client = scripted();
        assertEquals(Locale.JAPANESE, client.robohon.getSystemLanguage());
    }

    @Test
    void speakFillsBlankTextEmotionAndBehavior() throws IOException {
        ScriptedClient client = scripted();
        // Text that is only blank becomes "", a null emotion becomes happiness-1, and a null
        // behavior becomes assign.
        client.robohon.speak("  ", null, null);
        assertEquals(speakRequest("", "happiness-1", "assign"), client.sent);
        // CR and LF are removed and spaces kept, so "\r\n a\r\nb \n" becomes " ab "; a blank
        // behavior string falls back to assign.
        client.robohon.speak("\r\n a\r\nb \n", false, null, "  ");
        assertEquals(speakRequest(" ab ", "happiness-1", "assign"), client.sent);
        // The cast chooses the String-behavior overload; a null there also gives assign.
        client.robohon.speak("x", false, Emotion.Anger_2, (String) null);
        assertEquals(speakRequest("x", "anger-2", "assign"), client.sent);
    }

    private static Map<String, String> speakRequest(String text, String emotion, String behavior) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "speak");
        map.put("text", text);
        map.put("force", "false");
        map.put("emotion", emotion);
        map.put("behavior", behavior);
        return map;
    }

    @Test
    void faceListSkipsShortEntriesAndDropsMalformedEvents() throws IOException {
        Recorder recorder = new Recorder();
        connect(null).setFaceDetectionListener(recorder);
        // The first entry has only two fields and is skipped; the second has nine, and its extra
        // field is ignored, so one face remains.
        robot.push("method=onFaceDetection&faces=0.1,0.2;0.1,0.2,0.4,0.5,30,2,5,-3,9");
        assertEquals(1, recorder.faces.size());
        // An empty faces value gives an empty list, not a dropped event.
        robot.push("method=onFaceDetection&faces=");
        assertEquals(Collections.emptyList(), recorder.faces);
        // A field that is not a number drops the whole event, and so does a missing faces key: the
        // listener is not called, so faces still holds the empty list from the push above.
        robot.push("method=onFaceDetection&faces=0.1,0.2,0.4,x,30,2,5,-3");
        robot.push("method=onFaceDetection");
        assertEquals(Collections.emptyList(), recorder.faces);
    }

    @Test
    void cancelWithUnknownReasonIsDropped() throws IOException {
        Recorder recorder = new Recorder();
        connect(recorder);
        // Timeout is not a CancelReason, and a missing reason also drops the event; only Other
        // reaches the callback.
        robot.push("method=onCancel&reason=Timeout");
        robot.push("method=onCancel");
        robot.push("method=onCancel&reason=Other");
        assertEquals(Arrays.asList("onConnect", "onCancel Other"), recorder.events);
    }

    @Test
    void lookupsWithoutMatchGiveNull() {
        // The emotion name is matched without regard to case, and the level is given as a string.
        assertEquals(Emotion.Happiness_2, Emotion.valueOf("HAPPINESS", "2"));
        assertNull(Emotion.valueOf("joy", "1"));
        assertNull(Emotion.valueOf((String) null, null));
        // Unlike Emotion, Pose names must match in case.
        assertEquals(Pose.HandSit, Pose.lookup("hand_sit"));
        assertNull(Pose.lookup("Hand_Sit"));
        assertNull(Pose.lookup(null));
        // -9999 maps to Cradle; a code with no constant, such as -7, gives null.
        assertEquals(ServoState.Cradle, ServoState.valueOf(-9999));
        assertNull(ServoState.valueOf(-7));
    }

    @Test
    void nearbyFaceIsTheLeastMeanDistanceAndTheEarlierOnATie() {
        // The mean distances are 3 for far, 2 for near and 2 for tie, so near wins the tie by
        // coming earlier in the list.
        FaceRectF far = face(2, 4);
        FaceRectF near = face(4, 0);
        FaceRectF tie = face(0, 4);
        assertSame(near, FaceRectF.getNearbyFace(Arrays.asList(far, near, tie)));
        assertNull(FaceRectF.getNearbyFace(Collections.<FaceRectF>emptyList()));
    }

    private static FaceRectF face(double distanceH, double distanceV) {
        FaceRectF face = new FaceRectF();
        face.distanceH = distanceH;
        face.distanceV = distanceV;
        return face;
    }

    /** A Robohon whose requests go to this scripted client instead of the robot. */
    private static ScriptedClient scripted() throws IOException {
        ScriptedClient client = new ScriptedClient();
        // A real connection to the shared robot is opened first, so the robot must be running; the
        // client is swapped only afterwards.
        client.robohon = new Robohon(LOOPBACK);
        client.robohon.client = client;
        return client;
    }

    private static class ScriptedClient extends MapTransferClient {
        final Map<String, String> answer = new HashMap<>();
        Map<String, String> sent;
        Robohon robohon;

        ScriptedClient() {
            // Ports of 0 are never opened, because connecting and sending go only through the
            // overrides below.
            super("scripted", 0, 0);
        }

        @Override
        public boolean isConnected() {
            // Reports a live connection even though no socket exists.
            return true;
        }

        @Override
        public Map<String, String> send(Map<String, String> data) {
            // Keeps only the last request, so each check has to follow the call it checks.
            sent = data;
            // A copy is returned, so anything done with the answer cannot change the preset answer
            // map.
            return new HashMap<>(answer);
        }
    }

    /** Records every callback, in order, as its name and argument. */
    private static class Recorder extends EnvironmentEventCallbackAdapter
            implements RobohonCallback, FaceDetectionListener {
        /**
         * Callbacks arrive on event and reader threads while the test thread reads, so the list
         * must be safe to share between threads.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Written by the event thread and read by the test thread, hence volatile.
         */
        volatile List<FaceRectF> faces;

        void await(String event, int count) {
            // Polls for up to five seconds, then requires the exact count, so extra events also
            // make the test fail.
            long deadline = System.currentTimeMillis() + 5000;
            while (Collections.frequency(events, event) < count && System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            assertEquals(count, Collections.frequency(events, event), event);
        }

        public void onConnect(Robohon robohon) { events.add("onConnect"); }
        public void onDisconnect() { events.add("onDisconnect"); }
        public void onHomeDown() { events.add("onHomeDown"); }
        public void onSpeakComplete() { events.add("onSpeakComplete"); }
        public void onCancel(CancelReason reason) { events.add("onCancel " + reason); }
        public void onReject() { events.add("onReject"); }
        public void onRecognize(VoiceRecognition result) { events.add("onRecognize " + result); }
        public void onFaceDetection(List<FaceRectF> faceList) { faces = faceList; }
        public void onPutDownStandup() { events.add("onPutDownStandup"); }
        public void onChargeStart() { events.add("onChargeStart"); }
        public void onChargeStop() { events.add("onChargeStop"); }
        public void onLowBatt() { events.add("onLowBatt"); }
        public void onStopAlarm() { events.add("onStopAlarm"); }
        public void onEarphoneConnect() { events.add("onEarphoneConnect"); }
        public void onLocation() { events.add("onLocation"); }
        public void onPutDownBack() { events.add("onPutDownBack"); }
        public void onShake() { events.add("onShake"); }
        public void onUpsideDown() { events.add("onUpsideDown"); }
        public void onServoMoved() { events.add("onServoMoved"); }
    }
}
