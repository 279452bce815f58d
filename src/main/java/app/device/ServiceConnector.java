/*
 * Binds to a service through a Context, with a replaceable StateListener, a disconnect call and a
 * connection-state query.
 */
package app.device;

import android.content.Context;

public interface ServiceConnector {
    void bind(Context ctx, StateListener callback);

    void unbind(Context ctx);

    void setStateListener(StateListener callback);

    void disconnect();

    boolean isConnected();
}
