/*
 * Serializable settings for the close control: a tint color and an icon kind, which default to
 * black and CLOSE.
 */
package app.inapp.model;

import android.graphics.Color;

import java.io.Serializable;

public class CloseConfig implements Serializable {

    public int color;
    public CloseType type;

    public CloseConfig() {
        this.color = Color.BLACK;
        this.type = CloseType.CLOSE;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setType(CloseType type) {
        this.type = type;
    }
}
