/*
 * Serializable settings for one message button; BannerItem and InAppPresenter bind it only when
 * present is true.
 */
package app.inapp.model;

import java.io.Serializable;

public class ButtonConfig implements Serializable {

    public boolean present = false;
    public String text = "";
    public int backgroundColor, textColor;
    public boolean visible = false;
    /**
     * Starts with a single state set that holds only the enabled state.
     */
    public int[][] states = new int[][]{
            new int[]{android.R.attr.state_enabled}
    };
    public String contentDescription;

    public int[][] getStates() {
        return states;
    }
}
