// Stand-in for the ANT+ plugin library (not served; a device: an ANT+ heart-rate strap). Only the
// members this app calls, under the names it calls them (ProGuard names included). The strap delivers
// the RR intervals given to StandInStrap, on the main looper.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

/** The heart-rate access request with the plugin's own device picker, under its ProGuard name. */
public class a_2 {
    /**
     * requestAccess: the picker takes the stand-in strap when it is found; otherwise the search
     * ends SEARCH_TIMEOUT.
     */
    public static PccReleaseHandle<AntPlusHeartRatePcc> a(Activity activity, Context bindToContext,
            AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            AntPluginPcc.IDeviceStateChangeReceiver stateReceiver) {
        return AntPlusHeartRatePcc.requestAccess(resultReceiver, stateReceiver, AntPlusHeartRatePcc.SEARCH_TIMEOUT_MS);
    }
}
