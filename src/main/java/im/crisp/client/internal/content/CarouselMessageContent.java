/*
 * Converts a carousel between the public CarouselContent and a Gson-mapped internal form: a text,
 * a list of targets and, inside each target, a list of actions with a label and a URL. fromContent
 * and toContent walk the same two-level structure in opposite directions, building new lists sized
 * to the source and keeping the order of targets and actions. createSample builds a fixed
 * three-target carousel without any public content. Target and Action only expose getters and have
 * private constructors, so their instances come from these factory methods or from Gson.
 */
package im.crisp.client.internal.content;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CarouselMessageContent extends MessageContent {
    @SerializedName("text")
    private final String text;

    @SerializedName("targets")
    private final List<Target> targets;

    private CarouselMessageContent(String text, List<Target> targets) {
        this.text = text;
        this.targets = targets;
    }

    static CarouselMessageContent fromContent(CarouselContent content) {
        // Sized to the source list so it never needs to grow; an empty target list gives a
        // carousel with only its text.
        final List<Target> targets = new ArrayList<>(content.getTargets().size());
        for (CarouselContent.Target target : content.getTargets()) {
            // Actions are rebuilt per target, so each internal target owns its own action list
            // rather than sharing the public one.
            final List<Target.Action> actions = new ArrayList<>(target.getActions().size());
            for (CarouselContent.Target.Action action : target.getActions()) {
                actions.add(new Target.Action(action.getLabel(), action.getUrl()));
            }
            targets.add(new Target(target.getTitle(), target.getDescription(), target.getImage(), actions));
        }
        return new CarouselMessageContent(content.getText(), targets);
    }

    /**
     * Sample carousel for the chat templates.
     */
    public static CarouselMessageContent createSample() {
        final List<Target> targets = new ArrayList<>(3);
        // Targets are numbered 1 to 3: the second gets the title "Customer 2", a matching
        // description and one action whose URL ends in "/2"; none of them has an image.
        for (int i = 1; i <= 3; i++) {
            targets.add(new Target("Customer " + i, "How customer " + i + " uses this feature.", null,
                    Collections.singletonList(new Target.Action("Read the story", "https://example.com/customers/" + i))));
        }
        return new CarouselMessageContent("Here are 3 examples:", targets);
    }

    public String getText() {
        return text;
    }

    public List<Target> getTargets() {
        return targets;
    }

    @Override
    public Content toContent() {
        final List<CarouselContent.Target> externalTargets = new ArrayList<>(targets.size());
        for (Target target : targets) {
            final List<CarouselContent.Target.Action> actions = new ArrayList<>(target.actions.size());
            for (Target.Action action : target.actions) {
                actions.add(new CarouselContent.Target.Action(action.label, action.url));
            }
            // The image is set on the builder apart from title, description and actions; the
            // sample targets pass null here.
            externalTargets.add(new CarouselContent.Target.Builder(target.title, target.description, actions).setImage(target.image).build());
        }
        return new CarouselContent(text, externalTargets);
    }

    public static final class Target {
        @SerializedName("title")
        private final String title;

        @SerializedName("description")
        private final String description;

        @SerializedName("image")
        private final String image;

        /**
         * Converted one by one in both directions, so an action's position within its target
         * survives a round trip.
         */
        @SerializedName("actions")
        private final List<Action> actions;

        private Target(String title, String description, String image, List<Action> actions) {
            this.title = title;
            this.description = description;
            this.image = image;
            this.actions = actions;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns the raw image string as stored; it is null for the sample targets.
         */
        @Nullable
        public String getImageUrl() {
            return image;
        }

        public List<Action> getActions() {
            return actions;
        }

        public static final class Action {
            @SerializedName("label")
            private final String label;

            @SerializedName("url")
            private final String url;

            private Action(String label, String url) {
                this.label = label;
                this.url = url;
            }

            public String getLabel() {
                return label;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
