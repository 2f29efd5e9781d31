/*
 * Plain holder for the size, gravity, background colour and focus flag that the createLayoutParams
 * methods fill and BannerPopup.show reads.
 */
package app.inapp.type;

/**
 *  Wrapper class for layout params.
 */
public class LayoutParams {
    public int width;
    public int height;
    public int gravity;
    public int backgroundColor;
    public boolean focusable;

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
