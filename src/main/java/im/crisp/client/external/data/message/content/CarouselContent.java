/*
 * Models a carousel message: a text followed by a list of cards (Target), each with a title,
 * description, list of link actions and an optional image. Cards are only made through
 * Target.Builder, which takes the three required values up front and the image through a setter.
 * Gson maps each field to the JSON key named in its annotation. The toString methods nest, so
 * printing the content prints every card and every action inside it.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

public final class CarouselContent extends Content {
    /* Internal classes */

    public static final class Target {
        /**
         * One labelled link on a card, serialized as {"label", "url"}; both values are final and
         * set only by the constructor.
         */
        public static final class Action {
            @SerializedName("label")
            private final String label;
            @SerializedName("url")
            private final String url;

            public Action(String label, String url) {
                this.label = label;
                this.url = url;
            }

            /* Getters*/

            public String getLabel() {
                return label;
            }

            public String getUrl() {
                return url;
            }

            /* Overrides */

            @NonNull
            @Override
            public String toString() {
                return "{label: \"" + label + "\", url: \"" + url + "\"}";
            }
        }

        /**
         * The lists passed in are stored as the same references, not copied, so a list changed
         * after build() also changes the built card.
         */
        @SerializedName("title")
        private final String title;
        @SerializedName("description")
        private final String description;
        @SerializedName("actions")
        private final List<Action> actions;
        @SerializedName("image")
        private final String image;

        /**
         * Private, so Target.Builder is the only way to create a card; the constructor reads the
         * builder's fields directly.
         */
        private Target(Builder builder) {
            this.title = builder.title;
            this.description = builder.description;
            this.actions = builder.actions;
            this.image = builder.image;
        }

        /* Getters */

        public List<Action> getActions() {
            return actions;
        }

        public String getDescription() {
            return description;
        }

        public String getImage() {
            return image;
        }

        public String getTitle() {
            return title;
        }

        /* Overrides */

        @NonNull
        @Override
        public String toString() {
            // The image entry is left out when image is null; for example a card without an image
            // prints as {title: "T", description: "D", actions: [...]}.
            return "{title: \"" +
                    title +
                    "\", description: \"" +
                    description +
                    "\", actions: " +
                    actions +
                    (image != null ? ", image: \"" + image + "\"" : "") +
                    "}";
        }

        /* Internal classes */

        public static final class Builder {
            /**
             * Title, description and actions are fixed when the builder is created, while image
             * stays null unless setImage is called before build().
             */
            private final List<Action> actions;
            private final String description;
            private String image;
            private final String title;

            public Builder(String title, String description, List<Action> actions) {
                this.title = title;
                this.description = description;
                this.actions = actions;
            }

            /**
             * Each call makes a new Target from the builder's current values, so one builder can
             * produce several cards that share the same actions list.
             */
            public Target build() {
                return new Target(this);
            }

            /* Setters */

            public Builder setImage(String image) {
                // Returns this so calls can be chained, as in new Builder(t, d,
                // a).setImage(i).build().
                this.image = image;
                return this;
            }
        }
    }

    @SerializedName("text")
    private final String text;

    @SerializedName("targets")
    private final List<Target> targets;

    /**
     * Stores the list reference as given; toString prints each card through List.toString and
     * Target.toString.
     */
    public CarouselContent(String text, List<Target> targets) {
        this.text = text;
        this.targets = targets;
    }

    /* Getters */

    public List<Target> getTargets() {
        return targets;
    }

    public String getText() {
        return text;
    }

    /* Overrides */

    @NonNull
    @Override
    public String toString() {
        return "[" + Message.Type.CAROUSEL + ", {text: \"" + text + "\", targets: " + targets + "}]";
    }
}
