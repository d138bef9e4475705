package im.crisp.client.internal.links;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import im.crisp.client.internal.link.LinkMovementHandler;

import io.noties.markwon.AbstractMarkwonPlugin;

/**
 * Makes link taps in the rendered text press the host view (the message bubble) by installing a
 * LinkMovementHandler once the text is set (CorePlugin only sets its plain one where none is).
 */
public final class LinkifyHandlerPlugin extends AbstractMarkwonPlugin {

    @NonNull private final View hostView;

    private LinkifyHandlerPlugin(@NonNull View hostView) {
        this.hostView = hostView;
    }

    @NonNull
    public static LinkifyHandlerPlugin create(@NonNull View hostView) {
        return new LinkifyHandlerPlugin(hostView);
    }

    @Override
    public void afterSetText(@NonNull TextView textView) {
        // Runs each time Markwon sets text, replacing whatever movement method the view had, so
        // link taps go through the handler tied to hostView.
        textView.setMovementMethod(new LinkMovementHandler(hostView));
    }
}
