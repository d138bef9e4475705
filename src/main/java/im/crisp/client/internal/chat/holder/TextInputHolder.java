/*
 * A chat row that shows a question as markdown with a text field for a free-text answer.
 * bindMessage fills the field with the stored answer if there is one, else with the draft value.
 * An answered message locks the field with a check icon, bold text and no send button. While the
 * field is enabled, a text watcher saves each edit as the draft value through EventBus. The send
 * action or the send button submits a non-empty answer, rebinds the row to lock it, then publishes
 * the message. message and messageId are set by bindMessage and read by all of these listeners.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.content.FieldMessageContent;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.scheduling.KeyboardUtils;
import im.crisp.client.internal.scheduling.ResourceUtils;
import im.crisp.client.internal.util.ViewTintUtils;
import im.crisp.client.internal.utils.Labels.ThemeColor;

/**
 * Input text message view holder class.
 */
final class TextInputHolder extends MessageViewHolder {
    private final MaterialCardView card;
    private final TextView messageText;
    private final TextInputLayout inputLayout;
    private final TextInputEditText inputEditText;
    private final MaterialButton sendButton;

    /**
     * Pixel paddings shared by all holders, converted from dp on first construction; 0 means not
     * yet computed.
     */
    private static int collapsedPadding = 0;
    private static int iconPadding = 0;

    /**
     * Set by updateStatusTexts and used by bindMessage for markdown text and link colors.
     */
    private int textColor;

    private long messageId;
    private FieldMessageContent message;

    TextInputHolder(@NonNull View itemView) {
        super(itemView);
        // If either value is still 0, both are recomputed from this holder's context.
        if (collapsedPadding == 0 || iconPadding == 0) {
            final Context context = itemView.getContext();
            collapsedPadding = ResourceUtils.dpToPx(context, 44);
            iconPadding = ResourceUtils.dpToPx(context, 14);
        }
        card = itemView.findViewById(R.id.crisp_sdk_text_card);
        messageText = itemView.findViewById(R.id.crisp_sdk_text_message);
        inputLayout = itemView.findViewById(R.id.crisp_sdk_input_layout);
        inputEditText = itemView.findViewById(R.id.crisp_sdk_input_edittext);
        sendButton = itemView.findViewById(R.id.crisp_sdk_input_button);
        // Runs after the lookups because it colors card, messageText and the input views.
        updateStatusTexts(itemView.getContext());
    }

    /**
     * Enabling attaches the text watcher, the IME send action and the send button. Disabling
     * detaches all three and greys out the field and the button, so a locked answer cannot be
     * edited or resent.
     */
    private void setInputEnabled(boolean enable) {
        inputEditText.setEnabled(enable);
        if (enable) {
            inputEditText.addTextChangedListener(textWatcher);
        } else {
            inputEditText.removeTextChangedListener(textWatcher);
        }
        inputEditText.setOnEditorActionListener(
                enable ?
                (v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        submitText();
                        return true;
                    }
                    return false;
                } :
                null
        );
        sendButton.setEnabled(enable);
        sendButton.setOnClickListener(
                enable ?
                v -> submitText() :
                null
        );
    }

    /**
     * A null or empty field is ignored. For example, sending "hello" stores it as the answer,
     * marks the chat as awaiting an operator, rebinds and then publishes.
     */
    private void submitText() {
        final Editable answer = inputEditText.getText();
        final String userAnswer = answer != null ? answer.toString() : null;
        if (userAnswer != null && !userAnswer.isEmpty()) {
            message.setAnswer(userAnswer);
            EventBus.getInstance().markAwaitingOperator();
            // Rebinding before publishing locks the row, since the answer is now set: the watcher
            // is removed, so later text changes are not saved as drafts.
            bindMessage(message, messageId);
            EventBus.getInstance().updateMessageContent(messageId, message);
        }
    }

    @Override
    protected void updateStatusTexts(@NonNull Context context) {
        super.updateStatusTexts(context);
        ThemeColor themeColor = ThemeColor.getThemeColor();
        int cardColor = themeColor.getRegular(context);
        int highlightColor = themeColor.getShade100(context);
        int foregroundColor = themeColor.getReverse(context);
        textColor = foregroundColor;
        int colorBorder = context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder);

        card.setCardBackgroundColor(cardColor);
        messageText.setTextColor(foregroundColor);
        messageText.setLinkTextColor(foregroundColor);

        ViewTintUtils.tint(inputLayout, cardColor);

        ViewTintUtils.tint(inputEditText, cardColor);
        inputEditText.setHighlightColor(highlightColor);
        inputEditText.setHintTextColor(colorBorder);

        sendButton.setBackgroundTintList(ColorHelper.createSolidColorStateList(cardColor));
        sendButton.setIconTint(ColorHelper.createSolidColorStateList(foregroundColor));
    }

    @Override
    void showKeyboard() {
        if (inputEditText.isFocused()) {
            KeyboardUtils.showKeyboard(inputEditText);
        } else {
            inputEditText.setOnFocusChangeListener((v, focused) -> {
                if (focused) {
                    inputEditText.setOnFocusChangeListener(null);
                    KeyboardUtils.showKeyboard(inputEditText);
                }
            });
            inputEditText.requestFocus();
        }
    }

    /**
     * Enabled input shows no start icon, normal text and the collapsed end padding. Locked input
     * shows the check icon, bold text and the icon padding, and hides the send button.
     */
    private void setStartIconState(boolean inputEnabled) {
        final Context itemViewContext = itemView.getContext();
        final Resources resources = itemViewContext.getResources();
        @Px final int inputPadding;
        final Drawable startIcon;
        int style;
        if (inputEnabled) {
            startIcon = null;
            style = Typeface.NORMAL;
            inputPadding = collapsedPadding;
        } else {
            startIcon = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.crisp_sdk_textfield_starticon_check,
                    null
            );
            style = Typeface.BOLD;
            inputPadding = iconPadding;
        }
        inputLayout.setStartIconDrawable(startIcon);
        final boolean rtl = ResourceUtils.isRtl(itemViewContext);
        // Only the end-side padding changes: the right edge in left-to-right layouts, the left
        // edge in right-to-left ones. For example, a locked left-to-right field keeps its left
        // padding and takes iconPadding on the right.
        inputEditText.setPadding(
                rtl ? inputPadding : inputEditText.getPaddingLeft(),
                inputEditText.getPaddingTop(),
                rtl ? inputEditText.getPaddingRight() : inputPadding,
                inputEditText.getPaddingBottom()
        );
        // Applies the style to the field's current typeface, keeping its font family.
        inputEditText.setTypeface(inputEditText.getTypeface(), style);

        sendButton.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The answer wins over the draft value. With no answer and a value of "draft", the field shows
     * "draft" and stays editable; with an answer of "yes", it shows "yes" locked.
     */
    void bindMessage(@NonNull FieldMessageContent message, long id) {
        this.message = message;
        messageId = id;

        renderMarkdown(
                card,
                textColor,
                textColor,
                messageText,
                message.getText()
        );

        inputEditText.setHint(this.message.getPlaceholder());

        final String answeredContent = this.message.getAnswer();
        final String predefinedContent = this.message.getValue();
        inputEditText.setText(answeredContent != null ? answeredContent : predefinedContent);

        final boolean hasBeenAnswered = answeredContent != null;
        setStartIconState(!hasBeenAnswered);
        setInputEnabled(!hasBeenAnswered);
    }

    /**
     * Saves the edit as the draft value and publishes it with false as the third argument, as the
     * other draft updates in this package do.
     */
    private void onTextEdited(@NonNull String text) {
        message.setValue(text);
        EventBus.getInstance().updateMessageContent(messageId, message, false);
    }

    /**
     * Skips edits whose text already equals the stored value, so setting identical text sends no
     * update.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Unused
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Unused
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String originalText = message.getValue();
            final String editedText = s.toString();
            if (!editedText.equals(originalText)) {
                onTextEdited(editedText);
            }
        }
    };
}
