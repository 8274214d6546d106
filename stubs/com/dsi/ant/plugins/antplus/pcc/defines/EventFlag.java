// Stand-in for the ANT+ plugin library (not served; a device: an ANT+ heart-rate strap). Only the
// members this app calls, under the names it calls them. The strap delivers
// the RR intervals given to StandInStrap, on the main looper.
package com.dsi.ant.plugins.antplus.pcc.defines;

/** Flags carried by a data event; the stand-in strap sets none. */
public enum EventFlag {
}
