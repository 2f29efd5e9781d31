package app.net.request;

/**
 * Names of the SDK's files and preference keys, the click types, and the SDK's Firebase project
 * settings (placeholders until the SDK's own project is filled in).
 */
public enum StorageKey {
    LOGGER_FILE("ralterel_log.txt"),
    INDEX_FILE("ralterel_log_index.txt"),
    TOKEN_FILE_NAME("ralterel_token"),
    RALTEREL_CACHE_FILE_NAME("ralterel_json_cache"),
    RALTEREL_CONFIGURATION_FILE_NAME("ralterel_configuration"),
    FIREBASE_TOKEN("firebase_token"),
    FIREBASE_APPLICATION_ID("1:000000000000:android:0000000000000000"),
    FIREBASE_API_KEY("AIzaSy00000000000000000000000000000000"),
    FIREBASE_DATABASE_URL("https://ralterel-placeholder.firebaseio.com"),
    LAST_UPDATE_LOGIN_TIME("last_update_login_time"),
    LAST_CONFIG_TIME("last_config_time"),
    ORIGINAL_CLICK_TYPE("original"),
    BUTTON_CLICK_TYPE("button"),
    SUBSCRIPTION_STATUS_FILE_NAME("ralterel_subscription_status"),
    WEBSITE_API_KEY_INFO_FILE_NAME("ralterel_website_info"),
    RALTEREL_COOKIE_FILE_NAME("ralterel_cookie"),
    CLICK_LOGS_FILE_NAME("ralterel_click_logs"),
    BUTTON_CLICK_LOGS_FILE_NAME("ralterel_button_click_logs");

    public final String value;

    StorageKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
