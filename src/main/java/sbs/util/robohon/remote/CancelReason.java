/*
 * Two reasons a cancellation can carry: being muted, or anything else.
 */
package sbs.util.robohon.remote;

public enum CancelReason {
    Muted,
    Other;
}
