package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.Message;

/**
 * Message content for plain text; serialized as a bare JSON string.
 */
public final class TextContent extends Content {
    /* Implementation */

    private final String text;

    public TextContent(String text) {
        this.text = text;
    }

    /* Getters */

    public String getText() {
        return text;
    }

    /* Overrides */

    @NonNull
    @Override
    public String toString() {
        // A null text prints as null inside the quotes.
        return "[" + Message.Type.TEXT + ", {text: \"" + text + "\"}]";
    }
}
