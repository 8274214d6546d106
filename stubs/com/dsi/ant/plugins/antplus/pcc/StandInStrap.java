// Stand-in for the ANT+ plugin library (not served; a device: an ANT+ heart-rate strap). Only the
// members this app calls, under the names it calls them. The strap delivers
// the RR intervals given to StandInStrap, on the main looper.
package com.dsi.ant.plugins.antplus.pcc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The input of the stand-in strap, set by a run or a test. The strap is found by a search only
 * when it has RR intervals to deliver: those in rrIntervalsMs, or else those in the file named by
 * the system property antplus.strap.rr (numbers in ms, separated by spaces, commas or new lines).
 */
public final class StandInStrap {
    public static final String RR_FILE_PROPERTY = "antplus.strap.rr";

    /** RR intervals in ms, one a beat, delivered in this order after the strap is connected. */
    public static final List<Double> rrIntervalsMs = new ArrayList<>();

    /** The name the strap shows in a search. */
    public static String deviceName = "HRM 1";

    /** False models a phone without the ANT+ plugin service: requests end DEPENDENCY_NOT_INSTALLED. */
    public static boolean pluginServiceInstalled = true;

    private StandInStrap() {
    }

    /** The beats the strap delivers now; empty when it has none (it is switched off). */
    static List<Double> beats() {
        if (!rrIntervalsMs.isEmpty()) return new ArrayList<>(rrIntervalsMs);
        List<Double> beats = new ArrayList<>();
        String file = System.getProperty(RR_FILE_PROPERTY);
        if (file == null) return beats;
        try {
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            for (String value : text.trim().split("[\\s,]+")) {
                if (!value.isEmpty()) beats.add(Double.parseDouble(value));
            }
        } catch (IOException e) {
            // A file that cannot be read leaves the strap with no beats, so searches find nothing.
            beats.clear();
        }
        return beats;
    }
}
