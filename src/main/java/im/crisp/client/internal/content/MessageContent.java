package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Internal content of a ChatMessage; the public {@link Content} classes are converted to and from
 * it. Gson picks the subclass from the message's sibling "type" (see GsonProvider).
 */
public abstract class MessageContent {
    /**
     * @return The internal content, or null when the public content class is not supported
     * @throws IllegalArgumentException when a URL of the content is malformed
     */
    @Nullable
    public static MessageContent fromContent(@NonNull Content content) {
        // Text needs no conversion; file, animation and audio URLs go through toUrl and may throw;
        // picker, field and carousel convert themselves.
        if (content instanceof TextContent) {
            return new TextMessageContent(((TextContent) content).getText());
        } else if (content instanceof FileContent) {
            final FileContent file = (FileContent) content;
            return new FileMessageContent(file.getName(), file.getType(), toUrl(file.getUrl()));
        } else if (content instanceof AnimationContent) {
            final AnimationContent animation = (AnimationContent) content;
            return new AnimationMessageContent(toUrl(animation.getUrl()), animation.getType());
        } else if (content instanceof AudioContent) {
            final AudioContent audio = (AudioContent) content;
            return new AudioMessageContent(toUrl(audio.getUrl()), audio.getType(), audio.getDuration());
        } else if (content instanceof PickerContent) {
            return PickerMessageContent.fromContent((PickerContent) content);
        } else if (content instanceof FieldContent) {
            return FieldMessageContent.fromContent((FieldContent) content);
        } else if (content instanceof CarouselContent) {
            return CarouselMessageContent.fromContent((CarouselContent) content);
        }
        // A public class with no mapping gives null rather than an exception, so callers must
        // handle it.
        return null;
    }

    /**
     * Turns the checked MalformedURLException into an unchecked one so fromContent needs no throws
     * clause; the message keeps the rejected string.
     */
    static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL " + url, e);
        }
    }

    /**
     * @return The public content, or null when it can't be built
     */
    @Nullable
    public abstract Content toContent();

    /**
     * Takes the local state (selection, typed value, answer) of the content this one replaces.
     */
    public void updateFrom(@Nullable MessageContent previous) {
    }

    /**
     * True by default; a subclass can override it to keep its content from being shown.
     */
    public boolean isVisible() {
        return true;
    }
}
