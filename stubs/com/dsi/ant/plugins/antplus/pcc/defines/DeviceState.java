// Stand-in for the ANT+ plugin library (not served; a device: an ANT+ heart-rate strap). Only the
// members this app calls, under the names it calls them. The strap delivers
// the RR intervals given to StandInStrap, on the main looper.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** The state of the connection to a device. */
public enum DeviceState {
    /**
     * Lacks the library's other states, such as SEARCHING and CLOSED.
     */
    DEAD, TRACKING
}
