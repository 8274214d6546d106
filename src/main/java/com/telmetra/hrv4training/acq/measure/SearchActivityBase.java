package com.telmetra.hrv4training.acq.measure;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.telmetra.hrv4training.R;

/**
 * An ANT+ heart-rate strap search screen. onCreate shows the status text and calls
 * startSensorSearch, in which a subclass requests access to a strap with resultReceiver and
 * stateReceiver and keeps the handle in pccHandle. The status text then shows how the request
 * ended and each change of the strap's state. Leaving the screen releases the strap.
 */
public abstract class SearchActivityBase extends Activity {
    protected PccReleaseHandle<AntPlusHeartRatePcc> pccHandle = null;
    private String statusText = "";
    private TextView statusView;

    protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
        @Override
        public void onResultReceived(AntPlusHeartRatePcc result, final RequestAccessResult resultCode, final DeviceState initialDeviceState) {
            // The callback may arrive off the main thread, and views may only be touched on the UI
            // thread, so the text update is posted there.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (resultCode == RequestAccessResult.SUCCESS) {
                        setStatusText(getString(R.string.ant_search_connected, initialDeviceState.toString()));
                    } else {
                        setStatusText(getString(R.string.ant_search_failed, resultCode.toString()));
                    }
                }
            });
        }
    };

    protected AntPluginPcc.IDeviceStateChangeReceiver stateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {
            runOnUiThread(new Runnable() {
                public void run() {
                    setStatusText(getString(R.string.ant_search_state, newDeviceState.toString()));
                }
            });
        }
    };

    /** Requests access to a strap; called from onCreate. */
    protected abstract void startSensorSearch();

    /** Shows the text; before onCreate it is kept until the screen exists. */
    protected void setStatusText(String text) {
        statusText = text;
        if (statusView != null) statusView.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setText(statusText);
        setContentView(statusView);
        // Runs after setContentView, so a status that arrives while the search starts finds
        // statusView already set rather than being held in statusText.
        startSensorSearch();
    }

    @Override
    protected void onDestroy() {
        // pccHandle is still null if the subclass never requested access. Closing the handle
        // releases the strap before the activity goes away.
        if (pccHandle != null) pccHandle.close();
        super.onDestroy();
    }
}
