/*
 * Lists the motions that can be passed to speak, each with the value sent on the wire and an
 * optional matching speech and emotion. Assign, the only constant, sends "assign" and has neither,
 * so both preferred getters return null for it.
 */
package sbs.util.robohon.remote;

/**
 * 状態遷移動作.
 * speak に渡す動作と、その動作に合う発話・感情です. 発話・感情が無い動作は null を返します.
 */
public enum Behavior {
    Assign("assign", null, null);


    /**
     * This is the text sent as the behavior key; the tests expect "assign".
     */
    private String value;
    private String preferredSpeech;
    private Emotion preferredEmotion;

    Behavior(String value, String preferredSpeech, Emotion preferredEmotion) {
        this.value = value;
        this.preferredSpeech = preferredSpeech;
        this.preferredEmotion = preferredEmotion;
    }

    public String getValue() {
        return value;
    }

    public String getPreferredSpeech() {
        return preferredSpeech;
    }

    public Emotion getPreferredEmotion() {
        return preferredEmotion;
    }
}
