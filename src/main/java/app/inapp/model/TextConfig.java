/*
 * Serializable text part: a color, the text, and present and visible flags.
 */
package app.inapp.model;

import java.io.Serializable;

public class TextConfig implements Serializable {
    public int color;
    public String text = "";
    public boolean present = false;
    public boolean visible = false;
}
