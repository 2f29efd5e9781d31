/*
 * Every helper routes to log(tag, message, level), which writes to logcat at that level. When
 * loggerFilePath is non-null, it also appends a line of the form time, level/tag, then message to
 * that file. The info and logInfo helpers, like debug and logDebug, log the same way, and the
 * one-argument forms use the tag "Ralterel".
 */
package app.net.request;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, once loggerFilePath is set, appends each line to that file.
 */
public class Logger {
    public static String loggerFilePath;
    public static String indexFilePath;

    public static void logInfo(String tag, String message) {
        log(tag, message, "I");
    }

    public static void logDebug(String tag, String message) {
        log(tag, message, "D");
    }

    public static void info(String tag, String message) {
        log(tag, message, "I");
    }

    public static void debug(String tag, String message) {
        log(tag, message, "D");
    }

    public static void error(String tag, String message) {
        log(tag, message, "E");
    }

    public static void log(String message) {
        log("Ralterel", message, "D");
    }

    public static void error(String message) {
        log("Ralterel", message, "E");
    }

    public static void logWithContext(Context context, String message) {
        log("Ralterel", message, "I");
    }

    /**
     * level is one of "D", "I", "W" or "E"; anything else logs as debug.
     */
    public static void log(String tag, String message, String level) {
        // A null level would throw here, since a switch on a null String fails.
        switch (level) {
            case "E":
                Log.e(tag, message);
                break;
            case "W":
                Log.w(tag, message);
                break;
            case "I":
                Log.i(tag, message);
                break;
            default:
                Log.d(tag, message);
        }
        // Read once into a local, so the null check and the write use the same value even if the
        // static changes in between.
        String path = loggerFilePath;
        if (path == null) {
            return;
        }
        // The class lock keeps lines from different threads from interleaving in the file.
        synchronized (Logger.class) {
            try (FileWriter writer = new FileWriter(path, true)) {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
            } catch (IOException e) {
                // A write failure goes to logcat only and is not rethrown, so logging callers
                // never see an IOException.
                Log.w("Logger", "cannot write the log file: " + e.getMessage());
            }
        }
    }
}
