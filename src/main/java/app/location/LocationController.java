package app.location;

import app.sdk.core.net.BaseListener;

/**
 * Controller that schedules location requests.
 *
 */
public interface LocationController extends BaseListener {
}
