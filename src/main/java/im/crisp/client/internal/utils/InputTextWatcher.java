package im.crisp.client.internal.utils;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.internal.bus.EventBus;

/**
 * Watches the compose input: the send button is enabled only for non-blank text, and never while
 * validation is on (no settings yet, or the compose locked). Each change is also saved as the
 * session draft and sent as the compose (typing) state.
 */
public final class InputTextWatcher implements TextWatcher {
    @NonNull
    private final MaterialButton sendButton;
    private boolean validationEnabled;
    @NonNull
    private String text = "";

    public InputTextWatcher(@NonNull MaterialButton sendButton, boolean validationEnabled) {
        this.sendButton = sendButton;
        // Also sets the button's first state, from the empty text.
        setValidationEnabled(validationEnabled);
    }

    public void setValidationEnabled(boolean validationEnabled) {
        this.validationEnabled = validationEnabled;
        updateSendButton();
    }

    public void updateSendButton() {
        // Uses the trimmed length, so whitespace-only text keeps the button off.
        sendButton.setEnabled(!validationEnabled && TextUtils.getTrimmedLength(text) > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Kept as a String so updateSendButton can rerun when validation changes, with no Editable
        // at hand.
        text = s.toString();
        updateSendButton();

        EventBus eventBus = EventBus.getInstance();
        eventBus.setStoredText(text);
        // Composing is on for any non-empty text, including blanks, unlike the send button.
        eventBus.sendComposing(text, !text.isEmpty());
    }
}
