/*
 * Holds one ImageSpan with the start and end offsets it covers, in the form
 * SpannableStringBuilder.setSpan takes them.
 */
package im.crisp.client.internal.smiley;

import android.text.Spannable;
import android.text.style.ImageSpan;

public final class SmileySpan {
    private final ImageSpan span;
    private final int start;
    private final int end;

    public SmileySpan(final ImageSpan span, final int start, final int end) {
        this.span = span;
        this.start = start;
        this.end = end;
    }

    public int getEnd() {
        return end;
    }

    public ImageSpan getSpan() {
        return span;
    }

    public int getStart() {
        return start;
    }

    /**
     * With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start joins the span, and text inserted
     * at the end stays outside it.
     */
    public int getFlags() {
        return Spannable.SPAN_INCLUSIVE_EXCLUSIVE;
    }

}
