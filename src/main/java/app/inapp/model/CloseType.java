/*
 * Close icon kinds; InAppPresenter maps each one to its own drawable.
 */
package app.inapp.model;

public enum CloseType {
    CLOSE, CLOSE_CIRCLE, CLOSE_WINDOW
}
