/*
 * Stand-in for the Ralterel push server, which cannot be had here. An HTTP server (okhttp's
 * MockWebServer) on a loopback port that records every request (method, path, params, cookie) and
 * answers what the SDK reads: the token sign-up gives a user token made from what it received and
 * sets it as the session cookie; the remote-config request answers {"remote_config": {...}} with
 * the entries a caller put in; /images/NAME.png serves a small picture; every other endpoint is
 * recorded and answered 200. start() points the SDK's ApiUrl setting ("ralterel.api.url") at it.
 */
package stubs;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PushServerStub extends Dispatcher {

    /** One request as the server saw it. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String cookie;

        Recorded(String method, String path, Map<String, String> params, String cookie) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.cookie = cookie;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (cookie == null ? "" : " cookie=" + cookie);
        }
    }

    private static PushServerStub instance;

    /** Entries the remote-config answer holds. */
    public final Map<String, String> remoteConfig = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<Recorded>());
    private final Map<String, Integer> statusOverrides = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final MockWebServer server = new MockWebServer();

    private PushServerStub() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** The one running stand-in; the first call starts it and sets "ralterel.api.url". */
    public static synchronized PushServerStub start() throws IOException {
        if (instance == null) {
            instance = new PushServerStub();
            System.setProperty("ralterel.api.url", instance.baseUrl());
        }
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Forgets the recorded requests, the config entries and the status overrides. */
    public void reset() {
        requests.clear();
        remoteConfig.clear();
        statusOverrides.clear();
    }

    /** Answers every request to path with this status from now on. */
    public void answer(String path, int status) {
        statusOverrides.put(path, status);
    }

    public List<Recorded> requests(String path) {
        List<Recorded> found = new ArrayList<>();
        synchronized (requests) {
            for (Recorded r : requests) {
                if (r.path.equals(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            return respond(request);
        } catch (JSONException | IOException e) {
            return new MockResponse().setResponseCode(400).setBody("bad request: " + e.getMessage());
        }
    }

    private MockResponse respond(RecordedRequest request) throws IOException, JSONException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
        String body = request.getBody().readUtf8();
        String contentType = request.getHeader("Content-Type");
        if (contentType != null && contentType.startsWith("application/json") && !body.isEmpty()) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } else {
            parseForm(body, params);
        }
        if (!path.startsWith("/images/")) {
            requests.add(new Recorded(request.getMethod(), path, params, request.getHeader("Cookie")));
        }

        Integer status = statusOverrides.get(path);
        if (status != null) {
            return new MockResponse().setResponseCode(status).setBody("status " + status);
        } else if (path.equals("/")) {
            JSONObject answer = new JSONObject();
            answer.put("remote_config", new JSONObject(new HashMap<>(remoteConfig)));
            return json(answer.toString());
        } else if (path.equals("/v1/subscribe/")) {
            String userToken = "user-" + params.get("website_id") + "-"
                    + Integer.toHexString(String.valueOf(params.get("token")).hashCode());
            return json(new JSONObject().put("token", userToken).toString())
                    .addHeader("Set-Cookie", "ralterel_id=" + userToken + "; Path=/");
        } else if (path.startsWith("/images/")) {
            return new MockResponse().addHeader("Content-Type", "image/png").setBody(new Buffer().write(picture()));
        }
        return json("{}");
    }

    private static MockResponse json(String body) {
        return new MockResponse().addHeader("Content-Type", "application/json").setBody(body);
    }

    private static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, Color.ORANGE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
