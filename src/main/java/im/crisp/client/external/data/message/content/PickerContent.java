/*
 * Models a picker message: a question with an id and text, a list of choices and a required flag.
 * Each choice has a value, a label, a selected flag, an optional icon and an optional Action that
 * opens a frame or a link at a target. Choices and the picker itself are built through nested
 * Builders whose required arguments go in the constructor and whose optional ones go through
 * chained setters. Gson maps every annotated field to its JSON key, including the enum constants.
 */
package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * Both the picker and each choice are created only through their Builders, whose constructors take
 * the required values.
 */
public final class PickerContent extends Content {

    /* Internal classes */

    public static final class Choice {
        /* Internal classes */

        public static final class Action {
            /* Internal enums */

            public enum Type {
                /**
                 * Gson writes these constants as the lowercase strings "frame" and "link", while
                 * Action.toString prints the enum names FRAME and LINK.
                 */
                @SerializedName("frame")
                FRAME,
                @SerializedName("link")
                LINK
            }

            /**
             * The kind of action and its target are both final and given together in the
             * constructor.
             */
            @SerializedName("type")
            private final Type type;
            @SerializedName("target")
            private final String target;

            /**
             * Neither argument is checked, so a null type or target is stored and serialized as it
             * is.
             */
            public Action(Type type, String target) {
                this.type = type;
                this.target = target;
            }

            /* Getters */

            public String getTarget() {
                return target;
            }

            public Type getType() {
                return type;
            }

            /* Overrides */

            @NonNull
            @Override
            public String toString() {
                // The type is quoted using the enum's name, for example {type: "LINK", target:
                // "..."}.
                return "{type: \"" + type + "\", target: \"" + target + "\"}";
            }
        }

        /* Implementation */

        public static final class Builder {
            /**
             * Value and label are required through the constructor; selected defaults to false and
             * icon and action to null until their setters are called.
             */
            private final String value;
            private final String label;
            private boolean selected;
            private String icon;

            /**
             * The value is the choice's identifier and the label is its displayed text; both are
             * stored unchecked.
             */
            public Builder(String value, String label) {
                this.value = value;
                this.label = label;
            }

            /**
             * Copies the builder's current fields into a new Choice, so a builder can be reused
             * for several choices.
             */
            public Choice build() {
                return new Choice(this);
            }

            /* Setters */

            public Builder setAction(Action action) {
                // The action field is declared at the bottom of the Builder but is set here and
                // copied in the Choice constructor like the other fields.
                this.action = action;
                return this;
            }

            public Builder setIcon(String icon) {
                this.icon = icon;
                return this;
            }

            public Builder setSelected(boolean selected) {
                this.selected = selected;
                return this;
            }

            /* Internal */

            private Action action;
        }

        /**
         * Value, label, icon and action are final; selected is the only field left mutable.
         */
        @SerializedName("value")
        private final String value;

        @SerializedName("label")
        private final String label;

        /**
         * Not final, unlike the other fields of a choice.
         */
        @SerializedName("selected")
        private boolean selected;

        @SerializedName("icon")
        private final String icon;

        @SerializedName("action")
        private final Action action;

        /**
         * Private, so a Choice can only come from Choice.Builder.build().
         */
        private Choice(Builder builder) {
            this.value = builder.value;
            this.label = builder.label;
            this.selected = builder.selected;
            this.icon = builder.icon;
            this.action = builder.action;
        }

        /* Getters */

        public Action getAction() {
            return action;
        }

        public String getIcon() {
            // Turns an empty icon string into null, so callers need to test for null only; for
            // example an icon of "" is returned as null.
            return icon == null || icon.isEmpty() ? null : icon;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public boolean isSelected() {
            return selected;
        }

        /* Overrides */

        @NonNull
        @Override
        public String toString() {
            // The stored icon field is printed as it is, so an empty icon appears as icon: "" even
            // though getIcon returns null for it; the icon and action entries are left out only
            // when they are null.
            return "{value: \"" +
                    value +
                    "\", label: \"" +
                    label +
                    "\", selected: " +
                    selected +
                    (icon != null ? ", icon: \"" + icon + "\"" : "") +
                    (action != null ? ", action: " + action : "") +
                    '}';
        }
    }

    /* Implementation */

    public static final class Builder {
        /**
         * Id, text and choices are fixed by the constructor; required defaults to false.
         */
        private final List<Choice> choices;
        private final String id;
        private boolean required;
        private final String text;

        /**
         * The choices list is kept as the same reference, so the built picker sees any later
         * change to that list.
         */
        public Builder(String id, String text, List<Choice> choices) {
            this.id = id;
            this.text = text;
            this.choices = choices;
        }

        /**
         * Builds from the builder's current state; calling setRequired after build() does not
         * change the picker already returned.
         */
        public PickerContent build() {
            return new PickerContent(this);
        }

        public Builder setRequired(boolean required) {
            this.required = required;
            return this;
        }
    }

    /**
     * These four fields hold what the Builder collected, and Gson maps them under the annotated
     * JSON keys.
     */
    @SerializedName("id")
    private final String id;

    @SerializedName("text")
    private final String text;

    /**
     * Each Choice in the list is serialized with its own annotated fields, including a nested
     * action when one is set.
     */
    @SerializedName("choices")
    private final List<Choice> choices;

    @SerializedName("required")
    private final boolean required;

    /**
     * Private, so PickerContent.Builder is the only way to create a picker.
     */
    private PickerContent(Builder builder) {
        this.id = builder.id;
        this.text = builder.text;
        this.choices = builder.choices;
        this.required = builder.required;
    }

    /* Getters */

    public List<Choice> getChoices() {
        return choices;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isRequired() {
        return required;
    }

    /* Overrides */

    @NonNull
    @Override
    public String toString() {
        // Prints the choices through List.toString, which calls Choice.toString for each one.
        return "[" +
                Message.Type.PICKER +
                ", {id: \"" +
                id +
                "\", text: \"" +
                text +
                "\", choices: " +
                choices +
                ", required: " +
                required +
                "}]";
    }
}
