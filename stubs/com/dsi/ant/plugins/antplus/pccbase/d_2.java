// Stand-in for the ANT+ plugin library (not served; a device: an ANT+ heart-rate strap). Only the
// members this app calls, under the names it calls them (ProGuard names included). The strap delivers
// the RR intervals given to StandInStrap, on the main looper.
package com.dsi.ant.plugins.antplus.pccbase;

/** The release handle under its ProGuard name; b() is close(). */
public abstract class d_2<T> {
    public abstract void b();
}
