package app.net.task;

/**
 * The queue of the app's events (tags scanning); this version of the SDK puts nothing in it.
 */
public class EventQueue {
}
