/*
 * Marker type for LoginController that adds nothing to BaseListener.
 */
package app.login;

import app.sdk.core.net.BaseListener;

public interface LoginJob extends BaseListener{

}
