package sbs.util.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;

/**
 * リモート端末のアクティビティ起動.
 * リモート端末の {@link #PORT} へ HTTP の GET で起動を依頼します.
 */
public class RemoteIntentTarget {
    /** リモート端末がアクティビティ起動の依頼を受け付けるポート番号 (16079) */
    public static final int PORT = 16079;

    private InetAddress address;
    private int timeout;

    /**
     * @param address リモート端末のIPアドレス
     * @param timeout タイムアウト（ミリ秒）
     */
    public RemoteIntentTarget(InetAddress address, int timeout) {
        this.address = address;
        this.timeout = timeout;
    }

    /**
     * リモート端末のアクティビティを起動します.
     * @param packageName パッケージ名
     * @param className クラス名
     * @param flags インテントのフラグ
     * @param wait 起動が済むまでリモート端末が応答を待たせる場合には true
     * @throws IOException 起動を拒否された場合、タイムアウトまでに応答が無い場合
     */
    public void startActivity(String packageName, String className, int flags, boolean wait) throws IOException {
        String query = "package=" + URLEncoder.encode(packageName, "UTF-8")
                + "&class=" + URLEncoder.encode(className, "UTF-8")
                + "&flags=" + flags + "&wait=" + wait;
        // java.net.URL adds the brackets of an IPv6 address itself.
        URL url = new URL("http", address.getHostAddress(), PORT, "/startActivity?" + query);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        try {
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("startActivity " + className + ": " + code + " " + con.getResponseMessage());
            }
        } finally {
            con.disconnect();
        }
    }
}
