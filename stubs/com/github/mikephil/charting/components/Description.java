// Stand-in for MPAndroidChart 3.0.x (not served; a renderer): only the members this app calls, under
// the names it calls them. It keeps what it is given and draws nothing.
package com.github.mikephil.charting.components;

/** The text a chart shows in its corner. */
public class Description extends ComponentBase {
    /**
     * The library's default is "Description Label"; here it is empty.
     */
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

}
