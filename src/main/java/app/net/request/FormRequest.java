/*
 * Extends StringRequest with its own param and header maps. getParams supplies the form fields,
 * and getHeaders returns a copy of the headers, or with a cookie store set, the headers plus the
 * stored cookie line. parseNetworkResponse saves any Set-Cookie from the answer before the usual
 * string parsing. deliverError also forwards errors to future when one is set. FormRequestConfig
 * holds the pieces a caller gathers to build such a request.
 */
package app.net.request;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A form-encoded string request. With a cookie store it sends the stored session cookie and keeps
 * the one the server sets; with a future, errors reach the future too.
 */
public class FormRequest extends StringRequest {

    /**
     * Set by the caller. Only deliverError feeds it here, so successes reach it only if the same
     * future is also the listener.
     */
    public RequestFuture<String> future;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private CookieFactory.CookieStore cookieStore;

    public FormRequest(int method, String url, Response.Listener<String> listener,
                       @Nullable Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void setCookieListener(@Nullable CookieFactory.CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map on every call, so Volley never holds the stored one. withCookie leaves a
        // Cookie header already set by addHeader in place.
        return cookieStore == null ? new HashMap<>(headers) : cookieStore.withCookie(headers);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Runs on Volley's network thread before the answer is delivered, so the cookie is stored
        // before the listener sees the answer.
        if (cookieStore != null) {
            cookieStore.saveCookies(response);
        }
        return super.parseNetworkResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        if (future != null) {
            future.onErrorResponse(error);
        }
    }

    /**
     * What a worker reads back from storage to build a FormRequest.
     */
    public static class FormRequestConfig {
        public boolean useCookies;
        public CookieFactory.CookieStore cookieManager;
        public String url;
        public Map<String, String> params = new HashMap<>();
        public Map<String, String> headers = new HashMap<>();
        public int method;
        public Response.Listener<String> responseListener;
        public Response.ErrorListener errorListener;
    }
}
