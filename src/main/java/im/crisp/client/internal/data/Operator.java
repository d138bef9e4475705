package im.crisp.client.internal.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The operator answering the session, as the server sends it in the joined session.
 */
public final class Operator {
    /**
     * Filled only from JSON, since there is no constructor or setter. An operator built any other
     * way has null values.
     */
    @SerializedName("user_id")
    private String userId;

    @SerializedName("nickname")
    private String nickname;

    @Nullable
    @SerializedName("avatar")
    private URL avatar;

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }
}
