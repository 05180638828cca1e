/*
 * Gives an empty body for every EnvironmentEventCallback method. A subclass overrides only the
 * events it cares about, and all other events are ignored.
 */
package sbs.util.robohon.remote;

/**
 * Abstract even though nothing is left unimplemented, so it must be subclassed, for example
 * anonymously.
 */
public abstract class EnvironmentEventCallbackAdapter implements EnvironmentEventCallback {
    @Override
    public void onPutDownStandup() {
    }

    @Override
    public void onChargeStart() {
    }

    @Override
    public void onChargeStop() {
    }

    @Override
    public void onLowBatt() {
    }

    @Override
    public void onStopAlarm() {
    }

    @Override
    public void onEarphoneConnect() {
    }

    @Override
    public void onLocation() {
    }

    @Override
    public void onPutDownBack() {
    }

    @Override
    public void onShake() {
    }

    @Override
    public void onUpsideDown() {
    }

    @Override
    public void onServoMoved() {

    }
}
