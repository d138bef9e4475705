package im.crisp.client.internal.network.events.outbound;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.UUID;

/**
 * Asks for an upload slot for a local file. The request is kept in the cache while the file
 * uploads; the server replies with the same id as the key of its upload info.
 */
public final class BucketUrlUploadGenerateEvent extends OutboundEvent implements Serializable {
    static final long serialVersionUID = 1L;

    @SerializedName("id")
    private final String id = UUID.randomUUID().toString();
    @SerializedName("name")
    private final String name;
    @SerializedName("type")
    private final String contentType;
    @SerializedName("size")
    private final int size;
    /**
     * The uploaded file's public URL, set once the slot is granted.
     */
    @SerializedName("url")
    private URL url;
    /**
     * The local file. Uri is not Serializable, so it is written as text (writeObject).
     */
    private transient Uri uri;

    private BucketUrlUploadGenerateEvent(@NonNull Uri uri, String name, String contentType, int size) {
        eventName = "bucket:url:upload:generate";
        this.uri = uri;
        this.name = name;
        this.contentType = contentType;
        this.size = size;
    }

    public static @Nullable BucketUrlUploadGenerateEvent fromCameraUri(@NonNull Context context, @NonNull Uri uri) {
        // Camera files are read the same way as gallery files.
        return fromGalleryUri(context, uri);
    }

    /**
     * Name, type and size come from the ContentResolver; null when it doesn't know the file.
     */
    public static @Nullable BucketUrlUploadGenerateEvent fromGalleryUri(@NonNull Context context, @NonNull Uri uri) {
        String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            // Neither a null cursor nor an empty one describes the file.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            // Column indexes follow the columns array: 0 is the display name, 1 the size.
            return new BucketUrlUploadGenerateEvent(uri, cursor.getString(0),
                    context.getContentResolver().getType(uri), (int) cursor.getLong(1));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public int getSize() {
        return size;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public URL getPreviewUrl() {
        return url;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // uri is transient and skipped here; it follows as text, in the order readObject reads it.
        out.defaultWriteObject();
        out.writeUTF(uri.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        uri = Uri.parse(in.readUTF());
        // The constructor does not run during Java deserialization.
        eventName = "bucket:url:upload:generate";
    }
}
