/*
 * Fetches the website settings over HTTP and reports the outcome through the callback: onLoaded
 * with the parsed SettingsEvent, or onFailure. Failures come from four places. An ErrorLog while
 * building the URL is reported before any request is made. The others are a network error, a
 * non-2xx status turned into ServerError, or a read or parse problem turned into ParserError.
 */
package im.crisp.client.internal.loader;

import androidx.annotation.NonNull;

import com.google.gson.JsonParseException;

import im.crisp.client.internal.error.ErrorLog;
import im.crisp.client.internal.error.ParserError;
import im.crisp.client.internal.error.ServerError;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.lifecycle.LifecycleNotifier;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads the website's settings with GET {@code <base URL>settings/<website ID>}. The callback runs
 * on the HTTP client's thread.
 */
public final class SettingsLoader {
    /**
     * Every call comes from the HTTP client's callback thread except an onFailure caused by URL
     * building, which runs on the thread that called load.
     */
    public interface Callback {
        void onLoaded(@NonNull SettingsEvent settings);

        void onFailure(@NonNull Throwable throwable);
    }

    /**
     * Returns as soon as the request is queued or has failed to build; the result arrives later
     * through callback.
     */
    public static void load(final @NonNull Callback callback) {
        final Request request;
        try {
            // The base URL is concatenated directly with the path. For example, a base of B/ and a
            // website ID of W give B/settings/W, so the base must end with a slash.
            request = new Request.Builder()
                    .url(LifecycleNotifier.getBaseUrl() + "settings/" + LifecycleNotifier.getWebsiteId())
                    .build();
        } catch (ErrorLog e) {
            // When either getter throws ErrorLog, the failure is reported on the calling thread
            // before load returns, and no request is sent.
            callback.onFailure(e);
            return;
        }
        // A client is obtained from createHttpClient on each load. enqueue runs the call
        // asynchronously and returns at once.
        LifecycleNotifier.createHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // An unknown website answers 404, which fails like any other non-2xx status.
                try (ResponseBody body = response.body()) {
                    // isSuccessful covers codes 200 to 299; anything else, e.g. 500, becomes a
                    // ServerError with that code, and the body is not read. The try-with-resources
                    // still closes the body on this early return.
                    if (!response.isSuccessful()) {
                        callback.onFailure(new ServerError(response.code()));
                        return;
                    }
                    // Gson returns null for an empty body, which the null check below turns into
                    // an empty-response ParserError.
                    SettingsEvent settings = GsonProvider.getGson().fromJson(body.string(), SettingsEvent.class);
                    if (settings == null) {
                        callback.onFailure(new ParserError(ParserError.EMPTY_RESPONSE_MESSAGE));
                    } else {
                        callback.onLoaded(settings);
                    }
                } catch (IOException | JsonParseException e) {
                    // An IOException from body.string(), such as a connection dropped mid-read,
                    // and a Gson parse error both become a ParserError wrapping the cause.
                    callback.onFailure(new ParserError(e));
                }
            }
        });
    }
}
