/*
 * Sends one GET or JSON POST per call and returns the reply body after checking the status and the
 * content. request is the single path: it sets timeouts, turns off redirect following, writes the
 * JSON body for a POST, maps the status code to an exception, unwraps gzip, and checks that the
 * body parses as a JSON object. The shared instance keeps no state, so each call opens and
 * disconnects its own connection.
 */
package co.mellevel.lib.net;

import co.mellevel.lib.model.AuthException;
import co.mellevel.lib.model.RedirectedException;
import co.mellevel.lib.model.RespNotJsonException;
import co.mellevel.lib.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Blocking HTTP(S) client for the JSON API. It returns the reply body, "" when empty. A 401 or
 * 403 reply throws AuthException, a redirect RedirectedException, and a body that is not JSON
 * RespNotJsonException.
 */
public class HttpsClient {
    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;
    private static final HttpsClient instance = new HttpsClient();

    public static HttpsClient getInstance() {
        return instance;
    }

    public String get(String url, Map<String, String> headers) throws URISyntaxException, JSONException, IOException {
        // A null body makes request send a GET.
        return request(url, headers, null);
    }

    public String post(String url, JSONObject body) throws URISyntaxException, JSONException, IOException {
        // An empty map, because request iterates over the headers without a null check.
        return request(url, Collections.<String, String>emptyMap(), body);
    }

    public String post(String url, Map<String, String> headers, JSONObject body) throws URISyntaxException, JSONException, IOException {
        return request(url, headers, body);
    }

    private String request(String url, Map<String, String> headers, JSONObject body) throws URISyntaxException, JSONException, IOException {
        HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Redirects are not followed, so a 3xx reply reaches the check below and throws rather
            // than being read from another location.
            conn.setInstanceFollowRedirects(false);
            // headers must not be null here. get and the three-argument post pass the caller's map
            // straight through.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }

            int code = conn.getResponseCode();
            // Checked before the generic >= 400 branch, so 401 and 403 get their own exception
            // type.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthException(url + " refused: " + code);
            }
            if (code >= 300 && code < 400) {
                throw new RedirectedException(url + " redirected to " + conn.getHeaderField("Location"));
            }
            if (code >= 400) {
                throw new IOException(url + " failed: " + code);
            }

            InputStream in = conn.getInputStream();
            // The stream is unzipped only when the reply's Content-Encoding says gzip.
            if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            String reply;
            try {
                reply = FileUtils.readStream(in, "UTF-8");
            } finally {
                in.close();
            }
            // A blank body skips the JSON check and is returned as it is. A body of "[1]" parses
            // to an array and "ok" to a string, so both throw.
            if (reply.trim().length() > 0) {
                Object json = new JSONTokener(reply).nextValue();
                if (!(json instanceof JSONObject)) {
                    throw new RespNotJsonException(url + " replied with no JSON object");
                }
            }
            return reply;
        } finally {
            // Runs on every exit, including each of the throws above.
            conn.disconnect();
        }
    }
}
