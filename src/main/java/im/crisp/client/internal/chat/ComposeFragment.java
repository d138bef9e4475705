/*
 * Runs the chat compose bar: a text field with send, smiley, attachment, feedback and branding
 * controls, themed and enabled from cached settings and session state. Bus events reach it through
 * chatEventListener, which is registered only between onResume and onPause. Most handlers post
 * their UI work and recheck that the fragment is still active before touching views. An attachment
 * goes from the picker dialog through the gallery or camera launcher into uploadUri, waits for an
 * upload URL in onBucketUrlUploadGenerated, runs as an UploadTask, and ends in onSuccess or
 * onError, with the pending upload held in the cache the whole time. Typed text is sent as a
 * pending message and is cleared only when that same message is reported delivered.
 */
package im.crisp.client.internal.chat;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.content.AnimationMessageContent;
import im.crisp.client.internal.content.FileMessageContent;
import im.crisp.client.internal.content.TextMessageContent;
import im.crisp.client.internal.attachment.CameraCaptureContract;
import im.crisp.client.internal.attachment.ImagePickContract;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.contact.ContactChannel;
import im.crisp.client.internal.dialog.AttachmentDialog;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.lifecycle.UploadTask;
import im.crisp.client.internal.model.BucketUploadInfo;
import im.crisp.client.internal.model.HelpdeskLink;
import im.crisp.client.internal.incoming.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.incoming.MediaAnimationListedEvent;
import im.crisp.client.internal.model2.ContactInfo;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.scheduling.FragmentUtils;
import im.crisp.client.internal.scheduling.KeyboardUtils;
import im.crisp.client.internal.scheduling.LinkOpener;
import im.crisp.client.internal.scheduling.PermissionManager;
import im.crisp.client.internal.scheduling.ThreadHelper;
import im.crisp.client.internal.settings.ExtensionType;
import im.crisp.client.internal.utils.AppNameProvider;
import im.crisp.client.internal.utils.BundleUtils;
import im.crisp.client.internal.utils.InputTextWatcher;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.Labels;
import im.crisp.client.internal.util.ViewTintUtils;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

/**
 * Listens to the running UploadTask through onSuccess and onError; the current task is kept in
 * uploadTask and set back to null when it finishes, fails or is cancelled.
 */
public final class ComposeFragment extends Fragment
        implements UploadTask.UploadTaskListener {
    /**
     * Internal error codes given to showAttachmentSnackbar, which maps each one to its message;
     * ERROR_ACCESS shares its branch with any unmatched code. They are separate from UploadTask's
     * own status codes, which onError translates into these.
     */
    private static final int ERROR_CANCELLED = 0;
    private static final int ERROR_LAUNCH = 1;
    private static final int ERROR_ACCESS = 2;
    private static final int ERROR_UNSUPPORTED = 3;
    private static final int ERROR_SIZE = 4;
    private static final int ERROR_UPLOAD = 5;
    private static final int ERROR_UNKNOWN = 6;

    /**
     * Languages the branding link can be opened in. openBranding takes the first device locale
     * found in this list and falls back to index 0, "en", when none match.
     */
    private static final List<String> SUPPORTED_LANGUAGES =
            Arrays.asList("en", "fr", "de", "es", "fi", "nl", "pt", "tr", "pl", "ru", "zh");

    /**
     * The view fields below are null until onCreateView binds them, so any method that
     * dereferences them must only run once the view exists.
     */
    @Nullable
    private LinearLayout rootLayout;
    @Nullable
    private View divider;
    @Nullable
    private TextInputLayout inputLayout;
    @Nullable
    private TextInputEditText inputEditText;
    @Nullable
    private InputTextWatcher inputTextWatcher;
    @Nullable
    private MaterialButton sendButton;
    @Nullable
    private MaterialCheckBox smileyButton;
    @Nullable
    private LinearLayout attachmentLayout;
    @Nullable
    private Button attachmentButton;
    @Nullable
    private LinearLayout attachmentProgressLayout;
    @Nullable
    private CircularProgressIndicator attachmentProgressIndicator;
    @Nullable
    private TextView attachmentProgressText;
    @Nullable
    private MaterialCheckBox feedbackButton;
    @Nullable
    private Button brandingButton;

    /**
     * Registered while the fragment is constructed, so the launcher exists before the fragment is
     * created. Results go to uploadGalleryUri, and the integer passed to launch selects images
     * only or any file.
     */
    @NonNull
    private final ActivityResultLauncher<Integer> pickerLauncher = registerForActivityResult(new ImagePickContract(), this::uploadGalleryUri);
    /**
     * Assigned in onCreateView instead of here, so that the contract can be rebuilt with the
     * camera URI saved in onSaveInstanceState.
     */
    @SuppressWarnings("NullableProblems")
    @NonNull
    private ActivityResultLauncher<Uri> cameraLauncher;
    /**
     * Handles the choice from AttachmentDialog: -3 opens the picker for any file, -2 for images
     * only, and -1 starts the camera path. Any other value does nothing.
     */
    @NonNull
    private final FragmentResultListener attachmentResultListener = (requestKey, result) -> {
        switch (result.getInt(AttachmentDialog.RESULT_EXTRA)) {
            case -3:
                pickerLauncher.launch(ImagePickContract.REQUEST_ANY_FILE);
                break;
            case -2:
                pickerLauncher.launch(ImagePickContract.REQUEST_IMAGE);
                break;
            case -1:
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    Context context = requireContext();

                    PermissionManager permissionManager = PermissionManager.getInstance();

                    // When the manifest declares CAMERA, Android requires that permission to be
                    // granted before an image capture intent may start, so it is requested first;
                    // without the declaration the camera is launched directly.
                    if (permissionManager.hasDeclaredPermission(context, Manifest.permission.CAMERA)) {
                        permissionManager.requestPermissions(ComposeFragment.this,
                                new String[]{ Manifest.permission.CAMERA },
                                getString(R.string.crisp_sdk_permission_camera_title, AppNameProvider.getAppName(context)),
                                getString(R.string.crisp_sdk_permission_camera_why),
                                Labels.ThemeColor.getThemeColor().getRegular(context),
                                (Map<String, Boolean> results) -> {
                                    // A denied or missing result leaves the camera closed and
                                    // shows no message.
                                    Boolean isCameraGranted = results.get(Manifest.permission.CAMERA);
                                    if (Boolean.TRUE.equals(isCameraGranted)) {
                                        launchCamera();
                                    }
                                });
                    } else {
                        launchCamera();
                    }
                }
                break;
        }
    };
    /**
     * Handlers post their work and recheck isFragmentActive inside the posted block, because the
     * view may be gone by the time the block runs. While the fragment is paused it receives none
     * of these events.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final EventBus.Listener chatEventListener =
            new EventBus.Listener() {
                @Override
                public void onSettings(@NonNull SettingsEvent settings) {
                    // New settings re-theme the views and refresh the listeners; setupListeners
                    // keeps the existing text watcher and only updates its validation flag.
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                            applyTheme(settings);
                            setupListeners(settings);
                        }
                    });
                }

                @Override
                public void onMessageOpened(@NonNull ChatMessage message) {
                    // Opening, adding and removing a message each recompute the enabled state,
                    // because shouldShowFeedback depends on whether the cache holds a visible
                    // message.
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                            CrispCache cache = CrispCache.obtain(requireContext());
                            setInputsEnabled(shouldShowFeedback(cache.getSettings(), cache.getSession()));
                        }
                    });
                }

                @Override
                public void onMessageDelivered(@NonNull ChatMessage message) {
                    // Only the message sent from this bar clears the text, and only once it is
                    // delivered, so a send that never reaches delivery leaves the typed text in
                    // place.
                    if (message.equals(pendingMessage)) {
                        pendingMessage = null;

                        ThreadHelper.post(() -> {
                            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                inputEditText.setText(null);
                            }
                        });
                    }
                }

                @Override
                public void onMessageCreationFailed() {
                    // A failed message creation is reported with the generic unknown-error
                    // snackbar.
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                            showAttachmentSnackbar(ERROR_UNKNOWN);
                        }
                    });
                }

                @Override
                public void onFocusRequested() {
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                            inputEditText.requestFocus();
                        }
                    });
                }

                @Override
                public void onSessionChanged(@NonNull SessionJoinedEvent event) {
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {

                            // The session comes from the event and the settings from the cache;
                            // updateFeedback then resets the enabled state, the draft and the
                            // feedback box visibility.
                            CrispCache cache = CrispCache.obtain(requireContext());
                            SettingsEvent settings = cache.getSettings();

                            updateFeedback(settings, event);
                        }
                    });
                }

                @Override
                public void onMessageAdded(@NonNull ChatMessage message) {
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                            CrispCache cache = CrispCache.obtain(requireContext());
                            setInputsEnabled(shouldShowFeedback(cache.getSettings(), cache.getSession()));
                        }
                    });
                }

                @Override
                public void onBucketUrlUploadGenerated(@NonNull BucketUploadInfo info) {
                    // Unlike the other handlers, this one reads the cache and starts the upload
                    // task on the calling thread, and posts only the view changes.
                    if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                        Context context = requireContext();
                        CrispCache cache = CrispCache.obtain(context);
                        BucketUrlUploadGenerateEvent upload = cache.getUpload();

                        // A reply is ignored when no upload is pending or when its key differs
                        // from the pending upload's id, so replies for other uploads have no
                        // effect here.
                        if (upload != null && upload.getId().equals(info.getKey())) {
                            int supportedLimit = info.getLimit();
                            int totalSize = upload.getSize();

                            // The limit is logged in decimal megabytes with integer division, so a
                            // limit of 10,500,000 bytes prints as 10MB.
                            Crisp.log(Logger.Level.DEBUG, "UPLOAD", "(limit: " + supportedLimit / 1000 / 1000 + "MB, " + "resource: " + info.getResource() + ", signed: " + info.getSigned() + ")");

                            // Four outcomes follow: unsupported, too large, URL stored and upload
                            // started, or URL not stored. Every outcome except the third clears
                            // the pending upload from the cache, so the next pick starts fresh.
                            if (!info.isSupported()) {
                                ThreadHelper.post(() -> {
                                    if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                        setUploadProgress(false, false);
                                        showAttachmentSnackbar(ERROR_UNSUPPORTED);
                                    }
                                });

                                cache.clearUpload();
                            } else if (totalSize > supportedLimit) {
                                // The size check is strict. With a limit of 10,000,000, a file of
                                // exactly 10,000,000 bytes goes on to upload, while one of
                                // 10,000,001 bytes shows the size error.
                                ThreadHelper.post(() -> {
                                    if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                        setUploadProgress(false, false);
                                        showAttachmentSnackbar(ERROR_SIZE);
                                    }
                                });

                                cache.clearUpload();
                            } else if (cache.updateUploadUrl(upload, info.getResource())) {
                                // The resource URL is now stored on the pending upload, so the
                                // progress text switches to uploading before the task starts with
                                // the signed URL.
                                ThreadHelper.post(() -> {
                                    if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                        setUploadProgress(true, true);
                                    }
                                });

                                // The task reports back to this fragment through onSuccess or
                                // onError; onStop cancels it if it is still running.
                                uploadTask = new UploadTask(context, upload.getUri(), info.getSigned(), upload.getContentType(), totalSize, ComposeFragment.this);
                                uploadTask.execute();
                            } else {
                                // A URL that could not be stored on the pending upload is shown as
                                // an access failure.
                                ThreadHelper.post(() -> {
                                    if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                        setUploadProgress(false, false);
                                        showAccessError();
                                    }
                                });

                                cache.clearUpload();
                            }
                        }
                    }
                }

                @Override
                public void onMessageRemoved(@NonNull ChatMessage message) {
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                            CrispCache cache = CrispCache.obtain(requireContext());
                            setInputsEnabled(shouldShowFeedback(cache.getSettings(), cache.getSession()));
                        }
                    });
                }

                @Override
                public void onFeedbackToggled(boolean fromCompose) {
                    // Only a toggle that did not come from compose is acted on. It flips the button
                    // from its current checked state, and ignoreCheckedChange stops that change
                    // from dispatching back to the bus.
                    if (!fromCompose) {
                        ThreadHelper.post(() -> {
                            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                setFeedbackChecked(!feedbackButton.isChecked());
                            }
                        });
                    }
                }

                @Override
                public void onMediaToggled(boolean fromCompose) {
                    if (!fromCompose) {
                        ThreadHelper.post(() -> {
                            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                // Uses the same echo guard as the feedback box: setSmileyChecked
                                // flips the box without sending a toggle back to the bus.
                                setSmileyChecked(!smileyButton.isChecked());
                            }
                        });
                    }
                }

                @Override
                public void onSmiley(@NonNull Smiley smiley) {
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                            // The smiley text gets a space on each side and replaces the current
                            // selection, or is inserted at the cursor when the selection is empty.
                            // Unchecking the smiley box then closes the picker.
                            String smileyString = " " + smiley.toText() + " ";
                            int selectionStartIndex = inputEditText.getSelectionStart();
                            int selectionEndIndex = inputEditText.getSelectionEnd();

                            //noinspection DataFlowIssue
                            inputEditText.getText().replace(selectionStartIndex, selectionEndIndex, smileyString);

                            setSmileyChecked(false);
                        }
                    });
                }

                @Override
                public void onAnimationSelected(@NonNull AnimationMessageContent animation) {
                    ThreadHelper.post(() -> {
                        if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                            // Picking an animation closes the media panel the same way, by
                            // unchecking the smiley box with no echo to the bus.
                            setSmileyChecked(false);
                        }
                    });
                }

                @Override
                public void onError(@NonNull Throwable throwable) {
                    // Nothing to do
                }

                @Override
                public void onReloadRequested() {
                    // Nothing to do
                }

                @Override
                public void onFileSelected(@Nullable FileMessageContent file) {
                    // Nothing to do
                }

                @Override
                public void onContactChannelRequested(@NonNull ContactChannel channel) {
                    // Nothing to do
                }

                @Override
                public void onHelpdeskArticleOpened(@NonNull HelpdeskLink.HelpdeskArticleLink articleLink) {
                    // Nothing to do
                }

                @Override
                public void onHelpdeskArticlesSearched(@NonNull HelpdeskLink link) {
                    // Nothing to do
                }

                @Override
                public void onHelpdeskArticlesSuggested(@NonNull HelpdeskArticleSuggestedEvent event) {
                    // Nothing to do
                }

                @Override
                public void onMediaAnimationsListed(@NonNull MediaAnimationListedEvent event) {
                    // Nothing to do
                }

                @Override
                public void onInfoMessage(@NonNull String title, @NonNull String text) {
                    // Nothing to do
                }

                @Override
                public void onMessagesRead(@NonNull List<Long> fingerprints) {
                    // Nothing to do
                }

                @Override
                public void onOptInStarted() {
                    // Nothing to do
                }

                @Override
                public void onEntriesChanged(@NonNull List<ContactInfo.Channel> channels) {
                    // Nothing to do
                }

                @Override
                public void onOpenRequested() {
                    // Nothing to do
                }

                @Override
                public void onSocketConnected() {
                    // Nothing to do
                }

                @Override
                public void onMessageSent(@NonNull ChatMessage message) {
                    // Nothing to do
                }

                @Override
                public void onSocketDisconnected() {
                    // Nothing to do
                }

                @Override
                public void onExpandRequested() {
                    // Nothing to do
                }

                @Override
                public void onMessageFailed(@NonNull ChatMessage message) {
                    // Nothing to do
                }

                @Override
                public void onCollapseRequested() {
                    // Nothing to do
                }

                @Override
                public void onMessageUpdated(@NonNull ChatMessage message) {
                    // Nothing to do
                }

                @Override
                public void onRefreshRequested() {
                    // Nothing to do
                }

                @Override
                public void onCloseRequested() {
                    // Nothing to do
                }

                @Override
                public void onOptInDismissed() {
                    // Nothing to do
                }

                @Override
                public void onSessionPurged() {
                    // Nothing to do
                }
            };

    @Nullable
    private UploadTask uploadTask;

    /**
     * Wires the input, send, smiley, attachment, feedback and branding handlers. It runs once from
     * onCreateView with null and again on each settings event. Click and check listeners are
     * replaced on each call, but the text watcher is added only once, so repeated calls do not
     * stack watchers.
     */
    private void setupListeners(@Nullable SettingsEvent settings) {
        if (settings == null) {
            settings = CrispCache.obtain(requireContext()).getSettings();
        }
        // Validation is on when no settings are known yet, or when the compose is locked.
        boolean enableValidation = settings == null || settings.isComposeLocked();

        /* New Input Handler */
        if (inputTextWatcher == null) {
            inputTextWatcher = new InputTextWatcher(sendButton, enableValidation);
            inputEditText.addTextChangedListener(inputTextWatcher);
        } else
            inputTextWatcher.setValidationEnabled(enableValidation);


        /* Input */
        inputEditText.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            // Without a shown hardware keyboard, Enter always inserts a newline. With one, a plain
            // Enter sends non-blank text, Shift+Enter inserts a newline, and anything else falls
            // through to the default handling.
            if (event != null
                    && keyCode == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!KeyboardUtils.hasVisibleHardwareKeyboard(v)) {
                    insertNewLine();
                    return true;
                } else if (event.hasNoModifiers()
                        && TextUtils.getTrimmedLength(inputEditText.getText()) > 0) {
                    sendMessage();
                    return true;
                } else if (event.isShiftPressed()) {
                    insertNewLine();
                    return true;
                }
            }
            return false;
        });

        /* Send */
        sendButton.setOnClickListener((View v) -> sendMessage());

        /* Smiley */
        smileyButton.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            // setSmileyChecked and setFeedbackChecked set ignoreCheckedChange just before a
            // programmatic change. The listener consumes it once, so only user taps reach the bus.
            if (ignoreCheckedChange) {
                ignoreCheckedChange = false;
                return;
            }

            // The toggle is marked as coming from compose, so onMediaToggled here ignores it
            // instead of flipping the box back.
            EventBus.getInstance().toggleMedia(true);
        });

        /* Attachment */
        attachmentButton.setOnClickListener((View v) -> {
            if (isAdded()) {
                FragmentManager fm = getParentFragmentManager();

                // The result listener is set on the parent manager with this fragment as lifecycle
                // owner before the dialog is shown, so the dialog's choice reaches
                // attachmentResultListener only while this fragment's lifecycle allows it.
                fm.setFragmentResultListener(AttachmentDialog.REQUEST_KEY, this, attachmentResultListener);

                AttachmentDialog.newInstance().show(fm, null);
            }
        });

        /* Feedback */
        feedbackButton.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (ignoreCheckedChange) {
                ignoreCheckedChange = false;
                return;
            }

            // Marked as coming from compose, so onFeedbackToggled here skips its own flip.
            EventBus.getInstance().toggleFeedback(true);
        });

        /* Branding */
        brandingButton.setOnClickListener((View v) -> openBranding());
    }

    /**
     * Branding stays visible unless settings exist and include the debranding extension.
     */
    private boolean isDebrandingEnabled(@Nullable SettingsEvent settings) {
        return settings != null && settings.hasExtension(ExtensionType.DEBRANDING);
    }

    /**
     * Attachments are hidden unless settings exist and turn on the attachments feature.
     */
    private boolean isAttachmentAllowed(@Nullable SettingsEvent settings) {
        return settings != null && settings.features.attachments;
    }

    /**
     * Replaces the selection with a newline, or inserts one at the cursor when nothing is
     * selected; a null Editable is left alone.
     */
    private void insertNewLine() {
        Editable inputText = inputEditText.getText();
        if (inputText != null) {
            int selectionStartIndex = inputEditText.getSelectionStart();
            int selectionEndIndex = inputEditText.getSelectionEnd();
            inputText.replace(selectionStartIndex, selectionEndIndex, "\n");
        }
    }

    /**
     * Opens the branding page built from a locale plus the website id and key in the cached
     * settings. It returns without acting when the fragment has no context or no settings are
     * cached.
     */
    private void openBranding() {
        Context context = getContext();
        SettingsEvent settings = CrispCache.getInstance().getSettings();

        if (context == null)
            return;

        if (settings == null)
            return;

        String websiteId = settings.getWebsiteId();
        String websiteKey = settings.getWebsiteKey();
        List<String> deviceLocales = AppNameProvider.getLocales(true);
        String selectedLocale = null;
        ListIterator<String> iterator = deviceLocales.listIterator();
        // Keeps the first match in list order. For example, a list of "it", "fr", "en" stops at
        // "fr", and a list of "it", "ja" matches nothing and falls back to "en".
        while (selectedLocale == null && iterator.hasNext()) {
            String currentLocale = iterator.next();
            if (SUPPORTED_LANGUAGES.contains(currentLocale)) {
                selectedLocale = currentLocale;
            }
        }
        if (selectedLocale == null) {
            selectedLocale = SUPPORTED_LANGUAGES.get(0);
        }
        LinkOpener.openLink(context, getString(R.string.crisp_sdk_branding_url, selectedLocale, websiteId, websiteKey));
    }

    @SuppressWarnings("ConstantConditions")
    private void sendMessage() {
        // The text is normalized before it is wrapped. A null result from createUserMessage is shown as
        // an unknown error, and the input text is kept.
        String messageText = InputValidator.normalize(Objects.requireNonNull(inputEditText.getText()).toString());
        ChatMessage message = ChatMessage.createUserMessage(new TextMessageContent(messageText));

        if (message != null) {
            // The message is kept as pendingMessage so that onMessageDelivered clears the input
            // for this message only; the input is not cleared here.
            pendingMessage = message;
            EventBus.getInstance().sendMessage(pendingMessage);
        } else {
            showAttachmentSnackbar(ERROR_UNKNOWN);
        }
    }

    private void showAccessError() {
        showAttachmentSnackbar(ERROR_ACCESS);
    }

    /**
     * Fills the input with the session's stored draft only when the input is empty and the draft
     * is non-empty, so text the user typed is never overwritten.
     */
    private void restoreDraft(@Nullable SessionJoinedEvent session) {
        Editable inputText = inputEditText.getText();
        String currentInput = inputText != null
                ? inputText.toString()
                : "";
        String sessionDraft = session != null
                ? session.getState().getStoredText()
                : null;
        final boolean shouldShowSelectedDraft = sessionDraft != null && !sessionDraft.isEmpty();
        if (currentInput.isEmpty() && shouldShowSelectedDraft && !sessionDraft.equals(currentInput)) {
            inputEditText.setText(sessionDraft);
        }
    }

    /**
     * One flag shared by the smiley and feedback boxes; it marks the next checked change of either
     * box as programmatic.
     */
    private boolean ignoreCheckedChange;

    /**
     * The last text message sent from this bar; onMessageDelivered sets it back to null once that
     * message is delivered.
     */
    @Nullable
    private ChatMessage pendingMessage;

    /**
     * Sets the flag before setChecked so the smiley listener skips the bus toggle for this change.
     */
    private void setSmileyChecked(boolean state) {
        ignoreCheckedChange = true;
        smileyButton.setChecked(state);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Paired with removeRequest in onDetach, so the permission manager holds this fragment
        // only while it is attached.
        PermissionManager.getInstance().request(this);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view field first, because setupListeners and applyTheme below both
        // dereference them.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.crisp_sdk_fragment_compose, container, false);
        divider = rootLayout.findViewById(R.id.crisp_sdk_divider);
        inputLayout = rootLayout.findViewById(R.id.crisp_sdk_compose_input_layout);
        inputEditText = rootLayout.findViewById(R.id.crisp_sdk_compose_input_edittext);
        inputEditText.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        sendButton = rootLayout.findViewById(R.id.crisp_sdk_send);
        smileyButton = rootLayout.findViewById(R.id.crisp_sdk_smiley_button);
        attachmentLayout = rootLayout.findViewById(R.id.crisp_sdk_attachment);
        attachmentButton = rootLayout.findViewById(R.id.crisp_sdk_attachment_button);
        attachmentProgressLayout = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress);
        attachmentProgressIndicator = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress_indicator);
        attachmentProgressText = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress_text);
        feedbackButton = rootLayout.findViewById(R.id.crisp_sdk_feedback_button);
        brandingButton = rootLayout.findViewById(R.id.crisp_sdk_branding);

        /* Theme */
        setupListeners(null);
        applyTheme(null);

        // A pending upload in the cache means one was in progress when the view was rebuilt. The
        // progress reappears with the uploading text when the upload has a preview URL, and with
        // the preparing text otherwise.
        CrispCache cache = CrispCache.obtain(requireContext());
        BucketUrlUploadGenerateEvent upload = cache.getUpload();
        if (upload != null) {
            boolean isUploading = true;
            boolean hasPreview = upload.getPreviewUrl() != null;
            setUploadProgress(isUploading, hasPreview);
        }
        // Rebuilds the camera launcher with the URI from saved state, so a photo taken before
        // recreation still reaches uploadCameraUri with its file.
        if (savedInstanceState == null) {
            cameraLauncher = registerForActivityResult(new CameraCaptureContract(), this::uploadCameraUri);
        } else {
            Uri savedUri = BundleUtils.getParcelable(savedInstanceState, CameraCaptureContract.STATE_URI_KEY, Uri.class);
            cameraLauncher = registerForActivityResult(new CameraCaptureContract(savedUri), this::uploadCameraUri);
        }

        return rootLayout;
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().removeRequest(this);
        super.onDetach();
    }

    /**
     * Not found maps to the access error, the task's cancel code to the cancelled message, and any
     * other status to the upload error. The task reference and the cached upload are then cleared,
     * and the progress is hidden in a posted block that rechecks the fragment.
     */
    @Override
    public void onError(int status) {
        switch (status) {
            case UploadTask.STATUS_NOT_FOUND:
                showAccessError();
                break;
            case UploadTask.ERROR_CANCELLED:
                showAttachmentSnackbar(ERROR_CANCELLED);
                break;
            default:
                showAttachmentSnackbar(ERROR_UPLOAD);
                break;
        }
        Crisp.log(Logger.Level.DEBUG, "UPLOAD", "FAILURE: " + status);
        uploadTask = null;

        CrispCache cache = CrispCache.getInstance();
        cache.clearUpload();
        ThreadHelper.post(() -> {
            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                setUploadProgress(false, false);
            }
        });
    }

    @Override
    public void onPause() {
        // The listener is removed before super.onPause, so no bus callback starts handling once
        // pausing begins.
        EventBus.getInstance().removeListener(chatEventListener);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listening resumes only after super.onResume, and PermissionManager.notifyResult runs
        // once the fragment is resumed and listening again.
        EventBus.getInstance().addListener(chatEventListener);
        PermissionManager.getInstance().notifyResult(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores whatever capture URI the camera contract holds, and onCreateView reads it back
        // under the same key.
        Uri cameraUri = ((CameraCaptureContract) cameraLauncher.getContract()).getPendingUri();
        outState.putParcelable(CameraCaptureContract.STATE_URI_KEY, cameraUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // A running upload does not survive the fragment stopping. It is cancelled, its cached
        // upload is cleared, and the attachment button comes back. No post is needed here because
        // lifecycle callbacks run on the main thread.
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;

            CrispCache cache = CrispCache.obtain(requireContext());
            cache.clearUpload();
            setUploadProgress(false, false);
        }

        super.onStop();
    }

    /**
     * Creates the output file before launching; a null URI means no file could be made and is
     * shown as the launch error.
     */
    private void launchCamera() {
        if (FragmentUtils.isFragmentActive(this)) {
            Uri uri = CameraCaptureContract.createImageFile(requireContext());
            if (uri != null) {
                cameraLauncher.launch(uri);
            } else {
                showAttachmentSnackbar(ERROR_LAUNCH);
            }
        }
    }

    /**
     * Applies theme colors, labels and visibility from the given settings, or from the cached
     * settings when null, then refreshes branding and feedback state from the cached session. The
     * input hint depends on canShowFeedback, so a settings change can switch it.
     */
    private void applyTheme(@Nullable SettingsEvent settings) {
        Context context = requireContext();
        CrispCache cache = CrispCache.getInstance();
        settings = settings != null ? settings : cache.getSettings();

        /* Compute */
        Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        int color = themeColor.getRegular(context);
        int lightColor = themeColor.getShade100(context);
        int reverseColor = themeColor.getReverse(context);
        // The feedback box is tinted with a fixed resource color instead of the theme color.
        int highlightColor = context.getResources().getColor(R.color.crisp_sdk_chat_form_feedback_checked);

        /* Input */
        ViewTintUtils.tint(inputLayout, color);
        ViewTintUtils.tint(inputEditText, color);
        inputEditText.setHighlightColor(lightColor);
        inputEditText.setHint(Labels.ThemeStrings.getInputHint(context, canShowFeedback(settings)));

        /* Send */
        sendButton.setBackgroundTintList(ColorHelper.createSolidColorStateList(color));
        sendButton.setIconTint(ColorHelper.createSolidColorStateList(reverseColor));
        String sendDescription = Labels.ThemeStrings.getSendDescription(context);
        sendButton.setContentDescription(sendDescription);
        TooltipCompat.setTooltipText(sendButton, sendDescription);

        /* Smiley */
        String smileyDescription = Labels.ThemeStrings.getSmileyDescription(context);
        smileyButton.setButtonTintList(Labels.ThemeColor.getCheckableIconTint(context, color));
        smileyButton.setContentDescription(smileyDescription);
        TooltipCompat.setTooltipText(smileyButton, smileyDescription);

        /* Attachment */
        String attachmentDescription = Labels.ThemeStrings.getAttachmentDescription(context);
        attachmentButton.setContentDescription(attachmentDescription);
        TooltipCompat.setTooltipText(attachmentButton, attachmentDescription);
        boolean isAttachmentAllowed = isAttachmentAllowed(settings);
        attachmentLayout.setVisibility(isAttachmentAllowed ? View.VISIBLE : View.GONE);

        /* Progress */
        attachmentProgressIndicator.setIndicatorColor(color);
        // The track uses the theme color at 20% alpha, so the indicator and its track share one
        // hue.
        attachmentProgressIndicator.setTrackColor(ColorHelper.withAlpha(color, 0.20f));
        attachmentProgressText.setTextColor(color);

        /* Feedback */
        String feedbackDescription = Labels.ThemeStrings.getFeedbackDescription(context);
        feedbackButton.setButtonTintList(Labels.ThemeColor.getCheckableIconTint(context, highlightColor));
        feedbackButton.setContentDescription(feedbackDescription);
        TooltipCompat.setTooltipText(feedbackButton, feedbackDescription);

        /* Branding */
        updateBranding(settings);

        /* Update */
        SessionJoinedEvent session = cache.getSession();
        updateFeedback(settings, session);
    }

    /**
     * INVISIBLE keeps the divider's space, so toggling it does not shift the layout the way GONE
     * would.
     */
    void setDividerVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        divider.setVisibility(visibility);
    }

    /**
     * Returns false when settings are null, or when feedback is disabled or dismissed.
     */
    private boolean canShowFeedback(@Nullable SettingsEvent settings) {
        return settings != null
                && !(settings.isFeedbackDisabled())
                && !(settings.isFeedbackDismissed());
    }

    /**
     * Reads only the session state's flag; updateFeedback uses it to decide whether the feedback
     * box is shown at all.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isFeedbackSelected(@Nullable SessionJoinedEvent session) {
        return session != null && session.getState().isFeedbackEnabled();
    }

    /**
     * Feedback mode needs settings to allow it, no required feedback on the session, and a visible
     * message in the cache (the greeting, once the session is joined). The same result enables or
     * disables every input.
     */
    private boolean shouldShowFeedback(@Nullable SettingsEvent settings, @Nullable SessionJoinedEvent session) {
        return canShowFeedback(settings)
                && !isFeedbackRequired(session)
                && hasActiveSession();
    }

    /**
     * Hides the branding button when debranding is on; otherwise it rebuilds the button text with
     * bold and image spans and shows it.
     */
    private void updateBranding(@Nullable SettingsEvent settings) {
        if (isDebrandingEnabled(settings)) {
            brandingButton.setVisibility(View.GONE);
        } else {
            Context context = getContext();
            String brandingText = getString(R.string.crisp_sdk_branding);
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(brandingText);
            // The span offsets are fixed: characters 15 to 21 are bold and characters 10 to 15 are
            // replaced by the logo image. The branding string must therefore be at least 21
            // characters long, or setSpan throws IndexOutOfBoundsException.
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 15, 21, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (context != null) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.crisp_sdk_branding);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(drawable);
                stringBuilder.setSpan(imageSpan, 10, 15, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            brandingButton.setText(stringBuilder);
            brandingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns every input on or off together and dims the whole bar, branding included, to 25%
     * opacity when off. When enabling, the text watcher decides the send button's state instead of
     * forcing it on.
     */
    @UiThread
    private void setInputsEnabled(boolean enabled) {
        inputEditText.setEnabled(enabled);
        if (enabled) inputTextWatcher.updateSendButton(); else sendButton.setEnabled(false);
        smileyButton.setEnabled(enabled);
        attachmentButton.setEnabled(enabled);
        feedbackButton.setEnabled(enabled);

        float alpha = enabled ? 1 : 0.25f;
        rootLayout.setAlpha(alpha);
    }

    private void uploadGalleryUri(@Nullable Uri uri) {
        uploadUri(uri, false);
    }

    /**
     * Uri.EMPTY returns with no message. A null URI, a missing context, an upload event that
     * cannot be built, or a refused URL request each show the access error. On success the
     * preparing text shows until onBucketUrlUploadGenerated answers.
     */
    private void uploadUri(@Nullable Uri uri, boolean isFromCamera) {
        if (Uri.EMPTY.equals(uri)) return;
        if (uri == null) {
            showAccessError();
            return;
        }

        Context context = getContext();
        if (context != null) {
            BucketUrlUploadGenerateEvent upload;
            if (isFromCamera) {
                upload = BucketUrlUploadGenerateEvent.fromCameraUri(context, uri);
            } else {
                upload = BucketUrlUploadGenerateEvent.fromGalleryUri(context, uri);
            }
            if (upload != null && EventBus.getInstance().requestUploadUrl(upload)) {
                // Showing the progress hides the attachment button, so no second upload can start
                // until this one ends.
                setUploadProgress(true, false);
                return;
            }
        }
        showAccessError();
    }

    /**
     * Called from applyTheme and on session changes. It recomputes the enabled state, restores any
     * draft, and shows the feedback box only when the session state has feedback turned on.
     */
    private void updateFeedback(@Nullable SettingsEvent settings, @Nullable SessionJoinedEvent session) {

        boolean showing = shouldShowFeedback(settings, session);
        setInputsEnabled(showing);
        restoreDraft(session);

        boolean visibility = isFeedbackSelected(session);
        feedbackButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private boolean isFeedbackRequired(@Nullable SessionJoinedEvent session) {
        return session != null && session.isFeedbackRequired();
    }

    /**
     * Reads the shared cache instance instead of a passed session, so the result follows whatever
     * the cache currently holds.
     */
    private boolean hasActiveSession() {
        CrispCache cache = CrispCache.getInstance();
        return cache.findFirstVisibleMessage() != null;
    }

    /**
     * Works like setSmileyChecked, but for the feedback box, so the change is not echoed to the
     * bus.
     */
    private void setFeedbackChecked(boolean isChecked) {
        ignoreCheckedChange = true;
        feedbackButton.setChecked(isChecked);
    }

    private void uploadCameraUri(@Nullable Uri uri) {
        uploadUri(uri, true);
    }

    /**
     * Shows a long snackbar anchored to the attachment button in theme colors. It does nothing
     * when the fragment is not active, so callers need no check of their own.
     */
    private void showAttachmentSnackbar(int error) {
        if (FragmentUtils.isFragmentActive(this)) {
            Context context = requireContext();
            Resources resources = getResources();
            Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();

            /* Compute */
            int backgroundColor = themeColor.getRegular(context);
            int textColor = themeColor.getReverse(context);
            String errorText;
            switch (error) {
                case ERROR_CANCELLED:
                    errorText = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_cancelled);
                    break;
                case ERROR_LAUNCH:
                    errorText = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_launch);
                    break;
                case ERROR_UNSUPPORTED:
                    errorText = Labels.ThemeStrings.getUnsupportedErrorText(context);
                    break;
                case ERROR_SIZE:
                    errorText = Labels.ThemeStrings.getSizeErrorText(context);
                    break;
                case ERROR_UPLOAD:
                    errorText = Labels.ThemeStrings.getUploadErrorText(context);
                    break;
                case ERROR_UNKNOWN:
                    errorText = Labels.ThemeStrings.getUnknownErrorText(context);
                    break;
                case ERROR_ACCESS:
                default:
                    errorText = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_access);
                    break;
            }

            /* Build */
            Snackbar.make(attachmentButton, errorText, Snackbar.LENGTH_LONG).setBackgroundTint(backgroundColor).setTextColor(textColor).show();
        }
    }

    private void setUploadProgress(boolean isVisible, boolean isUploading) {
        // requireContext throws when detached, so callers outside the main UI paths check
        // isFragmentActive first. isUploading only chooses between the uploading text and the
        // preparing text.
        Context context = requireContext();
        String progressText = isUploading
                ? Labels.ThemeStrings.getAttachmentUploadText(context)
                : Labels.ThemeStrings.getPreparingText(context);
        if (isVisible) {
            attachmentProgressText.setText(progressText);
            attachmentProgressLayout.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.GONE);
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
            attachmentProgressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a file message from the cached upload's name, content type and preview URL, then
     * sends it. If the upload was cleared in the meantime, the upload error shows instead. The
     * task and the cached upload are then cleared, and the progress is hidden in a posted block
     * that rechecks the fragment.
     */
    @Override
    public void onSuccess() {
        CrispCache cache = CrispCache.getInstance();
        final BucketUrlUploadGenerateEvent upload = cache.getUpload();

        if (upload != null) {
            ChatMessage message = ChatMessage.createUserMessage(new FileMessageContent(upload.getName(), upload.getContentType(), upload.getPreviewUrl()));

            if (message != null) {
                EventBus.getInstance().sendMessage(message);
            } else {
                showAttachmentSnackbar(ERROR_UNKNOWN);
            }
        } else {
            showAttachmentSnackbar(ERROR_UPLOAD);
        }
        uploadTask = null;

        cache.clearUpload();
        ThreadHelper.post(() -> {
            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                setUploadProgress(false, false);
            }
        });
    }

}
