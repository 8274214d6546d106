// Stand-in for the ANT+ plugin library (not served; a device: an ANT+ heart-rate strap). Only the
// members this app calls, under the names it calls them. The strap delivers
// the RR intervals given to StandInStrap, on the main looper.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;

/**
 * A connection to the heart-rate strap. Once access is granted, the strap beats once for each of
 * its RR intervals, that many ms after the beat before, and tells the subscribed receivers the
 * heart rate and the RR interval of each beat. After its last beat its state turns DEAD.
 */
public class AntPlusHeartRatePcc extends AntPluginPcc {
    static final long SEARCH_DELAY_MS = 500;
    static final long ACCESS_DELAY_MS = 200;
    static final long SEARCH_TIMEOUT_MS = 30000;

    public enum DataState { LIVE_DATA, INITIAL_VALUE, ZERO_DETECTED }

    public enum RrFlag { DATA_SOURCE_CACHED, DATA_SOURCE_PAGE_4 }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                       BigDecimal calculatedRrInterval, RrFlag rrFlag);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Double> beats;
    private final IDeviceStateChangeReceiver stateReceiver;
    private IHeartRateDataReceiver heartRateReceiver;
    private ICalculatedRrIntervalReceiver rrReceiver;
    private int nextBeat;
    private double beatTimeSeconds;
    private boolean released;

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            if (released) return;
            if (nextBeat >= beats.size()) {
                if (stateReceiver != null) stateReceiver.onDeviceStateChange(DeviceState.DEAD);
                return;
            }
            double rr = beats.get(nextBeat++);
            beatTimeSeconds += rr / 1000.0;
            long now = System.currentTimeMillis();
            if (heartRateReceiver != null) {
                // Unlike a real strap, which reports its own computed rate, this stub derives the
                // rate from the RR interval: 800 ms gives 60000/800 = 75 bpm.
                heartRateReceiver.onNewHeartRateData(now, EnumSet.noneOf(EventFlag.class),
                        (int) Math.round(60000.0 / rr), nextBeat, BigDecimal.valueOf(beatTimeSeconds),
                        DataState.LIVE_DATA);
            }
            if (rrReceiver != null) {
                rrReceiver.onNewCalculatedRrInterval(now, EnumSet.noneOf(EventFlag.class),
                        BigDecimal.valueOf(rr), RrFlag.DATA_SOURCE_PAGE_4);
            }
            scheduleNextBeat();
        }
    };

    private AntPlusHeartRatePcc(List<Double> beats, IDeviceStateChangeReceiver stateReceiver) {
        this.beats = beats;
        this.stateReceiver = stateReceiver;
    }

    private void scheduleNextBeat() {
        long delay = nextBeat < beats.size() ? Math.round(beats.get(nextBeat)) : 0;
        handler.postDelayed(beat, delay);
    }

    /** Name of the plugin service this library needs. */
    public static String getMissingDependencyName() {
        return "ANT+ Plugins Service";
    }

    /** Store package of the plugin service. */
    public static String getMissingDependencyPackageName() {
        return "com.dsi.ant.plugins.antplus";
    }

    /** Starts a search for heart-rate straps; the stand-in strap is found if it has beats. */
    public static AsyncScanController<AntPlusHeartRatePcc> requestAsyncScanController(Context context,
            int searchProximityThreshold, final AsyncScanController.IAsyncScanResultReceiver receiver) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable report = new Runnable() {
            @Override
            public void run() {
                if (!StandInStrap.pluginServiceInstalled) {
                    receiver.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
                } else if (!StandInStrap.beats().isEmpty()) {
                    receiver.onSearchResult(new AsyncScanController.AsyncScanResultDeviceInfo(StandInStrap.deviceName, false));
                }
            }
        };
        handler.postDelayed(report, SEARCH_DELAY_MS);
        return new AsyncScanController<AntPlusHeartRatePcc>() {
            @Override
            public PccReleaseHandle<AntPlusHeartRatePcc> requestDeviceAccess(AsyncScanResultDeviceInfo deviceInfo,
                    IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
                    IDeviceStateChangeReceiver stateReceiver) {
                closeScanController();
                return requestAccess(resultReceiver, stateReceiver, 0);
            }

            @Override
            public void closeScanController() {
                handler.removeCallbacks(report);
            }
        };
    }

    /**
     * The heart-rate access request with the plugin's own device picker: the picker takes the
     * stand-in strap when it is found; otherwise the search ends SEARCH_TIMEOUT.
     */
    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Activity activity, Context bindToContext,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // The library shows its own device picker here; this stub shows none, ignores activity and
        // bindToContext, and connects to the strap directly.
        return requestAccess(resultReceiver, stateReceiver, SEARCH_TIMEOUT_MS);
    }

    /**
     * Connects to the stand-in strap. With no strap to find, the request ends SEARCH_TIMEOUT after
     * searchTimeoutMs, or at once when that is 0.
     */
    static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver, long searchTimeoutMs) {
        PccReleaseHandle<AntPlusHeartRatePcc> handle = new PccReleaseHandle<>();
        List<Double> beats = StandInStrap.beats();
        if (!StandInStrap.pluginServiceInstalled) {
            handle.deliver(resultReceiver, null, RequestAccessResult.DEPENDENCY_NOT_INSTALLED, DeviceState.DEAD, 0);
        } else if (beats.isEmpty()) {
            handle.deliver(resultReceiver, null, RequestAccessResult.SEARCH_TIMEOUT, DeviceState.DEAD, searchTimeoutMs);
        } else {
            AntPlusHeartRatePcc pcc = new AntPlusHeartRatePcc(beats, stateReceiver);
            handle.deliver(resultReceiver, pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING, ACCESS_DELAY_MS);
            // The first beat comes one RR interval after access is granted: a first interval of
            // 800 ms lands at 200 + 800 = 1000 ms.
            pcc.handler.postDelayed(pcc.beat, ACCESS_DELAY_MS + Math.round(beats.get(0)));
        }
        return handle;
    }

    /** Heart rate of each beat; replaces the receiver subscribed before. */
    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateReceiver = receiver;
    }

    /** RR interval of each beat; replaces the receiver subscribed before. */
    public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver) {
        rrReceiver = receiver;
    }

    @Override
    protected void release() {
        released = true;
        handler.removeCallbacks(beat);
    }
}
