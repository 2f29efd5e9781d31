/*
 * JsonRequestBuilder builds Volley JSON object requests. build makes a fresh RequestFuture that
 * serves as both success and error listener, so a caller can queue the request and wait on
 * future.get. params become the JSON body with string values. Headers are copied for each call or
 * merged with the stored cookie line, and any Set-Cookie on the answer is saved before parsing.
 * Caching follows the builder's shouldCache, which is true by default.
 */
package app.net.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A request whose params go as a JSON body and whose answer is a JSON object, delivered to
 * future (answer and error alike).
 */
public class JsonRequest extends JsonObjectRequest {

    public final RequestFuture<JSONObject> future;
    private final Map<String, String> headers;
    private final CookieFactory.CookieStore cookieStore;

    private JsonRequest(JsonRequestBuilder builder, RequestFuture<JSONObject> future) {
        super(builder.method, builder.url, new JSONObject(builder.params), future, future);
        this.future = future;
        // The builder's own map, not a copy, so changes to builder.headers after build still reach
        // getHeaders.
        this.headers = builder.headers;
        this.cookieStore = builder.cookieManager;
        setShouldCache(builder.shouldCache);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return cookieStore == null ? new HashMap<>(headers) : cookieStore.withCookie(headers);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        if (cookieStore != null) {
            cookieStore.saveCookies(response);
        }
        return super.parseNetworkResponse(response);
    }

    public static class JsonRequestBuilder {
        public Map<String, String> headers = new HashMap<>();
        private final Map<String, String> params = new HashMap<>();
        private boolean shouldCache = true;
        private CookieFactory.CookieStore cookieManager;
        private String url;
        private int method;

        public JsonRequestBuilder setShouldCache(boolean shouldCache) {
            this.shouldCache = shouldCache;
            return this;
        }

        public JsonRequestBuilder setCookieManager(CookieFactory.CookieStore cookieManager) {
            this.cookieManager = cookieManager;
            return this;
        }

        public JsonRequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public JsonRequestBuilder putParams(Map<String, String> params) {
            this.params.putAll(params);
            return this;
        }

        public JsonRequestBuilder setMethod(int method) {
            this.method = method;
            return this;
        }

        /**
         * Each build gets its own future. If setMethod was never called, method stays 0, which is
         * Volley's GET.
         */
        public JsonRequest build() {
            return new JsonRequest(this, RequestFuture.<JSONObject>newFuture());
        }
    }
}
