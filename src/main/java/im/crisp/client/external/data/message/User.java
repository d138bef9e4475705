/*
 * Describes the author of a message: an id, a nickname, an avatar string and whether the user is a
 * website or a participant, serialized under the @SerializedName keys. Values are collected on the
 * mutable Builder and copied into an immutable User by build().
 */
package im.crisp.client.external.data.message;

import com.google.gson.annotations.SerializedName;

public final class User {
    @SerializedName("type")
    private final Type type;
    @SerializedName("user_id")
    private final String userId;
    @SerializedName("nickname")
    private final String nickname;
    @SerializedName("avatar")
    private final String avatar;

    /**
     * Public, but it only reads from a Builder; a null builder throws NullPointerException, and
     * any field never set on the builder stays null.
     */
    public User(Builder builder) {
        this.type = builder.type;
        this.userId = builder.userId;
        this.nickname = builder.nickname;
        this.avatar = builder.avatar;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getNickname() {
        return this.nickname;
    }

    public Type getType() {
        return this.type;
    }

    public String getUserId() {
        return this.userId;
    }

    public enum Type {
        @SerializedName("website")
        WEBSITE, @SerializedName("participant")
        PARTICIPANT
    }

    public final static class Builder {
        private String userId;
        private Type type;
        private String nickname;
        private String avatar;

        /**
         * Each call makes a fresh User from the current builder values; later setter calls do not
         * affect Users already built.
         */
        public User build() {
            return new User(this);
        }

        /**
         * Sets user's avatar.
         *
         * @param avatar User's avatar
         */
        public Builder setAvatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        /**
         * Sets user's nickname.
         *
         * @param nickname User's nickname
         */
        public Builder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        /**
         * Sets user's type.
         *
         * @param type User's type
         */
        public Builder setType(Type type) {
            // Setters return this so calls can be chained before build(); none of them validates
            // its argument, so null is stored as given.
            this.type = type;
            return this;
        }

        /**
         * Sets user's unique identifier.
         *
         * @param userId User's unique identifier
         */
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
