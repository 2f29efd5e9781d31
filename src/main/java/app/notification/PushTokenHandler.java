/*
 * Marker type for FirebaseRegistrar that adds nothing to BaseListener.
 */
package app.notification;

import app.sdk.core.net.BaseListener;

public interface PushTokenHandler extends BaseListener {}
