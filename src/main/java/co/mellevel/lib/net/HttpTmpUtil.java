package co.mellevel.lib.net;

import co.mellevel.lib.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * Plain HTTP GET of a file from a VPN server, used to probe the tunnel's MTU.
 */
public class HttpTmpUtil {
    private static final HttpTmpUtil instance = new HttpTmpUtil();

    public static HttpTmpUtil getInstance() {
        return instance;
    }

    /**
     * The body; an error reply throws.
     */
    public String get(String url, Map<String, String> headers) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return FileUtils.readStream(in, "UTF-8");
        }
    }
}
