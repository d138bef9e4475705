package im.crisp.client.internal.lifecycle;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.error.ErrorLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Static holder for network state listeners, HTTP client setup and the cached website ID.
 */
public final class LifecycleNotifier {
  private static final String BASE_URL = "https://widget.example/";

  @NonNull private static final ArrayList<LifecycleListener> listeners = new ArrayList<>();

  @Nullable private static String lastWebsite;

  @Nullable private static String websiteId;

  @Nullable private static NetworkCallback networkCallback;

  /**
   * A listener for {@link LifecycleNotifier}.
   */
  public interface LifecycleListener {
    /** Called when network becomes available. */
    void onAvailable();

    /** Called when network becomes lost. */
    void onLost();
  }

  /**
   * The server that settings are loaded from: the system property {@code
   * im.crisp.client.base_url} when set (a local server in runs and tests), else {@link #BASE_URL}.
   *
   * @return the base URL, ending with a slash
   */
  public static @NonNull String getBaseUrl() {
    return System.getProperty("im.crisp.client.base_url", BASE_URL);
  }

  /**
   * Create a HTTP client with ready-to-use interceptors.
   *
   * @return a HTTP client
   */
  public static @NonNull OkHttpClient createHttpClient() {
    // Runs as a network interceptor, so each network attempt fails fast with an IOException when
    // no connection is reported.
    final Interceptor networkCheckInterceptor =
        chain -> {
          if (!isNetworkAvailable()) {
            throw new IOException("No network connectivity");
          }

          return chain.proceed(chain.request());
        };

    final OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.addNetworkInterceptor(networkCheckInterceptor);

    final HttpLoggingInterceptor.Level remoteLogLevel = Crisp.getLogLevel().toHttpLevel();
    // Logging is added only when the configured level maps to a non-NONE HTTP level.
    if (remoteLogLevel != HttpLoggingInterceptor.Level.NONE) {
      final HttpLoggingInterceptor logInterceptor =
          new HttpLoggingInterceptor(message -> Crisp.log(Logger.Level.INFO, "Crisp", message));
      logInterceptor.setLevel(remoteLogLevel);
      builder.addInterceptor(logInterceptor);
    }

    return builder.build();
  }

  /**
   * Add a {@link LifecycleListener} to listen for network state changes through this class.
   *
   * @param lifecycleListener A listener for network state changes
   * @return true if the listener was added, false if it was already registered
   */
  synchronized public static boolean addListener(@Nullable LifecycleListener lifecycleListener) {
    // Duplicates are rejected so a listener is notified once per event; null can be added once.
    if (listeners.contains(lifecycleListener)) return false;
    listeners.add(lifecycleListener);
    return true;
  }

  /**
   * Remove a {@link LifecycleListener} previously added.
   *
   * @param lifecycleListener A listener for network state changes
   * @return true if the listener was removed, false if it was not registered
   */
  synchronized public static boolean removeListener(@Nullable LifecycleListener lifecycleListener) {
    if (!listeners.contains(lifecycleListener)) return false;
    listeners.remove(lifecycleListener);
    return true;
  }

  /**
   * Listener callbacks run while holding the class lock, on the ConnectivityManager callback
   * thread.
   */
  private static synchronized void notifyAvailable() {
    // A copy is walked, so a listener that adds or removes a listener from inside its callback
    // does not change the list during this loop.
    for (LifecycleListener listener : new ArrayList<>(listeners)) {
      listener.onAvailable();
    }
  }

  private static synchronized void notifyLost() {
    for (LifecycleListener listener : new ArrayList<>(listeners)) {
      listener.onLost();
    }
  }

  /**
   * Register listener to listen network state changes natively.
   *
   * @param context current {@link Context}
   */
  public static void registerNetworkCallback(@NonNull Context context) {
    // Only one system callback is registered at a time; repeated calls are no-ops until
    // unregistered.
    if (networkCallback == null) {
      networkCallback =
          new NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
              notifyAvailable();
            }

            @Override
            public void onLost(@NonNull Network network) {
              notifyLost();
            }
          };

      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // An empty request matches any network, so available and lost fire per network, not only for
      // the default one.
      NetworkRequest networkRequest = new NetworkRequest.Builder().build();
      connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }
  }

  /**
   * Unregister the listener to listen network state changes natively.
   *
   * @param context current {@link Context}
   */
  public static void unregisterNetworkCallback(@NonNull Context context) {
    if (networkCallback != null) {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      connectivityManager.unregisterNetworkCallback(networkCallback);
      networkCallback = null;
    }
  }

  /**
   * Check for network connectivity.
   *
   * @return true if connectivity is available, false otherwise
   */
  public static boolean isNetworkAvailable() {
    return isNetworkAvailable(null);
  }

  /**
   * Check for network connectivity.
   *
   * @param context The current {@link Context}
   * @return true if connectivity is available, false otherwise
   */
  public static boolean isNetworkAvailable(@Nullable Context context) {
    try {
      // Falls back to the SDK context; without any context the network counts as unavailable.
      if (context == null) context = Crisp.getContext();
      if (context == null) return false;

      ConnectivityManager connectivityManager =
          (ConnectivityManager)
              context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // From Android Q on, a network counts only if it uses cellular, Wi-Fi or Ethernet transport;
      // VPN-only or other transports return false.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null
            && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));

      } else {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
      }
    } catch (SecurityException e) {
      return false;
    }
  }

  /**
   * Get the current website ID, taken from the last path segment of the cached website value.
   *
   * @return the website ID
   * @throws ErrorLog Throw an exception if the website URL is invalid
   */
  public static @NonNull String getWebsiteId() throws ErrorLog {
    final String website = CrispCache.getInstance().loadWebsite();
    // The parsed ID is reused until the cached website value changes.
    if (websiteId == null || !Objects.equals(website, lastWebsite)) {
      try {
        // The base URL only makes the value parseable; e.g. a website of "a/b?x=1" yields the path
        // "/a/b" and the ID "b".
        URL webURL = new URL(BASE_URL + website);
        // Remove query parameters
        webURL =
            new URI(webURL.getProtocol(), webURL.getHost(), webURL.getPath(), null)
                .toURL();
        final String path = webURL.getPath();
        final String[] paths = path.split("/");
        // split drops trailing empty strings, so "a/b/" also yields "b".
        websiteId = paths[paths.length - 1];
        lastWebsite = website;
      } catch (MalformedURLException | URISyntaxException e) {
        throw new ErrorLog(ErrorLog.INVALID_WEBSITE_ID, e);
      }
    }
    return websiteId;
  }
}
