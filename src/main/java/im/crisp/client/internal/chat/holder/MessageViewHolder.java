/*
 * Base RecyclerView holder for chat message rows: it finds the shared row views, sets each row's
 * bottom margin and side, and binds the author's avatar, nickname and automated tag from cached
 * settings. It also switches the read and error status rows and renders message text as markdown,
 * falling back to plain text. The static pixel sizes are computed once and shared by every holder.
 * markdownBackgroundColor is written by setAlignment and read by renderMarkdown, so setAlignment
 * must run first for the colour to match the message side.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.content.res.Resources;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.data.Author;
import im.crisp.client.internal.targets.AvatarViewTarget;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.Labels.ThemeStrings;
import im.crisp.client.internal.rendering.MarkdownRenderer;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.scheduling.ImageUrls;
import im.crisp.client.internal.scheduling.LinkSpans;
import im.crisp.client.internal.scheduling.ResourceUtils;
import im.crisp.client.internal.link.LinkMovementHandler;

import io.noties.markwon.Markwon;

import java.net.URL;
import java.util.Objects;

import org.commonmark.node.Node;

class MessageViewHolder extends RecyclerView.ViewHolder {
    protected final AppCompatImageView avatar;
    protected final ViewGroup operatorContainer;
    protected final ViewGroup content;

    /**
     * Pixel sizes shared by all instances and computed from the first holder's context; zero means
     * they are not computed yet.
     */
    private static int avatarSize;
    private static int maxTextWidth;

    private final LinearLayoutCompat messageLine;
    private final AvatarViewTarget avatarTarget;
    private final TextView nickname;
    private final TextView tag;

    private final ViewGroup statusContainer;

    private final ViewGroup statusErrorContainer;
    private final TextView statusErrorText;

    private final ViewGroup statusReadContainer;
    private final TextView statusReadText;

    /**
     * Zero until setAlignment runs, and then passed as the markdown background colour.
     */
    private int markdownBackgroundColor;

    MessageViewHolder(View view) {
        super(view);

        // If either size is still zero, both are recomputed; at density 2, 32dp gives 64px and
        // 140dp gives 280px.
        if (avatarSize == 0 || maxTextWidth == 0) {
            Context context = view.getContext();
            avatarSize = ResourceUtils.dpToPx(context, 32);
            maxTextWidth = ResourceUtils.dpToPx(context, 140);
        }

        avatar = view.findViewById(R.id.crisp_sdk_message_operator_avatar);
        avatarTarget = new AvatarViewTarget(avatar);

        messageLine = view.findViewById(R.id.crisp_sdk_message_line);

        operatorContainer = view.findViewById(R.id.crisp_sdk_message_operator);
        nickname = view.findViewById(R.id.crisp_sdk_message_operator_nickname);
        tag = view.findViewById(R.id.crisp_sdk_message_operator_tag);
        content = view.findViewById(R.id.crisp_sdk_message_content);

        statusContainer = view.findViewById(R.id.crisp_sdk_message_status);

        statusErrorContainer = view.findViewById(R.id.crisp_sdk_message_status_error);
        statusErrorText = view.findViewById(R.id.crisp_sdk_message_status_error_text);

        statusReadContainer = view.findViewById(R.id.crisp_sdk_message_status_read);
        statusReadText = view.findViewById(R.id.crisp_sdk_message_status_read_text);
    }

    protected void updateStatusTexts(Context context) {
        statusReadText.setText(ThemeStrings.statusReadLabel(context));
        // Only the error label goes through sanitize; the read label is set as returned.
        statusErrorText.setText(InputValidator.sanitize(ThemeStrings.statusErrorLabel(context)));
    }

    /**
     * Empty hook that subclasses can override to release resources when the row is recycled.
     */
    void onRecycle() {}

    /**
     * Holders with an input field override this to focus it and show the keyboard.
     */
    void showKeyboard() {}

    void updateBottomMargin(boolean isLastOfStreak, boolean isLastOfDay) {
        Resources res = itemView.getResources();
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // Last-of-day wins over last-of-streak, so a message that ends both its streak and its day
        // gets the day margin.
        if (isLastOfDay) {
            params.bottomMargin = res.getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);
        } else if (isLastOfStreak) {
            params.bottomMargin = res.getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfStreak_marginBottom);
        } else {
            params.bottomMargin = res.getDimensionPixelSize(R.dimen.crisp_sdk_message_default_marginBottom);
        }
        // Setting the params back applies the new margin; changing the field alone does not
        // request a layout.
        itemView.setLayoutParams(params);
        itemView.invalidate();
    }

    void setAlignment(boolean isVisitor) {
        messageLine.setGravity(isVisitor ? Gravity.END : Gravity.START);
        messageLine.invalidate();

        Resources res = itemView.getResources();
        // The colour chosen here is used only when renderMarkdown runs later for this bind.
        markdownBackgroundColor = isVisitor ? res.getColor(R.color.crisp_sdk_chat_messages_text_markdown_background_visitor) : res.getColor(R.color.crisp_sdk_chat_messages_text_markdown_background_operator);
    }

    void setAvatarVisibility(boolean visible) {
        // INVISIBLE keeps the avatar's space while hidden, but GONE on the operator container
        // removes the nickname and tag from the layout.
        avatar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        operatorContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setStatusVisibility(boolean isLastOfSession, boolean isDelivered) {
        // Passing false for the status-text flags leaves only two outcomes: the error row for an
        // undelivered last message, or no status at all.
        updateStatusVisibility(false, false, isLastOfSession, isDelivered);
    }

    final void bindMessage(Author author, boolean isAutomated) {
        final Context context = itemView.getContext();
        final CrispCache cc = CrispCache.obtain(context);

        SettingsEvent settingsEvent;

        // When no settings are cached, the avatar and nickname are left untouched and keep
        // whatever this recycled view last showed.
        settingsEvent = cc.getSettings();

        // Update avatar
        if (settingsEvent != null) {
            boolean isWebsite = author.isWebsite();

            URL avatarUrl = author.getAvatarUrl();
            String avatarUrlString = avatarUrl != null ? avatarUrl.toExternalForm() : null;

            String imageUrl;
            if (isWebsite) {
                imageUrl = ImageUrls.getAvatarUrl(ImageUrls.AvatarSource.WEBSITE, settingsEvent.getWebsiteId(), avatarUrlString, avatarSize);
            } else {
                // A non-website author without an operator id makes requireNonNull throw
                // NullPointerException.
                imageUrl = ImageUrls.getAvatarUrl(ImageUrls.AvatarSource.OPERATOR, Objects.requireNonNull(author.getOperatorId()), avatarUrlString, avatarSize);
            }

            RequestManager requestManager = Glide.with(itemView);

            // Cancels any Glide load still bound to this target from an earlier bind before a new
            // one starts, so the old image cannot land on this row.
            requestManager.clear(avatarTarget);
            avatarTarget.resetTarget();
            requestManager
                    .load(imageUrl)
                    .circleCrop()
                    .into(avatarTarget);

            // Update nickname
            String displayedNickname = author.getNickname();
            // A website author falls back to the website name only when its nickname is null; an
            // operator's nickname always goes through resolveNickname.
            if (isWebsite) {
                if (displayedNickname == null) {
                    displayedNickname = settingsEvent.websiteName;
                }
            } else {
                displayedNickname = InputValidator.resolveNickname(context, displayedNickname);
            }

            nickname.setText(displayedNickname);
        }

        // Update tag
        if (isAutomated) {
            String text = context.getResources().getString(R.string.crisp_sdk_chat_chat_message_tag_automated);

            tag.setText(text);
            tag.setVisibility(View.VISIBLE);
        } else {
            tag.setVisibility(View.GONE);
        }
    }

    /**
     * The read row has priority, then the error row for a last undelivered message, and otherwise
     * everything is hidden. For example, (false, false, true, false) shows the error row. When the
     * read row is chosen but not animated, statusContainer is GONE, so nothing shows.
     */
    final void updateStatusVisibility(boolean shouldShowStatusText, boolean isStatusTextAnimated, boolean isLastOfSession, boolean isDelivered) {
        if (shouldShowStatusText) {
            statusReadContainer.setVisibility(View.VISIBLE);
            statusErrorContainer.setVisibility(View.GONE);
            statusContainer.setVisibility(isStatusTextAnimated ? View.VISIBLE : View.GONE);
        } else if (isLastOfSession && !isDelivered) {
            statusErrorContainer.setVisibility(View.VISIBLE);
            statusReadContainer.setVisibility(View.GONE);
            statusContainer.setVisibility(View.VISIBLE);
        } else {
            statusReadContainer.setVisibility(View.GONE);
            statusErrorContainer.setVisibility(View.GONE);
            statusContainer.setVisibility(View.GONE);
        }
    }

    protected final void renderMarkdown(View parentView, final int textColor, final int linkTextColor, TextView textView, String text) {
        // Auto-link mask and movement method are cleared because a recycled view may still carry
        // them from an earlier fallback.
        textView.setLinksClickable(false);
        try {
            textView.setAutoLinkMask(0);
            textView.setMovementMethod(null);

            Markwon markwon = MarkdownRenderer.createMarkwon(itemView.getContext(), parentView, textColor, linkTextColor, markdownBackgroundColor);
            Node parsedMarkdown = markwon.parse(text);

            // A message with an image gets a minimum width of padding plus maxTextWidth, for
            // example 16 + 280 + 16 = 312px. Text-only messages have no minimum width.
            textView.setMinWidth(MarkdownRenderer.containsImage(parsedMarkdown) ?
                    (textView.getPaddingStart() + maxTextWidth + textView.getPaddingEnd()) : 0);

            // Rendering runs inside the try, so a failure in renderer creation, parsing or
            // rendering all reach the fallback.
            markwon.setParsedMarkdown(textView, markwon.render(parsedMarkdown));
        } catch (Throwable t) {
            // Fall back to plain text with auto-linked URLs
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            // The fallback restores link handling that the markdown path turned off and resets the
            // minimum width, so plain text is not stretched to image width.
            textView.setMovementMethod(new LinkMovementHandler(parentView));
            textView.setMinWidth(0);
            textView.setText(text);
            LinkSpans.linkifySpans(textView);
        }
    }
}
