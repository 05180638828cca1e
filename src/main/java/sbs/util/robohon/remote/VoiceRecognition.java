/*
 * Pairs a recognized phrase's basic form with its kana reading; values are set within the package
 * or by subclasses and read publicly.
 */
package sbs.util.robohon.remote;

public class VoiceRecognition {
    private String basic;
    private String kana;

    /**
     * Protected, so instances come only from this package or subclasses.
     */
    protected VoiceRecognition(String basic, String kana) {
        this.basic = basic;
        this.kana = kana;
    }

    protected void setBasic(String basic) {
        this.basic = basic;
    }

    public String getBasic() {
        return this.basic;
    }

    protected void setKana(String kana) {
        this.kana = kana;
    }

    public String getKana() {
        return this.kana;
    }

    @Override
    public String toString() {
        // Renders as basic followed by kana in parentheses, e.g. "a" and "b" give "a(b)"; a null
        // part prints as "null".
        return getBasic() + "(" + getKana() + ")";
    }
}
