/*
 * Describes one in-app message: title and body text, two buttons, an image, close-icon settings,
 * layout kind, position, expiry, dismissibility and a timeout. The no-arg constructor fills every
 * part with fresh defaults and a random UUID, so a message created directly has no null parts.
 * Builder gathers the same values, and build() copies them onto a new message, keeping only the
 * UUID from the constructor.
 */
package app.inapp.model;

import app.inapp.type.DisplayType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

public class InAppMessage implements Serializable {

    public TextConfig body, title;
    public ButtonConfig rightButton;
    public ButtonConfig leftButton;
    public ImageConfig image;
    public CloseConfig closeSettings;
    public UUID uuid;
    /**
     * Stays -1 until set; BannerItem passes it to inflateView when it shows a banner.
     */
    public int position = -1;
    public DisplayType layout;
    public Date expiresAt = null;
    public boolean dismissible = true;
    /**
     * Measured in milliseconds; the default is five seconds.
     */
    public long timeoutMillis = 5000L;

    public InAppMessage() {
        rightButton = new ButtonConfig();
        leftButton = new ButtonConfig();
        image = new ImageConfig();
        title = new TextConfig();
        body = new TextConfig();
        // Each instance gets a new random id, so every message, including each built one, has a
        // distinct id.
        uuid = UUID.randomUUID();
        closeSettings = new CloseConfig();
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public boolean getDismissible() {
        return dismissible;
    }

    /**
     * Builder fields start at Java defaults, not at the message's defaults: the parts and layout
     * are null, position is 0, dismissible is false and timeoutMillis is 0 unless a setter is
     * called.
     */
    public static final class Builder {
        public TextConfig body;
        public TextConfig title;
        public ButtonConfig rightButton;
        public ButtonConfig leftButton;
        public ImageConfig image;
        public CloseConfig closeSettings;
        public int position;
        public DisplayType layout;
        public Date expiresAt;
        public boolean dismissible;
        public long timeoutMillis;

        public Builder() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setTitle(TextConfig val) {
            title = val;
            return this;
        }

        public Builder setBody(TextConfig val) {
            body = val;
            return this;
        }

        public Builder setRightButton(ButtonConfig val) {
            rightButton = val;
            return this;
        }

        public Builder setLeftButton(ButtonConfig val) {
            leftButton = val;
            return this;
        }

        public Builder setImage(ImageConfig val) {
            image = val;
            return this;
        }

        public Builder setCloseSettings(CloseConfig val) {
            closeSettings = val;
            return this;
        }

        public Builder setPosition(int val) {
            position = val;
            return this;
        }

        public Builder setLayout(DisplayType val) {
            layout = val;
            return this;
        }

        public Builder setExpiresAt(Date val) {
            expiresAt = val;
            return this;
        }

        public Builder setDismissible(boolean val) {
            dismissible = val;
            return this;
        }

        public Builder setTimeoutMillis(long val) {
            timeoutMillis = val;
            return this;
        }

        /**
         * Every builder field overwrites the value the constructor set. A setter that is never
         * called therefore leaves that part null; for example, with no setTitle call the title is
         * null. Only uuid keeps the constructor's value.
         */
        public InAppMessage build() {
            InAppMessage inAppMessage = new InAppMessage();
            inAppMessage.rightButton = rightButton;
            inAppMessage.leftButton = leftButton;
            inAppMessage.body = body;
            inAppMessage.image = image;
            inAppMessage.expiresAt = expiresAt;
            inAppMessage.title = title;
            inAppMessage.layout = layout;
            inAppMessage.dismissible = dismissible;
            inAppMessage.timeoutMillis = timeoutMillis;
            inAppMessage.position = position;
            inAppMessage.closeSettings = closeSettings;

            return inAppMessage;
        }
    }
}
