/*
 * Wraps a plain chat text as message content, and turns it into the public TextContent type handed
 * to the app when a message is exposed outside the SDK.
 */
package im.crisp.client.internal.content;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.TextContent;

/**
 * Serialized as a bare JSON string (see GsonProvider).
 */
public final class TextMessageContent extends MessageContent {
    private final String text;

    public TextMessageContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public Content toContent() {
        return new TextContent(text);
    }
}
