// Stand-in for the ANT+ plugin library (not served; a device: an ANT+ heart-rate strap). Only the
// members this app calls, under the names it calls them. The strap delivers
// the RR intervals given to StandInStrap, on the main looper.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Returned by an access request: it delivers the result to the receiver on the main looper, and
 * close() cancels a pending result or ends the connection.
 */
public class PccReleaseHandle<T extends AntPluginPcc> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;
    private T pcc;
    private boolean closed;

    /** Delivers the result after the given delay, unless the handle is closed first. */
    public void deliver(final AntPluginPcc.IPluginAccessResultReceiver<T> receiver, final T result,
                        final RequestAccessResult code, final DeviceState state, long delayMs) {
        pcc = result;
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (closed) return;
                receiver.onResultReceived(result, code, state);
            }
        };
        handler.postDelayed(pending, delayMs);
    }

    public void close() {
        closed = true;
        if (pending != null) handler.removeCallbacks(pending);
        if (pcc != null) pcc.release();
    }
}
