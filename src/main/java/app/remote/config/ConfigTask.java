/*
 * Adds nothing to BaseListener; it groups config tasks like RemoteConfigThread under one type.
 */
package app.remote.config;

import app.sdk.core.net.BaseListener;

public interface ConfigTask extends BaseListener {
}
