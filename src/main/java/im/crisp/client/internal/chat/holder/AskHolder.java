/*
 * A chat row for a picker message that asks the visitor how to be contacted and then collects an
 * email address or phone number. bindPick installs an adapter over the message's choices and
 * resets the row to the choice list. A single choice, or one already marked selected, is replayed
 * through onChoiceSelected so the matching form reopens. Picking a channel sets step and swaps the
 * choice list for the input card; the back button reverses this through cancelAsk. Every choice,
 * edit and cancel writes the shared pickMessage back through EventBus under messageId. Submitting
 * validates the input for the current step before handing the contact to EventBus.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.data.contact.ContactChannel;
import im.crisp.client.internal.data.content.pick.ContactMethod;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.content.PickerMessageContent.PickOption;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.scheduling.KeyboardUtils;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.util.ViewTintUtils;
import im.crisp.client.internal.utils.Labels.ThemeColor;
import im.crisp.client.internal.utils.Labels.ThemeStrings;

import java.util.List;

/**
 * Ask message view holder class.
 */
final class AskHolder extends PickerViewHolder {
    /**
     * Which screen the row shows: the choice list, or the email or phone form.
     */
    private enum AskStep {
        PICK,
        ASK_EMAIL,
        ASK_PHONE,
    }

    private final ViewGroup contentContainer;
    private final CardView askCard;
    private final MaterialButton backButton;
    private final TextView questionText;
    private final TextInputLayout inputLayout;
    private final AppCompatEditText inputEditText;
    private final MaterialButton sendButton;

    /**
     * Set only by bindPick and read by every listener below, so the row must be bound before any
     * user input reaches it.
     */
    private PickerMessageContent pickMessage;
    private long messageId;
    private AskStep step;

    AskHolder(@NonNull View itemView) {
        super(itemView);
        contentContainer = itemView.findViewById(R.id.crisp_sdk_ask_content);
        askCard = itemView.findViewById(R.id.crisp_sdk_ask_card);
        backButton = itemView.findViewById(R.id.crisp_sdk_ask_back);
        questionText = itemView.findViewById(R.id.crisp_sdk_ask_text);
        inputLayout = itemView.findViewById(R.id.crisp_sdk_ask_input_layout);
        inputEditText = itemView.findViewById(R.id.crisp_sdk_ask_input_edittext);
        sendButton = itemView.findViewById(R.id.crisp_sdk_ask_input_button);
        // The overridden updateStatusTexts tints askCard, backButton and the input views, so it
        // must run after the lookups above.
        updateStatusTexts(itemView.getContext());
        // Listeners are installed once per holder; they read pickMessage and messageId when an
        // event fires, so they follow each rebind.
        setupListeners();
        step = AskStep.PICK;
    }

    /**
     * Maps step to a question, a hint, a keyboard input type and a contact method, then reveals
     * the form. For ASK_PHONE the field gets TYPE_CLASS_PHONE and EventBus receives PHONE.
     */
    private void showNextStep() {
        pickContent.setVisibility(View.GONE);
        final Context context = itemView.getContext();
        final String questionTextString;
        final String hintString;
        final int inputType;
        ContactMethod method = ContactMethod.UNDECIDED;
        switch (step) {
            case ASK_EMAIL:
                questionTextString = ThemeStrings.getEmailQuestion(context);
                hintString = ThemeStrings.getEmailHint(context);
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                method = ContactMethod.EMAIL;
                break;
            case ASK_PHONE:
                questionTextString = ThemeStrings.getPhoneQuestion(context);
                hintString = ThemeStrings.getPhoneHint(context);
                inputType = InputType.TYPE_CLASS_PHONE;
                method = ContactMethod.PHONE;
                break;
            // PICK falls here: no question or hint, plain text input and an UNDECIDED contact
            // method.
            default:
                questionTextString = null;
                hintString = null;
                inputType = InputType.TYPE_CLASS_TEXT;
        }
        questionText.setText(questionTextString);
        inputEditText.setHint(hintString);
        inputEditText.setInputType(inputType);
        // The container becomes visible before showKeyboard so the edit text can take focus.
        contentContainer.setVisibility(View.VISIBLE);
        showKeyboard();
        EventBus.getInstance().setContactMethod(method);
    }

    /**
     * Returns to the choice list: clears the selected choice and publishes it, resets step and the
     * adapter, and swaps the container back for the choice list.
     */
    private void cancelAsk() {
        pickMessage.setSelectedChoice(null);
        EventBus.getInstance().updateMessageContent(messageId, pickMessage, false);
        step = AskStep.PICK;
        contentContainer.setVisibility(View.GONE);
        pickContent.setVisibility(View.VISIBLE);
        pickerAdapter.reset();
        // Clearing the field fires the text watcher, which stores "" as the value and sends
        // another update unless the stored value already equals "".
        inputEditText.setText("");
        EventBus.getInstance().setContactMethod(ContactMethod.UNDECIDED);
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> cancelAsk());
        inputEditText.addTextChangedListener(new TextWatcher() {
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
                final String originalText = pickMessage.getValue();
                final String editedText = s.toString();
                if (!editedText.equals(originalText)) {
                    pickMessage.setValue(editedText);
                    EventBus.getInstance().updateMessageContent(messageId, pickMessage, false);
                }
            }
        });
        // Only the IME send action submits and consumes the event; other actions return false and
        // keep their default handling.
        inputEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitAnswer();
                return true;
            }
            return false;
        });
        sendButton.setOnClickListener(v -> submitAnswer());
    }

    /**
     * Acts only in the email or phone step; in PICK nothing happens. Input that fails validation
     * is ignored and stays in the field for correction.
     */
    private void submitAnswer() {
        final Editable answer = inputEditText.getText();
        if (answer != null) {
            String userAnswer = answer.toString();
            switch (step) {
                case ASK_EMAIL:
                    if (InputValidator.isValidEmail(userAnswer)) {
                        EventBus.getInstance().markAwaitingOperator();
                        // The second argument is passed as null.
                        EventBus.getInstance().setEmailAndVerify(userAnswer, null);
                    }
                    break;
                case ASK_PHONE:
                    if (InputValidator.isValidPhone(userAnswer)) {
                        EventBus.getInstance().markAwaitingOperator();
                        EventBus.getInstance().setPhoneContact(userAnswer);
                    }
                    break;
            }
        }
    }

    @Override
    protected void updateStatusTexts(@NonNull Context context) {
        super.updateStatusTexts(context);
        renderMarkdown(card,
                textColor,
                textColor,
                mainText,
                ThemeStrings.getContactMainText(context));
        renderMarkdown(card,
                textColor,
                textColor,
                askText,
                ThemeStrings.getContactAskText(context));

        ThemeColor themeColor = ThemeColor.getThemeColor();
        int cardColor = themeColor.getRegular(context);
        int highlightColor = themeColor.getShade100(context);
        int tintColor = themeColor.getShade900(context);
        int foregroundColor = themeColor.getReverse(context);
        int colorBorder = context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder);

        final ColorStateList foregroundColorTint = ColorHelper.createSolidColorStateList(foregroundColor);
        askCard.setCardBackgroundColor(cardColor);
        backButton.setBackgroundTintList(ColorHelper.createSolidColorStateList(tintColor));
        backButton.setIconTint(foregroundColorTint);

        questionText.setTextColor(foregroundColor);
        questionText.setLinkTextColor(foregroundColor);

        ViewTintUtils.tint(inputLayout, cardColor);

        ViewTintUtils.tint(inputEditText, cardColor);
        inputEditText.setHighlightColor(highlightColor);
        inputEditText.setHintTextColor(colorBorder);

        sendButton.setBackgroundTintList(ColorHelper.createSolidColorStateList(cardColor));
        sendButton.setIconTint(foregroundColorTint);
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

    @Override
    void bindPick(@NonNull PickerMessageContent pick, long messageId) {
        final Context context = itemView.getContext();
        pickMessage = pick;
        this.messageId = messageId;
        final List<PickOption> optionList = pick.getChoices();
        pickerAdapter = new PickerAdapter(optionList, this);
        pickerList.setAdapter(pickerAdapter);
        // A recycled holder starts again at the choice list; a stored choice reopens its form.
        step = AskStep.PICK;
        contentContainer.setVisibility(View.GONE);
        pickContent.setVisibility(View.VISIBLE);
        // The stored value equals the new text, so the watcher sends no update for this fill.
        inputEditText.setText(pickMessage.getValue());
        // With one option there is nothing to choose; for example, a lone email choice opens the
        // email form straight away. Otherwise the first option marked selected reopens its form,
        // and with none the list stays shown.
        if (optionList.size() == 1) {
            onChoiceSelected(context, optionList.get(0));
        } else {
            for (PickOption option : optionList) {
                if (option.isSelected()) {
                    onChoiceSelected(context, option);
                    break;
                }
            }
        }
    }

    /**
     * Records the channel and publishes it, then moves to the matching form. Kinds other than
     * EMAIL and PHONE leave step unchanged. The field is cleared only when the step actually
     * changes, so reselecting the same channel keeps the typed text.
     */
    void onContactKindSelected(@NonNull ContactChannel kind) {
        pickMessage.setChannel(kind);
        EventBus.getInstance().updateMessageContent(messageId, pickMessage, false);
        final AskStep oldStep = step;
        switch (kind) {
            case EMAIL:
                step = AskStep.ASK_EMAIL;
                break;
            case PHONE:
                step = AskStep.ASK_PHONE;
                break;
        }
        if (oldStep != step) {
            inputEditText.setText("");
        }
        showNextStep();
    }

    @Override
    public void onChoiceSelected(@NonNull Context context, @NonNull PickOption option) {
        pickMessage.setSelectedChoice(option);
        EventBus.getInstance().updateMessageContent(messageId, pickMessage, false);
        if (ContactChannel.EMAIL.getLabel().equals(option.getLabel())) {
            step = AskStep.ASK_EMAIL;
        } else if (ContactChannel.PHONE.getLabel().equals(option.getLabel())) {
            step = AskStep.ASK_PHONE;
        }
        showNextStep();
    }
}
