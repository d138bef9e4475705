package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.User;

import java.net.URL;
import java.util.Objects;

/**
 * The author of a chat message (its "user" key): the website itself, or a participant (the user
 * or an operator) with an id. Two authors are equal when all their values are.
 */
public final class Author {
    @SerializedName("type")
    private Type type;

    @Nullable
    @SerializedName("user_id")
    private String userId;

    @Nullable
    @SerializedName("nickname")
    private String nickname;

    @Nullable
    @SerializedName("avatar")
    private URL avatar;

    /**
     * Authors built from an id are always participants. Only createDefault makes the website
     * author.
     */
    public Author(@Nullable String userId, @Nullable String nickname, @Nullable URL avatar) {
        this(Type.PARTICIPANT, userId, nickname, avatar);
    }

    private Author(Type type, @Nullable String userId, @Nullable String nickname, @Nullable URL avatar) {
        this.type = type;
        this.userId = userId;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    /**
     * @return The website as author, for messages that no participant wrote
     */
    @NonNull
    public static Author createDefault() {
        return new Author(Type.WEBSITE, null, null, null);
    }

    @NonNull
    public static Author fromOperator(@NonNull Operator operator) {
        // The operator becomes a participant author with the same id, nickname and avatar.
        return new Author(operator.getUserId(), operator.getNickname(), operator.getAvatar());
    }

    @NonNull
    public User toUser() {
        // Only WEBSITE maps to the website type. The avatar goes out as its text form, or null.
        return new User.Builder()
                .setType(type == Type.WEBSITE ? User.Type.WEBSITE : User.Type.PARTICIPANT)
                .setUserId(userId)
                .setNickname(nickname)
                .setAvatar(avatar != null ? avatar.toExternalForm() : null)
                .build();
    }

    public Type getType() {
        return type;
    }

    public boolean isWebsite() {
        return type == Type.WEBSITE;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    /**
     * @return The id of the operator who wrote the message, the same value as the user id
     */
    @Nullable
    public String getOperatorId() {
        // Reads the same field as getUserId. The two getters only differ in intent.
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public URL getAvatarUrl() {
        return avatar;
    }

    @Override
    public boolean equals(Object o) {
        // Also returns false for null.
        if (!(o instanceof Author)) {
            return false;
        }
        final Author author = (Author) o;
        // Avatars are compared by their text form because URL.equals may resolve host names over
        // the network.
        return type == author.type
                && Objects.equals(userId, author.userId)
                && Objects.equals(nickname, author.nickname)
                && Objects.equals(avatar != null ? avatar.toExternalForm() : null,
                author.avatar != null ? author.avatar.toExternalForm() : null);
    }

    @Override
    public int hashCode() {
        // Leaves the avatar out. Authors that are equal still hash alike, since equals checks the
        // same three values and more.
        return Objects.hash(type, userId, nickname);
    }

    public enum Type {
        @SerializedName("website")
        WEBSITE,
        @SerializedName("participant")
        PARTICIPANT
    }
}
