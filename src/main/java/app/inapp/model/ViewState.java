/*
 * Lifecycle states that BannerItem moves through: not shown, running and closed.
 */
package app.inapp.model;

public enum ViewState {
    NON_EXIST("nonExist"), IS_RUNNING("isRunning"), CLOSED("closed");

    ViewState(String name) {
    }
}
