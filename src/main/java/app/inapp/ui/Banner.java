/*
 * Marker interface with no members; BannerItem implements it.
 */
package app.inapp.ui;

public interface Banner {
}
