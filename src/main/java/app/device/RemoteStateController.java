/*
 * Get and set access to one SDK remote-state value, plus a reset.
 */
package app.device;

import com.renvivex.sdk.model.SDKIIpRemoteState;

public interface RemoteStateController {
    void setRemoteState(SDKIIpRemoteState state);

    SDKIIpRemoteState getRemoteState();

    void reset();
}
