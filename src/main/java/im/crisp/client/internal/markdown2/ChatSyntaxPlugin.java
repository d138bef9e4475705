/*
 * Markwon plugin that sets up chat-specific rendering. It installs a custom inline parser that
 * recognises colored text and video embeds, maps ColorNode to spans that use the configured text
 * color, routes link clicks through ViewLinkResolver, and adds smiley spans to each text run.
 * processMarkdown runs before parsing and stores the trimmed markdown length in the shared
 * SmileyListener, which then passes it to Smiley.getSmileySpans during rendering. Because the
 * length is kept in the plugin instance, each render overwrites the value from the one before.
 */
package im.crisp.client.internal.markdown2;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.color.ColorSpanFactory;
import im.crisp.client.internal.color.ColorSpanSupport;
import im.crisp.client.internal.link.ViewLinkResolver;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.smiley.SmileySpan;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.SpannableBuilder;
import io.noties.markwon.core.CorePlugin;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import org.commonmark.parser.Parser;

/**
 * Markwon plugin that adds smiley spans, colored text nodes and the link resolver.
 */
public final class ChatSyntaxPlugin extends AbstractMarkwonPlugin {

    /**
     * Called by CorePlugin for each text run written to the output, where start is that run's
     * offset in the whole builder.
     */
    private static final class SmileyListener implements CorePlugin.OnTextAddedListener {

        /**
         * A weak reference keeps the listener from holding the Context alive; once it is
         * collected, text renders with no smileys.
         */
        private final WeakReference<Context> contextRef;

        /**
         * Stays 0 until processMarkdown sets it for the current markdown.
         */
        private int maxLength;

        private SmileyListener(@NonNull Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public void onTextAdded(@NonNull MarkwonVisitor visitor, @NonNull String text, int start) {
            final SpannableBuilder builder = visitor.builder();
            final Context context = contextRef.get();
            if (null != context) {
                final List<SmileySpan> spanInfoList = Smiley.getSmileySpans(context, text, maxLength);
                for (SmileySpan spanInfo : spanInfoList) {
                    // Smiley offsets are relative to the run, so they are shifted by start; e.g. a
                    // run at 10 with a smiley at 0..2 gets a span at 10..12.
                    builder.setSpan(
                            spanInfo.getSpan(),
                            start + spanInfo.getStart(),
                            start + spanInfo.getEnd(),
                            spanInfo.getFlags()
                    );
                }
            }
        }
    }

    private final SmileyListener smileyListener;

    private final boolean linkImages;

    private int textColor;

    private ChatSyntaxPlugin(@NonNull Context context, int textColor, boolean linkImages) {
        this.smileyListener = new SmileyListener(context);
        this.textColor = textColor;
        this.linkImages = linkImages;
    }

    /**
     * The overloads default textColor to white and linkImages to false when not given.
     */
    public static ChatSyntaxPlugin create(Context context) {
        return new ChatSyntaxPlugin(context, Color.WHITE, false);
    }

    public static ChatSyntaxPlugin create(Context context, int textColor) {
        return new ChatSyntaxPlugin(context, textColor, false);
    }

    public static ChatSyntaxPlugin create(Context context, boolean linkImages) {
        return new ChatSyntaxPlugin(context, Color.WHITE, linkImages);
    }

    public static ChatSyntaxPlugin create(Context context, int textColor, boolean linkImages) {
        return new ChatSyntaxPlugin(context, textColor, linkImages);
    }

    @Override
    public void configure(@NonNull MarkwonPlugin.Registry registry) {
        // Hooks the smiley listener into core text rendering so every plain text run is scanned.
        registry.require(CorePlugin.class, plugin -> plugin.addOnTextAddedListener(smileyListener));
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        builder.linkResolver(new ViewLinkResolver());
    }

    @Override
    public void configureParser(@NonNull Parser.Builder builder) {
        // linkImages decides whether the parser extension also turns images into links.
        builder.extensions(Collections.singleton(MarkdownParserExtension.create(linkImages)));
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        // The factory gets textColor, which ColorNode spans use alongside each node's own color.
        builder.setFactory(ColorNode.class, new ColorSpanFactory(textColor));
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(ColorNode.class, (visitor, colorNode) -> {
            // The length is taken before the children are visited so the span covers exactly their
            // output; e.g. at 4 with 3 child characters the span is 4..7.
            int length = visitor.length();
            visitor.visitChildren(colorNode);
            // The node's color goes into render props before the span is made, so the ColorNode
            // factory can read it.
            ColorSpanSupport.ColorSpanStyle.set(
                    visitor.renderProps(),
                    colorNode.getColor()
            );
            visitor.setSpansForNodeOptional(colorNode, length);
        });
    }

    @Override
    public String processMarkdown(@NonNull String markdown) {
        // Runs before parsing, so the listener sees this markdown's trimmed length during
        // rendering; e.g. "  hi :) " sets maxLength 5.
        smileyListener.setMaxLength(markdown.trim().length());
        return super.processMarkdown(markdown);
    }
}
