/*
 * A Markwon span factory that returns a new UnderlineSpan on every call and ignores the
 * configuration and render properties.
 */
package im.crisp.client.internal.underline;

import android.text.style.UnderlineSpan;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

final class UnderlineSpanFactory implements SpanFactory {

    @Override
    public Object getSpans(final MarkwonConfiguration configuration, final RenderProps props) {
        return new UnderlineSpan();
    }

}
