package app.inapp.type;

/**
 * How an in-app message is shown; value is what the store keeps.
 */
public enum DisplayType {
    HEADER(0), MODAL(1), FULL(2), IMAGE(3);

    public final int value;

    DisplayType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
