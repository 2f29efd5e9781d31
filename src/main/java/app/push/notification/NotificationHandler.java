/*
 * Adds nothing to Initializer; TokenRegistrar implements it while extending Thread.
 */
package app.push.notification;

import app.push.sdk.base.Initializer;

public interface NotificationHandler extends Initializer {

}
