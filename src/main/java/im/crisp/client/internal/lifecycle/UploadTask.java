/*
 * Streams the content behind a content Uri to a URL with an HTTP PUT on a background thread, then
 * reports the result to a listener. doInBackground returns either the server's response code or
 * one of this class's own codes. onPostExecute treats only 200 as success. Context and listener
 * are held through weak references, so if the listener is collected the result is dropped.
 * Cancellation is checked between buffer writes. A cancelled task reports through onCancelled,
 * which AsyncTask runs instead of onPostExecute.
 */
package im.crisp.client.internal.lifecycle;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.utils.AppNameProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadTask extends AsyncTask<Void, Void, Integer> {
  public static final int STATUS_OK = 200;

  public static final int STATUS_NOT_FOUND = 404;

  public static final int ERROR_NO_CONTEXT = 452;

  public static final int ERROR_CANCELLED = 499;

  public static final int ERROR_IO = 512;

  @NonNull private final WeakReference<Context> contextRef;

  @NonNull private final Uri uri;

  @NonNull private final URL url;

  @NonNull private final String contentType;

  /**
   * Sent as the Content-Length header value exactly as the caller passed it.
   */
  private final int contentLength;

  @NonNull private final WeakReference<UploadTaskListener> listenerRef;

  public interface UploadTaskListener {
    void onSuccess();

    void onError(int statusCode);
  }

  public UploadTask(
      @NonNull Context context,
      @NonNull Uri uri,
      @NonNull URL url,
      @NonNull String contentType,
      int contentLength,
      @NonNull UploadTaskListener listener) {
    contextRef = new WeakReference<>(context);
    this.uri = uri;
    this.url = url;
    this.contentType = contentType;
    this.contentLength = contentLength;
    listenerRef = new WeakReference<>(listener);
  }

  @Override
  protected void onCancelled() {
    UploadTaskListener listener = listenerRef != null ? listenerRef.get() : null;
    if (listener != null) {
      listener.onError(ERROR_CANCELLED);
    }
  }

  @Override
  protected @NonNull Integer doInBackground(final Void... args) {
    Context context = contextRef.get();
    // If the context has been collected, nothing is opened and 452 reaches the listener.
    if (context == null) return ERROR_NO_CONTEXT;

    InputStream input = null;
    OutputStream output = null;
    HttpURLConnection connection = null;
    try {
      input = context.getContentResolver().openInputStream(uri);
      // openInputStream may return null, and that case is reported the same way as a missing file.
      if (input == null) {
        return STATUS_NOT_FOUND;
      }
      connection = (HttpURLConnection) url.openConnection();
      // Output must be enabled here, before getOutputStream is called to send the request body.
      connection.setDoOutput(true);
      connection.setUseCaches(false);

      connection.setRequestMethod("PUT");

      connection.setRequestProperty("Connection", "Keep-Alive");
      connection.setRequestProperty("Content-Disposition", "attachment");
      connection.setRequestProperty("Content-Length", Integer.toString(contentLength));
      connection.setRequestProperty("Content-Type", contentType);
      connection.setRequestProperty("User-Agent", AppNameProvider.getUserAgent());

      output = connection.getOutputStream();

      // Buffer size is 1 MiB: available() may be 0 before the stream's end (content providers)
      int bufferLength = 1048576;
      byte[] buffer = new byte[bufferLength];
      // A 2.5 MiB source is read as 1 MiB, 1 MiB and 0.5 MiB, and then as -1, which ends the loop.
      int bytesRead = input.read(buffer, 0, bufferLength);
      // Only a read of -1 at end of stream stops the loop.
      while (bytesRead != -1) {
        // If the upload is not cancelled, continue
        if (!isCancelled()) {
          output.write(buffer, 0, bytesRead);
          bytesRead = input.read(buffer, 0, bufferLength);
        } else {
          // The upload was cancelled
          break;
        }
      }
      output.flush();

      // A cancelled upload returns 499 without reading a response. Any other outcome returns the
      // server's code, and a code such as 201 still goes to onError.
      return isCancelled() ? ERROR_CANCELLED : connection.getResponseCode();
    } catch (FileNotFoundException | SecurityException e) {
      // A SecurityException from the content resolver, for example when read permission is
      // missing, is reported as not found.
      return STATUS_NOT_FOUND;
    } catch (IOException | IllegalStateException e) {
      return ERROR_IO;
    } finally {
      // Each resource is closed in its own step, so a failure to close the input does not stop the
      // output from closing or the connection from disconnecting.
      if (input != null) {
        try {
          input.close();
        } catch (IOException ioException) {
          Crisp.logException("Crisp", ioException);
        }
      }

      if (output != null) {
        try {
          output.close();
        } catch (IOException ioException) {
          Crisp.logException("Crisp", ioException);
        }
      }

      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(final Integer status) {
    UploadTaskListener listener = listenerRef != null ? listenerRef.get() : null;
    if (listener != null) {
      // The status is unboxed for this comparison, and only exactly 200 calls onSuccess.
      if (status == STATUS_OK) {
        listener.onSuccess();
      } else {
        listener.onError(status);
      }
    }
  }
}
