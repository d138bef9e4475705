/*
 * Shows the feedback card: a themed title, a star rating, an optional comment and a submit button
 * tinted with the theme color. Submit stays disabled until at least one star is set. Pressing it
 * sends the rating and the comment through the event bus, then closes the card the same way a back
 * press does.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.utils.Labels;

/**
 * Card rating the conversation: stars and an optional comment, sent with the submit button.
 */
public final class FeedbackFragment extends CardFragment {

    @Override
    protected int getContentLayoutResource() {
        return R.layout.crisp_sdk_fragment_feedback;
    }

    @Override
    protected void onBackRequested() {
        // Same channel as the compose feedback button, with false for "not from compose".
        EventBus.getInstance().toggleFeedback(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final Context context = requireContext();
        final TextView title = view.findViewById(R.id.crisp_sdk_feedback_title);
        final RatingBar rating = view.findViewById(R.id.crisp_sdk_feedback_rating);
        final EditText comment = view.findViewById(R.id.crisp_sdk_feedback_comment);
        final MaterialButton submit = view.findViewById(R.id.crisp_sdk_feedback_submit);

        title.setText(Labels.ThemeStrings.getFeedbackTitle(context));
        comment.setHint(Labels.ThemeStrings.getFeedbackPlaceholder(context));
        submit.setText(Labels.ThemeStrings.getFeedbackSubmit(context));
        final Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        submit.setBackgroundTintList(ColorHelper.createSolidColorStateList(themeColor.getRegular(context)));
        submit.setTextColor(themeColor.getReverse(context));

        // No rating, no submit: the server takes 1 to 5 stars.
        submit.setEnabled(false);
        // Checked again on every change, so clearing the stars back to zero disables submit again.
        rating.setOnRatingBarChangeListener((bar, value, fromUser) -> submit.setEnabled(value >= 1));
        submit.setOnClickListener(v -> {
            // A comment that is blank after trimming is sent as null rather than as an empty
            // string.
            final String text = comment.getText().toString().trim();
            // The int cast truncates the float rating, so 3.5 stars is sent as 3.
            EventBus.getInstance().sendFeedbackRating((int) rating.getRating(), text.isEmpty() ? null : text);
            // Closes the card after sending, through the same toggle a back press uses.
            onBackRequested();
        });
        setupOverlay();
        return view;
    }
}
