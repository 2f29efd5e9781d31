package app.net.request;

import app.sdk.core.AppUtils;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the push server's session cookie as one line ("name=value;") in the
 * RALTEREL_COOKIE_FILE_NAME file, the file the click service reads too.
 */
public final class CookieFactory {

    private CookieFactory() {
    }

    public static CookieStore createCookieManager(Context context) {
        return getCookieStore(context);
    }

    public static CookieStore getCookieStore(Context context) {
        return new CookieStore(context.getApplicationContext());
    }

    public static class CookieStore {
        private final Context context;

        CookieStore(Context context) {
            this.context = context;
        }

        /**
         * The stored cookie line, or null when the server has set none.
         */
        @Nullable
        public String getToken() {
            String line = AppUtils.readFile(context, StorageKey.RALTEREL_COOKIE_FILE_NAME.value);
            return line == null || line.isEmpty() ? null : line;
        }

        /**
         * The request's headers with the stored cookie line as its Cookie header.
         */
        public Map<String, String> withCookie(Map<String, String> headers) {
            Map<String, String> all = new HashMap<>(headers);
            String cookie = getToken();
            if (cookie != null && !all.containsKey("Cookie")) {
                all.put("Cookie", cookie);
            }
            return all;
        }

        /**
         * Keeps the first name=value pair of the last Set-Cookie header of an answer.
         */
        public void saveCookies(NetworkResponse response) {
            String header = null;
            if (response.allHeaders != null) {
                for (Header h : response.allHeaders) {
                    if ("Set-Cookie".equalsIgnoreCase(h.getName())) {
                        header = h.getValue();
                    }
                }
            }
            if (header == null) {
                return;
            }
            int end = header.indexOf(';');
            String pair = (end < 0 ? header : header.substring(0, end)).trim();
            synchronized (CookieStore.class) {
                File file = AppUtils.getFile(context, StorageKey.RALTEREL_COOKIE_FILE_NAME.value, false);
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(pair + ";\n");
                } catch (IOException e) {
                    Logger.error("CookieFactory", "cannot save the cookie: " + e.getMessage());
                }
            }
        }
    }
}
