// Stand-in for the ANT+ plugin library (not served; a device: an ANT+ heart-rate strap). Only the
// members this app calls, under the names it calls them. The strap delivers
// the RR intervals given to StandInStrap, on the main looper.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/** A search for devices of one type that reports each one found, until closeScanController(). */
public abstract class AsyncScanController<T extends AntPluginPcc> {

    /** Told of each device found, and why the search stopped if it stops by itself. */
    public interface IAsyncScanResultReceiver {
        void onSearchResult(AsyncScanResultDeviceInfo deviceInfo);

        void onSearchStopped(RequestAccessResult resultCode);
    }

    /** A device found by the search. */
    public static class AsyncScanResultDeviceInfo {
        private final String displayName;
        private final boolean alreadyConnected;

        public AsyncScanResultDeviceInfo(String displayName, boolean alreadyConnected) {
            this.displayName = displayName;
            this.alreadyConnected = alreadyConnected;
        }

        public String getDeviceDisplayName() {
            return displayName;
        }

        public boolean isAlreadyConnected() {
            return alreadyConnected;
        }
    }

    /** Asks for a connection to a found device; the search is closed. */
    public abstract PccReleaseHandle<T> requestDeviceAccess(AsyncScanResultDeviceInfo deviceInfo,
            AntPluginPcc.IPluginAccessResultReceiver<T> resultReceiver,
            AntPluginPcc.IDeviceStateChangeReceiver stateReceiver);

    public abstract void closeScanController();
}
