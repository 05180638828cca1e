/*
 * Controls a remote robot over a key-value message link. Each request is a LinkedHashMap whose
 * "method" entry names the remote operation; it is sent through MapTransferClient to port 16080,
 * and the reply's "result" entry is parsed into a Java value, with a default when it is absent.
 * Construction launches the remote activity and connects at once, and the request methods
 * reconnect first whenever the link is down, which repeats the launch. Events from the robot
 * arrive in the inner callback, which routes them by "method" to listeners held in fields that the
 * setters may change at any time. The camera feed is read separately over HTTP on port 16082.
 */
package sbs.util.robohon.remote;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.osdn.util.transfer.MapTransferCallback;
import net.osdn.util.transfer.MapTransferClient;

import sbs.util.net.RemoteIntentTarget;

/**
 * リモート接続を行う Robohon クラス.
 * このクラスのインスタンスからリモートのRobohonを制御することができます.<br/>
 * <br/>
 * コネクションの接続/切断の通知を受け取ったり、
 * リモートのRobohonのイベントを受け取ったりする場合は、
 * {@link RobohonCallback} をセットしてください.
 */
public class Robohon {
    /** リモートのRobohonへリクエストを送るポート番号 (16080) */
    public static final int SEND_PORT = 16080;

    /** リモートのRobohonからイベントを受け取るポート番号 (16081) */
    public static final int RECV_PORT = 16081;

    /** リモートのRobohonのカメラからのストリームを受け取るポート番号 (16082) */
    public static final int VIDEO_STREAM_PORT = 16082;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Default budget in milliseconds for the whole connect sequence, covering both the remote
     * activity launch and the socket retries in connect().
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 8000;
    private static final int FLAG_ACTIVITY_CLEAR_TASK = 0x00008000;

    /**
     * Address given at construction; it is also used for the activity launch and as the camera
     * stream host.
     */
    private InetAddress address;
    /**
     * Millisecond budget reused by every call to connect(), including the lazy reconnects
     * triggered by request methods.
     */
    private int connectTimeout;
    /**
     * Host text handed to MapTransferClient: the plain dotted form for IPv4, or the IPv6 text
     * wrapped in square brackets, e.g. [::1].
     */
    private String host;
    /**
     * Cached answer of getSystemLanguage; once set, later calls return it without asking the
     * robot.
     */
    private Locale systemLocale;
    /**
     * The listener fields are read by MapTransferCallbackImpl at the moment each event arrives, so
     * a setter takes effect from the next event on. Any of them may be null, and events of that
     * kind are then dropped.
     */
    private RobohonCallback callback;
    private EnvironmentEventCallback envEventCallback;
    private FaceDetectionListener faceDetectionListener;

    /** 対話クライアントライブラリ */
    protected MapTransferClient client;

    /**
     * コンストラクタ.
     * コンストラクタ呼び出し時にコネクションの接続を行います.
     * @param host 接続先リモートRobohonのIPアドレス
     * @throws IOException 接続に失敗した場合
     */
    public Robohon(InetAddress host) throws IOException {
        this(host, DEFAULT_CONNECT_TIMEOUT, null);
    }

    /**
     * コンストラクタ.
     * コンストラクタ呼び出し時にコネクションの接続を行います.
     * @param host 接続先リモートRobohonのIPアドレス
     * @param callback API実行通知コールバック
     * @throws IOException 接続に失敗した場合
     */
    public Robohon(InetAddress host, RobohonCallback callback) throws IOException {
        this(host, DEFAULT_CONNECT_TIMEOUT, callback);
    }

    /**
     * コンストラクタ.
     * コンストラクタ呼び出し時にコネクションの接続を行います.
     * @param host 接続先リモートRobohonのIPアドレス
     * @param connectTimeout 接続タイムアウト（ミリ秒）
     * @throws IOException 接続に失敗した場合
     */
    public Robohon(InetAddress host, int connectTimeout) throws IOException {
        this(host, connectTimeout, null);
    }

    /**
     * コンストラクタ.
     * コンストラクタ呼び出し時にコネクションの接続を行います.
     * @param host 接続先リモートRobohonのIPアドレス
     * @param connectTimeout 接続タイムアウト（ミリ秒）
     * @param callback API実行通知コールバック
     * @throws IOException 接続に失敗した場合
     */
    public Robohon(InetAddress host, int connectTimeout, RobohonCallback callback) throws IOException {
        // Fields are stored before the client is built because connect() below reads address and
        // connectTimeout, and the event handler reads callback.
        this.address = host;
        this.connectTimeout = connectTimeout;
        this.callback = callback;

        // MapTransferClient takes a host string, so an IPv6 literal is bracketed to keep its
        // colons apart from a port.
        if (this.address instanceof Inet4Address) {
            this.host = this.address.getHostAddress();
        } else if (this.address instanceof Inet6Address) {
            this.host = "[" + this.address.getHostAddress() + "]";
        }

        // The handler is attached before connect() so that events raised while connecting are
        // already routed. If connect() throws, the constructor throws and no instance is returned.
        client = new MapTransferClient(this.host, SEND_PORT, RECV_PORT);
        client.setCallback(new MapTransferCallbackImpl());
        connect();
    }

    /**
     * 接続先リモートRobohonのIPアドレス取得
     * @return 接続先リモートRobohonのIPアドレス
     */
    public InetAddress getRemoteAddress() {
        return (address);
    }

    /**
     * ローカルのIPアドレス取得
     * @return ローカルのIPアドレス
     */
    public InetAddress getLocalAddress() {
        // Delegates to the client, so the value reflects the socket the client currently holds.
        return (client.getLocalAddress());
    }

    /**
     * イベントコールバックのセット.
     * リモートのRobohonのイベントを受け取るためのコールバックをセットします.<br/>
     * 例えば、PUSH(onHomeDown)、音声認識結果(onRecognize)などを受け取ることができます.
     * @param callback RobohonCallback
     */
    public void setCallback(RobohonCallback callback) {
        // Replaces the listener used for later events; passing null stops those events from being
        // delivered.
        this.callback = callback;
    }

    /**
     * 環境イベントコールバックのセット.
     * リモートのRobohonの環境イベントを受け取るためのコールバックをセットします.<br/>
     * 例えば、充電開始、充電停止などを受け取ることができます.
     * @param callback EnvironmentEventCallback
     */
    public void setEnvironmentEventCallback(EnvironmentEventCallback callback) {
        this.envEventCallback = callback;
    }

    /**
     * 顔検出リスナーのセット.
     * @param listener FaceDetectionListener
     */
    public void setFaceDetectionListener(FaceDetectionListener listener) {
        this.faceDetectionListener = listener;
    }

    /**
     * 顔検出リスナーの取得.
     * 登録されている顔検出リスナーを返します.
     * @return FaceDetectionListener
     */
    public FaceDetectionListener getFaceDetectionListener() {
        return faceDetectionListener;
    }

    /**
     * 対話コネクションの接続.
     * コネクションを接続します.
     * @throws IOException 接続に失敗した場合
     */
    protected void connect() throws IOException {
        // start marks the beginning of one shared budget, so the activity launch and all socket
        // attempts together are measured against connectTimeout.
        long start = System.currentTimeMillis();
        // The remote activity is launched on every connect, so each lazy reconnect from a request
        // method relaunches it.
        startRemoteActivity(connectTimeout);

        // Remaining budget after the launch, raised to at least 1000 ms so the first socket
        // attempt always gets a usable window. With the default 8000 ms and a 3000 ms launch, the
        // attempt gets 5000 ms; with a 7500 ms launch, it still gets 1000 ms.
        int timeout = connectTimeout - (int)(System.currentTimeMillis() - start);
        if (timeout < 1000) {
            timeout = 1000;
        }

        // The loop ends only by break on success or by rethrowing. The 1000 ms floor guarantees at
        // least one attempt, even when connectTimeout is zero or negative.
        while (timeout > 0) {
            try {
                client.connect(timeout);
                break;
            } catch (IOException e) {
                // リモートアプリの起動を待機する
                try {
                    // Short pause before retrying while the remote app starts listening; an
                    // interrupt during the pause is ignored and retrying goes on.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {}

                // Recomputed from the original start without the 1000 ms floor. So once the
                // floored first attempt runs past the budget, its failure is rethrown straight
                // away.
                timeout = connectTimeout - (int)(System.currentTimeMillis() - start);
                // When the budget is spent, the last IOException is thrown to the caller.
                if (timeout <= 0) {
                    throw e;
                }
            }
        }
    }

    /**
     * コネクション接続状態の取得
     * @return コネクションが接続されている場合には true、切断状態の場合には false を返します.
     */
    public boolean isConnected() {
        return (client.isConnected());
    }

    /**
     * Asks the robot, through RemoteIntentTarget at the same address and timeout, to start the
     * remote-control activity named by package and class. An IOException here propagates out of
     * connect() before any socket attempt.
     */
    private void startRemoteActivity(int connectTimeout) throws IOException {
        RemoteIntentTarget target = new RemoteIntentTarget(address, connectTimeout);
        target.startActivity("sbs.util.robohon.remote",
                "sbs.util.robohon.remote.RemoteRobohonActivity", 0, true);
    }

    /**
     * リモートのRobohonのバージョン名を取得します.
     * @return バージョン名
     * @throws IOException 通信エラーが発生した場合
     */
    public String getVersionName() throws IOException {
        // Like every request method here, reconnects first when the link is down; this relaunches
        // the remote activity and may throw IOException.
        if (isConnected() == false) {
            connect();
        }

        // The "method" entry names the remote operation; LinkedHashMap keeps entries in insertion
        // order.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getVersionName");

        // The reply map, which may be null, carries the answer under its "result" key.
        Map<String, String> res = client.send(map);

        // Stays null when the reply is null or has no "result" key. Map keys are unique, so at
        // most one entry matches.
        String result = null;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    try {
                        result = pair.getValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return (result);
    }

    /**
     * リモートのRobohonのバージョンを取得します.
     * @return バージョン int[3]
     * @throws IOException 通信エラーが発生した場合
     */
    public int[] getVersion() throws IOException {
        // Starts as {0,0,0}; only the parts the pattern captures overwrite it.
        int[] version = new int[3];

        // May reconnect and throws IOException when the request fails.
        String verName = getVersionName();

        // Missing parts stay 0, and a name that does not start with a digit gives {0,0,0}. For
        // example, "1.2.3-beta" gives {1,2,3} and "7" gives {7,0,0}. A part too large for an int
        // makes parseInt throw NumberFormatException to the caller. A null name, when the
        // response has no result, gives {0,0,0} too.
        Pattern p = Pattern.compile("(\\d+)(?:.(\\d+))?(?:.(\\d+))?(?:.*)?");
        Matcher m = p.matcher(verName != null ? verName : "");

        // matches() needs the whole name to fit, but the trailing optional group lets any suffix
        // through once a leading number is found.
        if (m.matches()) {
            if (m.groupCount() >= 1 && m.group(1) != null) {
                version[0] = Integer.parseInt(m.group(1));
            }

            if (m.groupCount() >= 2 && m.group(2) != null) {
                version[1] = Integer.parseInt(m.group(2));
            }

            if (m.groupCount() >= 3 && m.group(3) != null) {
                version[2] = Integer.parseInt(m.group(3));
            }
        }

        return (version);
    }

    /**
     * リモートのRobohonの名前を取得します.
     * @return 名前
     * @throws IOException 通信エラーが発生した場合
     */
    public String getName() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getName");

        Map<String, String> res = client.send(map);

        // Same lookup as getVersionName: null when the reply or its "result" entry is missing.
        String result = null;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    try {
                        result = pair.getValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return (result);
    }

    /**
     * リモートのRobohonに登録されているユーザ名を取得します.
     * @return ユーザ名
     * @throws IOException 通信エラーが発生した場合
     */
    public String getUserName() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getUserName");

        Map<String, String> res = client.send(map);

        String result = null;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    try {
                        result = pair.getValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return (result);
    }

    /**
     * リモートのRobohonに登録されているユーザ名（発話用）を取得します.
     * @return ユーザ名
     * @throws IOException 通信エラーが発生した場合
     */
    public String getUserNameForSpeech() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getUserNameForSpeech");

        Map<String, String> res = client.send(map);

        String result = null;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    try {
                        result = pair.getValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return (result);
    }

    /**
     * リモートのRobohonに登録されているユーザ誕生日を取得します.
     * @return ユーザ誕生日
     * @throws IOException 通信エラーが発生した場合
     */
    public Date getUserBirthday() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getUserBirthday");

        Map<String, String> res = client.send(map);

        Date result = null;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    try {
                        // Parses with the pattern y/M/d in the JVM's default locale and time zone,
                        // e.g. "2010/4/5" gives midnight of 5 April 2010 local time. A value that
                        // does not parse, or a null value, is printed and leaves null.
                        result = new SimpleDateFormat("y/M/d").parse(pair.getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return (result);
    }

    /**
     * リモートのRobohonの姿勢を取得します.
     * @return 姿勢
     * @throws IOException 通信エラーが発生した場合
     */
    public Pose getPose() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getPose");

        Map<String, String> res = client.send(map);

        Pose result = null;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    try {
                        // Pose.lookup maps the reply text; anything it throws is printed and
                        // leaves null.
                        result = Pose.lookup(pair.getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return (result);
    }

    /**
     * リモートのRobohonの状態を取得します.
     * @return 状態
     * @throws IOException 通信エラーが発生した場合
     */
    public State getState() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getState");

        Map<String, String> res = client.send(map);

        State result = null;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    try {
                        // valueOf needs an exact constant name. A missing, unknown or null value
                        // leaves null, which becomes State.Unknown below, so this method never
                        // returns null.
                        result = State.valueOf(pair.getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (result == null) {
            result = State.Unknown;
        }

        return (result);
    }

    /**
     * リモートのRobohonのマイクミュート状態を取得します.
     * @return マイクミュートの場合には true、そうでない場合は false を返します.
     * @throws IOException 通信エラーが発生した場合
     */
    public boolean isMuted() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "isMuted");

        Map<String, String> res = client.send(map);

        boolean result = false;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    // Only the exact text "true" counts; "TRUE", an empty value or a missing
                    // result all give false.
                    if ("true".equals(pair.getValue())) {
                        result = true;
                    }
                }
            }
        }

        return (result);
    }

    /**
     * リモートのRobohon側でマイクOFFを解除して、ユーザからの音声入力を待つ準備をします.
     * @throws IOException 通信エラーが発生した場合
     */
    public void enableListening() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "enableListening");
        // The reply is not examined; failure is reported only through an IOException from
        // connect() or send.
        client.send(map);
    }

    /**
     * リモートのRobohon側でマイクOFFを解除して、ユーザからの音声入力を待つ準備をします.
     * @param lang 音声認識言語
     * @throws IOException 通信エラーが発生した場合
     */
    public void enableListening(Locale lang) throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "enableListening");
        if (lang != null) {
            // Only the language code is sent, e.g. Locale.JAPAN becomes "ja". With a null locale
            // the key is omitted, making the request the same as enableListening().
            map.put("language", lang.getLanguage());
        }
        client.send(map);
    }

    /**
     * リモートのRobohon側でマイクをOFFします.
     * @throws IOException 通信エラーが発生した場合
     */
    public void disableListening() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "disableListening");
        client.send(map);
    }

    /**
     * リモートのRobohonのOSの言語設定値を取得します.
     * @return OSの言語設定値
     * @throws IOException 通信エラーが発生した場合
     */
    public Locale getSystemLanguage() throws IOException {
        // Once a call completes, its answer is cached for the life of the instance. If send
        // throws, nothing is cached and the next call asks again.
        if (systemLocale != null) {
            return (systemLocale);
        }

        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getSystemLanguage");

        Map<String, String> res = client.send(map);

        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    String tag = pair.getValue();
                    if (tag != null) {
                        // Lower-casing and prefix tests accept tags such as "en-US" or "ZH_CN".
                        // For example, "en-US" becomes "en-us" and maps to ENGLISH, while a tag
                        // like "fr" matches none of the three.
                        tag = tag.toLowerCase();

                        if (tag.startsWith("ja")) {
                            systemLocale = Locale.JAPANESE;
                        } else if (tag.startsWith("en")) {
                            systemLocale = Locale.ENGLISH;
                        } else if (tag.startsWith("zh")) {
                            systemLocale = Locale.CHINESE;
                        }
                    }
                }
            }
        }

        // Fallback for a null reply, a missing or null result, or an unrecognised tag. It is
        // stored in the cache, so later calls also get JAPANESE without asking the robot.
        if (systemLocale == null) {
            systemLocale = Locale.JAPANESE;
        }

        return (systemLocale);
    }

    /**
     * リモートのRobohonのTTSの言語タグを変更します.
     * @param lang 言語タグ
     * @throws IOException 通信エラーが発生した場合
     */
    public void setTtsLanguage(Locale lang) throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "setTtsLanguage");
        if (lang != null) {
            // As in enableListening(Locale), only the language code is sent, and the key is
            // omitted for a null locale.
            map.put("language", lang.getLanguage());
        }
        client.send(map);
    }

    /**
     * リモートのRobohonのASRの言語タグを変更します.
     * @param lang 言語タグ
     * @throws IOException 通信エラーが発生した場合
     */
    public void setAsrLanguage(Locale lang) throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "setAsrLanguage");
        if (lang != null) {
            map.put("language", lang.getLanguage());
        }
        client.send(map);
    }

    /**
     * リモートのRobohonに音声合成を指示（動作・デフォルト設定）します.
     * @param msg 合成する文字列
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(String msg) throws IOException {
        // Passes Happiness_1 explicitly, so Assign's preferred emotion is never used here;
        // Assign's preferred speech is used only when msg is blank.
        speak(null, msg, false, Emotion.Happiness_1, Behavior.Assign);
    }

    /**
     * リモートのRobohonに音声合成を指示（動作・デフォルト設定）します.
     * @param lang 言語
     * @param msg 合成する文字列
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(Locale lang, String msg) throws IOException {
        speak(lang, msg, false, Emotion.Happiness_1, Behavior.Assign);
    }

    /**
     * リモートのRobohonに音声合成を指示（動作・デフォルト設定）します.
     * @param msg  合成する文字列
     * @param flush キューをクリアする場合には true を指定します.
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(String msg, boolean flush) throws IOException {
        speak(null, msg, flush, Emotion.Happiness_1, Behavior.Assign);
    }

    /**
     * リモートのRobohonに音声合成を指示（動作・デフォルト設定）します.
     * @param lang 言語
     * @param msg  合成する文字列
     * @param flush キューをクリアする場合には true を指定します.
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(Locale lang, String msg, boolean flush) throws IOException {
        speak(lang, msg, flush, Emotion.Happiness_1, Behavior.Assign);
    }

    /**
     * リモートのRobohonに音声合成を指示します.
     * 状態遷移動作にあわせたしゃべり＆ジェスチャーを指令することができます.
     * @param action 状態遷移動作
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(Behavior action) throws IOException {
        // Text and emotion are null, so both are taken from the behaviour's preferred speech and
        // emotion when it defines them.
        speak(null, false, null, action);
    }

    /**
     * リモートのRobohonに音声合成を指示します.
     * 状態遷移動作にあわせたしゃべり＆ジェスチャーを指令することができます.
     * @param action 状態遷移動作
     * @param flush キューをクリアする場合には true を指定します.
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(Behavior action, boolean flush) throws IOException {
        speak(null, flush, null, action);
    }

    /**
     * リモートのRobohonに音声合成を指示します.
     * 状態遷移動作にあわせたしゃべり＆ジェスチャーを指令することができます.
     * @param text 合成する文字列
     * @param emotion 感情
     * @param action 動作
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(String text, Emotion emotion, Behavior action) throws IOException {
        speak(null, text, false, emotion, action);
    }

    /**
     * リモートのRobohonに音声合成を指示します.
     * 状態遷移動作にあわせたしゃべり＆ジェスチャーを指令することができます.
     * @param lang 言語
     * @param text 合成する文字列
     * @param emotion 感情
     * @param action 動作
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(Locale lang, String text, Emotion emotion, Behavior action) throws IOException {
        speak(lang, text, false, emotion, action);
    }

    /**
     * リモートのRobohonに音声合成を指示します.
     * 状態遷移動作にあわせたしゃべり＆ジェスチャーを指令することができます.
     * @param text 合成する文字列
     * @param flush キューをクリアする場合には true を指定します.
     * @param emotion 感情
     * @param action 動作
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(String text, boolean flush, Emotion emotion, Behavior action) throws IOException {
        speak(null, text, flush, emotion, action);
    }

    /**
     * リモートのRobohonに音声合成を指示します.
     * 状態遷移動作にあわせたしゃべり＆ジェスチャーを指令することができます.
     * @param lang 言語
     * @param text 合成する文字列
     * @param flush キューをクリアする場合には true を指定します.
     * @param emotion 感情
     * @param action 動作
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(Locale lang, String text, boolean flush, Emotion emotion, Behavior action) throws IOException {
        // Null or whitespace-only text is replaced by the behaviour's preferred speech when one
        // exists. Otherwise it stays blank and is sent as an empty string by the final overload.
        if (text == null || text.trim().length() == 0) {
            if (action != null && action.getPreferredSpeech() != null) {
                text = action.getPreferredSpeech();
            }
        }

        // Only a null emotion is replaced. If the behaviour has no preferred emotion, it stays
        // null and the final overload falls back to Happiness_1.
        if (emotion == null) {
            if (action != null && action.getPreferredEmotion() != null) {
                emotion = action.getPreferredEmotion();
            }
        }

        // A null behaviour is sent as Assign's value.
        if (action != null) {
            speak(lang, text, flush, emotion, action.getValue());
        } else {
            speak(lang, text, flush, emotion, Behavior.Assign.getValue());
        }
    }

    /**
     * リモートのRobohonに音声合成を指示します.
     * @param text 合成する文字列
     * @param flush キューをクリアする場合には true を指定します.
     * @param emotion 感情
     * @param action 動作
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(String text, boolean flush, Emotion emotion, String action) throws IOException {
        speak(null, text, flush, emotion, action);
    }

    /**
     * リモートのRobohonに音声合成を指示します.
     * @param lang 言語
     * @param text 合成する文字列
     * @param flush キューをクリアする場合には true を指定します.
     * @param emotion 感情
     * @param action 動作
     * @throws IOException 通信エラーが発生した場合
     */
    public void speak(Locale lang, String text, boolean flush, Emotion emotion, String action) throws IOException {
        // This overload is where every other speak variant ends, so connection handling and
        // defaults live only here.
        if (isConnected() == false) {
            connect();
        }

        String langStr = null;
        if (lang != null) {
            langStr = lang.getLanguage();
        }

        String msg;
        // Blank text is sent as an empty string. Otherwise line breaks are removed without adding
        // spaces, e.g. "Hello\r\nworld" becomes "Helloworld".
        if (text == null || text.trim().length() == 0) {
            msg = "";
        } else {
            msg = text.replace("\r", "").replace("\n", "");
        }

        Emotion emot;
        if (emotion != null) {
            emot = emotion;
        } else {
            emot = Emotion.Happiness_1;
        }

        String behavior;
        // A null or blank behaviour string falls back to Assign's value. A non-blank one is sent
        // unchanged, so callers may pass values not defined in Behavior.
        if (action != null && action.trim().length() > 0) {
            behavior = action;
        } else {
            behavior = Behavior.Assign.getValue();
        }

        // Every key except language is always present. force carries the flush flag as "true" or
        // "false", and emotion is the constant's toString() text.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "speak");
        if (langStr != null) {
            map.put("language", langStr);
        }
        map.put("text", msg);
        map.put("force", flush ? "true" : "false");
        map.put("emotion", emot.toString());
        map.put("behavior", behavior);
        client.send(map);
    }

    /**
     * リモートのRobohonの音声合成の終了を待ちます.
     * @throws IOException 通信エラーが発生した場合
     */
    public void waitForSpeechToFinish() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "waitForSpeechToFinish");
        // The reply content is not examined, so the only signal of completion is send returning.
        client.send(map);
    }

    /**
     * リモートのRobohonの音声合成を停止します.
     * @throws IOException 通信エラーが発生した場合
     */
    public void stopSpeech() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "stopSpeech");

        // Any failure of the send itself is swallowed, making the stop request best-effort;
        // connect() above can still throw IOException.
        try {
            client.send(map);
        } catch (Exception e) {}
    }

    /**
     * リモートのRobohonの各種サーボ角度取得.
     * @param servoId {@link Servo} で定義されているID
     * @return サーボ角度<br/>結果が得られなかった場合は Integer.MIN_VALUE が返ります.
     * @throws IOException 通信エラーが発生した場合
     */
    public int getServoPosition(int servoId) throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getServoPosition");
        map.put("servoId", Integer.toString(servoId));

        Map<String, String> res = client.send(map);

        // Integer.MIN_VALUE marks a missing result. A result that is not an integer makes parseInt
        // throw NumberFormatException to the caller, unlike getBatteryLevel, which catches it.
        int result = Integer.MIN_VALUE;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    result = Integer.parseInt(pair.getValue());
                }
            }
        }

        return (result);
    }

    /**
     * リモートのRobohonの各種サーボ角度変更.
     * @param servoId {@link Servo} で定義されているID
     * @param pos サーボ角度
     * @param msec 動作時間
     * @return ServoState リクエストの受付結果
     * @throws IOException 通信エラーが発生した場合
     */
    public ServoState setServoPosition(int servoId, int pos, int msec) throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "setServoPosition");
        map.put("servoId", Integer.toString(servoId));
        map.put("pos", Integer.toString(pos));
        map.put("duration", Integer.toString(msec));

        Map<String, String> res = client.send(map);

        ServoState result = null;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    // ServoState.valueOf maps the numeric code. The method returns null when the
                    // reply has no result, and a non-numeric result throws NumberFormatException
                    // to the caller.
                    result = ServoState.valueOf(Integer.parseInt(pair.getValue()));
                }
            }
        }

        return (result);
    }

    /**
     * 自動顔追従を設定します.
     * @param enable 自動顔追従を開始する場合には true を、停止する場合には false を指定します.
     * @throws IOException 通信エラーが発生した場合
     */
    public void setAutoFaceTracking(boolean enable) throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "setAutoFaceTracking");
        // The flag is sent as the text "true" or "false", the same form isAutoFaceTracking reads
        // back.
        map.put("enabled", (enable ? "true" : "false"));
        client.send(map);
    }

    /**
     * 自動顔追従の状態を取得します.
     * @return 自動顔追従中の場合には true を、そうでない場合には false を返します.
     * @throws IOException 通信エラーが発生した場合
     */
    public boolean isAutoFaceTracking() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "isAutoFaceTracking");

        Map<String, String> res = client.send(map);

        boolean result = false;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    // Same exact-"true" rule as isMuted: any other text or a missing result gives
                    // false.
                    if ("true".equals(pair.getValue())) {
                        result = true;
                    }
                }
            }
        }

        return (result);
    }

    /**
     * リモートRobohonのカメラストリームを取得します.
     * @return InputStream
     * @throws IOException 通信エラーが発生した場合
     */
    public InputStream openVideoStream() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        // The camera stream comes over plain HTTP from port 16082 at path /camera on the robot,
        // apart from the map link, which is only checked and reconnected beforehand as in the
        // other requests.
        URL url = new URL("http", getRemoteAddress().getHostAddress(), VIDEO_STREAM_PORT, "/camera");
        url.openConnection();

        // The caller owns the returned stream and must close it to release the HTTP connection.
        return (new BufferedInputStream(url.openStream()));
    }

    /**
     * リモートRobohonのバッテリーレベルを取得します.
     * @return バッテリ残量(0-100)<br/>失敗した場合は -1 が返ります.
     * @throws IOException 通信エラーが発生した場合
     */
    public int getBatteryLevel() throws IOException {
        if (isConnected() == false) {
            connect();
        }

        Map<String, String> map = new LinkedHashMap<>();
        map.put("method", "getBatteryLevel");

        Map<String, String> res = client.send(map);

        // -1 stands for a missing result, and a value that does not parse as an int also gives -1,
        // e.g. "85" gives 85 and "n/a" gives -1.
        int result = -1;
        if (res != null) {
            for (Map.Entry<String, String> pair : res.entrySet()) {
                if ("result".equals(pair.getKey())) {
                    try {
                        result = Integer.parseInt(pair.getValue());
                    } catch (Exception e) {}
                }
            }
        }

        return (result);
    }

    /**
     * Bridges client events to the listener fields of the outer instance. Each listener call is
     * wrapped so that its exception is printed and never reaches the client.
     */
    private class MapTransferCallbackImpl implements MapTransferCallback {
        @Override
        public void onConnect() {
            if (callback != null) {
                try {
                    // Passes the outer instance so the listener can issue requests on it right
                    // away.
                    callback.onConnect(Robohon.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDisconnect() {
            if (callback != null) {
                try {
                    callback.onDisconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public Map<String, String> onReceive(Map<String, String> data) {
            // Events are routed by their "method" entry. A map without one is ignored, as are
            // method names not listed below.
            String method = data.get("method");
            if (method == null) {
                return (null);
            }

            if (method.equals("onHomeDown")) {
                if (callback != null) {
                    try {
                        callback.onHomeDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onSpeakComplete")) {
                if (callback != null) {
                    try {
                        callback.onSpeakComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onCancel")) {
                if (callback != null) {
                    try {
                        // valueOf needs an exact constant name; a missing or unknown reason throws
                        // inside the try, so onCancel is skipped for that event.
                        CancelReason reason = CancelReason.valueOf(data.get("reason"));
                        callback.onCancel(reason);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onReject")) {
                if (callback != null) {
                    try {
                        callback.onReject();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onRecognize")) {
                if (callback != null) {
                    // Missing recognition fields become empty strings, so VoiceRecognition never
                    // receives null from here.
                    String basic = data.get("lvcsr_basic");
                    if (basic == null) {
                        basic = "";
                    }

                    String kana = data.get("lvcsr_kana");
                    if (kana == null) {
                        kana = "";
                    }

                    VoiceRecognition result = new VoiceRecognition(basic, kana);

                    try {
                        callback.onRecognize(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onPutDownStandup")) {
                // Environment events go to envEventCallback rather than callback, so they are
                // dropped when only a RobohonCallback is set.
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onPutDownStandup();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onChargeStart")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onChargeStart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onChargeStop")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onChargeStop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onLowBatt")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onLowBatt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onStopAlarm")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onStopAlarm();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onEarphoneConnect")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onEarphoneConnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onLocation")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onLocation();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onPutDownBack")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onPutDownBack();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onShake")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onShake();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onUpsideDown")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onUpsideDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onServoMoved")) {
                if (envEventCallback != null) {
                    try {
                        envEventCallback.onServoMoved();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (method.equals("onFaceDetection")) {
                if (faceDetectionListener != null) {
                    // Without a "faces" entry the listener is not called; with an empty entry it
                    // receives an empty list.
                    String list = data.get("faces");

                    if (list != null) {
                        try {
                            // Decoding finishes before the listener call, so one malformed number
                            // drops the whole event rather than delivering a partial list.
                            List<FaceRectF> faces = decodeFaceRects(list);
                            faceDetectionListener.onFaceDetection(faces);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Every event path returns null, so no reply map is ever sent back for an event.
            return (null);
        }
    }

    /**
     * Parses records separated by ';', each holding at least eight comma-separated numbers: left,
     * top, right and bottom as float, then distanceH, distanceV, degreesH and degreesV as double.
     * Records with fewer fields are skipped and extra fields are ignored. For
     * "0.1,0.2,0.5,0.6,40,30,5,-2;x" the first record yields one face and "x" is skipped. An empty
     * string splits into one empty record and gives an empty list.
     */
    private static List<FaceRectF> decodeFaceRects(String list) {
        List<FaceRectF> faces = new ArrayList<FaceRectF>();
        String[] array = list.split(";");

        for (String str : array) {
            String[] values = str.split(",");
            if (values.length >= 8) {
                FaceRectF face = new FaceRectF();
                // A field that is not a number throws NumberFormatException out of this method;
                // onReceive catches it and drops the event.
                face.left = Float.parseFloat(values[0]);
                face.top = Float.parseFloat(values[1]);
                face.right = Float.parseFloat(values[2]);
                face.bottom = Float.parseFloat(values[3]);
                face.distanceH = Double.parseDouble(values[4]);
                face.distanceV = Double.parseDouble(values[5]);
                face.degreesH = Double.parseDouble(values[6]);
                face.degreesV = Double.parseDouble(values[7]);

                faces.add(face);
            }
        }

        return (faces);
    }
}
