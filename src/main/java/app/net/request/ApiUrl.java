package app.net.request;

/**
 * The push server's endpoints, all under one base URL. The system property "ralterel.api.url"
 * sets the base.
 */
public enum ApiUrl {
    REMOTE_CONFIG(""),
    SUBSCRIBE("v1/subscribe/"),
    API_CURRENT_USER("v1/current-user/"),
    CLICK_LOG("v1/notification/click/"),
    BUTTON_CLICK_LOG("v1/notification/button-click/"),
    DELETE_NOTIFICATION("v1/notification/delete/"),
    LOCATION("v1/location/");

    public final String value;

    ApiUrl(String path) {
        this.value = System.getProperty("ralterel.api.url", "https://app.pushservice.example/") + path;
    }

    public String getValue() {
        return value;
    }
}
