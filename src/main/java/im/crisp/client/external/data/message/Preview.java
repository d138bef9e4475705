/*
 * Holds a link preview attached to a message: the url, site and title passed directly to the
 * public constructor, plus optional embedded details (excerpt, image, embed) assembled with a
 * nested builder. All fields are final and read through getters, with @SerializedName giving the
 * JSON keys.
 */
package im.crisp.client.external.data.message;

import com.google.gson.annotations.SerializedName;

public final class Preview {
    @SerializedName("url")
    private final String url;
    @SerializedName("website")
    private final String website;
    @SerializedName("title")
    private final String title;
    @SerializedName("preview")
    private final EmbeddedPreview preview;

    public Preview(String url, String website, String title, EmbeddedPreview preview) {
        this.url = url;
        this.website = website;
        this.title = title;
        this.preview = preview;
    }

    /**
     * Null when the preview was constructed with null embedded details.
     */
    public EmbeddedPreview getPreview() {
        return this.preview;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public String getWebsite() {
        return this.website;
    }

    public static final class EmbeddedPreview {
        @SerializedName("excerpt")
        private final String excerpt;
        @SerializedName("image")
        private final String image;
        @SerializedName("embed")
        private final String embed;

        /**
         * Private, so EmbeddedPreview instances come only from its Builder; any setter left
         * uncalled leaves its field null.
         */
        private EmbeddedPreview(Builder builder) {
            this.excerpt = builder.excerpt;
            this.image = builder.image;
            this.embed = builder.embed;
        }

        public String getEmbed() {
            return this.embed;
        }

        public String getExcerpt() {
            return this.excerpt;
        }

        public String getImage() {
            return this.image;
        }

        public static final class Builder {
            private String excerpt;
            private String image;
            private String embed;

            /**
             * Each call returns a new instance holding the builder's current values, so one
             * builder can produce several previews.
             */
            public EmbeddedPreview build() {
                return new EmbeddedPreview(this);
            }

            public Builder setEmbed(String embed) {
                this.embed = embed;
                return this;
            }

            public Builder setExcerpt(String excerpt) {
                this.excerpt = excerpt;
                return this;
            }

            public Builder setImage(String image) {
                this.image = image;
                return this;
            }
        }
    }
}
