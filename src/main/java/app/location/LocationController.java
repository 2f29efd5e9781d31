package app.location;

import app.net.BaseListener;

/**
 * Controller that schedules location requests.
 *
 */
public interface LocationController extends BaseListener {
}
