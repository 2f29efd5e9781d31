/*
 * Empty interface with no methods; BannerPopup implements it.
 */
package app.inapp.type;

public interface PopupContract {
}
