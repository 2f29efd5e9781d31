package app.sdk.core.net;

/**
 * A unit of work that runs through execute().
 */
public interface BaseListener {
    void execute();
}
