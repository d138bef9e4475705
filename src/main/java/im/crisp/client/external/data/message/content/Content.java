package im.crisp.client.external.data.message.content;

/**
 * Base of every message content an application can show with Crisp.showMessage or read from a
 * Message.
 */
public abstract class Content {
}
