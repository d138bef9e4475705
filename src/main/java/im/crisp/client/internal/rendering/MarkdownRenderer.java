/*
 * Builds the Markwon instance used for chat text and offers a check for images in a parsed tree.
 * createMarkwon adds its plugins in a fixed order: underline, chat syntax, link handling, core,
 * Glide images, chat theme, web URL linkify and tables. Table colors are translucent versions of
 * the text color. Images load through one Glide request manager per renderer, whose shared
 * listener starts animated GIFs once they are ready.
 */
package im.crisp.client.internal.rendering;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import im.crisp.client.internal.markdown2.ChatSyntaxPlugin;
import im.crisp.client.internal.links.LinkifyHandlerPlugin;
import im.crisp.client.internal.underline.UnderlinePlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import org.commonmark.node.Image;
import org.commonmark.node.Node;

public final class MarkdownRenderer {
    @NonNull
    public static Markwon createMarkwon(@NonNull Context context, @NonNull View view, @ColorInt int textColor, @ColorInt int linkColor, @ColorInt int backgroundColor) {
        // Splits the text color into red, green and blue so the table gets translucent versions of
        // it: alpha 0, 38 and 64 out of 255, about 0%, 15% and 25%. Example: black text gives a
        // header row of argb(38, 0, 0, 0).
        final @ColorInt int red = Color.red(textColor);
        final @ColorInt int green = Color.green(textColor);
        final @ColorInt int blue = Color.blue(textColor);

        final TableTheme tableTheme = TableTheme.buildWithDefaults(context)
            .tableOddRowBackgroundColor(Color.argb(0, red, green, blue))
            .tableHeaderRowBackgroundColor(Color.argb(38, red, green, blue))
            .tableBorderColor(Color.argb(64, red, green, blue))
            .build();

        // builderNoCore leaves CorePlugin out of the default setup, so it is added explicitly in
        // this list.
        return Markwon.builderNoCore(context)
            .usePlugin(UnderlinePlugin.create())
            .usePlugin(ChatSyntaxPlugin.create(context, textColor))
            .usePlugin(LinkifyHandlerPlugin.create(view))
            .usePlugin(CorePlugin.create())
            .usePlugin(createGlideImagesPlugin(context))
            .usePlugin(ChatMarkdownPlugin.create(context, textColor, linkColor, backgroundColor))
            .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS, true))
            .usePlugin(TablePlugin.create(tableTheme))
            .build();
    }

    /**
     * Recurses into the first child and the next sibling, so it finds an Image anywhere in this
     * node's subtree or in any later sibling's subtree. Example: a paragraph whose text node is
     * followed by an Image returns true through the text node's next sibling.
     */
    public static boolean containsImage(@NonNull Node node) {
        final boolean isImage = node instanceof Image;

        final Node child = node.getFirstChild();
        final Node next = node.getNext();

        final boolean childIsImage = child != null && containsImage(child);
        final boolean nextIsImage = next != null && containsImage(next);

        return isImage || childIsImage || nextIsImage;
    }

    @NonNull
    private static GlideImagesPlugin createGlideImagesPlugin(@NonNull Context context) {
        return GlideImagesPlugin.create(new GlideImagesPlugin.GlideStore() {
            // Glide.with ties this manager's requests to the given context's lifecycle.
            @NonNull private final RequestManager requestManager = Glide.with(context);

            {
                // Runs in the instance initializer, so the listener applies to every request this
                // manager makes.
                requestManager.addDefaultRequestListener(new RequestListener<Object>() {
                    @Override
                    public boolean onResourceReady(@Nullable Object resource, @Nullable Object model, @Nullable Target<Object> target, @Nullable DataSource dataSource, boolean isFirstResource) {
                        // A GIF handed to a Markwon drawable may not animate by itself, so it is
                        // started once ready.
                        if (resource instanceof GifDrawable) {
                            final GifDrawable drawable = (GifDrawable) resource;
                            if (!drawable.isRunning()) {
                                drawable.start();
                            }
                        }
                        // Returning false lets Glide go on to deliver the resource, or the
                        // failure, to the target as usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @Nullable Target<Object> target, boolean isFirstResource) {
                        return false;
                    }
                });
            }

            @Override
            public void cancel(@NonNull Target<?> target) {
                // clear cancels the pending load for this target and frees what it holds.
                requestManager.clear(target);
            }

            @NonNull
            @Override
            public RequestBuilder<Drawable> load(@NonNull AsyncDrawable drawable) {
                // The destination is the image link taken from the markdown.
                return requestManager.load(drawable.getDestination());
            }
        });
    }
}
