package im.crisp.client.internal.link;

import android.view.View;

import im.crisp.client.internal.scheduling.LinkOpener;

import io.noties.markwon.LinkResolver;

/**
 * {@link LinkResolver} that opens links with {@link LinkOpener#openLink}.
 */
public final class ViewLinkResolver implements LinkResolver {

    @Override
    public void resolve(View view, String link) {
        // Uses the view's context, so the link opens from whichever screen shows the text.
        LinkOpener.openLink(view.getContext(), link);
    }

}
