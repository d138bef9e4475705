/*
 * Gson model of connection settings returned by the service. getSocketUrl reads the socket client
 * endpoint, rewrites a leading ws or wss scheme to https and parses the result, returning null
 * when the endpoint is missing or unparseable.
 */
package im.crisp.client.internal.model2;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class ConnectionInfo {
    @SerializedName("socket")
    private boolean socket;

    @SerializedName("buster")
    private long buster;

    @SerializedName("endpoints")
    private Endpoints endpoints;

    private static final String SECURE_SCHEME = "https";

    /**
     * Anchored at the start and matches "ws" or "wss" before "://"; group 1 excludes the "://".
     */
    private static final Pattern WS_PREFIX_PATTERN = Pattern.compile("(^ws{1,2})://");

    public long getBuster() {
        return buster;
    }

    @Nullable
    public URL getSocketUrl() {
        String socketUrl = endpoints != null && endpoints.socket != null ? endpoints.socket.client : null;
        if (socketUrl == null) {
            return null;
        }

        // Replace a 'ws' or 'wss' scheme with 'https'
        Matcher regexMatcher = WS_PREFIX_PATTERN.matcher(socketUrl);
        if (regexMatcher.find()) {
            int start = regexMatcher.start(1);
            int end = regexMatcher.end(1);
            if (start > -1 && end > -1 && socketUrl.length() > end) {
                socketUrl = SECURE_SCHEME + socketUrl.substring(end);
            }
        }

        try {
            return new URL(socketUrl);
        } catch (MalformedURLException ignored) {
            // An unparseable string is reported as null, the same as a missing endpoint.
            return null;
        }
    }

    private static final class Endpoints {
        @SerializedName("socket")
        private EndpointUrls socket;

        private static final class EndpointUrls {
            @SerializedName("client")
            private String client;
            @SerializedName("stream")
            private String stream;
        }
    }
}
