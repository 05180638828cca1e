package sbs.util.robohon.remote;

/**
 * Implementing this directly requires every method. Extend EnvironmentEventCallbackAdapter to
 * override only the needed events. No event carries data.
 */
public interface EnvironmentEventCallback {

    /**
     * The robot is picked up or put down standing.
     */
    void onPutDownStandup();

    /**
     * The robot starts charging.
     */
    void onChargeStart();

    /**
     * The robot stops charging.
     */
    void onChargeStop();

    /**
     * The robot's battery is low.
     */
    void onLowBatt();

    /**
     * An alarm is stopped.
     */
    void onStopAlarm();

    /**
     * Earphone(headphone) is connected.
     */
    void onEarphoneConnect();

    /**
     * Location event.
     */
    void onLocation();

    /**
     * The robot is put down on its back.
     */
    void onPutDownBack();

    /**
     * The robot is shaken.
     */
    void onShake();

    /**
     * The robot is turned upside down.
     */
    void onUpsideDown();

    /**
     * The robot's servo is moved without calling a motion.
     */
    void onServoMoved();
}
