/*
 * Maps integer status codes to named servo states, with zero for OK and negative codes for each
 * failure or blocking condition.
 */
package sbs.util.robohon.remote;

public enum ServoState {
    OK(0),
    Failed(-1),
    Temp(-2),
    BatteryLow(-3),
    Locked(-4),
    Audio(-5),
    USB(-6),
    HwError(-8),
    HwFatal(-9),
    Manner(-11),
    TempLow(-12),
    Cradle(-9999);

    ServoState(int value) {
        this.value = value;
    }

    /**
     * Scans every constant in declaration order; a code with no constant, such as -7 or -10,
     * yields null, so callers must check the result.
     */
    public static ServoState valueOf(int value) {
        for (ServoState state : ServoState.values()) {
            if (state.getValue() == value) return state;
        }
        return null;
    }

    private int value;

    public int getValue() {
        return this.value;
    }
}
