/*
 * Builds the Markwon span for each image node: an AsyncDrawableSpan wrapping a
 * RoundedImageDrawable that clips to a 4dp corner radius. The radius and an optional play-button
 * bitmap are resolved once in the constructor and shared by every span. getSpans reads the
 * destination, size, video flag and link flag from the render props set by the image visitor.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.internal.scheduling.ResourceUtils;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSpanFactory;

/**
 * A custom span factory for providing a custom drawable for images to render them with
 * rounded corners
 *
 */
final public class CrispImageSpanFactory extends ImageSpanFactory
{
    /**
     * Converted from 4dp to pixels once, at construction.
     */
    private final int cornerRadius;

    private final BitmapDrawable playButton;

    public CrispImageSpanFactory(Context context)
    {
        cornerRadius = ResourceUtils.dpToPx(context, 4);
        // Looked up by resource name. A result of 0 means no such drawable, in which case
        // playButton is left null.
        int playButtonResId = ResourceUtils.getDrawableResId(context, "crisp_play_button");
        if (0 != playButtonResId) {
            playButton = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), playButtonResId, null);
        } else {
            playButton = null;
        }
    }

    @Override
    public Object getSpans(MarkwonConfiguration configuration, RenderProps props)
    {
        // The destination is required in the props. The video flag from VideoProps decides whether
        // the drawable layers the play button over the image.
        return new AsyncDrawableSpan(
                configuration.theme(),
                new RoundedImageDrawable(
                        ImageProps.DESTINATION.require(props),
                        configuration.asyncDrawableLoader(),
                        configuration.imageSizeResolver(),
                        ImageProps.IMAGE_SIZE.get(props),
                        cornerRadius,
                        VideoProps.IS_VIDEO.get(props),
                        playButton
                ),
                0,
                ImageProps.REPLACEMENT_TEXT_IS_LINK.get(props, false)
        );
    }
}
