package app.inapp;

/**
 * Marker interface for what hosts in-app messages; InAppManager implements it.
 */
public interface InAppHost {
}
