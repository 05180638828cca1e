package sbs.util.robohon.remote;

/**
 * コールバックインターフェース.
 * リモートのRobohonのイベントを受信するためのインターフェースです.
 */
public interface RobohonCallback {
    /**
     * リモートのRobohonに対話コネクションの接続完了時に通知されます.
     * @param robohon 接続先リモートRobohonのRobohonインスタンス
     */
    void onConnect(Robohon robohon);

    /**
     * リモートのRobohonに対話コネクションの切断時に通知されます.
     */
    void onDisconnect();

    /**
     * リモートのRobohonからPUSHスイッチを押されたときに通知されます.
     */
    void onHomeDown();

    /**
     * リモートのRobohonの音声合成の完了時に通知されます.
     */
    void onSpeakComplete();

    /**
     * リモートのRobohonの音声認識が失敗した場合に通知されます.
     * @param reason CancelReason
     */
    void onCancel(CancelReason reason);

    /**
     * リモートのRobohonの音声認識が失敗した場合に通知されます.
     */
    void onReject();

    /**
     * リモートのRobohonの音声認識が成功した場合に通知されます.
     * @param result VoiceRecognition（入った音声の音声認識結果）
     */
    void onRecognize(VoiceRecognition result);
}
