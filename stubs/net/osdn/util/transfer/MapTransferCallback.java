/*
 * Stand-in for the MapTransfer library's callback, which no registry serves: only the members
 * that sbs.util.robohon.remote.Robohon calls.
 */
package net.osdn.util.transfer;

import java.util.Map;

public interface MapTransferCallback {
    /** Both connections are open. */
    void onConnect();

    /** The event connection has ended and both connections are closed. */
    void onDisconnect();

    /**
     * An event has arrived.
     * @return the answer sent back, or null for an empty one
     */
    Map<String, String> onReceive(Map<String, String> data);
}
