/*
 * Markwon plugin that sets up chat markdown rendering. It makes images fit the available width and
 * sends both plain Image nodes and VideoImage nodes through one shared span factory and one shared
 * visitor, so both render the same way. It colors links, block quotes and inline and block code
 * from three colors fixed at construction, and removes the gap under headings.
 */
package im.crisp.client.internal.rendering;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown.CrispImageSpanFactory;
import im.crisp.client.internal.markdown.ImageNodeVisitor;
import im.crisp.client.internal.markdown.FitWidthImageSizeResolver;
import im.crisp.client.internal.markdown.VideoImage;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.MarkwonTheme;

import java.lang.ref.WeakReference;

import org.commonmark.node.Image;

final public class ChatMarkdownPlugin extends AbstractMarkwonPlugin {
    /**
     * A weak reference keeps the plugin from holding the Context alive; get() can return null once
     * the Context is collected, and that null goes to the span factory as is.
     */
    @NonNull private final WeakReference<Context> contextRef;

    @ColorInt private final int textColor;
    @ColorInt private final int linkColor;
    @ColorInt private final int backgroundColor;

    public ChatMarkdownPlugin(@NonNull Context context, @ColorInt int textColor, @ColorInt int linkColor, @ColorInt int backgroundColor) {
        this.contextRef = new WeakReference<>(context);
        this.textColor = textColor;
        this.linkColor = linkColor;
        this.backgroundColor = backgroundColor;
    }

    @NonNull
    public static ChatMarkdownPlugin create(@NonNull Context context) {
        // Default palette: white text and links on a black background.
        return new ChatMarkdownPlugin(context, Color.WHITE, Color.WHITE, Color.BLACK);
    }

    @NonNull
    public static ChatMarkdownPlugin create(@NonNull Context context, @ColorInt int textColor, @ColorInt int linkColor, @ColorInt int backgroundColor) {
        return new ChatMarkdownPlugin(context, textColor, linkColor, backgroundColor);
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        // Sizes images to fit the width they are drawn in.
        builder.imageSizeResolver(new FitWidthImageSizeResolver());
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        // One factory instance serves both node types, so images and videos build their spans the
        // same way.
        final CrispImageSpanFactory imageSpanFactory = new CrispImageSpanFactory(contextRef.get());
        builder.setFactory(Image.class, imageSpanFactory);
        builder.setFactory(VideoImage.class, imageSpanFactory);
    }

    @Override
    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
        // No header separator
        builder.headingBreakHeight(0);
        // Use theme color for links
        builder.linkColor(linkColor);
        // Block quotes use the background color
        builder.blockQuoteColor(backgroundColor);
        // Code uses the text and background colors
        builder.codeTextColor(textColor);
        builder.codeBackgroundColor(backgroundColor);
        // Ensure there is no difference between code block and code
        builder.codeBlockTextColor(textColor);
        builder.codeBlockBackgroundColor(backgroundColor);
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        final ImageNodeVisitor imageVisitor  = new ImageNodeVisitor();
        // The same visitor handles both node types, so video images go through the image path.
        builder.on(Image.class, imageVisitor);
        builder.on(VideoImage.class, imageVisitor);
    }
}
