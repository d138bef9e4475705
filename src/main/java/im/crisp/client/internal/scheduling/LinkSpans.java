package im.crisp.client.internal.scheduling;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public final class LinkSpans {

    /**
     * This method replaces URLSpans in the target TextView
     * with ClickableSpans that open the links through {@link LinkOpener}.
     * @param textView The {@link TextView} in which links should be converted.
     *                 The method does nothing if there are no URLSpan objects.
     */
    public static void linkifySpans(final TextView textView) {
        final SpannableStringBuilder spannable = SpannableStringBuilder.valueOf(textView.getText());
        // Spans are collected up front, so adding ClickableSpans during the loop does not change
        // the list.
        final URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);

        if (urls.length > 0) {
            for (final URLSpan urlSpan : urls) {
                final String url = urlSpan.getURL();
                final int spanStart = spannable.getSpanStart(urlSpan);
                final int spanEnd = spannable.getSpanEnd(urlSpan);
                // The original range and flags are reused, so the new span covers exactly the same
                // text.
                final int spanFlags = spannable.getSpanFlags(urlSpan);

                /**
                 * Remove the old URLSpan.
                 */
                spannable.removeSpan(urlSpan);
                /**
                 * Apply the new ClickableSpan.
                 */
                spannable.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Routes through LinkOpener, so file links are refused and failures
                            // show a toast.
                            LinkOpener.openLink(view.getContext(), url);
                        }
                    },
                    spanStart,
                    spanEnd,
                    spanFlags
                );
            }
            // The text is set only when something was replaced.
            textView.setText(spannable);
        }
    }
}
