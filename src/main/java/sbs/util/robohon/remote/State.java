/*
 * Activity states of the remote robot, with Unknown for an undetermined state.
 */
package sbs.util.robohon.remote;

public enum State {
    /**
     * 不明
     */
    Unknown,
    /**
     * STOP
     */
    Stop,
    /**
     * ACTIVE
     */
    Active,
    /**
     * ACTIVE&NO_LISTEN
     */
    ActiveNoListen;
}
